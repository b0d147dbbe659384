/*
 * Runs a two-step screen for receiving goods or counting stock at a location. In step one the user
 * enters a location and a stock code, and the code is verified. With a realtime connection that
 * check is a request to a server over a socket; with a batch connection it is a lookup in a local
 * database. Step two shows quantity, serial and, when receiving, a supplier picker, laid out by
 * product type. Saving either sends a macro message to the server or appends an SQL insert line to
 * a per-login upload file. ReceiveStep is shared state: editing the stock code drops back to step
 * one, and each server reply is read according to the step current when it arrives.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen state lives in these fields and is changed only on the UI thread, except the socket work
 * in sendMessage, which posts its results back.
 */
public class StockReceive extends AppCompatActivity {
    private EditText ptr_txtLocation;
    private EditText ptr_txtStockCode;
    private TextView ptr_txtStockDescription;
    private Spinner ptr_SupplierSpinner;
    private ArrayAdapter<String> supplierAdapter;
    /**
     * Supplier names shown in the spinner; index i here matches index i in supplier_array_id_list,
     * so the spinner position picks the supplier id.
     */
    private List<String> supplier_array_list = new ArrayList<String>();
    /**
     * Supplier ids parallel to supplier_array_list; read at save time with the spinner's selected
     * position.
     */
    private List<String> supplier_array_id_list = new ArrayList<String>();
    private EditText ptr_txtSerialNumber;
    private EditText ptr_txtQty;

    private Button ptr_btnScanLocation;
    private Button ptr_btnScanStockCode;
    private Button ptr_btnVerifyStockCode;
    private Button ptr_btnScanSerialNo;
    private Button ptr_btnSave;

    /**
     * 1 while the stock code still has to be verified, 2 once the product is known and quantity or
     * serial can be entered; server replies are interpreted by this value.
     */
    private int ReceiveStep;
    /**
     * Product type from verification: 1 is quantity only, 2 is serial only with a fixed quantity
     * of 1, and any other value shows both fields.
     */
    private Integer CurrentStockType;
    private String CurrentUser;
    /**
     * Set by the camera scan buttons and read in onActivityResult to decide which field receives
     * the scanned text.
     */
    private String ScanDestination;
    private String WhichAction;
    private String BarcodeScanner;
    private String CurrentConnectionType;
    /**
     * Stock code of the last realtime save, kept so the backorder dialog can pass it on even after
     * the field has been cleared.
     */
    private String CurrentStockCode;

    private String WhichLogin;
    /**
     * Gate for broadcast scans; it is only opened when the intent scanner is registered, and it is
     * closed while one scan is being applied.
     */
    private Boolean ProcessScanData = false;

