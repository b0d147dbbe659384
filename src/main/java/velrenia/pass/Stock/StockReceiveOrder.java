/*
 * Shows an order's lines and sends them to a server as receipts. A scan broadcast (when the
 * scanner setting is "intent") or the details button puts the reference on screen and calls
 * LoadOrderDetails, which fills BarcodeDataList, the list the SimpleAdapter shows. The receive
 * button sends the first message over a new socket on a background thread. The reply is posted
 * back to the main thread, where ReceiveOrderStep decides whether the second message goes out or
 * the screen is cleared. ProcessScanData and ReceiveOrderStep are shared by the receiver, the
 * click handlers and the reply runnables, and all of these run on the main thread.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.IntentHelperFunctions;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives an order. LoadOrderDetails fills the list, and btnReceiveOrder_Click sends receive
 * messages one after another, tracked by ReceiveOrderStep.
 */
public class StockReceiveOrder extends AppCompatActivity {

    /**
     * Counts live instances in the process. onCreate increments it and onDestroy decrements it, so
     * an instance started while another exists finishes itself but still balances the count when
     * it is destroyed.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger( 0 );

    /**
     * Connection type from local storage, defaulting to "batch" when unset.
     */
    private String CurrentConnectionType;

    /**
     * Scanner mode set by StartScanning. Starting empty keeps onDestroy's "intent" check false if
     * StartScanning never ran.
     */
    private String BarcodeScanner = "";
    /**
     * Gate for the broadcast receiver. It stays false until StartScanning registers the receiver,
     * and it is false again while a scan is being handled.
     */
    private Boolean ProcessScanData = false;

    private ListView ptr_BarcodeList;
    SimpleAdapter simpleAdapter;

    /**
     * Tells the reply handler which reply is arriving: "firstitem" after the button, "seconditem"
     * after the first reply, and "" once finished or after a connection failure.
     */
    private String ReceiveOrderStep = "orderref";
    private int ScanOrderRef = 0;
    private String ScanOrderData = "";

    private int LineToRemove_Position = 0;
    private String LineToRemove_ID = "";

    /**
     * Rows shown by simpleAdapter, newest first. Each map holds barcode, description,
     * sellingprice, Quantity, orderlineid and the display text quantity_and_price. The adapter
     * holds this same list, so it is changed in place and followed by notifyDataSetChanged.
     */
    ArrayList<Map<String, Object>> BarcodeDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A second live instance calls finish, but the rest of onCreate still runs, so the layout
        // and adapter exist until it is destroyed.
        if( activitiesLaunched.incrementAndGet() > 1 )
        {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_receive_order);
        TranslationFunctions.TranslateActivity( StockReceiveOrder.this,getWindow().getDecorView() );

        // Read once here and kept for the life of the activity.
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting( StockReceiveOrder.this,"connection_type","batch" );

        // ================================================================================================
        // get list view
        // ================================================================================================

        this.simpleAdapter = new SimpleAdapter(StockReceiveOrder.this, BarcodeDataList, android.R.layout.simple_list_item_2,
                new String[] { "description", "quantity_and_price" }, new int[] { android.R.id.text1, android.R.id.text2 });

        // The adapter is attached before any rows are added, so LoadOrderDetails only has to
        // notify it.
        ptr_BarcodeList = (ListView) findViewById(R.id.SRO_BarcodeList);
        ptr_BarcodeList.setAdapter(simpleAdapter);

