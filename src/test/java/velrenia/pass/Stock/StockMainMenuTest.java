/*
 * Drives the stock dashboard in realtime and batch mode, chosen by the boolean passed to
 * Jobs.login. The realtime test walks a table of button ids paired with expected screen titles,
 * opening each screen and returning with back. The batch test inserts a product straight into the
 * server database, taps the sync button, and then verifies that product's code on the phone.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockMainMenuTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 17, realtime: every stock screen opens from the dashboard; batch sync is hidden
    @Test
    public void realtimeDashboardOpensEveryScreen() {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.screen();
        // The title pins both the screen class and the logged-in user's code, and the batch-only
        // sync button must be absent.
        assertTrue(screen, screen.contains("StockMainMenu \"Dashboard - ANN\"") && !screen.contains("btnBatchSyncStock"));
        // Each pair is a button id and the prefix its screen dump must start with; Receive and
        // Stock Check open the same StockReceive class, so the title after the class name tells
        // them apart.
        String[][] screens = {{"btnReceiveStock", "StockReceive \"Receive"}, {"btnCheckStock", "StockReceive \"Stock Check"},
                {"btnIssueStock", "StockIssue"}, {"btnPickStock", "StockPick"}, {"stock_main_get_picklists", "StockGetPickLists"},
                {"btnMoveStock", "StockMove"}, {"btnDespatchStock", "StockDespatch"}, {"btnQualityControl", "StockQualityControl"},
                {"btnScanToOrder", "StockScanToOrder"}, {"btnReceiveOrder", "StockReceiveOrder"}};
        for (String[] s : screens) {
            screen = phone.step("tap " + s[0]);
            // The failure message starts with the button id, so a failing row in the table can be
            // identified.
            assertTrue(s[0] + "\n" + screen, screen.startsWith("== " + s[1]));
            //the pick lists ask "Are you finished with picking?"
            if (phone.step("back").contains("-- dialog --")) phone.step("ok");
            // Comparing the exact class of the top screen proves that back returned to the
            // dashboard rather than leaving the sub-screen or a dialog open.
            assertEquals(StockMainMenu.class, phone.top().getClass());
        }
    }

    //Job 17, batch: pick lists are hidden and Sync runs the batch sync (a product added at the office arrives)
    @Test
    public void batchDashboardSyncs() throws Exception {
        phone = Jobs.login("stock", false, 1);
        String screen = phone.screen();
        // Batch mode swaps the buttons: the sync button appears and the pick-list entry goes.
        assertTrue(screen, screen.contains("btnBatchSyncStock") && !screen.contains("stock_main_get_picklists"));
        // With JDBC's default auto-commit, the insert is visible to the server before the sync;
        // try-with-resources closes the connection again.
        try (Connection c = phone.server().db()) {
            c.createStatement().execute("insert into STOCK.tblproducts(productid, stockcode, suppliercode, description, stocktyperef2)"
                    + " values(7, 'NEW7', ',N7,', 'New product', 1)");
        }
        phone.step("tap btnBatchSyncStock");
        // Polls at most 20 times, one wait step each, until the dashboard is back on top; after 20
        // tries the test goes on and the assertion below decides.
        for (int i = 0; i < 20 && !(phone.top() instanceof StockMainMenu); i++) phone.step("wait 1");
        screen = phone.steps("tap btnCheckStock; type SRC_txtStockCode NEW7; tap SRC_btnVerifyStockCode");
        // The quantity and Save fields only show once a code has verified, so they prove that NEW7
        // reached the phone's synced products.
        assertTrue(screen, screen.contains("SRC_txtQty") && screen.contains("SRC_btnSave"));
    }
}
