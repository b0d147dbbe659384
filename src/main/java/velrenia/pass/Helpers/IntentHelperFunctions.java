/*
 * Receives barcode scans that scanner wedges deliver as broadcast intents, extracts the scanned
 * text, and gives sound and vibration feedback. CreateBarcodeScannerIntentFilter builds the filter
 * a receiver registers with. For each received intent, isBarcodeIntent checks the action against a
 * fixed list, and GetBarcodeFromIntent takes the text from the first extra key that holds a
 * string. PlayValidScan and PlayInValidScan play a raw sound, vibrate, and release the player one
 * second later on the calling thread's looper. The hex conversion and array concatenation helpers
 * are separate byte utilities.
 */
package velrenia.pass.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

import velrenia.pass.R;

import java.util.Arrays;

public class IntentHelperFunctions {

    //Create Intentfilter for all kind of barcode scanners
    public IntentFilter CreateBarcodeScannerIntentFilter()
    {
        // All categories and actions go into one filter. An intent matches only if its action is
        // listed and every category it carries is listed too, which is why the generic DEFAULT
        // category is included.
        IntentFilter filter = new IntentFilter();
        //Datalogic
        filter.addCategory("com.datalogic.decodewedge.decode_category");
        filter.addAction("com.datalogic.decodewedge.decode_action");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addAction("com.android.server.scannerservice.broadcast");
        filter.addCategory("com.barcode.scan.category");
        filter.addAction("com.barcode.scan.action");
        filter.addCategory("com.barcode.scan_category");
        filter.addAction("com.barcode.scan_action");
        filter.addAction("com.qs.scancode");
        filter.addAction("com.scanner.broadcast");
        filter.addAction("android.intent.ACTION_DECODE_DATA");
        filter.addAction("com.service.scanner.data");
        return filter;
    }

    //Get Barcode From Intent
    public static String GetBarcodeFromIntent(Intent intent)
    {
        //Get string from intent
        String message;

        // Keys are tried in a fixed order and the first non-null extra wins, so an intent that
        // carries two of these keys is decided by the earlier one.
        message = intent.getStringExtra("m3scannerdata");
        if (message == null ) {
            //Datalogic
            message = intent.getStringExtra("com.datalogic.decode.intentwedge.barcode_string");
        }
        if (message == null ) {
            message = intent.getStringExtra("data");
        }
        if (message == null ) {
            //motorola new
            message = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
        }
        if (message == null ) {
            //motorola
            message = intent.getStringExtra("com.symbol.datawedge.data_string");
        }
        if (message == null ) {
            message = intent.getStringExtra("com.barcode.scan.data");
        }
        if (message == null ) {
            message = intent.getStringExtra("barcode_string");
        }
        if (message == null ) {
            message = intent.getStringExtra("ScanCode");
        }
        // From here on message is never null, so the newline removal below cannot fail. Only line
        // feeds are stripped; carriage returns stay.
        if (message == null ) {
            //no known key: an empty scan
            message = "";
        }

        //Remove return from the message
        message = message.replaceAll("\\n", "");

        //Return message
        return message;
    }
    //Check wether the intent received is linked to a valid barcode scan
    public static boolean isBarcodeIntent(Intent intent)
    {
        // The accepted actions are the same eight that CreateBarcodeScannerIntentFilter registers,
        // so the two lists must be edited together.
        switch (intent.getAction())
                {
                    case "com.datalogic.decodewedge.decode_action":
                    case "com.android.server.scannerservice.broadcast":
                    case "com.barcode.scan_action":
                    case "com.barcode.scan.action":
                    case "com.qs.scancode":
                    case "com.scanner.broadcast":
                    case "android.intent.ACTION_DECODE_DATA":
                    case "com.service.scanner.data":
                        return true;
                }
                return false;
    }

    //Help functions
    ////Play Sounds
    //Play valid scan
    public static void PlayValidScan(Context context)
    {
        // MediaPlayer.create returns a prepared player. It is released by the delayed task below
        // rather than right after start, because releasing it at once would cut the sound off.
        final MediaPlayer scanBeep = MediaPlayer.create(context, R.raw.valid);

        scanBeep.start();
        //Vibrate
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and newer use VibrationEffect; older versions fall back to the plain duration
        // call. Both vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(100);
        }
        //Stop sound after a second
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread. The Runnable receives the player through
        // init because an anonymous class cannot take constructor arguments; run releases it after
        // 1000 ms.
        handler.postDelayed(new Runnable() {
            private MediaPlayer scanBeep;

            @Override
            public void run() {
                scanBeep.release();
            }
            //Needed for runnable function
            private Runnable init(MediaPlayer scanBeep) {
                this.scanBeep = scanBeep;
                return this;
            }
        }.init(scanBeep),1000);
    }
    //Play invalid scan
    public static void PlayInValidScan(Context context)
    {
        // Follows the same sequence as PlayValidScan, with the error sound and a longer vibration.
        final MediaPlayer scanBeep = MediaPlayer.create(context, R.raw.wrong);
        scanBeep.start();

        //Vibrate
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The waveform timings are in ms: wait 0, vibrate 400, pause 200, vibrate 400. The -1
            // repeat index plays the pattern once. Older devices get a single 500 ms buzz instead.
            long[] pattern = {0, 400, 200, 400};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //deprecated in API 26
            vibrator.vibrate(500);
        }

        //Stop sound after a second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            private MediaPlayer scanBeep;

            @Override
            public void run() {
                scanBeep.release();
            }
            //Needed for runnable function
            private Runnable init(MediaPlayer scanBeep) {
                this.scanBeep = scanBeep;
                return this;
            }
        }.init(scanBeep),1000);
    }
    ////Convert between HEX Format and Byte Array
    //Byte Array to HEX
    public static String ByteArrayToHexString(byte[] bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        // Each byte yields exactly two uppercase digits, so an empty array returns an empty
        // string.
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255, so both table indexes stay in
            // range. For byte -1, v is 255, and v >>> 4 = 15 and v & 0x0F = 15 both give 'F'.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    //HEX to Byte Array
    public static byte[] HexStringToByteArray(String s) throws IllegalArgumentException {
        int len = s.length();
        // Odd lengths are rejected before allocation. The empty string passes and yields an empty
        // array.
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        // For "1F", the high digit 1 shifted left by 4 gives 16, and adding 15 gives byte 31.
        // Character.digit accepts both upper- and lowercase letters.
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    //JOIN ARRAYS
    public static byte[] ConcatArrays(byte[] first, byte[]... rest) {
        // Lengths are summed first so the result is allocated once. For first [1,2] and rest [3]
        // and [], the total is 3.
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // Arrays.copyOf copies first and pads with zeros up to the total. Each remaining array is
        // then written at the running offset; in the example, [3] lands at index 2.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
