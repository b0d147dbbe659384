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
public class StockDespatchTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 28: order number -> STOCK_DESPATCH; the order is despatched by the user, a second time is refused
    @Test
    public void despatchOrder() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnDespatchStock; type SDS_txtOrderNumber so1002; tap SDS_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\"") && screen.contains("SDS_txtOrderNumber EditText \"\""));
        assertEquals("1 ANN", Jobs.one(phone, "select despatched || ' ' || despatchedby from STOCK.tblorders where orderno = 'SO1002'"));
        assertTrue(phone.steps("type SDS_txtOrderNumber SO1002; tap SDS_btnSave").contains("toast: \"Invalid Data\""));
    }

    //with the office server unreachable, Save says so and the order number stays for another try
    @Test
    public void despatchWithoutServer() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnDespatchStock; type SDS_txtOrderNumber SO1002; server off; tap SDS_btnSave");
        assertTrue(screen, screen.contains("toast: \"No connection to the server\"") && screen.contains("SDS_txtOrderNumber EditText \"SO1002\""));
    }
}
