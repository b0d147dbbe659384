/*
 * Runs the batch sync end to end on the test phone, whose paired desktop has a database and an
 * upload folder that the assertions read back. Jobs.setup or Jobs.login prepares the app,
 * phone.steps taps through the screens, and Jobs.synced waits until the sync screen has closed.
 * Each test then checks the local files, settings and Locator or Stock tables the sync filled, and
 * the rows and files that reached the server. Every test assigns phone on its first line, because
 * off closes it with no null check.
 */
package velrenia.pass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Locator.Locator_DBHandler;
import velrenia.pass.Stock.Stock_DBHandler;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class BatchSyncActivityTest {
    /**
     * Shared by each test and off; it must be set before anything in a test can fail.
     */
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    /**
     * Runs one write statement on the server's database. A fresh connection and statement are
     * opened for each call and closed together, so the change is made before the phone's next sync
     * reads it.
     */
    void update(String sql) throws Exception {
        try (Connection c = phone.server().db(); Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    //Job 5: users, conditions and recipients come down; the sqlout line and a GROUP's files go up in blocks and are deleted
    @Test
    public void locatorSyncFetchesDataAndUploadsFiles() throws Exception {
        // Locator is set up in batch mode, and its files are written before the sync so it has
        // something to send: one sqlout line, a GROUP's .inf and .grp, and a picture.
        phone = Jobs.setup("locator", false);
        LocalStorageFunctions.writeDataToFile("locator", "locator_sqlout.txt", "Insert into tblupload(DT,UC,AT,IC,LC)Values('2024-01-02 10:00:00','ANN','move','LC2001','ROOM2')", true);
        LocalStorageFunctions.writeDataToFile("locator", "locator_GROUP_g1.inf", "Signed for by Anna at 2024-01-02 10:00:00", false);
        LocalStorageFunctions.writeDataToFile("locator", "locator_GROUP_g1.grp", "LC2001", true);
        // The 1100-byte picture holds i*7 cut to a byte (37*7=259 becomes 3), a varied pattern, so
        // a lost, repeated or reordered byte fails the comparison after upload.
        byte[] jpg = new byte[1100];
        for (int i = 0; i < jpg.length; i++) jpg[i] = (byte) (i * 7);
        Files.write(Paths.get(LocalStorageFunctions.getFullFileName("locator", "locator_GROUP_g1", "jpg")), jpg);

        // The sync starts from the Locator login screen, and when it ends the user list shows ANN
        // first and CAROL third, as fetched from the server.
        phone.steps("tap btnLaunchLocator; tap BL_btn_sync_users");
        String screen = Jobs.synced(phone);
        assertTrue(screen, screen.contains("LoginActivity") && screen.contains("[0] ANN\n") && screen.contains("[2] CAROL"));
        // itemconditions.txt is read with 1-based lines, so DAMAGED is the first condition
        // downloaded.
        assertEquals("DAMAGED", LocalStorageFunctions.getLineFromFile("locator", "itemconditions.txt", 1));
        Locator_DBHandler local = new Locator_DBHandler(RuntimeEnvironment.getApplication());
        // Four owners arrived, and lastownersync now holds 4, the counter the next sync compares
        // against.
        assertEquals(4, local.getOwnerCount());
        assertEquals("Carla Smit", local.getOwnerFromTag("1003"));
        assertEquals(4, LocalStorageFunctions.getIntSetting(RuntimeEnvironment.getApplication(), "lastownersync", 0));

        // Sent files land in the server's upload folder under their own names, and the picture
        // must arrive byte for byte.
        File up = phone.server().getUploadDir();
        assertArrayEquals(jpg, Files.readAllBytes(new File(up, "locator_GROUP_g1.jpg").toPath()));
        assertTrue(new File(up, "locator_GROUP_g1.inf").exists() && new File(up, "locator_GROUP_g1.grp").exists());
        // The sqlout line was run on the server: its upload row reads OK and item LC2001 now sits
        // in ROOM2.
        assertEquals("OK", Jobs.one(phone, "SELECT Result FROM LOCATOR.tblupload WHERE IC = 'LC2001'"));
        assertEquals("ROOM2", Jobs.one(phone, "SELECT LocationCode FROM LOCATOR.tblitems WHERE ItemCode = 'LC2001'"));
        // Each sent file, the sqlout file included, is deleted locally once it has gone up.
        for (String f : new String[]{"locator_sqlout.txt", "locator_GROUP_g1.inf", "locator_GROUP_g1.grp", "locator_GROUP_g1.jpg"}) {
            assertFalse(f, LocalStorageFunctions.fileExists("locator", f));
        }
    }

    //Issue 7: a record is sent in 95-character chunks (exactly 95 is followed by an empty one) and joined; each ends in "|";
    //only keepers changed since lastownersync come again
    @Test
    public void keeperRecordsOverChunksAreJoined() throws Exception {
        // Login in batch mode has already synced the owners and set lastownersync, so the two rows
        // inserted next, with new keepersync values, are the only changed keepers.
        phone = Jobs.login("locator", false, 0);
        String f = "F".repeat(40), l = "L".repeat(40), g = "G".repeat(40), h = "H".repeat(40), code = "K".repeat(20), tag = "7".repeat(30);
        update("INSERT INTO LOCATOR.tblkeepers VALUES (5, 'K5', '" + f + "', '" + l + "', '50005', NEXT VALUE FOR LOCATOR.keepersync)");
        update("INSERT INTO LOCATOR.tblkeepers VALUES (6, '" + code + "', '" + g + "', '" + h + "', '" + tag + "', NEXT VALUE FOR LOCATOR.keepersync)");
        // Keeper 5's record is 2+3+41+41+6 characters plus a one-digit counter and its bar, 95 in
        // all, exactly one chunk, so an empty chunk must follow it. Keeper 6's is at least
        // 2+21+41+41+31+2=138, spanning two chunks.
        assertEquals("95", Jobs.one(phone, "SELECT LENGTH(CONCAT(keeperID,'|',KeeperCode,'|',FirstName,'|',LastName,'|',nfctag,'|',batchsynccounter,'|')) FROM LOCATOR.tblkeepers WHERE keeperID = 5"));
        Locator_DBHandler local = new Locator_DBHandler(RuntimeEnvironment.getApplication());
        // With the local table emptied, any owner found afterwards came from this sync.
        local.emptyOwnerTable();

        phone.steps("tap LMain_Sync");
        Jobs.synced(phone);
        // Only the two changed keepers arrive, and each name is stored as first and last name
        // joined by a space.
        assertEquals(2, local.getOwnerCount());
        assertEquals(f + " " + l, local.getOwnerFromTag("50005"));
        assertEquals(g + " " + h, local.getOwnerFromTag(tag));
        // The 20-character keeper code comes through the chunk joining whole.
        assertEquals(code, local.searchOwners(code).get(0).getOwnerCode());
        // The stored counter advances from the login sync's value to 6.
        assertEquals(6, LocalStorageFunctions.getIntSetting(RuntimeEnvironment.getApplication(), "lastownersync", 0));
    }

    //Job 6: users, products (no kits), suppliers and their links into the local database; stock_sqlout.txt uploaded
    @Test
    public void stockSyncFillsLocalDatabaseAndUploads() throws Exception {
        phone = Jobs.setup("stock", false);
        // A queued stock movement line whose last value is supplier reference 7, the value the
        // server query later matches.
        LocalStorageFunctions.writeDataToFile("stock", "stock_sqlout.txt", "Insert into tblupload(DateStamp,usercode,ref,stockcode,location,newloc,transtype,stocktype,serial,qty,stor,shortagesqty,shortagesreason,supplierref)values('2024-01-02 10:00:00','ANN',' ','508200','-','A01',1,1,'',5,'1',0,' ',7)", true);

        phone.steps("tap btnLaunchStock; tap BL_btn_sync_users");
        String screen = Jobs.synced(phone);
        assertTrue(screen, screen.contains("LoginActivity") && screen.contains("[0] ADMIN"));
        Stock_DBHandler local = new Stock_DBHandler(RuntimeEnvironment.getApplication());
        // Product 508200 gets local id 2, while the kit KIT01 is not stored and gives 0.
        assertEquals(2, (int) local.getProductId("508200"));
        assertEquals(0, (int) local.getProductId("KIT01"));
        assertEquals(2, (int) local.getProductType(3));
        // Product 2's suppliers are listed as id|name.
        assertEquals("[6|Plumbcenter Ltd, 7|ToolWorld]", local.getProductsuppliers(2).toString());
        // The server stored the quantity 5 as a three-place decimal, which shows the uploaded line
        // was run.
        assertEquals("5.000", Jobs.one(phone, "SELECT qty FROM STOCK.tblupload WHERE stockcode = '508200' AND supplierref = 7"));
        assertFalse(LocalStorageFunctions.fileExists("stock", "stock_sqlout.txt"));
    }

    //Job 7: Stock Check (its own launcher, the desktop chosen in Pass's Setup) sends each saved line to the desktop
    @Test
    public void stockCheckSyncExecutesEachLine() throws Exception {
        phone = Jobs.setup("locator", false);
        // Stock Check is opened from its own launcher: two barcodes are scanned and saved, then
        // Back returns to its menu.
        phone.steps("back; ok; launch stubbs; tap btnStubbsMainStockCheck; scan ABC1234; scan XYZ99V9; tap stubbs_stockcheck_save; back; ok");
        phone.steps("tap btnStubbsMainSync");
        String screen = Jobs.synced(phone);
        // A finished sync returns to StubbsMainMenu with no dialog left open.
        assertTrue(screen, screen.contains("StubbsMainMenu") && !screen.contains("dialog"));
        // Both saved lines became rows, and ordering by ID checks them in scan order.
        assertEquals("2", Jobs.one(phone, "SELECT COUNT(*) FROM STOCKCHECK.tblstockcheck"));
        assertEquals("ABC1234 ABC1 67.400 1.000", Jobs.one(phone, "SELECT CONCAT_WS(' ', Barcode, StockCode, Weight, Quantity) FROM STOCKCHECK.tblstockcheck ORDER BY ID"));
        assertEquals("XYZ9 319.900", Jobs.one(phone, "SELECT CONCAT_WS(' ', StockCode, Weight) FROM STOCKCHECK.tblstockcheck ORDER BY ID DESC"));
    }

    //Job 8: no desktop chosen, or the desktop no longer paired: the Bluetooth message; Back asks to cancel the sync
    @Test
    public void noDesktopShowsMessageAndBackCancels() {
        phone = Phone.boot(MainActivity.class);
        // Tapping the connection type twice selects batch, as Jobs.setup does, but no desktop is
        // picked from the list.
        String screen = phone.steps("nav navigation_setup; tap setup_chk_application_locator; tab tabLayout 1; tap setup_btn_connection_type; tap setup_btn_connection_type; back; tap btnLaunchLocator; tap BL_btn_sync_users");
        assertTrue(screen, screen.contains("Please go to Setup first and select the correct Desktop PC / Laptop to sync to."));
        // Dismissing the message and pressing Back asks before cancelling, and confirming returns
        // to LoginActivity.
        assertTrue(phone.steps("ok; back").contains("Are you sure you want to cancel syncing data?"));
        phone.steps("ok");
        assertEquals(LoginActivity.class, phone.top().getClass());

        // A desktop is now chosen, then the adapter's bonded devices are cleared so it is no
        // longer paired.
        phone.steps("back; nav navigation_setup; tab tabLayout 1; item setup_list_batch_BT_connection 0; back");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        screen = phone.steps("tap btnLaunchLocator; tap BL_btn_sync_users");
        assertTrue(screen, screen.contains("BlueTooth") && screen.contains("No Desktop PC paired or Bluetooth not enabled."));
    }

    //Issue 13: a second sync screen, opened while one runs and closing itself, neither listens nor connects
    @Test
    public void secondSyncScreenStaysOut() throws Exception {
        phone = Jobs.setup("locator", false);
        phone.steps("tap btnLaunchLocator");
        // The first sync screen runs its full lifecycle while the second is only created. The loop
        // waits at most 20 one-unit steps for the first to finish.
        ActivityController<BatchSyncActivity> first = Robolectric.buildActivity(BatchSyncActivity.class).setup();
        ActivityController<BatchSyncActivity> second = Robolectric.buildActivity(BatchSyncActivity.class).create();
        for (int i = 0; i < 20 && !first.get().isFinishing(); i++) phone.step("wait 1");
        // Both screens end up finishing: the second closes itself and the first completes its
        // sync.
        assertTrue(first.get().isFinishing() && second.get().isFinishing());
        // The controllers are torn down so neither screen outlives the test.
        second.destroy();
        first.pause().stop().destroy();
        // The users file holds the three users once each and in order, untouched by the second
        // screen.
        assertEquals("[ANN, BOB, CAROL]", Files.readAllLines(Paths.get(LocalStorageFunctions.getFullFileName("locator", "users", "txt"))).toString());
    }

    //Issue 13: a signature that can't be read (here a folder by its name) is neither sent nor deleted; the other files still go
    @Test
    public void unreadableFileIsKept() throws Exception {
        phone = Jobs.setup("locator", false);
        // A folder named like group g2's picture exists but cannot be read as a file.
        File unreadable = new File(LocalStorageFunctions.getFullFileName("locator", "locator_GROUP_g2", "jpg"));
        assertTrue(unreadable.mkdir());
        LocalStorageFunctions.writeDataToFile("locator", "locator_GROUP_g3.inf", "Signed for by Bob", false);
        phone.steps("tap btnLaunchLocator; tap BL_btn_sync_users");
        String screen = Jobs.synced(phone);
        assertTrue(screen, screen.contains("LoginActivity") && screen.contains("[0] ANN"));
        // The unreadable entry stays in place and never reaches the server, while g3's .inf is
        // still sent and deleted.
        assertTrue(unreadable.exists());
        assertFalse(new File(phone.server().getUploadDir(), "locator_GROUP_g2.jpg").exists());
        assertTrue(new File(phone.server().getUploadDir(), "locator_GROUP_g3.inf").exists() && !LocalStorageFunctions.fileExists("locator", "locator_GROUP_g3.inf"));
    }
}
