/*
 * Records a single pick. The user fills a location, a pick ID, an optional serial number and a
 * quantity by typing, by camera scans through the ZXing IntentIntegrator, or by broadcast scans,
 * and the save button sends them as a STOCK_PICK request over a short-lived socket. The
 * barcode_scanner setting chooses the scan path and is checked the same way in onCreate and
 * onDestroy, so the broadcast receiver is registered and unregistered as a pair. When started with
 * extras, the activity prefills the location and pick ID and, on an OK reply, returns RESULT_OK
 * and finishes.
 */
package velrenia.pass.Stock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class StockPick extends AppCompatActivity {

    /**
     * Static instance counter: onCreate finishes any instance that sees a value above 1, and
     * onDestroy decrements it.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    private EditText ptr_txtLocation;
    private EditText ptr_txtPickId;
    private EditText ptr_txtSerialNumber;
    private EditText ptr_txtQty;

    private String CurrentUser;
    private String ScanDestination;

    /**
     * True only in "intent" mode. It is cleared while a broadcast scan is handled, so any scan
     * that arrives in the meantime is dropped.
     */
    private Boolean ProcessScanData;
    /**
     * Set when the activity starts with any extras. An OK reply then closes the activity with a
     * result instead of waiting for the next pick.
     */
    private Boolean PickSingleItem = false;

    private String WhichLogin;

    private String PickSinglePickID = "";
    private String PickSingleLocation = "";
    private String PickSingleStockCode = "";
    private String PickSingleDescription = "";
    private String PicklistQty = "";

    /**
     * "camera" by default; "intent" and "hid" hide the scan buttons.
     */
    private String BarcodeScanner = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int CurrentActivities = activitiesLaunched.incrementAndGet();
        if (CurrentActivities > 1) {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_pick);

        ProcessScanData = false;

        WhichLogin = LocalStorageFunctions.GetStringSetting(StockPick.this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(StockPick.this,WhichLogin + "_user", "");

        setTitle(TranslationFunctions.TL(this,"Pick",false) + " - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        ptr_txtLocation = (EditText)findViewById(R.id.SPK_Location);
        ptr_txtPickId = (EditText)findViewById(R.id.SPK_txtPickId);
        ptr_txtSerialNumber = (EditText)findViewById(R.id.SPK_txtSerialNumber);
        ptr_txtQty = (EditText)findViewById(R.id.SPK_txtQty);

        SharedPreferences PASSSettings = getSharedPreferences("pass_settings", MODE_PRIVATE);
        BarcodeScanner = PASSSettings.getString("barcode_scanner", "camera");

        if ((BarcodeScanner.equals("intent")) || (BarcodeScanner.equals("hid"))) {
            findViewById(R.id.SPK_btnScanLocation).setVisibility(View.INVISIBLE);
            findViewById(R.id.SPK_btnScanPickId).setVisibility(View.INVISIBLE);
            findViewById(R.id.SPK_btnScanSerialNumber).setVisibility(View.INVISIBLE);

            // Only "intent" mode registers the broadcast receiver; "hid" mode only hides the
            // buttons.
            if (BarcodeScanner.equals("intent")) {
                // Initialise the Barcode Scanner Receiver
                IntentFilter filter = new IntentHelperFunctions().CreateBarcodeScannerIntentFilter();
                this.registerReceiver(StockPickBroadCastReceiver, filter);
                ProcessScanData = true;
            }
        }

        Bundle extras = getIntent().getExtras();

        // Any extras at all switch the activity to single-item mode, whichever keys they hold.
        if (extras != null) {
            PickSingleItem = true;
            PickSinglePickID = extras.getString("whichpickid");
            PickSingleLocation = extras.getString("whichlocation");
            PickSingleStockCode = extras.getString("whichstockcode");
            PickSingleDescription = extras.getString("whichdescription");
            PicklistQty = extras.getString("whichqty");

            ptr_txtLocation.setText(PickSingleLocation);
            ptr_txtPickId.setText(PickSinglePickID);
            ptr_txtLocation.requestFocus();
        } else {
            ptr_txtLocation.requestFocus();
        }

    }

    @Override
    protected void onDestroy () {

        if (BarcodeScanner.equals("intent")) {
            // Same condition as the registration in onCreate, so the receiver is unregistered only
            // when it was registered.
            this.unregisterReceiver(StockPickBroadCastReceiver);
        }
        activitiesLaunched.getAndDecrement();
        super.onDestroy();

    }


    public void btnScanLocation_Click(View view) {
        // ScanDestination tells onActivityResult which field receives the scan.
        ScanDestination = "location";
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public void btnScanPickId_Click(View view) {
        ScanDestination = "pickid";
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public void btnScanSerialNumber_Click(View view) {
        ScanDestination = "serialnumber";
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    public void btnSaveData_Click(View view) {

        // Line breaks are removed and the value is trimmed before validation and sending.
        String strLocation = ptr_txtLocation.getText().toString().replace("\n","").trim();
        String strPickId = ptr_txtPickId.getText().toString().replace("\n", "").trim();
        String strQty = ptr_txtQty.getText().toString().replace("\n","").trim();

        String strSerialNumber = ptr_txtSerialNumber.getText().toString().replace("\n","").trim();

        if (strLocation.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this, "Enter Location", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtLocation.requestFocus();
            return;
        }

        if (strPickId.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this,"Enter Pick ID", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtPickId.requestFocus();
            return;
        }

        // The first character of the pick ID gives the pick type (1, 2 or 3).
        strPickId = strPickId.trim();

        // The pick ID has at least one character here because the empty case returned above; for
        // example, "2A17" gives pick type "2".
        String strPickStep = strPickId.substring(0, 1);

        if ((!strPickStep.contains("1")) && (!strPickStep.contains("2")) && (!strPickStep.contains("3"))) {
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this,"Enter Pick Id", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtPickId.requestFocus();
            return;
        }

        // An empty quantity is sent as "1".
        if (strQty.trim().length() == 0) {
            strQty = "1";
        }

        if (strSerialNumber.trim().length() == 0) {
            // Only types 2 and 3 require a serial number; a type 1 pick is sent with an empty P5.
            if ((strPickStep.contains("2")) || (strPickStep.contains("3"))) {
                Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this,"Enter Serial Number", false), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -50);
                toast.show();
                ptr_txtSerialNumber.requestFocus();
                return;
            }
        }

        String Message = "<MACRO><N>STOCK_PICK</N><P1>"
                + CurrentUser
                + "</P1><P2>"
                + strLocation
                + "</P2><P3>"
                + strPickId
                + "</P3><P4>"
                + strQty
                + "</P4><P5>"
                + strSerialNumber
                + "</P5></MACRO>" + "[EOM]" + "\r";

        sendMessage(Message);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from a scan, so other results
        // are ignored.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // These are reference comparisons. They match because ScanDestination is only assigned
            // these same string literals.
            if (ScanDestination == "location") {
                ptr_txtLocation.setText(scanningResult.getContents());
                ptr_txtPickId.requestFocus();
            }
            if (ScanDestination == "pickid") {
                ptr_txtPickId.setText(scanningResult.getContents());
                ptr_txtSerialNumber.requestFocus();
            }
            if (ScanDestination == "serialnumber") {
                ptr_txtSerialNumber.setText(scanningResult.getContents());
                ptr_txtQty.requestFocus();
            }
        }
    }


    /**
     * Sends one request on a new thread and reads one reply line. The Handler is created here on
     * the UI thread, so the posted reply code can update views.
     */
    private void sendMessage(final String msg) {
        // Get the reference of the handler
        final Handler h = new Handler();
        // Use the Runnable class
        new Thread(new Runnable() {
            public void run() {
                Socket socket = null;
                try {
                    SharedPreferences PASSSettings = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String strIP = PASSSettings.getString("serverip", "");
                    int intPort = Integer.parseInt(PASSSettings.getString("serverport", "6380"));

                    // Send message to the server socket.
                    InetAddress ipServer = InetAddress.getByName(strIP);
                    socket = new Socket(ipServer, intPort);
                    OutputStream out = socket.getOutputStream();
                    PrintWriter output = new PrintWriter(out);
                    output.print(msg);
                    output.flush();

                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    final String st = input.readLine();

                    // Get the Runnable on the UI Thread.
                    h.post(new Runnable() {
                        public void run() {
                            if (st != null && st.trim().length() != 0) {
                                // Only the exact reply "<MACRO>OK[EOM]" counts as saved. Any other
                                // non-blank reply shows "Invalid Data", and a blank or missing
                                // reply does nothing.
                                if (st.equals("<MACRO>OK[EOM]"))
                                {
                                    // The location is kept, so another pick at the same location
                                    // needs only a new pick ID.
                                    ptr_txtQty.setText("");
                                    ptr_txtSerialNumber.setText("");
                                    ptr_txtPickId.setText("");

                                    Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this,"Data Saved",false), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();

                                    if (PickSingleItem) {

                                        // In single-item mode the caller gets RESULT_OK, and the
                                        // activity closes after the first successful save.
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("resultKey", "Result Data");
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();

                                    } else {
                                        ptr_txtPickId.requestFocus();
                                    }

                                } else {

                                    Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this,"Invalid Data", false), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                    ptr_txtLocation.requestFocus();
                                }
                            }
                        }
                    });

                    output.close();
                    out.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    h.post(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockPick.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    });
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    /**
     * Fills the focused field with a broadcast barcode and moves focus along location, pick ID,
     * serial number and quantity; quantity is last and keeps the focus.
     */
    private BroadcastReceiver StockPickBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            // Logs the key of every extra in the broadcast before the barcode check.
            Bundle b = paramIntent.getExtras();
            Set<String> keys = b.keySet();
            for (String key : keys) {
                Log.v("Scan LOG", key);
            }

            if (IntentHelperFunctions.isBarcodeIntent(paramIntent)) {

                if (ProcessScanData) {
                    // Cleared while the scan is applied and set back on both the normal and the
                    // exception path, so each broadcast scan is handled once.
                    ProcessScanData = false;

                    try {
                        String str_ReadData = IntentHelperFunctions.GetBarcodeFromIntent(paramIntent);

                        IntentHelperFunctions.PlayValidScan(StockPick.this);

                        if (ptr_txtLocation.hasFocus()) {
                            ptr_txtLocation.setText(str_ReadData);
                            ptr_txtPickId.requestFocus();
                        } else if (ptr_txtPickId.hasFocus()) {
                            ptr_txtPickId.setText(str_ReadData);
                            ptr_txtSerialNumber.requestFocus();
                        } else if (ptr_txtSerialNumber.hasFocus()) {
                            ptr_txtSerialNumber.setText(str_ReadData);
                            ptr_txtQty.requestFocus();
                        } else if (ptr_txtQty.hasFocus()) {
                            ptr_txtQty.setText(str_ReadData);
                        }

                        ProcessScanData = true;
                    } catch (Exception err) {
                        ProcessScanData = true;
                    }
                }
            }
        }
    };

}
