/*
 * Runs a stock issue screen in three stages: look up a customer branch, enter a reference, then
 * repeatedly look up a stock code and issue it from a location to that branch. Each lookup or
 * issue builds a MACRO request string and passes it to sendMessage, which does one socket exchange
 * on a background thread. The single reply line comes back to the UI thread, where currentstep
 * picks the handler that parses it. The branch id, stock code and stock type are kept in fields
 * between steps, so an issue request relies on both lookups having completed. Barcode scans are
 * written into whichever text view has focus.
 */
package velrenia.pass.Stock;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.IntentHelperFunctions;
import velrenia.pass.Helpers.KeyboardUtils;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import velrenia.pass.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class StockIssue extends AppCompatActivity {
    /**
     * Counts live instances in the process: onCreate increments it and onDestroy decrements it, so
     * a second launch while one is open sees a value above 1.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    /**
     * Set once in onCreate and sent as P7 of every issue request, so every issue made during one
     * opening of the screen carries the same timestamp.
     */
    String CurrentDateTime = "";

    private TextView ptr_txt_Customer;
    private TextView ptr_lbl_Customer;
    private Button   ptr_btn_CustomerLookup;

    private TextView ptr_txt_Reference;
    private Button   ptr_btn_ReferenceContinue;
    private TextView ptr_lbl_Reference;

    private TextView ptr_txt_StockCode;
    private TextView ptr_lbl_StockCode;
    private Button   ptr_btn_CancelStockCode;
    private Button   ptr_btn_LookupStockCode;
    private Button   ptr_btn_AddStock;

    private TextView ptr_txt_Location;
    private TextView ptr_txt_Serial;
    private TextView ptr_txt_Qty;

    private String CurrentUser = "";
    /**
     * Tested with contains, so any stored value containing "realtime" takes the socket path.
     */
    private String CurrentConnectionType = "";
    private String WhichLogin ="";

    /**
     * Scanner mode from pass_settings. "intent" registers the broadcast receiver; "intent" and
     * "hid" both enable ProcessScanData; the default "camera" does neither.
     */
    private String BarcodeScanner = null;
    /**
     * Gate read by the receiver; it stays false unless the scanner mode is intent or hid.
     */
    private Boolean ProcessScanData = false;
    /**
     * Names the request awaiting a reply (branchlookup, stockcodelookup or issuestock). The reply
     * handler reads it when the reply arrives, not when the request was sent; the other values it
     * takes, enterreference and issueproducts, match no reply handler.
     */
    private String currentstep = "";

    /**
     * gCustomerBranchID is set by SelectCustomerBranch, while gStockType and gStockCode are set by
     * ShowProductInfo; all three are read by IssueStockToBranch.
     */
    private String gCustomerBranchID;
    private String gStockType;
    private String gStockCode;

    /**
     * Index into the open selection dialog, reset to 0 before each dialog because the dialog
     * preselects entry 0 and only reports a change when the user taps another entry.
     */
    private int SelectedCustomerIndex=0;
    private int SelectedLocationIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When another instance is already counted this one finishes, but setup still runs and the
        // counter stays incremented, so the decrement in onDestroy keeps the count balanced.
        if(activitiesLaunched.incrementAndGet() > 1) { finish();  }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_issue);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this,"current_application","");
        // The user key is built from the application name, e.g. a current_application of "stock"
        // reads the setting "stock_user".
        CurrentUser = LocalStorageFunctions.GetStringSetting(this,WhichLogin + "_user","");
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(this,"connection_type","batch");

        this.setTitle(TranslationFunctions.TL(this,"Issue",false) +" - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this,getWindow().getDecorView());

        /* Set up fields */
        ptr_txt_Customer = (TextView)findViewById(R.id.SIS_txtCustomer);
        ptr_lbl_Customer  =(TextView)findViewById(R.id.SIS_lblCustomer);
        ptr_btn_CustomerLookup  = (Button)findViewById(R.id.SIS_btnLookupCustomer);

        ptr_txt_Reference = (TextView)findViewById(R.id.SIS_txtReference);
        ptr_lbl_Reference  =(TextView)findViewById(R.id.SIS_lblReference);
        ptr_btn_ReferenceContinue  = (Button)findViewById(R.id.SIS_btnContinueReference);

        ptr_txt_StockCode = (TextView)findViewById(R.id.SIS_txtStockCode);
        ptr_lbl_StockCode = (TextView)findViewById(R.id.SIS_lblStockCode);
        ptr_btn_LookupStockCode = (Button)findViewById(R.id.SIS_btnLookupStockCode);
        ptr_btn_CancelStockCode = (Button)findViewById(R.id.SIS_btnCancelStockCode);
        ptr_btn_AddStock = (Button)findViewById(R.id.SIS_btnAddStock);

        ptr_txt_Location  = (TextView)findViewById(R.id.SIS_txtLocation);
        ptr_txt_Serial = (TextView)findViewById(R.id.SIS_txtSerial);
        ptr_txt_Qty = (TextView)findViewById(R.id.SIS_txtQty);

        // Locale.US keeps the digits and separators of the timestamp independent of the device
        // locale.
        SimpleDateFormat dateFormatCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date thisdate = new Date();
        CurrentDateTime = dateFormatCreated.format(thisdate);

        /* if using barcode scanner setup broadcast receiver */
        SharedPreferences prefs = getSharedPreferences("pass_settings",MODE_PRIVATE);
        // Falls back to camera when unset, so the block below is skipped and no receiver is
        // registered.
        BarcodeScanner = prefs.getString("barcode_scanner", "camera");
        if (BarcodeScanner.equals("intent") || BarcodeScanner.equals("hid")) {

            // Only intent mode registers a receiver; onDestroy tests the same condition, so
            // registering and unregistering stay paired.
            if (BarcodeScanner.equals("intent")) {
                IntentHelperFunctions IntentFunctions = new IntentHelperFunctions();
                IntentFilter filter = IntentFunctions.CreateBarcodeScannerIntentFilter();
                registerReceiver(StockIssueBroadCastReceiver, filter);
            }

            // In hid mode no receiver is registered; only the flag is set.
            ProcessScanData = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Same test as in onCreate, so the receiver is unregistered only when it was registered;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if(BarcodeScanner.equals("intent")) {
            unregisterReceiver(StockIssueBroadCastReceiver);
        }
        StockIssue.activitiesLaunched.getAndDecrement();
        super.onDestroy();

    }


    /**
     * Public with a single View parameter, the form Android uses for click handlers.
     */
    public void btnLookupCustomer(View v){
        getCustomerList();
    }

    public void btnLookupStockCode(View v){
        getStockCodeInfo();
    }

    public void btnIssueStock(View v){
        IssueStockToBranch();
    }



    public void getCustomerList() {
        // Newlines and surrounding spaces are removed before the empty check.
        String CustCode = ptr_txt_Customer.getText().toString().replace("\n", "").trim();

        // An empty code shows a toast and refocuses the field instead of sending anything.
        if (CustCode.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    TranslationFunctions.TL(this, "Enter Customer", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txt_Customer.requestFocus();
        }
        else {
            if(CurrentConnectionType.contains("realtime")) {
                // currentstep is set before sending so that the reply is routed to
                // SelectCustomerBranch.
                currentstep = "branchlookup";
                // Request format: macro name in N, parameters in P1 upward, terminated by [EOM]
                // and a carriage return.
                String theMessage = "<MACRO><N>STOCK_CUSTOMERBRANCHES</N><P1>" + CustCode + "</P1></MACRO>[EOM]\r";
                sendMessage(theMessage);
            }
            else if (CurrentConnectionType.contains("batch")) {
            }
        }
    }

    /**
     * Checks location, then serial and quantity according to gStockType, stopping at the first
     * missing field with a toast and focus on that field. gStockType is assigned only in
     * ShowProductInfo, so this expects a completed stock code lookup. Example: type "3" with a
     * serial but a blank quantity passes the serial check and stops at the quantity check.
     */
    public void IssueStockToBranch(){
        String Location = ptr_txt_Location.getText().toString().replace("\n", "").trim();

        if (Location.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    TranslationFunctions.TL(this, "Enter Location", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txt_Location.requestFocus();
            return;
        }


        String Serial = ptr_txt_Serial.getText().toString().replace("\n","").trim();
        // Serial is required for types 2 and 3.
        if ((gStockType.equals("2") || gStockType.equals("3")) && Serial.trim().length() == 0)
        {
            Toast toast= Toast.makeText(getApplicationContext(),
                    TranslationFunctions.TL(this,"Enter Serial Number",false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txt_Serial.requestFocus();
            return;
        }

        String Qty = ptr_txt_Qty.getText().toString().replace("\n","").trim();
        // Quantity is required for types 1 and 3.
        if ((gStockType.equals("1") || gStockType.equals("3")) && Qty.trim().length() == 0)
        {
            Toast toast= Toast.makeText(getApplicationContext(),
                    TranslationFunctions.TL(this,"Enter Quantity",false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txt_Qty.requestFocus();
            return;
        }


        if (CurrentConnectionType.contains("realtime")) {
            currentstep = "issuestock";
            // P2 is the code kept from the lookup, P3 the branch chosen in the customer step, P4
            // to P6 the entered fields, P7 the opening timestamp, and P8 the reference copied into
            // the label by StartIssueProducts.
            String theMessage = "<MACRO><N>STOCK_ISSUE</N><P1>" + CurrentUser + "</P1><P2>" + gStockCode + "</P2><P3>" + gCustomerBranchID + "</P3><P4>" + Location + "</P4><P5>" + Serial + "</P5><P6>" + Qty + "</P6><P7>" + CurrentDateTime + "</P7><P8>" + ptr_lbl_Reference.getText().toString() + "</P8></MACRO>[EOM]\r";
            sendMessage(theMessage);
        }
        else if (CurrentConnectionType.contains("batch")) {
        }
    }

    /**
     * Same empty check as the customer lookup. A non-empty code is sent as STOCK_LOCATIONS, and
     * the reply goes to ShowProductInfo, which reads the code again from the field to set
     * gStockCode.
     */
    public void getStockCodeInfo() {
        String StockCode = ptr_txt_StockCode.getText().toString().replace("\n","").trim();
        if (StockCode.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    TranslationFunctions.TL(this,"Enter Stock Code",false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txt_StockCode.requestFocus();
        } else {
            if (CurrentConnectionType.contains("realtime")) {
                currentstep = "stockcodelookup";
                String theMessage = "<MACRO><N>STOCK_LOCATIONS</N><P1>" + StockCode + "</P1></MACRO>[EOM]\r";
                sendMessage(theMessage);
            } else if (CurrentConnectionType.contains("batch")) {
            }
        }
    }

    /**
     * The flag is cleared while a scan is handled so overlapping broadcasts are skipped. It is set
     * again when the scan is handled, or dropped after an error.
     */
    private BroadcastReceiver StockIssueBroadCastReceiver = new BroadcastReceiver()
    {
        // Runs on the main thread for each broadcast that matches the scanner filter.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Logs each extra key of the incoming intent at verbose level.
            for (String key : intent.getExtras().keySet()) {
                Log.v("Scan LOG", key);
            }

            // Broadcasts that are not barcode intents are ignored.
            if (IntentHelperFunctions.isBarcodeIntent(intent)) {
                if (ProcessScanData) {

                    ProcessScanData = false;
                    try {
                        String data = IntentHelperFunctions.GetBarcodeFromIntent(intent);
                        IntentHelperFunctions.PlayValidScan(StockIssue.this);
                        // The scan goes into the focused view if that view is a TextView or a
                        // subclass of one, so the current input field receives it; otherwise
                        // nothing is written.
                        if (getCurrentFocus() instanceof TextView) {
                            ((TextView) getCurrentFocus()).setText(data);
                        }
                        ProcessScanData = true;

                    } catch (Exception e) {
                        ProcessScanData = true;
                    }
                }

            }

        }
    };

    /**
     * Performs one request and reply per call. The Handler is created on the calling thread, which
     * is the UI thread for every caller here, so the posted runnables update views there while the
     * network work runs on a new thread. Only the first reply line is read before the socket is
     * closed.
     */
    private void sendMessage(final String theMessage) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    SharedPreferences prefs = getSharedPreferences("pass_settings",MODE_PRIVATE);
                    // Server address and port are read from pass_settings on every call, so a
                    // changed setting applies to the next request. The port defaults to 6380 and
                    // is parsed with Integer.parseInt.
                    String serveripStr = prefs.getString("serverip", "");
                    String serverportStr = prefs.getString("serverport", "6380");
                    int servertcpPort = Integer.parseInt(serverportStr);

                    InetAddress serverAddr = InetAddress.getByName(serveripStr);

                    socket = new Socket(serverAddr, servertcpPort);
                    OutputStream outToServer = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(outToServer);
                    out.print(theMessage);
                    out.flush();

                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Blocks until the server sends a full line or closes the stream; a closed
                    // stream gives null.
                    final String st = in.readLine();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Null or blank replies are dropped without any message. A reply of
                            // EOF means no match; any other reply is a payload wrapped in <MACRO>
                            // and [EOM], which are stripped before parsing.
                            if (st != null && st.trim().length() != 0) {
                                if (currentstep.equals("branchlookup")) {
                                    if(st.equals("<MACRO>EOF[EOM]"))
                                    {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                TranslationFunctions.TL(StockIssue.this,"No Customers Found",false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                        ptr_txt_Customer.requestFocus();
                                    }
                                    else {
                                        // Example: "<MACRO>12;a;North|13;b;South[EOM]" is passed
                                        // on as "12;a;North|13;b;South".
                                        SelectCustomerBranch(st.replace("<MACRO>", "").replace("[EOM]", ""));
                                    }
                                }

                                if (currentstep.equals("stockcodelookup")) {
                                    if(st.equals("<MACRO>EOF[EOM]"))
                                    {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                TranslationFunctions.TL(StockIssue.this,"No Product Found",false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                        ptr_txt_StockCode.requestFocus();
                                    }
                                    else {
                                        String theParamString = st.replace("<MACRO>", "").replace("[EOM]","");
                                        ShowProductInfo(theParamString);
                                    }
                                }

                                if (currentstep.equals("issuestock")) {
                                    // OK is the only success reply for an issue.
                                    if(st.equals("<MACRO>OK[EOM]"))
                                    {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                TranslationFunctions.TL(StockIssue.this,"Product Issued",false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                        // Resets the stock fields for the next item; the customer
                                        // and the reference stay as they are.
                                        NextStockItem();
                                    }
                                    else {
                                        // Any other reply is shown as error text once the wrappers
                                        // are removed.
                                        String ErrorMessage = st.replace("<MACRO>", "").replace("[EOM]","");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(StockIssue.this);
                                            builder.setTitle("Error");
                                            builder.setMessage(ErrorMessage);
                                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                        builder.show();
                                    }
                                }

                            }
                        }
                    });

                    // These close calls run after the reply has been posted; a failure anywhere
                    // above skips them and goes to the catch block.
                    out.close();
                    outToServer.close();
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Connection, send or read failures show a toast on the UI thread, then close
                    // the socket if it was opened.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    TranslationFunctions.TL(StockIssue.this,"No connection to the server",false), Toast.LENGTH_LONG);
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
     * The payload has fields separated by semicolons: field 0 is the stock type, field 1 the text
     * for the stock code label, and fields 3 onward the locations. Exactly four fields means one
     * location, which is filled in directly; more open a selection dialog. Example:
     * "1;Bolt;x;A1;B2" gives type 1 (quantity only) and a dialog listing A1 and B2.
     */
    private void ShowProductInfo(String st) {

        String[] data = st.split(";");

        // Swaps the lookup button for Cancel; NextStockItem reverses this.
        ptr_btn_LookupStockCode.setVisibility(View.INVISIBLE);
        ptr_btn_CancelStockCode.setVisibility(View.VISIBLE);
        gStockType = data[0];
        // Type 1 shows only quantity, type 2 only serial, and any other type both, matching the
        // checks in IssueStockToBranch.
        if (gStockType.equals("1")){
            ptr_txt_Serial.setVisibility(View.GONE);
            ptr_txt_Qty.setVisibility(View.VISIBLE);
        }
        else if (gStockType.equals("2")){
            ptr_txt_Serial.setVisibility(View.VISIBLE);
            ptr_txt_Qty.setVisibility(View.GONE);
        }
        else{
            ptr_txt_Serial.setVisibility(View.VISIBLE);
            ptr_txt_Qty.setVisibility(View.VISIBLE);
        }
        ptr_btn_AddStock.setVisibility(View.VISIBLE);
        ptr_txt_StockCode.setVisibility(View.INVISIBLE);

        ptr_lbl_StockCode.setVisibility(View.VISIBLE);
        // gStockCode comes from the text field at reply time, not from the reply.
        gStockCode = ptr_txt_StockCode.getText().toString();
        ptr_lbl_StockCode.setText(data[1]);

        ptr_txt_Location.setVisibility(View.VISIBLE);
        ptr_btn_AddStock.setVisibility(View.VISIBLE);

        // With one location, focus moves straight to the next input that the type needs.
        if (data.length == 4){
            ptr_txt_Location.setText(data[3]);
            if (gStockType.equals("1")){
                ptr_txt_Qty.requestFocus();
            }
            else{
                ptr_txt_Serial.requestFocus();
            }
        }
        else{
            final ArrayAdapter<String> LocationList = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice);

            String LocationText = TranslationFunctions.TL(this,"Select a Location",false);

            // Locations start at index 3 of the payload.
            for(int i=3;i < data.length;i++) {
                LocationList.add(data[i]);
            }

            // the dialog starts with the first entry checked
            SelectedLocationIndex = 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocationText);
            builder.setNegativeButton(TranslationFunctions.TL(this,"Cancel",false), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(TranslationFunctions.TL(this,"Ok",false), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Uses the last tapped index, or 0 when nothing was tapped; Cancel leaves the
                    // location field unchanged.
                    ptr_txt_Location.setText(LocationList.getItem(SelectedLocationIndex));
                    if (gStockType.equals("1")) {
                        ptr_txt_Qty.requestFocus();
                    } else {
                        ptr_txt_Serial.requestFocus();
                    }
                }
            });
            builder.setSingleChoiceItems(LocationList, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SelectedLocationIndex = which;
                }
            });
            builder.show();
        }
    }

    /**
     * Drops the current product without issuing it.
     */
    public void btnCancelStockCode(View view) {
        NextStockItem();
    }

    /**
     * Returns the screen to stock code entry. Location, Serial and Qty are hidden but keep their
     * text, and gStockType and gStockCode keep their values until the next lookup replaces them.
     */
    private void NextStockItem() {
        ptr_btn_CancelStockCode.setVisibility(View.INVISIBLE);
        ptr_btn_AddStock.setVisibility(View.INVISIBLE);
        ptr_btn_LookupStockCode.setVisibility(View.VISIBLE);

        ptr_lbl_StockCode.setVisibility(View.INVISIBLE);
        ptr_txt_StockCode.setVisibility(View.VISIBLE);
        ptr_txt_StockCode.setText("");

        ptr_txt_Location.setVisibility(View.INVISIBLE);
        ptr_txt_Serial.setVisibility(View.INVISIBLE);
        ptr_txt_Qty.setVisibility(View.INVISIBLE);

        ptr_txt_StockCode.requestFocus();
    }

    /**
     * The payload lists branches separated by a pipe, each with semicolon-separated fields: 0 is
     * the branch id and 2 the name. A single branch is taken without asking; several open a
     * selection dialog.
     */
    private void SelectCustomerBranch(String params) {
        String[] data = params.split("\\|");

        if (data.length == 1)
        {
            String[] branch = data[0].split(";");
            gCustomerBranchID = branch[0];
            ptr_lbl_Customer.setText(branch[2]);
            startEnterReference();
        }
        else{

            final ArrayAdapter<String> CustomerBranchNameList = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice);
            // Branch ids are kept in a list parallel to the names, so the dialog index maps to the
            // same position in both.
            final ArrayList<String> CustomerBranchIDList = new ArrayList<String>();

            String CustomerText = TranslationFunctions.TL(this,"Select a Customer",false);

            for(int i=0;i < data.length;i++){
                String[] this_branch = data[i].split(";");

                //0 is branch id, 2 is branch name
                if(this_branch[0].equals("[MORE]") && this_branch[1].equals("[MORE]"))
                {
                    // An entry whose first two fields are [MORE] is left out of the list and adds
                    // this note to the dialog title.
                    CustomerText =  CustomerText + "\n" + TranslationFunctions.TL(this,"First 20 are shown",false);
                }
                else {
                    CustomerBranchNameList.add(this_branch[2]);
                    CustomerBranchIDList.add(this_branch[0]);
                }
            }

            // the dialog starts with the first entry checked
            SelectedCustomerIndex = 0;

            /* Let the user pick a customer branch */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(CustomerText);
                builder.setNegativeButton(TranslationFunctions.TL(this,"Cancel",false), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Set to -1 on Cancel; the OK handler does not run after Cancel, and the
                        // next dialog resets the value to 0.
                        SelectedCustomerIndex = -1;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(TranslationFunctions.TL(this,"Ok",false), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the tapped index, or 0 when nothing was tapped, for both the label
                        // and the branch id.
                        ptr_lbl_Customer.setText(CustomerBranchNameList.getItem(SelectedCustomerIndex));
                        gCustomerBranchID = CustomerBranchIDList.get(SelectedCustomerIndex);
                        startEnterReference();
                    }
                });
                builder.setSingleChoiceItems(CustomerBranchNameList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectedCustomerIndex = which;
                    }
                });
            builder.show();
        }
    }

    /**
     * Runs once a branch has been chosen: hides the customer entry and its lookup button, and
     * shows the reference entry.
     */
    private void startEnterReference() {
        ptr_lbl_Customer.setVisibility(View.VISIBLE);
        ptr_txt_Customer.setVisibility(View.INVISIBLE);

        KeyboardUtils.hideKeyboard(this);
        ptr_btn_CustomerLookup.setVisibility(View.INVISIBLE);

        ptr_txt_Reference.setVisibility(View.VISIBLE);
        ptr_btn_ReferenceContinue.setVisibility(View.VISIBLE);
        ptr_txt_Reference.requestFocus();

        // No reply handler matches this value, so a late reply to an earlier request is ignored.
        currentstep="enterreference";
    }

    public void btnReferenceContinue(View view) {
        StartIssueProducts();
    }

    /**
     * Copies the typed reference into the label, which the issue request sends as P8 for every
     * item issued afterwards.
     */
    private void StartIssueProducts() {
        ptr_btn_ReferenceContinue.setVisibility(View.INVISIBLE);
        ptr_txt_Reference.setVisibility(View.INVISIBLE);
        ptr_lbl_Reference.setText(ptr_txt_Reference.getText());
        ptr_lbl_Reference.setVisibility(View.VISIBLE);

        // Also clears the issuestock routing, so it is set again by the next issue request.
        currentstep = "issueproducts";
        ptr_txt_StockCode.setVisibility(View.VISIBLE);
        ptr_btn_LookupStockCode.setVisibility(View.VISIBLE);
        ptr_txt_StockCode.requestFocus();
    }
}
