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
public class StockOrderLinesToPickTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //the only way in: a realtime receive of 543583 answers OK-TOPICK, and Yes opens its order lines
    private String openOrderLines() {
        phone = Jobs.login("stock", true, 1);
        phone.steps("tap btnReceiveStock; type SRC_txtStockCode 543583; tap SRC_btnVerifyStockCode; type SRC_txtLocation A01; type SRC_txtQty 5");
        String screen = phone.step("tap SRC_btnSave");
        assertTrue(screen, screen.contains("on backorder"));
        return phone.step("ok");
    }

    //Job 23: the product's open lines, a long press, a quantity within the maximum, STOCK_PICK_ORDERLINE, reloaded
    @Test
    public void pickAnOrderLine() throws Exception {
        String screen = openOrderLines();
        assertEquals(StockOrderLinesToPick.class, phone.top().getClass());
        assertTrue(screen, screen.contains("Total in Stock : 55") && screen.contains("SOLTP_OrderLineList ListView 3 rows"));
        assertTrue(screen, screen.contains("[0] Smith Plumbing\\nOrder No.: SO1001") && screen.contains("To Pick 4 Of 4\\nPO-4411"));
        screen = phone.steps("hold SOLTP_OrderLineList 0; dialogtype 2; ok");
        assertTrue(screen, screen.contains("Total in Stock : 53") && screen.contains("To Pick 2 Of 4"));
        assertEquals("2", Jobs.one(phone, "select pickedqty from STOCK.tblorderlines where orderlineid = 101"));
    }

    //the maximum is ordered - picked: over it (or 0) nothing is sent; exactly it picks the line, which then leaves the list
    @Test
    public void quantityMaximumRule() throws Exception {
        openOrderLines();
        String screen = phone.step("hold SOLTP_OrderLineList 1");
        assertTrue(screen, screen.contains("Enter Quantity (Max 2)"));
        screen = phone.steps("dialogtype 3; ok; hold SOLTP_OrderLineList 1; dialogtype 0; ok");
        assertTrue(screen, screen.contains("Jones Builders") && screen.contains("To Pick 2 Of 2") && screen.contains("Total in Stock : 55"));
        assertEquals("0", Jobs.one(phone, "select pickedqty from STOCK.tblorderlines where orderlineid = 104"));
        screen = phone.steps("hold SOLTP_OrderLineList 1; dialogtype 2; ok");
        assertTrue(screen, screen.contains("SOLTP_OrderLineList ListView 2 rows") && !screen.contains("Jones Builders"));
        assertEquals("2", Jobs.one(phone, "select pickedqty from STOCK.tblorderlines where orderlineid = 104"));
    }

    //no server for a pick: a message, and the pick goes through once it is back
    @Test
    public void serverGone() throws Exception {
        openOrderLines();
        String screen = phone.steps("server off; hold SOLTP_OrderLineList 0; dialogtype 2; ok");
        assertTrue(screen, screen.contains("No connection to the server") && screen.contains("To Pick 4 Of 4"));
        screen = phone.steps("server on; hold SOLTP_OrderLineList 0; dialogtype 2; ok");
        assertTrue(screen, screen.contains("To Pick 2 Of 4"));
    }
}
