/*
 * Walks the stock pick-list screens after a realtime login against the stub server. The list of
 * pick lists is shown, a long press opens one list's lines, and a long press on a line opens
 * StockPick. Saving the pick returns to the lines screen, which reloads with one line fewer, and
 * Back shows the list with a lower count to pick. The stub database is then read for the recorded
 * pick and the stock left. A second test stops the server to check that both list screens report
 * the lost connection.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockGetPickListsTest {
    /**
     * Simulated device with its office server stub, closed after each test.
     */
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 22: the lists, a list's open lines, one line picked in StockPick, then both screens reload with fewer lines
    @Test
    public void pickALineOfAPickList() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.step("tap stock_main_get_picklists");
        assertTrue(screen, screen.contains("Picklists : 2") && screen.contains("Afternoon run") && screen.contains("To Pick:  2"));
        // Long-presses row 1, the list with two lines to pick.
        screen = phone.step("hold SGP_PickListsList 1");
        assertTrue(screen, screen.contains("SGPL_PickList ListView 2 rows") && screen.contains("VAN001 - Qty: 3"));
        screen = phone.steps("hold SGPL_PickList 1; type SPK_txtQty 3");
        // The pick screen fills the location and pick id from the line that was held.
        assertTrue(screen, screen.contains("SPK_Location EditText \"VAN001\"") && screen.contains("SPK_txtPickId EditText \"10003\""));
        screen = phone.step("tap SPK_btnSave");
        // Saving returns to the lines screen, not to the list of pick lists.
        assertEquals(StockGetPickList.class, phone.top().getClass());
        assertTrue(screen, screen.contains("SGPL_PickList ListView 1 rows") && !screen.contains("VAN001") && screen.contains("Data Saved"));
        screen = phone.step("back");
        assertTrue(screen, screen.contains("Afternoon run") && screen.contains("To Pick:  1"));
        // The picked quantity 3 is stored on the pick's row.
        assertEquals("3", Jobs.one(phone, "select pickedqty from STOCK.tblpicks where pickid = '10003'"));
        // The stock row at the picked location reads 7 after the pick.
        assertEquals("7", Jobs.one(phone, "select qty from STOCK.tblstock where productref = 1 and location = 'VAN001'"));
    }

    //with the office server unreachable, the lists and a list's lines say so instead of staying silently empty
    @Test
    public void listsWithoutServer() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("server off; tap stock_main_get_picklists");
        // The list count shows 0 along with the message, not an empty list with no notice.
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("Picklists : 0"));
        // The server is on while the lists load and off before the long press, so only the lines'
        // load fails.
        screen = phone.steps("back; ok; server on; tap stock_main_get_picklists; server off; hold SGP_PickListsList 1");
        assertTrue(screen, screen.contains("SGPL_PickList ListView") && screen.contains("toast: \"No connection to the server\""));
    }
}
