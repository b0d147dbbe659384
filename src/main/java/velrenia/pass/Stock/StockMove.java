/*
 * Lets the user fill in a location, stock code, serial number, quantity and new location, by
 * typing or scanning, and sends them with the current user as a STOCK_MOVE macro to the server
 * over a new TCP socket. Camera scans and broadcast scans both go through ScanToFocusedField,
 * which fills the focused field and moves focus to the next one, so a run of scans fills the form
 * in order. sendMessage runs the request on a background thread and applies the reply on the UI
 * thread, keeping both locations after a success. A static counter keeps a second instance from
 * staying open.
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
 * Screen that moves a quantity of one stock code (and serial number) from a location to a new
 * location on the server.
 */
public class StockMove extends AppCompatActivity {

    /**
     * Shared by all instances of this screen; a count above 1 after incrementing means another
     * instance is already open.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    private EditText ptr_txtLocation;
    private EditText ptr_txtStockCode;
    private EditText ptr_txtSerialNumber;
    private EditText ptr_txtQty;
    private EditText ptr_txtNewLocation;

    private String WhichLogin;
    private String CurrentUser;
    private String BarcodeScanner = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onDestroy decrements for every instance, so the count stays balanced.
        if (activitiesLaunched.incrementAndGet() > 1) {
            // finish only schedules the close; the rest of onCreate still runs for this instance.
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_move);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        // The user setting key is built from the login name, so a current_application of "stock"
        // reads "stock_user".
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");

        setTitle(TranslationFunctions.TL(this, "Move", false) + " - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        ptr_txtLocation = (EditText) findViewById(R.id.SMV_txtLocation);
        ptr_txtStockCode = (EditText) findViewById(R.id.SMV_txtStockCode);
        ptr_txtSerialNumber = (EditText) findViewById(R.id.SMV_txtSerialNumber);
        ptr_txtQty = (EditText) findViewById(R.id.SMV_txtQty);
        ptr_txtNewLocation = (EditText) findViewById(R.id.SMV_txtNewLocation);

        // Only the "intent" scanner registers the receiver; onDestroy unregisters under the same check.
        BarcodeScanner = getSharedPreferences("pass_settings", MODE_PRIVATE).getString("barcode_scanner", "camera");
        if (BarcodeScanner.equals("intent")) {
            registerReceiver(StockMoveBroadCastReceiver, new IntentHelperFunctions().CreateBarcodeScannerIntentFilter());
        }
        // The camera scan button is offered only with the camera scanner; "intent" and "hid" put scans in the
        // focused field themselves.
        if ((BarcodeScanner.equals("intent")) || (BarcodeScanner.equals("hid"))) {
            findViewById(R.id.SMV_btnScan).setVisibility(View.GONE);
        }

        // Focus starts on the first field of the scan order that ScanToFocusedField follows.
        ptr_txtLocation.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Same check as in onCreate; unregistering a receiver that was never registered throws an
        // IllegalArgumentException.
        if (BarcodeScanner.equals("intent")) {
            unregisterReceiver(StockMoveBroadCastReceiver);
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

    /**
     * Location, stock code and new location are required; an empty quantity is sent as 1.
     */
    public void btnSaveData_Click(View view) {

        // Each field has embedded newlines removed and outer whitespace trimmed before it is
        // checked or sent.
        String strLocation = ptr_txtLocation.getText().toString().replace("\n", "").trim();
        String strStockCode = ptr_txtStockCode.getText().toString().replace("\n", "").trim();
        String strSerialNumber = ptr_txtSerialNumber.getText().toString().replace("\n", "").trim();
        String strQty = ptr_txtQty.getText().toString().replace("\n", "").trim();
        String strNewLocation = ptr_txtNewLocation.getText().toString().replace("\n", "").trim();

        // The checks run in field order and stop at the first empty one, moving focus to it; the
        // serial number may stay empty.
        if (strLocation.length() == 0) {
            ShowMessage("Enter Location");
            ptr_txtLocation.requestFocus();
            return;
        }

        if (strStockCode.length() == 0) {
            ShowMessage("Enter Stock Code");
            ptr_txtStockCode.requestFocus();
            return;
        }

        if (strNewLocation.length() == 0) {
            ShowMessage("Enter New Location");
            ptr_txtNewLocation.requestFocus();
            return;
        }

        if (strQty.length() == 0) {
            strQty = "1";
        }

        // With user "u1", location "A1", stock code "SC9", empty quantity, no serial and new
        // location "B2", this sends
        // <P1>u1</P1><P2>A1</P2><P3>SC9</P3><P4>1</P4><P5></P5><P6>B2</P6> inside the STOCK_MOVE
        // macro, then [EOM] and a carriage return.
        sendMessage("<MACRO><N>STOCK_MOVE</N><P1>" + CurrentUser
                + "</P1><P2>" + strLocation
                + "</P2><P3>" + strStockCode
                + "</P3><P4>" + strQty
                + "</P4><P5>" + strSerialNumber
                + "</P5><P6>" + strNewLocation
                + "</P6></MACRO>" + "[EOM]" + "\r");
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
                    // Blocks until the server sends a newline or closes; a null reply falls
                    // through to "Invalid Data" below.
                    final String st = input.readLine();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if ("<MACRO>OK[EOM]".equals(st)) {
                                // Both locations are kept for the next item.
                                ptr_txtStockCode.setText("");
                                ptr_txtSerialNumber.setText("");
                                ptr_txtQty.setText("");
                                // Focus returns to the stock code, so the next scan starts a new
                                // item at the same locations.
                                ptr_txtStockCode.requestFocus();
                                ShowMessage("Data Saved");
                            } else {
                                // On failure every field keeps its text, so the user can correct
                                // it and save again.
                                ShowMessage("Invalid Data");
                            }
                        }
                    });

                    output.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, such as an unknown host or a refused connection, is
                    // reported as no connection.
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

    /**
     * The camera scanner (ZXing) scans into the field that has focus, as the built-in scanner does.
     */
    public void btnScan_Click(View view) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that are not from the scanner, and the
        // contents are null when the scan was cancelled.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {
            ScanToFocusedField(scanningResult.getContents());
        }
    }

    /**
     * Puts a scan in the focused field and moves focus on; the new location is last.
     */
    private void ScanToFocusedField(String str_ReadData) {
        // Focus moves location, stock code, serial number, quantity, new location; with no field
        // focused the scan is dropped.
        if (ptr_txtLocation.hasFocus()) {
            ptr_txtLocation.setText(str_ReadData);
            ptr_txtStockCode.requestFocus();
        } else if (ptr_txtStockCode.hasFocus()) {
            ptr_txtStockCode.setText(str_ReadData);
            ptr_txtSerialNumber.requestFocus();
        } else if (ptr_txtSerialNumber.hasFocus()) {
            ptr_txtSerialNumber.setText(str_ReadData);
            ptr_txtQty.requestFocus();
        } else if (ptr_txtQty.hasFocus()) {
            ptr_txtQty.setText(str_ReadData);
            ptr_txtNewLocation.requestFocus();
        } else if (ptr_txtNewLocation.hasFocus()) {
            // The new location is the last field, so focus stays there and a further scan
            // overwrites it.
            ptr_txtNewLocation.setText(str_ReadData);
        }
    }

    /**
     * Routes a broadcast scan to the focused field.
     */
    private BroadcastReceiver StockMoveBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (IntentHelperFunctions.isBarcodeIntent(paramIntent)) {
                try {
                    String str_ReadData = IntentHelperFunctions.GetBarcodeFromIntent(paramIntent);
                    // The scan sound plays before routing, so it plays even when no field has
                    // focus.
                    IntentHelperFunctions.PlayValidScan(StockMove.this);
                    ScanToFocusedField(str_ReadData);
                } catch (Exception err) {
                    // A broadcast without barcode data is dropped.
                }
            }
        }
    };

}
