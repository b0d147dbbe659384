/*
 * Tests scan-to-order with the broadcast-intent scanner. A description creates a scan order on the
 * server, each known code adds a priced row and updates the item count and total, and a long press
 * confirmed with OK removes a row there too. The newest row is listed first: a single scan of
 * 508200 shows the copper tube at 12.50. open() repeats the setup, login and typed description
 * shared by the later tests.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockScanToOrderTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 25: intent scanner; description -> order -> scans add priced rows and the total -> a long press removes a row
    @Test
    public void scanToOrder() throws Exception {
        phone = Jobs.setup("stock", true);
        // Tab 2 of setup selects the broadcast-intent scanner.
        phone.steps("nav navigation_setup; tab tabLayout 2; tap setup_hardware_barcodescanner_intent; back");
        phone.steps("tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login; tap btnScanToOrder");
        String screen = phone.steps("type SSTO_OrderReference Van refill; tap SSTO_btnConfirmDescription");
        // An empty order shows 0 rows, the plural Stuks and a total of € 0.00.
        assertTrue(screen, screen.contains("SSTO_BarcodeList ListView 0 rows") && screen.contains("0 Stuks € 0.00"));
        screen = phone.steps("scan 5012345435831; scan 508200");
        // Row 0 is the later scan, 508200 at 12.50; the earlier item costs 1.25, so the total is
        // 12.50 + 1.25 = 13.75.
        assertTrue(screen, screen.contains("[0] 15mm Copper Tube (3 Metre Lengths) | 1 stuks - € 12.50") && screen.contains("2 Stuks € 13.75"));
        screen = phone.step("scan NOPE");
        // An unknown code shows a message and leaves the count and total unchanged.
        assertTrue(screen, screen.contains("Onbekende code") && screen.contains("2 Stuks € 13.75"));
        String order = Jobs.one(phone, "select scanorderid from STOCK.tblscanorders where description = 'Van refill'");
        // Only the two known codes were stored as order lines.
        assertEquals("2", Jobs.one(phone, "select count(*) from STOCK.tblscanorderlines where scanorderref = " + order));
        screen = phone.steps("hold SSTO_BarcodeList 0; ok");
        // Removing the 12.50 row leaves one item, with the singular Stuk, at 1.25.
        assertTrue(screen, screen.contains("1 Stuk € 1.25") && !screen.contains("Copper Tube"));
        // The line left on the server is product 1.
        assertEquals("1", Jobs.one(phone, "select listagg(productref) from STOCK.tblscanorderlines where scanorderref = " + order));
    }

    //the intent scanner, the screen open and the description typed
    private void open() {
        // Starts without logging in, so the scanner can be switched to intents in setup first.
        phone = Jobs.setup("stock", true);
        phone.steps("nav navigation_setup; tab tabLayout 2; tap setup_hardware_barcodescanner_intent; back");
        phone.steps("tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login; tap btnScanToOrder; type SSTO_OrderReference Van refill");
    }

    //no server while the order is created or an item added: a message, and the description or the scanner takes it again
    @Test
    public void serverGone() throws Exception {
        open();
        // The server is off when the description is confirmed, so the order cannot be created.
        String screen = phone.steps("server off; tap SSTO_btnConfirmDescription");
        // The Confirm button stays, so the description can be sent again.
        assertTrue(screen, screen.contains("No connection to the server") && screen.contains("SSTO_btnConfirmDescription Button"));
        // The order is created with the server on; then the server goes off before a scan.
        screen = phone.steps("server on; tap SSTO_btnConfirmDescription; server off; scan 508200");
        // The failed scan adds nothing, so the count stays at 0.
        assertTrue(screen, screen.contains("No connection to the server") && screen.contains("0 Stuks"));
        // With the server back, the same code scans in normally.
        screen = phone.steps("server on; scan 508200");
        assertTrue(screen, screen.contains("[0] 15mm Copper Tube (3 Metre Lengths)") && screen.contains("1 Stuk € 12.50"));
    }

    //a removal confirmed while a scanned item's reply is on its way: the item is listed, the chosen row removed, scanning goes on
    @Test
    public void removeWhileAnItemIsAdded() throws Exception {
        open();
        // The long press opens the removal dialog for row 0, the 1.25 item scanned just before.
        phone.steps("tap SSTO_btnConfirmDescription; scan 5012345435831; hold SSTO_BarcodeList 0");
        // Sends the scan as a broadcast directly, instead of through a step, so it arrives while
        // the dialog is still open.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", "508200"));
        // Idling the main looper delivers the broadcast and its work before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        String screen = phone.step("ok");
        // OK removed the row chosen before the broadcast; the 508200 row added meanwhile is listed
        // at 12.50.
        assertTrue(screen, screen.contains("[0] 15mm Copper Tube (3 Metre Lengths)") && screen.contains("1 Stuk € 12.50"));
        screen = phone.step("scan 5012345435831");
        // Scanning again after the dialog gives 12.50 + 1.25 = 13.75.
        assertTrue(screen, screen.contains("2 Stuks € 13.75"));
        String order = Jobs.one(phone, "select scanorderid from STOCK.tblscanorders where description = 'Van refill'");
        // Ordered by lineid, the 508200 line (product 2) comes first, then the re-scanned product
        // 1; the removed line is absent.
        assertEquals("2,1", Jobs.one(phone, "select listagg(productref) within group (order by lineid) from STOCK.tblscanorderlines where scanorderref = " + order));
    }
}
