/*
 * Exercises the pick screen against the office server: a serial pick, the rule tying the serial
 * requirement to the pick id's first digit, a save with the server off, and a scan whose beep
 * fails. Results are read back from tblpicks and tblstock through Jobs.one. The scanner test
 * starts with Jobs.setup instead of login, so it can select the broadcast-intent scanner in the
 * setup screens before logging in from the user list.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockPickTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 21: location, pick id, serial, STOCK_PICK; the location stays for the next pick
    @Test
    public void pickSerialItem() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnPickStock; type SPK_Location A01; type SPK_txtPickId 20001; type SPK_txtSerialNumber SN1002; tap SPK_btnSave");
        // After the save, only the pick id is emptied and focused; the location keeps A01 for the
        // next pick.
        assertTrue(screen, screen.contains("toast: \"Data Saved\"") && screen.contains("SPK_Location EditText \"A01\"")
                && screen.contains("SPK_txtPickId EditText \"\" hint \"Pick ID\" (focused)"));
        // pickid is compared as a text literal, matching how the other queries here select it.
        assertEquals("1", Jobs.one(phone, "select pickedqty from STOCK.tblpicks where pickid = '20001'"));
        // The expected null means the query finds no row, so the picked serial SN1002 no longer
        // has a stock row.
        assertEquals(null, Jobs.one(phone, "select 1 from STOCK.tblstock where serial = 'SN1002'"));
    }

    //the pick type is the first digit: types 2 and 3 are refused without a serial, type 1 is not asked for one
    @Test
    public void pickTypeSerialRule() throws Exception {
        phone = Jobs.login("stock", true, 1);
        // Pick id 20001 starts with 2 and no serial is typed, so Save is refused and focus jumps
        // to the serial field.
        String screen = phone.steps("tap btnPickStock; type SPK_Location A01; type SPK_txtPickId 20001; tap SPK_btnSave");
        assertTrue(screen, screen.contains("toast: \"Enter Serial Number\"") && screen.contains("SPK_txtSerialNumber EditText \"\" hint \"Serial Number\" (focused)"));
        // Pick id 30001 starts with 3 and is refused the same way.
        assertTrue(phone.steps("type SPK_txtPickId 30001; tap SPK_btnSave").contains("toast: \"Enter Serial Number\""));
        // Pick id 10001 starts with 1, so a quantity is typed instead of a serial.
        screen = phone.steps("type SPK_txtPickId 10001; type SPK_txtQty 3; tap SPK_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        // Ordered by pickid descending, the values belong to 30001, 20001 and 10001: the two
        // refused picks stay at 0, and only 10001 holds the quantity 3.
        assertEquals("0 0 3", Jobs.one(phone, "select listagg(pickedqty, ' ') within group (order by pickid desc) from STOCK.tblpicks where pickid in ('10001', '20001', '30001')"));
        assertEquals("37", Jobs.one(phone, "select qty from STOCK.tblstock where productref = 1 and location = 'A01'"));
    }

    //with the office server unreachable, Save says so and the entries stay for another try
    @Test
    public void saveWithoutServer() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnPickStock; type SPK_Location A01; type SPK_txtPickId 10001; type SPK_txtQty 3; server off; tap SPK_btnSave");
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("SPK_txtPickId EditText \"10001\""));
    }

    //a broadcast scan whose beep fails is dropped, and the next scan still reaches the focused field
    @Test
    public void scanAfterAFailedScan() throws Exception {
        // Opens the app without logging in. Tab 2 of setup switches the scanner to broadcast
        // intents, and the user at list index 1 is then logged in.
        phone = Jobs.setup("stock", true);
        phone.steps("nav navigation_setup; tab tabLayout 2; tap setup_hardware_barcodescanner_intent; back; tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login; tap btnPickStock");
        // A media info provider that returns null leaves the player without media, so the first
        // scan's beep fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        phone.step("scan A01");
        // MediaInfo(300, 0) gives the beep a 300 ms duration with no preparation delay, so the
        // second scan's beep plays normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        String screen = phone.step("scan A01");
        // Location holding A01 with focus moved on to the pick id shows that the second scan was
        // taken as the first field's input.
        assertTrue(screen, screen.contains("SPK_Location EditText \"A01\"") && screen.contains("SPK_txtPickId EditText \"\" hint \"Pick ID\" (focused)"));
    }
}