    Stock_DBHandler stockdb = new Stock_DBHandler(this);
    /**
     * Static counter shared by every instance, incremented in onCreate and decremented in
     * onDestroy.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    @Override
    protected void onCreate(Bundle savedInstanceState)
     {
         // If another instance is already live this one is asked to finish; finish() only requests
         // closing, so setup below still runs and the decrement in onDestroy balances this
         // increment.
         if (activitiesLaunched.incrementAndGet() > 1) {
             finish();
         }
         super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_stock_receive);

        Bundle extras = getIntent().getExtras();

        // With no extras the screen receives; otherwise the passed value is used, and any value
        // containing "receive" selects receiving while anything else means stock counting.
        WhichAction = "receive";
        if (extras != null)
        {
            WhichAction = extras.getString("whichaction");
        }
        // The current application name prefixes both the user setting key and the upload file name
        // used in SaveTheData.
        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");
        // Connection type defaults to "batch"; later code tests it with contains("realtime") and
        // contains("batch").
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(this, "connection_type", "batch");
        // The title is only changed for logins whose name contains "stock".
        if (WhichLogin.contains("stock")) {
            if (WhichAction.contains("receive")) {
                setTitle(TranslationFunctions.TL(this, "Receive", false) + " - " + CurrentUser);
            } else {
                setTitle(TranslationFunctions.TL(this, "Stock Check", false) + " - " + CurrentUser);
            }
        }

        TranslationFunctions.TranslateActivity(this, this.getWindow().getDecorView());

        ptr_txtLocation = (EditText) findViewById(R.id.SRC_txtLocation);

        ptr_txtStockCode = (EditText) findViewById(R.id.SRC_txtStockCode);
        ptr_txtStockDescription = (TextView) findViewById(R.id.SRC_txtStockDescription);

        ptr_SupplierSpinner = (Spinner) findViewById(R.id.SRC_supplier_spinner);
        // The adapter wraps supplier_array_list itself, so clearing and refilling that list and
        // then setting the adapter shows the new suppliers.
        supplierAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, supplier_array_list);

        ptr_txtSerialNumber = (EditText) findViewById(R.id.SRC_txtSerialNo);
        ptr_txtQty = (EditText) findViewById(R.id.SRC_txtQty);

        ptr_btnScanLocation = (Button) findViewById(R.id.SRC_btnScanLocation);
        ptr_btnScanStockCode = (Button) findViewById(R.id.SRC_btnScanStockCode);
        ptr_btnVerifyStockCode = (Button) findViewById(R.id.SRC_btnVerifyStockCode);
        ptr_btnScanSerialNo = (Button) findViewById(R.id.SRC_btnScanSerialNo);
        ptr_btnSave = (Button) findViewById(R.id.SRC_btnSave);
        SharedPreferences settingsPreferences = getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        // Scanner mode defaults to "camera", which keeps the scan buttons and uses the scanner
        // activity result.
        BarcodeScanner = settingsPreferences.getString("barcode_scanner","camera");

        // Both "intent" and "hid" hide the camera scan buttons, but only "intent" registers the
        // broadcast receiver and opens the scan gate.
        if ((BarcodeScanner.equals("intent")) || (BarcodeScanner.equals("hid")))
        {
            ptr_btnScanLocation.setVisibility(View.INVISIBLE);
            ptr_btnScanStockCode.setVisibility(View.INVISIBLE);
            ptr_btnScanSerialNo.setVisibility(View.INVISIBLE);
            if (BarcodeScanner.equals("intent")) {
                IntentFilter filter = new IntentHelperFunctions().CreateBarcodeScannerIntentFilter();
                registerReceiver(StockReceiveBroadCastReceiver, filter);
                ProcessScanData = true;
            }
        }

        // Starts in step one so the quantity, serial, supplier and save controls are hidden until
        // a code is verified.
        SetReceiveStep(1, 0, "", "");

        ptr_txtStockCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the stock code after verification goes back to step one and hides
                // the step-two fields, so the changed code has to be verified again.
                if (ReceiveStep>1) {
                    SetReceiveStep(1, 0, "", "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ptr_txtQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the quantity keyboard saves, just like the save button.
                if((actionId == EditorInfo.IME_ACTION_DONE))
                {
                    SaveTheData();
                    return true;
                }
                return false;
            }
        });

        ptr_txtLocation.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Only the "intent" mode registered the receiver in onCreate, so only it unregisters here.
        if (BarcodeScanner.equals("intent")) {
            unregisterReceiver(StockReceiveBroadCastReceiver);
        }
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * Each camera scan handler records the target field before starting the scanner; the result
     * comes back through onActivityResult.
     */
    public void btnScanLocation_Click(View view)
     {
         ScanDestination = "location";
         IntentIntegrator scanIntegrator = new IntentIntegrator(this);
         scanIntegrator.initiateScan();
     }

