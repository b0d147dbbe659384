package velrenia.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Locator.LocatorMainMenu;
import velrenia.pass.Stock.StockMainMenu;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 3, realtime: the users come from the server; Log in wants a user, then opens the Stock dashboard
    @Test
    public void realtimeUsersAndLogIn() {
        phone = Jobs.setup("stock", true);
        String login = phone.step("tap btnLaunchStock");
        assertTrue(login, login.contains("[0] ADMIN") && login.contains("[1] ANN") && login.contains("[2] BOB"));
        String none = phone.step("tap BL_btn_user_login");
        assertTrue(none, none.contains("message TextView \"select user\""));
        phone.steps("ok; item RL_user_list 1; tap BL_btn_user_login");
        assertEquals(StockMainMenu.class, phone.top().getClass());
        assertEquals("Dashboard - ANN", phone.top().getTitle().toString());
    }

    //Job 3, batch: with no users file Synchronise runs the batch sync, whose users.txt fills the list
    @Test
    public void batchSynchroniseFetchesUsers() {
        phone = Jobs.setup("locator", false);
        String login = phone.step("tap btnLaunchLocator");
        assertTrue(login, login.contains("Press Synchronise to retrieve Users") && !login.contains("BL_btn_user_login"));
        phone.step("tap BL_btn_sync_users");
        String users = Jobs.synced(phone);
        assertTrue(LocalStorageFunctions.fileExists("locator", "users.txt"));
        assertTrue(users, users.contains("[0] ANN") && users.contains("[2] CAROL"));
        phone.steps("item RL_user_list 2; tap BL_btn_user_login");
        assertEquals(LocatorMainMenu.class, phone.top().getClass());
        assertEquals("CAROL", LocalStorageFunctions.GetStringSetting(phone.top(), "locator_user", ""));
    }

    //Issue 13, realtime with the server off or a port out of range: the message shows, the busy indicator goes, Log in is enabled again
    @Test
    public void realtimeServerOffShowsMessage() {
        phone = Jobs.setup("stock", true);
        String login = phone.steps("server off; tap btnLaunchStock");
        assertTrue(login, login.contains("toast: \"No connection to the server\"") && login.contains("BL_btn_user_login Button \"Log in\"\n") && !login.contains("RL_Sync_ProgressBar_Busy"));
        login = phone.steps("back; server on; nav navigation_setup; tab tabLayout 1; type txtServerPort 70000; back; tap btnLaunchStock");
        assertTrue(login, login.contains("toast: \"No connection to the server\"") && !login.contains("RL_Sync_ProgressBar_Busy"));
    }
}