        // Scanning is set up at once, so a scanned reference can load the order without pressing a
        // button.
        StartScanning();
    }

    // ================================================================================================
    // Barcode Scanning
    // ================================================================================================

    private void StartScanning()
    {
        // Which barcode scanner
        SharedPreferences sp = getSharedPreferences("pass_settings", MODE_PRIVATE);
        // Defaults to "camera" when the preference is unset.
        BarcodeScanner = sp.getString("barcode_scanner", "camera");

        // Only "intent" registers a receiver. "hid" passes the outer test and does nothing more
        // here.
        if (BarcodeScanner.equals("intent") || BarcodeScanner.equals("hid"))
        {
            if( BarcodeScanner.equals("intent") )
            {
                IntentHelperFunctions mHelperFunctions = new IntentHelperFunctions();
                IntentFilter filter = mHelperFunctions.CreateBarcodeScannerIntentFilter();
                registerReceiver( StockReceiveOrderBroadCastReceiver, filter );
                // the receiver will actually process the scanned data
                ProcessScanData = true;
            }
        }
    }

    /**
     * Puts a scanned order reference into the reference field and loads the order lines. It is
     * registered without a Handler, so onReceive runs on the main thread.
     */
    private BroadcastReceiver StockReceiveOrderBroadCastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Logs every extra key of the broadcast before the intent is checked as a barcode
            // intent.
            for (String key: intent.getExtras().keySet()) {
                Log.v("Scan LOG", key);
            }

            if (IntentHelperFunctions.isBarcodeIntent(intent))
            {
                if( ProcessScanData == true )
                {
                    // Cleared before the work below and set again after it, so one scan is
                    // handled at a time.
                    ProcessScanData = false;

                    try
                    {
                        String data = IntentHelperFunctions.GetBarcodeFromIntent( intent );
                        IntentHelperFunctions.PlayValidScan( StockReceiveOrder.this );

                        TextView txtBarcode = (TextView) findViewById( R.id.SRO_OrderReference );
                        txtBarcode.setText(data);
                        txtBarcode.requestFocus();

                        // LoadOrderDetails does not read the scanned text. It adds the same two
                        // rows each time, and rows already listed are skipped.
                        LoadOrderDetails();
                        ProcessScanData = true;
                    }
                    catch( Exception ex )
                    {
                        // Any exception while handling the scan reopens the gate, so the next scan
                        // is still accepted.
                        ProcessScanData = true;
                    }
                }

            }
        };
    };

    @Override
    protected void onDestroy() {
        // Must match StartScanning, which registers the receiver only in "intent" mode.
        // Unregistering a receiver that was never registered throws.
        if (BarcodeScanner.equals("intent"))
        {
            unregisterReceiver( StockReceiveOrderBroadCastReceiver );
        }
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    // ================================================================================================
    // Send message to bi-directional device
    // ================================================================================================

    private void sendMessage(final String msg) {

        // Created on the calling thread, which is always the main thread here (the button click or
        // a posted reply), so the reply runnable runs where views and ReceiveOrderStep may be
        // touched.
        final Handler handler = new Handler();

        // Each message gets its own thread, because Android refuses socket I/O on the main thread.
        new Thread(new Runnable() {
            public void run() {
                Socket socket = null;
                try {

                    SharedPreferences sp = getSharedPreferences("pass_settings", MODE_PRIVATE);

                    // server address and port from settings
                    String ip_address = sp.getString("serverip", "");
                    // The port is stored as text and parsed, with "6380" as the default.
                    int port = Integer.parseInt(sp.getString("serverport", "6380"));

                    // Name lookup and connecting can block. Their failures arrive as IOException
                    // and take the catch branch.
                    InetAddress serverAddr = InetAddress.getByName(ip_address);
                    socket = new Socket(serverAddr, port);

                    OutputStream os = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(os);
                    // The message already ends with [EOM] and a carriage return. print adds no
                    // newline of its own.
                    out.print(msg);
                    out.flush();

                    BufferedReader input;

                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // Blocks until the server sends one line. Only that first line is used.
                    final String st = input.readLine();

                    // post something back to the main thread from this spawned thread
                    handler.post(new Runnable() {
                        public void run() {
                            // just return something back to the activity so it knows what to do with it - Message processing on main app thread!
                            if (st != null && st.trim().length() != 0) {

                                // Example: the button sets "firstitem" and sends the first
                                // message. Its non-blank reply lands here, sets "seconditem" and
                                // sends the second message. That reply reaches the else branch and
                                // clears the screen.
                                if (ReceiveOrderStep.equals("firstitem")) {

                                    ReceiveOrderStep = "seconditem";

                                    // Same as the button's message except for P3 and P4, which
                                    // hold 508200 and 3, the barcode and quantity of the second
                                    // row LoadOrderDetails adds.
                                    String Message = "<MACRO><N>STOCK_RECEIVE</N><P1>ADMIN</P1><P2>VAN001</P2><P3>508200</P3><P4>3</P4><P5></P5><P6>6</P6></MACRO>[EOM]\r";
                                    // Runs on the main thread, so the Handler created by this new
                                    // send also posts its reply to the main thread.
                                    sendMessage(Message);
                                }
                                else
                                {
                                    // Any reply that is not the first one ends the sequence,
                                    // including a reply that arrives while the step is still
                                    // "orderref".
                                    ReceiveOrderStep = "";
                                    ClearScreen();
                                }
                            }


                        }
                    });

                    // close buffer and kill socket
                    out.close();
                    os.close();
                    socket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            // A failure at either message ends the sequence. The list stays on
                            // screen, and pressing the button again starts from the first message.
                            ReceiveOrderStep = "";
                            Toast t = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockReceiveOrder.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            t.setGravity( Gravity.CENTER,0, -50 );
                            t.show();
                        }
                    });
                    // Closes the socket if it was opened before the failure, and ignores any error
                    // from closing.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }

            }
        }).start();
    }

    // ================================================================================================
    // Misc functions
    // ================================================================================================

    public void AddBarcodeToList( String BarcodePassed, String Description, String SellingPrice, String OrderLineID, String Quantity )
    {
        // A blank barcode or description, or a barcode already listed, adds nothing and shows no
        // message.
        if( BarcodePassed.length() > 0 )
        {
            // A blank barcode or description adds nothing.
            if( Description.length() > 0 )
            {
                // does this already exist in the list
                for( int iNLoop = 0; iNLoop < BarcodeDataList.size(); iNLoop++ )
                {
                    Map<String, Object> existingItem = BarcodeDataList.get( iNLoop );

                    // Barcodes are compared as strings. A match returns before a map is built, so
                    // the adapter is not notified either.
                    if( (existingItem.get( "barcode" ).equals(BarcodePassed)) )
                    {
                        return;
                    }
                }

                // build map
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("barcode", BarcodePassed);

                data.put("description", Description);
                data.put("sellingprice", SellingPrice);
                // This key is capitalised, unlike the other keys in the row map.
                data.put("Quantity", Quantity);
                data.put("orderlineid", OrderLineID);

                // format
                String.format( "%.2f" , Float.parseFloat( SellingPrice ));
                // The row's second line shows the translated word "Quantity" and the quantity, for
                // example "Quantity: 3". The price is not shown.
                data.put("quantity_and_price", TranslationFunctions.TL(StockReceiveOrder.this,"Quantity",false) + ": " + Quantity );

                // at index 0 - ie. top for newest!
                BarcodeDataList.add(0, data);

                // refresh
                this.simpleAdapter.notifyDataSetChanged();
                // The list is redrawn after the adapter is told that row 0 is new.
                ptr_BarcodeList.refreshDrawableState();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // With an empty list, back leaves at once. Otherwise a dialog asks for confirmation first.
        if (BarcodeDataList.size() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle(TranslationFunctions.TL(StockReceiveOrder.this,"Confirm",false));
            builder.setMessage(TranslationFunctions.TL(StockReceiveOrder.this,"Finished with receiving?",false));
            builder.setNegativeButton(TranslationFunctions.TL(StockReceiveOrder.this,"No",false), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog
                }
            });
            builder.setPositiveButton(TranslationFunctions.TL(StockReceiveOrder.this,"Yes",false), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass directly, because calling this override would show the
                    // dialog again.
                    StockReceiveOrder.super.onBackPressed();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void btnGetOrderDetails_Click(View view)
    {
        // Loads the same rows as a scan does, so pressing it again adds no duplicates.
        LoadOrderDetails();
    }

    public void LoadOrderDetails()
    {
        // fixed sample order lines

        ((TextView) findViewById(R.id.SRO_txtItemsScanned )).setText( "1 Box, 5 Items" );
        // Rows go in at index 0, so after these two calls 508200 is listed above 543583. Loading
        // again adds no row whose barcode is already listed.
        AddBarcodeToList( "543583", "15mm Compression Cap End", "0", "0", "2" );
        AddBarcodeToList( "508200", "15mm Copper Tube (3 Metre Lengths)", "0", "0", "3" );

        // Shown here and hidden by ClearScreen, so the list and the confirm button always appear
        // and disappear together.
        this.findViewById( R.id.SRO_BarcodeList ).setVisibility(View.VISIBLE);
        this.findViewById( R.id.SRO_btnConfirmOrder ).setVisibility(View.VISIBLE);

    }

    /**
     * Resets to the state before loading: an empty list, a hidden list and button, and a blank
     * reference. It runs after the reply to the second receive message.
     */
    public void ClearScreen()
    {
        ((TextView) findViewById(R.id.SRO_txtItemsScanned)).setText("0 items");

        // Cleared in place, because the adapter holds this list.
        BarcodeDataList.clear();
        this.simpleAdapter.notifyDataSetChanged();
        ptr_BarcodeList.refreshDrawableState();

        this.findViewById( R.id.SRO_BarcodeList ).setVisibility(View.INVISIBLE);
        this.findViewById( R.id.SRO_btnConfirmOrder ).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.SRO_OrderReference)).setText("");
    }

    public void btnReceiveOrder_Click(View view)
    {
        // Set before sending, because the reply runnable reads ReceiveOrderStep to pick the next
        // message.
        ReceiveOrderStep = "firstitem";
        // P3 and P4 hold 543583 and 2, the barcode and quantity of the first row LoadOrderDetails
        // adds. A second tap while a reply is pending resets the step and sends this message
        // again.
        String Message = "<MACRO><N>STOCK_RECEIVE</N><P1>ADMIN</P1><P2>VAN001</P2><P3>543583</P3><P4>2</P4><P5></P5><P6>6</P6></MACRO>[EOM]\r";
        sendMessage(Message);
    }
}
