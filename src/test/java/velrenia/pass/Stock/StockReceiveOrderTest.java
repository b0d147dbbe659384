/*
 * Tests the receive-order screen. Loading an order shows the fixed sample lines, and Confirm sends
 * one receive per line to the server. With the server off, Confirm leaves the lines in place. The
 * last test selects the broadcast-intent scanner in setup and scans two order references in a row.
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
public class StockReceiveOrderTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 26: the fixed sample lines load, Confirm sends their two receives (VAN001, supplier 6), then the screen clears
    @Test
    public void receiveTheSampleOrder() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnReceiveOrder; type SRO_OrderReference PO123; tap SRO_btnGetOrderDetails");
        // The summary counts one box and 5 items, the line quantities 3 and 2 added up.
        assertTrue(screen, screen.contains("1 Box, 5 Items") && screen.contains("[0] 15mm Copper Tube (3 Metre Lengths) | Quantity: 3")
                && screen.contains("[1] 15mm Compression Cap End | Quantity: 2"));
        screen = phone.step("tap SRO_btnConfirmOrder");
        // After Confirm, the list, the reference and the item count are all cleared.
        assertTrue(screen, screen.contains("0 items") && !screen.contains("SRO_BarcodeList") && !screen.contains("PO123"));
        // Reads the two RECEIVE rows into VAN001 as user, product and quantity, ordered by
        // transid.
        assertEquals("ADMIN 1 2,ADMIN 2 3", Jobs.one(phone, "select listagg(usercode || ' ' || productref || ' ' || qty, ',') within group (order by transid)"
                + " from STOCK.tbltransactions where transtype = 'RECEIVE' and newloc = 'VAN001'"));
        assertEquals("12", Jobs.one(phone, "select qty from STOCK.tblstock where productref = 1 and location = 'VAN001'"));
    }

    //no server for Confirm: a message, and the lines stay for another try
    @Test
    public void serverGone() {
        phone = Jobs.login("stock", true, 1);
        // Get Order Details loads here without any reference typed.
        String screen = phone.steps("tap btnReceiveOrder; tap SRO_btnGetOrderDetails; server off; tap SRO_btnConfirmOrder");
        // The Confirm button is still shown, so the lines can be sent again.
        assertTrue(screen, screen.contains("No connection to the server") && screen.contains("SRO_btnConfirmOrder"));
    }

    //intent scanner: every scanned order reference is taken, not only the first
    @Test
    public void scanOneOrderAfterAnother() {
        phone = Jobs.setup("stock", true);
        // Tab 2 of setup selects the broadcast-intent scanner before logging in.
        phone.steps("nav navigation_setup; tab tabLayout 2; tap setup_hardware_barcodescanner_intent; back; tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login");
        String screen = phone.steps("tap btnReceiveOrder; scan PO1; scan PO2");
        // The field holding the second reference shows the scan receiver still takes input after
        // the first scan.
        assertTrue(screen, screen.contains("SRO_OrderReference EditText \"PO2\""));
    }
}
