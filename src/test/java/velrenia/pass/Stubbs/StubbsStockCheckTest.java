package velrenia.pass.Stubbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StubbsStockCheckTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    static String line(int n) {
        return LocalStorageFunctions.getLineFromFile("stubbs", "stubbs_log.txt", n);
    }

    //Job 30: scans are decoded and saved to stubbs_log.txt, listed newest first; a long press deletes a line; clear the memory deletes the log
    @Test
    public void scansSavedNewestFirstDeletedAndCleared() {
        phone = Phone.boot(StubbsMainMenu.class);
        phone.steps("tap btnStubbsMainStockCheck; scan ABC1234; scan XYZ99V9");
        String screen = phone.step("tap stubbs_stockcheck_save");
        assertTrue(screen, screen.contains("2 Items Scanned"));
        assertTrue(screen, screen.contains("[0] XYZ99V9 / XYZ9 | Wght: 319.9, Qty: 1 on ") && screen.contains("[1] ABC1234 / ABC1 | Wght: 67.4, Qty: 1 on "));
        assertTrue(line(1), line(1).startsWith("ABC1234,ABC1,67.4,1,") && line(2).startsWith("XYZ99V9,XYZ9,319.9,1,"));

        screen = phone.steps("hold stubbs_stockcheck_barcodelist 1; ok");
        assertTrue(screen, screen.contains("1 Items Scanned") && !screen.contains("ABC1234"));
        assertTrue(line(1), line(1).startsWith("XYZ99V9,") && line(2).isEmpty());

        phone.steps("back; ok; tap btnStubbsMainClearMemory; ok");
        assertFalse(LocalStorageFunctions.fileExists("stubbs", "stubbs_log.txt"));
        assertTrue(phone.step("tap btnStubbsMainStockCheck").contains("stubbs_stockcheck_barcodelist ListView 0 rows"));
    }

    //a line that can't be written (here the log's name is taken by a folder) is not listed as saved
    @Test
    public void unwrittenLineNotListed() {
        phone = Phone.boot(StubbsMainMenu.class);
        new File(LocalStorageFunctions.getFullFileName("stubbs", "stubbs_log", "txt")).mkdirs();
        String screen = phone.steps("tap btnStubbsMainStockCheck; scan ABC1234; tap stubbs_stockcheck_save");
        assertTrue(screen, screen.contains("toast: \"Data not saved\"") && screen.contains("stubbs_stockcheck_barcodelist ListView 0 rows"));
    }

    //Issue 7: the last three characters are the weight (two base-32 digits and a decimal); codes of 4 characters or fewer change nothing
    @Test
    public void barcodeWeightDecoding() {
        phone = Phone.boot(StubbsMainMenu.class);
        String screen = phone.steps("tap btnStubbsMainStockCheck; scan A1VV9");
        assertTrue(screen, screen.contains("stockcode EditText \"A1\"") && screen.contains("weight EditText \"1023.9\""));
        screen = phone.steps("tap stubbs_stockcheck_clear; scan P00A0");
        assertTrue(screen, screen.contains("stockcode EditText \"P0\"") && screen.contains("weight EditText \"10.0\""));
        screen = phone.steps("tap stubbs_stockcheck_clear; scan AB12");
        assertTrue(screen, screen.contains("barcode EditText \"\"") && screen.contains("weight EditText \"\""));
    }
}
