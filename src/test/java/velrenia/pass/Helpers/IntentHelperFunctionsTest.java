/*
 * Checks the static helpers for hex text, byte joining and barcode intents: round-trip conversion,
 * the order of concatenation, which scanner extra is read and how it is cleaned, and that the
 * scanner intent filter agrees with isBarcodeIntent.
 */
package velrenia.pass.Helpers;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperFunctionsTest {

    @Test
    public void hexConversionBothWaysAndOddLengthRefused() {
        // The test bytes include 0x00, 0x7F, 0x80 and 0xFF, so any sign extension of negative
        // bytes would show in the text.
        byte[] bytes = {0x00, 0x0F, 0x7F, (byte) 0x80, (byte) 0xAB, (byte) 0xFF};
        assertEquals("000F7F80ABFF", IntentHelperFunctions.ByteArrayToHexString(bytes));
        assertArrayEquals(bytes, IntentHelperFunctions.HexStringToByteArray("000F7F80ABFF"));
        // Lower-case input parses to the same bytes, and the output comes out upper-case.
        assertArrayEquals(bytes, IntentHelperFunctions.HexStringToByteArray("000f7f80abff"));
        assertEquals("", IntentHelperFunctions.ByteArrayToHexString(new byte[0]));
        // Three hex digits cannot form whole bytes, so IllegalArgumentException is expected.
        try {
            IntentHelperFunctions.HexStringToByteArray("ABC");
            fail("odd length accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void concatArraysJoinsInOrder() {
        // The empty array in the middle adds nothing, and the rest keep argument order.
        byte[] joined = IntentHelperFunctions.ConcatArrays(new byte[]{1, 2}, new byte[]{3}, new byte[0], new byte[]{4, 5});
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, joined);
    }

    @Test
    public void barcodeExtrasFirstKeyWinsAndNewlinesRemoved() {
        // Both extras are present, and m3scannerdata wins over data; its trailing newline is
        // stripped.
        Intent both = new Intent("com.scanner.broadcast")
                .putExtra("data", "SECOND").putExtra("m3scannerdata", "FIRST\n");
        assertEquals("FIRST", IntentHelperFunctions.GetBarcodeFromIntent(both));
        // Every newline is removed, not just the last, so "DL\n123\n" gives DL123, and the
        // Datalogic key wins over ScanCode.
        Intent datalogic = new Intent().putExtra("ScanCode", "LAST")
                .putExtra("com.datalogic.decode.intentwedge.barcode_string", "DL\n123\n");
        assertEquals("DL123", IntentHelperFunctions.GetBarcodeFromIntent(datalogic));
        assertEquals("SC1", IntentHelperFunctions.GetBarcodeFromIntent(new Intent().putExtra("ScanCode", "SC1")));
        // An intent with no known key yields an empty string.
        assertEquals("", IntentHelperFunctions.GetBarcodeFromIntent(new Intent().putExtra("unknown", "X1")));
    }

    @Test
    public void everyRegisteredActionIsABarcodeIntent() {
        // Each action the filter registers must also be recognised by isBarcodeIntent, so the two
        // cannot drift apart, while an unrelated action is refused.
        IntentFilter filter = new IntentHelperFunctions().CreateBarcodeScannerIntentFilter();
        Iterator<String> actions = filter.actionsIterator();
        while (actions.hasNext()) {
            String action = actions.next();
            assertTrue(action, IntentHelperFunctions.isBarcodeIntent(new Intent(action)));
        }
        assertFalse(IntentHelperFunctions.isBarcodeIntent(new Intent("android.intent.action.VIEW")));
    }
}