    public void btnScanStockCode_Click(View view)
    {
        ScanDestination = "stockcode";
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }
    public void btnScanSerialNumber_Click(View view)
    {
        ScanDestination = "serialnumber";
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    /**
     * Step 2 fills the description, stores the product type and lays out the entry fields for that
     * type; any other step value restores the step-one layout and focuses the stock code. The
     * default location is only applied to an empty location field.
     */
    public void SetReceiveStep(int IntStep, int IntVarType, String VarDescription, String VarDefaultLocation)
    {
         ReceiveStep = IntStep;
         if (IntStep==2)
        {
            // The location field counts as empty after removing newlines and trimming, so a
            // location the user already entered is never overwritten.
            if ((VarDefaultLocation.length()>0) && (ptr_txtLocation.getText().toString().replace("\n", "").trim().length() == 0))
            {
                ptr_txtLocation.setText(VarDefaultLocation);
            }
            ptr_txtStockDescription.setText(VarDescription);
            CurrentStockType = IntVarType;

            ptr_btnVerifyStockCode.setVisibility(View.INVISIBLE);
            // The supplier picker only appears when receiving; counting records no supplier.
            if (WhichAction.contains("receive")) {
                ptr_SupplierSpinner.setVisibility(View.VISIBLE);
            }
            if (IntVarType==1)
            {
                ptr_txtQty.setVisibility(View.VISIBLE);
                ptr_txtSerialNumber.setVisibility(View.INVISIBLE);
                // Quantity-only products carry "-" as their serial, which is what gets sent or
                // written as the serial.
                ptr_txtSerialNumber.setText("-");
                ptr_btnScanSerialNo.setVisibility(View.INVISIBLE);
                ptr_txtQty.requestFocus();
            }
            else
            {
                if (IntVarType==2) {
                    ptr_txtQty.setVisibility(View.INVISIBLE);
                    // Serial products are saved one unit at a time, so the hidden quantity is
                    // fixed at 1.
                    ptr_txtQty.setText("1");
                    ptr_txtSerialNumber.setVisibility(View.VISIBLE);
                    // The serial scan button is only offered with the camera scanner; other modes
                    // fill the focused field directly.
                    if (BarcodeScanner.equals("camera"))
                    {
                        ptr_btnScanSerialNo.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ptr_btnScanSerialNo.setVisibility(View.INVISIBLE);
                    }
                    ptr_txtSerialNumber.requestFocus();
                } else{
                    ptr_txtQty.setVisibility(View.VISIBLE);
                    ptr_txtSerialNumber.setVisibility(View.VISIBLE);
                    if (BarcodeScanner.equals("camera"))
                    {
                        ptr_btnScanSerialNo.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ptr_btnScanSerialNo.setVisibility(View.INVISIBLE);
                    }
                    ptr_txtQty.requestFocus();
                }
            }
            ptr_btnSave.setVisibility(View.VISIBLE);
        }
        else
        {
            // Step-one layout: only location, stock code and the verify button stay usable.
            ptr_btnVerifyStockCode.setVisibility(View.VISIBLE);
            ptr_SupplierSpinner.setVisibility(View.INVISIBLE);
            ptr_txtQty.setVisibility(View.INVISIBLE);
            ptr_txtSerialNumber.setVisibility(View.INVISIBLE);
            ptr_btnScanSerialNo.setVisibility(View.INVISIBLE);
            ptr_btnSave.setVisibility(View.INVISIBLE);
            ptr_txtStockCode.requestFocus();
        }
    }

    public void btnVerifyStockCode_Click(View view)
    {
        VerifyStockCode();
    }

    /**
     * Realtime mode only sends STOCK_INFO here; the reply is handled later in sendMessage while
     * ReceiveStep is still 1. Batch mode looks the code up locally and moves to step two at once.
     * If the connection type contains neither word, nothing happens.
     */
    public void VerifyStockCode() {
        String LocalStockCode = ptr_txtStockCode.getText().toString().replace("\n", "").trim();
        if (LocalStockCode.trim().length() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Stock Code", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtStockCode.requestFocus();
        } else {
            if (CurrentConnectionType.contains("realtime")) {
                sendMessage("<MACRO><N>STOCK_INFO</N><P1>" + LocalStockCode + "</P1></MACRO>[EOM]" + '\r');
            }
            else
            {
                if (CurrentConnectionType.contains("batch")) {
                    Integer productid = stockdb.getProductId(LocalStockCode);
                    // A product id below 1 is treated as "not found".
                    if (productid < 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Invalid Stock Code", false), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, -50);
                        toast.show();
                        ptr_txtStockCode.requestFocus();
                        return;
                    }
                    if (WhichAction.contains("receive")) {
                        List<String> productsuppliers = stockdb.getProductsuppliers(productid);
                        // Both lists are cleared before the empty check, so a product without
                        // suppliers leaves them empty and the screen stays in step one.
                        supplier_array_id_list.clear();
                        supplier_array_list.clear();
                        if (productsuppliers.size() < 1) {
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "No Suppliers specified for this product", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                            ptr_txtStockCode.requestFocus();
                            return;
                        }
                        for (int i = 0; i < productsuppliers.size(); i++) {
                            // For example a row "7|Main" adds id 7 and name Main at the same
                            // index.
                            String[] sData = productsuppliers.get(i).split("\\|"); // id|name
                            supplier_array_id_list.add(sData[0]);
                            supplier_array_list.add(sData[1]);
                        }
                        supplierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ptr_SupplierSpinner.setAdapter(supplierAdapter);
                        // Batch verification passes an empty description and default location, so
                        // the description stays blank and the location field is left alone.
                        SetReceiveStep(2, stockdb.getProductType(productid), "", "");
                    } else {
                        // Counting needs no suppliers, so it goes straight to step two.
                        SetReceiveStep(2, stockdb.getProductType(productid), "", "");
                    }
                }
            }
        }
    }

    /**
     * Checks location, stock code and quantity in that order, and stops at the first empty one
     * with a message and focus on it. Realtime mode then sends the entry to the server and handles
     * the reply in sendMessage at step 2. Batch mode checks that the quantity is a number, writes
     * an insert line and keeps the screen ready for the next entry.
     */
    public void SaveTheData()
    {
        String LocalStockLocation = ptr_txtLocation.getText().toString().replace("\n", "").trim();
        String LocalStockCode = ptr_txtStockCode.getText().toString().replace("\n", "").trim();
        String LocalQty = ptr_txtQty.getText().toString().replace("\n", "").trim();
        String LocalSerialNumber = ptr_txtSerialNumber.getText().toString().replace("\n", "").trim();

        Toast toast;

        if (LocalStockLocation.trim().length()==0)
        {
            toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Location", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtLocation.requestFocus();
            return;
        }
        if (LocalStockCode.trim().length()==0)
        {
            toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Stock Code", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtStockCode.requestFocus();
            return;
        }
        if (LocalQty.trim().length()==0)
        {
            toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Quantity", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            ptr_txtQty.requestFocus();
            return;
        }
        if (LocalSerialNumber.trim().length()==0)
        {
        }
        if (CurrentConnectionType.contains("realtime"))
        {
            // Stored before sending because a quantity-only save clears the stock code field once
            // the reply arrives.
            CurrentStockCode = LocalStockCode;
            if (WhichAction.contains("receive")) {
                // The supplier id is taken from the id list at the spinner position, so this
                // relies on verification having filled the lists.
                sendMessage("<MACRO><N>STOCK_RECEIVE</N><P1>" + CurrentUser + "</P1><P2>" + LocalStockLocation + "</P2><P3>" + LocalStockCode + "</P3><P4>" + LocalQty + "</P4><P5>" + LocalSerialNumber + "</P5><P6>" + supplier_array_id_list.get(ptr_SupplierSpinner.getSelectedItemPosition()) + "</P6></MACRO>[EOM]" + '\r');
            } else {
                sendMessage("<MACRO><N>STOCK_COUNT</N><P1>" + CurrentUser + "</P1><P2>" + LocalStockLocation + "</P2><P3>" + LocalStockCode + "</P3><P4>" + LocalQty + "</P4><P5>" + LocalSerialNumber + "</P5></MACRO>[EOM]" + '\r');
            }
        }
        else
        {
            try
            {
                // Parsing only validates the quantity: "2.5" or "1e3" pass, while "2,5" or "abc"
                // are rejected. The text itself is written unquoted into the SQL line.
                new BigDecimal(LocalQty);
            }
            catch (NumberFormatException e)
            {
                toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Quantity", false), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -50);
                toast.show();
                ptr_txtQty.requestFocus();
                return;
            }
            // Columns are listed here, and the values below are appended in exactly this order,
            // one per column.
            String SQLUpdate = "Insert into tblupload(DateStamp,usercode,ref,stockcode,location,newloc,transtype,stocktype,serial,qty,stor,shortagesqty,shortagesreason,supplierref)values('";

            // Locale.US keeps the timestamp digits and separators fixed whatever the device
            // language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            SQLUpdate += dateFormat.format(date)+"',";
            SQLUpdate += "'"+CurrentUser.replace("'", "''")+"',";
            SQLUpdate += "' ',";
            // single quotes are doubled so scanned text cannot break out of the SQL literal
            SQLUpdate += "'"+LocalStockCode.replace("'", "''")+"',";
            // Receiving writes "-" as location and the entered location as newloc; counting does
            // the reverse.
            if (WhichAction.contains("receive")) {
                SQLUpdate += "'-',";
            } else {
                SQLUpdate += "'" + LocalStockLocation.replace("'", "''") + "',";
            }
            if (WhichAction.contains("receive")) {
                SQLUpdate += "'"+LocalStockLocation.replace("'", "''")+"',";
            } else {
                SQLUpdate += "'-',";
            }

            if (WhichAction.contains("receive")) {
                // Transaction type 1 marks a receipt and 4 marks a count.
                SQLUpdate += "1,";
            } else {
                SQLUpdate += "4,";
            }

            // CurrentStockType is set when the screen entered step two, so this is the type of the
            // verified product.
            SQLUpdate += CurrentStockType.toString()+",";
            SQLUpdate += "'"+LocalSerialNumber.replace("'", "''")+"',";
            SQLUpdate += LocalQty+",";
            // stor, shortagesqty and shortagesreason get fixed values of '1', 0 and a single
            // space.
            SQLUpdate += "'1',";
            SQLUpdate += "0,";
            SQLUpdate += "' ',";
            if (WhichAction.contains("receive")) {
                // supplierref is the selected supplier id when receiving and 0 when counting.
                SQLUpdate += supplier_array_id_list.get(ptr_SupplierSpinner.getSelectedItemPosition()) + ")";
            } else {
                SQLUpdate += "0)";
            }
            // The line goes to a file named from the login prefix followed by "_sqlout.txt".
            if (!LocalStorageFunctions.writeDataToFile(WhichLogin, WhichLogin+"_sqlout.txt", SQLUpdate, true)) {
                // Nothing is cleared, so the same line can be saved again.
                toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Data not saved", false), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -50);
                toast.show();
                return;
            }
            // Location and stock code are kept so more of the same product can be entered. Only
            // the quantity and serial the product type shows are cleared; the hidden ones keep
            // their fixed "1" or "-".
            ptr_txtQty.setText(CurrentStockType == 2 ? "1" : "");
            ptr_txtSerialNumber.setText(CurrentStockType == 1 ? "-" : "");
            toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Data Saved", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
            // Focus returns to quantity so another entry for the same product can be typed at
            // once.
            ptr_txtQty.requestFocus();
        }
    }

    public void btnSaveData_Click(View view)
    {
        SaveTheData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // ZXing returns null for results that did not come from its scanner, so other activity
        // results are ignored here.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (ScanDestination == "location") {
                ptr_txtLocation.setText(scanningResult.getContents());
                ptr_txtStockCode.requestFocus();
            }
            if (ScanDestination == "stockcode") {
                ptr_txtStockCode.setText(scanningResult.getContents());
                // Setting the text fires the stock code watcher first, which resets to step one;
                // verification then runs on the new code.
                VerifyStockCode();
            }
            if (ScanDestination == "serialnumber") {
                ptr_txtSerialNumber.setText(scanningResult.getContents());
            }
        }
    }

    /**
     * Each message opens its own socket on a background thread, writes once and reads one line as
     * the reply. The Handler is created on the calling thread, so the reply is handled on the UI
     * thread. An IOException is logged and shown as "No connection to the server", and the screen
     * stays as it was.
     */
    private void sendMessage(final String LocalMessageOut)
    {
        final Handler handler = new Handler();
        Thread localThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try
                {
                    SharedPreferences PRS = getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
                    String LocalServerIp = PRS.getString("serverip","");
                    // Server address and port are read on each send, so changed settings apply to
                    // the next message; the port defaults to 6380.
                    int LocalServerPort = Integer.parseInt(PRS.getString("serverport", "6380"));
                    InetAddress serverAddr = InetAddress.getByName(LocalServerIp);
                    socket = new Socket(serverAddr, LocalServerPort);
                    OutputStream os = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(os);
                    // Every message ends with "[EOM]" and a carriage return; the reply is read as
                    // one line.
                    out.print(LocalMessageOut);
                    out.flush();
                    BufferedReader stdIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // readLine blocks this background thread until a line end or the server closes
                    // the stream, and gives null when nothing arrives before end of stream.
                    final String ServerResponse = stdIn.readLine();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Null or blank replies are dropped with no message and no change to
                            // the screen.
                            if (ServerResponse != null && ServerResponse.trim().length() != 0) {
                                // ReceiveStep is read when the reply runs on the UI thread: in
                                // step 1 the reply answers STOCK_INFO, in step 2 it answers a
                                // save.
                                if (ReceiveStep==1)
                                {
                                    // The exact reply "<MACRO>EOF[EOM]" means the server has no
                                    // such stock code.
                                    if (ServerResponse.equals("<MACRO>EOF[EOM]"))
                                    {
                                        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "Invalid Stock Code", false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                        ptr_txtStockCode.requestFocus();
                                    }
                                    else
                                    {
                                        // type;description;default location;then id/name pairs of suppliers
                                        String[] ssData = ServerResponse.replace("<MACRO>","").replace("[EOM]","").split(";");
                                        // Example reply payload "2;Widget;A01;7;Main;9;Spare".
                                        // This gives type 2, description Widget, default location
                                        // A01, and suppliers 7/Main and 9/Spare. Fewer than three
                                        // fields means there is no usable product record; receiving
                                        // also needs at least one supplier id/name pair.
                                        if (ssData.length < (WhichAction.contains("receive") ? 5 : 3)) {
                                            // With too few fields the screen stays in step one;
                                            // this message is shown for counting replies as well.
                                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "No Suppliers specified for this product", false), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txtStockCode.requestFocus();
                                        } else {
                                            supplier_array_id_list.clear();
                                            supplier_array_list.clear();
                                            // Pairs are read two fields per pass from index 3. For
                                            // the example: i=3 gives id 7, i=4 gives Main, i=5
                                            // gives id 9, i=6 gives Spare. A counting reply with
                                            // exactly three fields adds no suppliers.
                                            for (int i = 3; i < ssData.length; i++) {
                                                supplier_array_id_list.add(ssData[i]);
                                                i++;
                                                supplier_array_list.add(ssData[i]);
                                            }
                                            supplierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            ptr_SupplierSpinner.setAdapter(supplierAdapter);
                                            // The first field must be an integer product type;
                                            // description and default location are passed through
                                            // as received.
                                            SetReceiveStep(2, Integer.parseInt(ssData[0]), ssData[1], ssData[2]);
                                        }
                                    }
                                }
                                else
                                {
                                    if (ReceiveStep==2)
                                    {
                                        // At step 2 an EOF reply means the save was refused; the
                                        // entered quantity and serial are kept.
                                        if (ServerResponse.equals("<MACRO>EOF[EOM]"))
                                        {
                                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "Invalid Stock Code and/or Location", false), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txtStockCode.requestFocus();
                                        }
                                        else
                                        {
                                            // Any other reply counts as saved, so quantity and
                                            // serial are cleared before the outcome message.
                                            ptr_txtQty.setText("");
                                            ptr_txtSerialNumber.setText("");

                                            if (ServerResponse.equals("<MACRO>OK[EOM]"))
                                            {
                                                Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "Data Saved", false), Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                            }
                                            else
                                            {
                                                // "OK-TOPICK" means the product is on backorder; the
                                                // user can open the picking screen for this stock
                                                // code or dismiss the dialog.
                                                if (ServerResponse.equals("<MACRO>OK-TOPICK[EOM]"))
                                                {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(StockReceive.this);
                                                    builder.setMessage(TranslationFunctions.TL(StockReceive.this, "This product is on backorder for 1 or more customers. Do you want to pick it now?",false));
                                                    builder.setTitle(TranslationFunctions.TL(StockReceive.this, "Bevestig",false));
                                                    builder.setPositiveButton(TranslationFunctions.TL(StockReceive.this, "Ja", false), new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    Intent myIntent = new Intent(getApplicationContext(), StockOrderLinesToPick.class);
                                                                    // CLEAR_TOP reuses an existing picking screen in the
                                                                    // task instead of stacking a second one.
                                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    myIntent.putExtra("whichproductcode", CurrentStockCode);
                                                                    startActivity(myIntent);
                                                                }});
                                                    builder.setNegativeButton(TranslationFunctions.TL(StockReceive.this, "Nee", false), new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                }});
                                                    builder.setCancelable(true);
                                                    builder.create().show();
                                                }
                                                else
                                                {
                                                    // Any other reply is shown as a batch code after
                                                    // removing the "<MACRO>" and "[EOM]" markers.
                                                    String CurrentBatchCode = ServerResponse.replace("<MACRO>","").replace("[EOM]","");
                                                    Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "Batch", false)+" "+CurrentBatchCode+" "+TranslationFunctions.TL(StockReceive.this, "is saved", false), Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                                    toast.show();
                                                }

                                            }
                                            // After a save, quantity-only products clear the code
                                            // and description and return to step one. Serial
                                            // products re-enter step two, which blanks the
                                            // description and refills the quantity with 1. Other
                                            // types keep the code and focus quantity.
                                            if (CurrentStockType==1)
                                            {
                                                ptr_txtStockCode.setText("");
                                                ptr_txtStockDescription.setText("");
                                                SetReceiveStep(1, 0, "", "");
                                            }
                                            else
                                            {
                                                if (CurrentStockType==2)
                                                {
                                                    SetReceiveStep(2, 2, "", "");
                                                } else {
                                                    if (CurrentStockType==3)
                                                    { ptr_txtQty.requestFocus(); }
                                                    else
                                                    { ptr_txtQty.requestFocus(); }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // The reply is posted to the UI thread before the streams are closed, so
                    // closing does not delay the update.
                    out.close();
                    os.close();
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Failure is reported on the UI thread because a Toast needs the main thread's
                    // looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceive.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    });
                    // A socket that was opened before the failure is closed, and any error while
                    // closing is dropped.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        });
        // sendMessage returns at once; all results come later through the handler.
        localThread.start();
    }


    /**
     * Handles broadcast scans in "intent" mode and puts the barcode into whichever input field has
     * focus.
     */
    private BroadcastReceiver StockReceiveBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra's key is logged, which shows what a scanner broadcast contains.
            for (String key : intent.getExtras().keySet()) {
                Log.v("Scan LOG", key);
            }
            if (IntentHelperFunctions.isBarcodeIntent(intent)) {
                if (ProcessScanData) {
                    // The gate is closed while a scan is applied and reopened afterwards,
                    // including after an exception, so a failed scan does not block later ones.
                    ProcessScanData = false;
                    try {
                        String LocalStockCode = IntentHelperFunctions.GetBarcodeFromIntent(intent);
                        IntentHelperFunctions.PlayValidScan(StockReceive.this);
                        // A location scan moves focus to the stock code, and a stock code scan
                        // triggers verification. If none of the four fields has focus, the scan is
                        // dropped.
                        if (ptr_txtLocation.hasFocus()) {
                            ptr_txtLocation.setText(LocalStockCode);
                            ptr_txtStockCode.requestFocus();
                        } else if (ptr_txtStockCode.hasFocus()) {
                            ptr_txtStockCode.setText(LocalStockCode);
                            VerifyStockCode();
                        } else if (ptr_txtQty.hasFocus()) {
                            ptr_txtQty.setText(LocalStockCode);
                        } else if (ptr_txtSerialNumber.hasFocus()) {
                            ptr_txtSerialNumber.setText(LocalStockCode);
                        }
                        ProcessScanData = true;
                    } catch (Exception e) {
                        ProcessScanData = true;
                    }
                }
            }
        }
    };

}
