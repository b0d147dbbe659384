package velrenia.pass;

import java.sql.Connection;
import java.sql.ResultSet;

import velrenia.stubs.Phone;

/**
 * Brings the app on the stand-in phone to a job's screen as its user does: Setup, then the launch
 * button and the login.
 */
public class Jobs {
    //Setup: one application, realtime (the office server's address) or batch (the paired desktop)
    public static Phone setup(String application, boolean realtime) {
        Phone phone = Phone.boot(MainActivity.class);
        phone.echo = false;
        phone.steps("nav navigation_setup; tap setup_chk_application_" + application + "; tab tabLayout 1; tap setup_btn_connection_type");
        if (realtime) {
            phone.steps("type txtServerIP 127.0.0.1; type txtServerPort " + phone.server().getPort());
        } else {
            phone.steps("tap setup_btn_connection_type; item setup_list_batch_BT_connection 0");
        }
        phone.steps("back");
        return phone;
    }

    //...then launched and logged in as the user in row `user` (batch: after Synchronise fetched the users)
    public static Phone login(String application, boolean realtime, int user) {
        Phone phone = setup(application, realtime);
        phone.steps("tap btnLaunch" + Character.toUpperCase(application.charAt(0)) + application.substring(1));
        if (!realtime) {
            phone.steps("tap BL_btn_sync_users");
            synced(phone);
        }
        phone.steps("item RL_user_list " + user + "; tap BL_btn_user_login");
        return phone;
    }

    //the batch sync runs on until the desktop's goodbye closes its screen, longer than one step waits; returns the screen then shown
    public static String synced(Phone phone) {
        for (int i = 0; i < 20 && phone.top() instanceof BatchSyncActivity; i++) phone.step("wait 1");
        return phone.screen();
    }

    //the first column of the first row the office server's data gives, or null
    public static String one(Phone phone, String sql) throws Exception {
        try (Connection c = phone.server().db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
