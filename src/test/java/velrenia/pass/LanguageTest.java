/*
 * Walks the Stock screens in Dutch on a realtime setup, checking button captions, a dialog, a hint
 * and a toast. The language is static, so off resets it as well as closing the phone.
 */
package velrenia.pass;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Helpers.TranslationFunctions;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
        TranslationFunctions.SetTranslationLanguage("");
    }

    //Job 4: with Nederlands chosen, the Stock login, its message, the dashboard and a stock screen's message are Dutch
    @Test
    public void nederlandsOnStockScreens() {
        phone = Jobs.setup("stock", true);
        // Spinner entry 1 selects Nederlands before the Stock launcher opens.
        String login = phone.steps("spin act_main_lang_spinner 1; tap btnLaunchStock");
        assertTrue(login, login.contains("BL_btn_user_login Button \"Inloggen\""));
        // Logging in with no user chosen shows the login dialog with Dutch title and message.
        String none = phone.step("tap BL_btn_user_login");
        assertTrue(none, none.contains("title DialogTitle \"Inloggen\"") && none.contains("message TextView \"selecteer een gebruiker\""));
        // After the dialog, user 1 logs in and the dashboard buttons read in Dutch.
        String dashboard = phone.steps("ok; item RL_user_list 1; tap BL_btn_user_login");
        assertTrue(dashboard, dashboard.contains("btnMoveStock Button \"Verplaatsen\"") && dashboard.contains("btnReceiveStock Button \"Ontvangen\""));
        // Saving a move with no new location shows the Dutch hint and toast.
        String move = phone.steps("tap btnMoveStock; tap SMV_btnSave");
        assertTrue(move, move.contains("hint \"Nieuwe locatie\"") && move.contains("toast: \"Voer locatie in\""));
    }
}
