/*
 * Checks the move screen. One test fills the from-location, code, quantity and target location,
 * saves, and reads every stock row of product 1 back from the server. The other switches the
 * server off just before Save and checks that the typed entries remain.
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
public class StockMoveTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 27: from location, code, qty, new location -> STOCK_MOVE; the stock is moved on the server
    @Test
    public void moveStock() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnMoveStock; type SMV_txtLocation A01; type SMV_txtStockCode 543583; type SMV_txtQty 5; type SMV_txtNewLocation B01; tap SMV_btnSave");
        // A successful save clears the stock code and leaves focus there for the next item.
        assertTrue(screen, screen.contains("toast: \"Data Saved\"") && screen.contains("SMV_txtStockCode EditText \"\" hint \"Stock Code\" (focused)"));
        // listagg joins one location=qty pair per stock row, ordered by location, so a single
        // string shows product 1 everywhere; B01=5 is the moved quantity at its new location.
        assertEquals("A01=35 B01=5 VAN001=10", Jobs.one(phone, "select listagg(location || '=' || qty, ' ') within group (order by location) from STOCK.tblstock where productref = 1"));
    }

    //with the office server unreachable, Save says so and the entries stay for another try
    @Test
    public void moveWithoutServer() throws Exception {
        phone = Jobs.login("stock", true, 1);
        // The server is switched off after the fields are filled, so only the Save request meets
        // the unreachable server.
        String screen = phone.steps("tap btnMoveStock; type SMV_txtLocation A01; type SMV_txtStockCode 543583; type SMV_txtNewLocation B01; server off; tap SMV_btnSave");
        // The stock code still reading 543583 shows the form was not cleared after the failed
        // save.
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("SMV_txtStockCode EditText \"543583\""));
    }
}
