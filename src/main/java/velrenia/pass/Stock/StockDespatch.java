/*
 * Lets the user type or scan an order number and sends it, with the current user, as a
 * STOCK_DESPATCH macro to the server over a new TCP socket. onCreate reads the login and scanner
 * settings and registers a broadcast receiver when scans arrive as intents. The save button checks
 * the field and hands the request to sendMessage, which talks to the server on a background thread
 * and reports the reply on the UI thread. Camera scans and broadcast scans both end in the order
 * number field, and a static counter keeps a second instance from staying open.
 */
package velrenia.pass.Stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import velrenia.pass.Helpers.IntentHelperFunctions;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import velrenia.pass.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen that marks one order as despatched on the server.
 */
public class StockDespatch extends AppCompatActivity {

    /**
     * Static and atomic, so every instance of this screen shares it; a count above 1 after
     * incrementing means another instance is already open.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    private EditText ptr_txtOrderNumber;

    private String WhichLogin;
    private String CurrentUser;
    private String BarcodeScanner = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onDestroy decrements for every instance, so the count stays balanced.
        if (activitiesLaunched.incrementAndGet() > 1) {
            // finish only schedules the close, so the rest of onCreate still runs for this
            // instance before it goes.
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_despatch);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        // The user setting key is built from the login name, so a current_application of "stock"
        // reads the setting "stock_user".
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");

        setTitle(TranslationFunctions.TL(this, "Despatch", false) + " - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        ptr_txtOrderNumber = (EditText) findViewById(R.id.SDS_txtOrderNumber);

        // Only the "intent" scanner registers the receiver; onDestroy unregisters under the same check.
        BarcodeScanner = getSharedPreferences("pass_settings", MODE_PRIVATE).getString("barcode_scanner", "camera");
        if (BarcodeScanner.equals("intent")) {
            registerReceiver(StockDespatchBroadCastReceiver, new IntentHelperFunctions().CreateBarcodeScannerIntentFilter());
        }
        // The camera scan button is offered only with the camera scanner.
        if ((BarcodeScanner.equals("intent")) || (BarcodeScanner.equals("hid"))) {
            findViewById(R.id.SDS_btnScan).setVisibility(View.GONE);
        }

        // With the hid scanner, scans arrive as typed text in the focused field, so focus starts
        // on the order number.
        ptr_txtOrderNumber.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Same check as in onCreate; unregistering a receiver that was never registered throws an
        // IllegalArgumentException.
        if (BarcodeScanner.equals("intent")) {
            unregisterReceiver(StockDespatchBroadCastReceiver);
        }
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    private void ShowMessage(String message) {
        // The message is translated before display; the offset of -50 lifts the toast 50 pixels
        // above the centre.
        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, message, false), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -50);
        toast.show();
    }

    public void btnSaveData_Click(View view) {

        // Embedded newlines are removed and outer whitespace trimmed, so "A12\n " becomes "A12".
        String strOrderNumber = ptr_txtOrderNumber.getText().toString().replace("\n", "").trim();

        if (strOrderNumber.length() == 0) {
            ShowMessage("Enter Order Number");
            ptr_txtOrderNumber.requestFocus();
            return;
        }

        // For user "u1" and order "A12" this sends
        // <MACRO><N>STOCK_DESPATCH</N><P1>u1</P1><P2>A12</P2></MACRO>[EOM] and a carriage return;
        // the values are inserted exactly as entered.
        sendMessage("<MACRO><N>STOCK_DESPATCH</N><P1>" + CurrentUser
                + "</P1><P2>" + strOrderNumber
                + "</P2></MACRO>" + "[EOM]" + "\r");
    }

    /**
     * One request and one reply line; only "<MACRO>OK[EOM]" counts as saved.
     */
    private void sendMessage(final String msg) {
        // Each request gets its own thread, since Android does not allow network calls on the UI
        // thread.
        new Thread(new Runnable() {
            public void run() {
                Socket socket = null;
                try {
                    SharedPreferences PASSSettings = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String strIP = PASSSettings.getString("serverip", "");
                    // The port is stored as text and falls back to 6380 when the setting is
                    // missing.
                    int intPort = Integer.parseInt(PASSSettings.getString("serverport", "6380"));

                    socket = new Socket(InetAddress.getByName(strIP), intPort);
                    OutputStream out = socket.getOutputStream();
                    PrintWriter output = new PrintWriter(out);
                    output.print(msg);
                    output.flush();

                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Blocks until the server sends a newline or closes; readLine gives null if
                    // the server closes without a line.
                    final String st = input.readLine();

                    // View and toast changes must happen on the UI thread, so the result is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The constant comes first, so a null reply falls through to "Invalid
                            // Data" instead of throwing.
                            if ("<MACRO>OK[EOM]".equals(st)) {
                                // The order number is cleared only on success, so after a failure
                                // the user can press save again unchanged.
                                ptr_txtOrderNumber.setText("");
                                ShowMessage("Data Saved");
                            } else {
                                ShowMessage("Invalid Data");
                            }
                        }
                    });

                    output.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, such as an unknown host, a refused connection or a reset,
                    // is reported as no connection.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowMessage("No connection to the server");
                        }
                    });
                    // The socket is closed only if it was opened before the failure.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    public void btnScan_Click(View view) {
        // ZXing starts a scanner activity; its result comes back through onActivityResult.
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that are not from the scanner, and the
        // contents are null when the scan was cancelled.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {
            ptr_txtOrderNumber.setText(scanningResult.getContents());
        }
    }

    /**
     * Puts a broadcast scan in the order number field when it has focus.
     */
    private BroadcastReceiver StockDespatchBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (IntentHelperFunctions.isBarcodeIntent(paramIntent)) {
                try {
                    String str_ReadData = IntentHelperFunctions.GetBarcodeFromIntent(paramIntent);
                    // The scan sound plays before the focus check, so a scan is acknowledged even
                    // when it is not placed.
                    IntentHelperFunctions.PlayValidScan(StockDespatch.this);

                    if (ptr_txtOrderNumber.hasFocus()) {
                        ptr_txtOrderNumber.setText(str_ReadData);
                    }
                } catch (Exception err) {
                    // A broadcast without barcode data is dropped.
                }
            }
        }
    };

}
