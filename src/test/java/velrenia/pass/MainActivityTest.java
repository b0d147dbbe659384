package velrenia.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 1: a fresh start shows the message and no launch button; Setup opens from the bottom navigation
    @Test
    public void startShowsMessageAndOpensSetup() {
        phone = Phone.boot(MainActivity.class);
        String screen = phone.screen();
        assertTrue(screen, screen.contains(phone.top().getString(R.string.title_main_message)));
        assertTrue(screen, !screen.contains("btnLaunch"));
        phone.step("nav navigation_setup");
        assertEquals(SetupActivity.class, phone.top().getClass());
    }

    //Job 1: once Setup has a realtime connection with IP and port, the chosen application's button shows
    @Test
    public void setupEnablesTheLaunchButton() {
        phone = Jobs.setup("locator", true);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("btnLaunchLocator"));
        assertTrue(screen, !screen.contains("btnLaunchStock"));
        assertTrue(phone.step("back").contains("Exit Application?"));
    }
}
