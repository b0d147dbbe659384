/*
 * Issues stock to a customer's branch through the issue screen: a customer search, then a branch
 * chosen from the dialog, then a reference, then two items. The first item goes by serial and the
 * second by quantity. Afterwards the stub database is read to check that the serial's stock row is
 * gone, that the quantity fell to 6, and that two ISSUE transactions were recorded.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockIssueTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 20: customer -> branch chosen -> reference -> per item: stock code -> location chosen -> serial / quantity -> issued
    @Test
    public void issueItemsToABranch() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnIssueStock; type SIS_txtCustomer jones; tap SIS_btnLookupCustomer");
        assertTrue(screen, screen.contains("Select a Customer") && screen.contains("[1] Jones Builders Hull"));
        // "choose 1; ok" picks the second entry of the dialog.
        screen = phone.steps("choose 1; ok; type SIS_txtReference REF9; tap SIS_btnContinueReference; type SIS_txtStockCode DRILL18; tap SIS_btnLookupStockCode");
        assertTrue(screen, screen.contains("SIS_lblCustomer TextView \"Jones Builders Hull\"") && screen.contains("Select a Location") && screen.contains("[1] A02"));
        screen = phone.steps("choose 1; ok; type SIS_txtSerial SN1003; tap SIS_btnAddStock");
        assertTrue(screen, screen.contains("toast: \"Product Issued\"") && screen.contains("SIS_txtStockCode EditText \"\""));
        // An item without a serial, so a quantity of 4 is typed instead.
        screen = phone.steps("type SIS_txtStockCode 543583; tap SIS_btnLookupStockCode; choose 1; ok; type SIS_txtQty 4; tap SIS_btnAddStock");
        assertTrue(screen, screen.contains("toast: \"Product Issued\""));
        // The issued serial has no stock row left.
        assertNull(Jobs.one(phone, "select 1 from STOCK.tblstock where serial = 'SN1003'"));
        assertEquals("6", Jobs.one(phone, "select qty from STOCK.tblstock where productref = 1 and location = 'VAN001'"));
        // Gives the count of ISSUE rows and the first four characters of the smallest note, so "2
        // REF9" means two rows were recorded and the lowest-sorting note starts with the typed
        // reference.
        assertEquals("2 REF9", Jobs.one(phone, "select count(*) || ' ' || min(left(note, 4)) from STOCK.tbltransactions where transtype = 'ISSUE' and ref = '22'"));
    }
}
