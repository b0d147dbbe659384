/*
 * Drives the Setup screen through the Phone stub. Choices made on each tab are saved into the
 * "pass_settings" shared preferences when Back is pressed, and the tests read those preferences
 * directly. Check Server is tried against the running stub server, a cleared port, a port out of
 * range and a stopped server. Delete local data is tried after a batch sync has filled the owner
 * table, and the test checks both the count it reports and the empty table left after it.
 */
package velrenia.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Locator.Locator_DBHandler;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Simulated device with its office server stub, set up in each test and closed after it.
     */
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 2: Check Server finds the office server; every tab's choice is saved on Back and shown again
    @Test
    public void checkServerAndChoicesSavedOnBack() {
        phone = Phone.boot(MainActivity.class);
        // The port is taken from the stub so the check reaches a server that is running; tab 1
        // holds the connection settings.
        phone.steps("nav navigation_setup; tap setup_chk_application_stock; tab tabLayout 1; tap setup_btn_connection_type; type txtServerIP 127.0.0.1; type txtServerPort " + phone.server().getPort());
        // A found server changes the button's text and disables it.
        assertTrue(phone.step("tap btnCheckServer").contains("\"Server Found - Please go Back to Main Menu\" (disabled)"));
        // Size position 2 is stored as a reduction of 4 and listed as "25%"; quality position 3 is
        // stored as 85 and listed as "85%".
        phone.steps("tab tabLayout 2; tap setup_hardware_barcodescanner_intent; tab tabLayout 3; tap setup_camera_fullsize; spin setup_camera_size 2; spin setup_camera_quality 3; back");
        SharedPreferences s = phone.top().getSharedPreferences("pass_settings", 0);
        assertTrue(s.getBoolean("use_stock", false));
        assertEquals("realtime", s.getString("connection_type", ""));
        // IP and port are stored as separate strings.
        assertEquals("127.0.0.1:" + phone.server().getPort(), s.getString("serverip", "") + ":" + s.getString("serverport", ""));
        assertEquals("intent", s.getString("barcode_scanner", ""));
        assertEquals("fullsize", s.getString("image_type", ""));
        assertEquals(4, s.getInt("image_size_reduction", 0));
        assertEquals(85, s.getInt("image_quality", 0));
        // Reopening Setup on tab 3 shows the saved spinner positions again.
        String camera = phone.steps("nav navigation_setup; tab tabLayout 3");
        assertTrue(camera, camera.contains("[2] 25%") && camera.contains("[3] 85%"));
        phone.step("back");
    }

    //Job 2: the paired desktop is saved; Delete local data shows the recipients count and empties the table
    @Test
    public void desktopChoiceAndDeleteLocalData() {
        // A batch setup stores the stub's paired desktop, which the next two assertions read back.
        phone = Jobs.setup("mailroom", false);
        SharedPreferences s = phone.top().getSharedPreferences("pass_settings", 0);
        assertEquals(Phone.DESKTOP_ADDRESS, s.getString("BT_batch_connection_address", ""));
        assertEquals(Phone.DESKTOP_NAME, s.getString("BT_batch_connection_name", ""));
        phone.steps("tap btnLaunchMailroom; tap BL_btn_sync_users");
        Jobs.synced(phone);
        phone.steps("back; nav navigation_setup; tab tabLayout 4");
        // Counts through a new handler on the current activity, which reads the same owner table
        // the sync filled.
        int recipients = new Locator_DBHandler(phone.top()).getOwnerCount();
        assertTrue(recipients > 0);
        // The confirmation text carries the exact stored count.
        assertTrue(phone.step("tap btnDeleteLocalData").contains("Currently " + recipients + " stored locally."));
        phone.step("ok");
        assertEquals(0, new Locator_DBHandler(phone.top()).getOwnerCount());
        // Deleting also sets lastownersync to 0; the default of -1 would show if the key were
        // missing.
        assertEquals(0, s.getInt("lastownersync", -1));
        phone.step("back");
    }

    //Issue 13: Check Server does nothing on a cleared port; on a port out of range or with no server it shows the message and the button again
    @Test
    public void checkServerClearedPortOrNoServer() {
        phone = Phone.boot(MainActivity.class);
        // "type txtServerPort" with no value leaves the port field empty.
        phone.steps("nav navigation_setup; tap setup_chk_application_stock; tab tabLayout 1; tap setup_btn_connection_type; type txtServerIP 127.0.0.1; type txtServerPort");
        // With an empty port the button stays enabled and keeps its text.
        assertTrue(phone.step("tap btnCheckServer").contains("btnCheckServer Button \"Check Server\""));
        // 70000 is above 65535, the largest TCP port.
        String screen = phone.steps("type txtServerPort 70000; tap btnCheckServer");
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("btnCheckServer Button \"Check Server\""));
        screen = phone.steps("type txtServerPort " + phone.server().getPort() + "; server off; tap btnCheckServer");
        // After the failure the progress indicator is gone and the button is back.
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("btnCheckServer Button \"Check Server\"") && !screen.contains("progress_ServerCheck"));
        phone.step("back");
    }
}
