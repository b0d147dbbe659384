/*
 * Checks how each of three barcode scanner settings chosen in Setup gets a scan into the stock
 * screens: broadcast scans that land straight in the focused field, camera scans opened from Scan
 * buttons, and keyboard scanners that only type. login makes a fresh phone, picks the scanner in
 * Setup and signs in as the first listed user. Each test then drives the phone with step scripts,
 * reads the screen text those scripts return and checks the STOCK database through stockOf. off
 * closes the phone that login created after every test.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

//Job 29: Setup's barcode scanner choice decides how a scan reaches the focused field
@RunWith(RobolectricTestRunner.class)
public class StockScannerTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    private void login(String scanner) {
        phone = Jobs.setup("stock", true);
        // The scanner name completes the setup_hardware_barcodescanner_ id, and the tests pass
        // intent, camera or hid. The rest of the script goes back to the launcher, opens Stock and
        // logs in as user list item 1.
        phone.steps("nav navigation_setup; tab tabLayout 2; tap setup_hardware_barcodescanner_" + scanner
                + "; back; tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login");
    }

    private String stockOf(String serial) throws Exception {
        // Reads the location of the stock row with this serial, so a test can confirm that a move
        // reached the database.
        return Jobs.one(phone, "select location from STOCK.tblstock where serial = '" + serial + "'");
    }

    //the built-in scanner's broadcast beeps and fills the focused field, and focus moves on (no camera buttons)
    @Test
    public void intentScanner() throws Exception {
        login("intent");
        AtomicInteger beeps = new AtomicInteger();
        // Counts each MediaPlayer that Robolectric creates as one beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.incrementAndGet());
        String screen = phone.steps("tap btnReceiveStock; scan A01; scan 543583");
        // After the location and stock code scans, the location field holds A01, the product's
        // description is shown and focus has moved on to the empty quantity field.
        assertTrue(screen, screen.contains("SRC_txtLocation EditText \"A01\"") && screen.contains("\"15mm Compression Cap End\"")
                && screen.contains("SRC_txtQty EditText \"\" hint \"Quantity\" (focused)") && !screen.contains("btnScan"));
        screen = phone.steps("back; tap btnMoveStock; scan A01; scan DRILL18; scan SN1001; scan 1; scan B01; tap SMV_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\"") && !screen.contains("SMV_btnScan"));
        assertEquals("B01", stockOf("SN1001"));
        // Seven scans went out as broadcasts, two in receive and five in move, and each must have
        // made one player.
        assertEquals(7, beeps.get());
    }

    //the camera scanner (ZXing) opens from a Scan button and its result fills the field
    @Test
    public void cameraScanner() throws Exception {
        login("camera");
        // With the camera setting, the location Scan button opens the ZXing screen instead of
        // taking the scan directly.
        assertTrue(phone.steps("tap btnReceiveStock; tap SRC_btnScanLocation").contains("== ZXing Barcode Scanner (opened by StockReceive)"));
        String screen = phone.steps("scan A01; tap SRC_btnScanStockCode; scan DRILL18; tap SRC_btnScanSerialNo; scan SN77");
        assertTrue(screen, screen.contains("SRC_txtLocation EditText \"A01\"") && screen.contains("\"18V Cordless Drill\"") && screen.contains("SRC_txtSerialNo EditText \"SN77\""));
        // Each scan follows a Scan button tap. Tapping SMV_txtNewLocation first focuses that
        // field, so the following Scan fills it with B01.
        screen = phone.steps("back; tap btnMoveStock; tap SMV_btnScan; scan A01; tap SMV_btnScan; scan DRILL18; tap SMV_btnScan; scan SN1001; "
                + "tap SMV_txtNewLocation; tap SMV_btnScan; scan B01; tap SMV_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        assertEquals("B01", stockOf("SN1001"));
        screen = phone.steps("back; tap btnDespatchStock; tap SDS_btnScan; scan SO1003");
        assertTrue(screen, screen.contains("SDS_txtOrderNumber EditText \"SO1003\""));
    }

    //a keyboard (HID) scanner types into the focused field: no scan buttons, and broadcasts are not taken
    @Test
    public void keyboardScanner() throws Exception {
        login("hid");
        String screen = phone.steps("tap btnMoveStock; scan A01");
        // Under hid the broadcast scan is ignored, so the location field stays empty and keeps
        // focus.
        assertTrue(screen, screen.contains("SMV_txtLocation EditText \"\" hint \"Location\" (focused)") && !screen.contains("SMV_btnScan"));
        // A keyboard scanner types its codes, so each value is typed into its own field instead.
        screen = phone.steps("type SMV_txtLocation A01; type SMV_txtStockCode DRILL18; type SMV_txtSerialNumber SN1001; type SMV_txtNewLocation B01; tap SMV_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        assertEquals("B01", stockOf("SN1001"));
    }
}
