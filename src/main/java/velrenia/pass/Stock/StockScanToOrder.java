/*
 * Builds a new order by scanning items and sends each step to a server. The user enters a
 * description, btnStoreDescription_Click sends it, and the number in the reply becomes
 * ScanOrderRef. Only then does StartScanning show the barcode field and register the scan
 * receiver. With a realtime connection, each scan goes through AddProductToOrder, which sends the
 * code with ScanOrderRef and adds the line the server returns to BarcodeDataList. A long press
 * asks to remove a line and sends its order line id. sendMessage runs each exchange on its own
 * thread and posts the reply to the main thread, where it is handled by the step captured when the
 * request was sent.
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
import android.widget.AdapterView;
import android.widget.Button;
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

public class StockScanToOrder extends AppCompatActivity {

    /**
     * Counts live instances in the process. An instance created while another exists finishes
     * itself, and onDestroy decrements for every instance, so the count stays balanced.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger( 0 );

    /**
     * Read in onCreate. AddProductToOrder sends items to the server only when this value contains
     * "realtime".
     */
    private String CurrentConnectionType;

    /**
     * Scanner mode from the "barcode_scanner" preference. onDestroy unregisters the receiver only
     * in "intent" mode, and starting empty keeps that check false if StartScanning never ran.
     */
    private String BarcodeScanner = "";
    /**
     * Gate for the scan receiver. It is false until StartScanning registers the receiver, and
     * false while a scanned code waits for its reply.
     */
    private Boolean ProcessScanData = false;

    private ListView ptr_BarcodeList;
    SimpleAdapter simpleAdapter;

    /**
     * The step a request is sent under: "addorder", "additem" or "removeitem". sendMessage copies
     * it at send time, and each reply handler sets it back to "".
     */
    private String ScanToOrderStep = "orderref";
    /**
     * Server order number taken from the "addorder" reply. It stays 0 until a reply parses to 1 or
     * more, and it is sent as P1 of every item message.
     */
    private int ScanOrderRef = 0;
    /**
     * The last barcode sent as an item. The reply handler reads the barcode field instead of this
     * value.
     */
    private String ScanOrderData = "";

    /**
     * Row position picked in the removal dialog. AddBarcodeToList shifts it while an ID is set,
     * and a successful removal resets it to 0.
     */
    private int LineToRemove_Position = 0;
    /**
     * Order line ID of the picked row. It is set as soon as a row is long-pressed, even if the
     * dialog is then cancelled, and is cleared only by a successful removal reply.
     */
    private String LineToRemove_ID = "";

    /**
     * Rows shown by simpleAdapter, newest first. The adapter holds this same list, so every change
     * is made in place and followed by notifyDataSetChanged.
     */
    ArrayList<Map<String, Object>> BarcodeDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if( activitiesLaunched.incrementAndGet() > 1 )
        {
            finish();
        }

        super.onCreate(savedInstanceState);
        // Each screen has its own layout, and every view id used here starts with SSTO.
        setContentView(R.layout.activity_stock_scan_to_order);
        TranslationFunctions.TranslateActivity( StockScanToOrder.this,getWindow().getDecorView() );

        CurrentConnectionType = LocalStorageFunctions.GetStringSetting( StockScanToOrder.this,"connection_type","batch" );

        // ================================================================================================
        // get list view
        // ================================================================================================

        this.simpleAdapter = new SimpleAdapter(StockScanToOrder.this, BarcodeDataList, android.R.layout.simple_list_item_2,
                new String[] { "description", "quantity_and_price" }, new int[] { android.R.id.text1, android.R.id.text2 });

        // The adapter is attached once here. Later changes only notify it.
        ptr_BarcodeList = (ListView) findViewById(R.id.SSTO_BarcodeList);
        ptr_BarcodeList.setAdapter(simpleAdapter);

        // ================================================================================================
        // event listeners
        // ================================================================================================

        ptr_BarcodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                // Opens the removal dialog for the pressed row. Returning true consumes the press,
                // so no click follows it.
                DeleteItemFromList(pos);

                return true;
            }
        });

        // Starts the header at zero items and a zero total, before any row exists.
        UpdateHeader();
    }

    public void DeleteItemFromList(int index)
    {
        // The row's ID and position are stored now, because both the dialog's answer and the
        // server reply come later. Nothing is removed locally until the server sends a reply other
        // than EOF.
        Map<String, Object> currentItem = BarcodeDataList.get( index );
        String desc = currentItem.get( "description" ).toString();
        LineToRemove_ID = currentItem.get( "orderlineid" ).toString();
        LineToRemove_Position = index;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( desc + " verwijderen?" );
        builder.setTitle("Bevestig");
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Set before sending, because sendMessage keeps ScanToOrderStep for its reply,
                // which then is treated as a removal.
                ScanToOrderStep = "removeitem";
                // Only the order line ID is sent, not the barcode or the position.
                String Message = "<MACRO><N>STOCK_SCAN_TO_ORDER_REMOVE_ITEM</N><P1>" + LineToRemove_ID + "</P1></MACRO>[EOM]\r";
                sendMessage(Message);
            }
        });
        builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Tapping outside the dialog dismisses it, the same as pressing "Nee".
        builder.setCancelable( true );
        builder.create().show();
    }

    // ================================================================================================
    // Barcode Scanning
    // ================================================================================================

    private void StartScanning()
    {
        // Runs only after a valid order number arrives, so the barcode field and the list appear
        // only once an order exists.
        TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
        txtBarcode.setVisibility( View.VISIBLE );
        txtBarcode.requestFocus();

        this.findViewById( R.id.SSTO_BarcodeList ).setVisibility(View.VISIBLE);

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
                registerReceiver( StockScanToOrderBroadCastReceiver, filter );
                // the receiver will actually process the scanned data
                ProcessScanData = true;
            }
        }
    }

    /**
     * Handles one scan at a time. ProcessScanData is cleared on each barcode and set back after
     * its "additem" reply or failed connection (or at once in batch), so broadcasts arriving while
     * a reply is pending are dropped.
     */
    private BroadcastReceiver StockScanToOrderBroadCastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            for (String key: intent.getExtras().keySet()) {
                Log.v("Scan LOG", key);
            }

            if (IntentHelperFunctions.isBarcodeIntent(intent))
            {
                if( ProcessScanData == true )
                {
                    ProcessScanData = false;

                    try
                    {
                        String data = IntentHelperFunctions.GetBarcodeFromIntent( intent );
                        IntentHelperFunctions.PlayValidScan( StockScanToOrder.this );

                        TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
                        txtBarcode.setText(data);
                        txtBarcode.requestFocus();

                        // ProcessScanData stays false after this call. It is set again by
                        // AddProductToOrder's batch branch, by the "additem" reply, or by a
                        // connection failure.
                        AddProductToOrder();
                    }
                    catch( Exception ex )
                    {
                        // An exception while reading the scan or adding the product reopens the
                        // gate, so the next scan is still accepted.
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
            unregisterReceiver( StockScanToOrderBroadCastReceiver );
        }
        // Decrements for every instance, including one that finished itself in onCreate.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }


    private void AddProductToOrder()
    {
        TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
        String barcode_data = txtBarcode.getText().toString();
        // Newlines are removed and the ends trimmed, so "123\n " becomes "123".
        barcode_data = barcode_data.replace( "\n","" ).trim();

        if( barcode_data.trim().length() == 0 )
        {
            // An empty field shows a prompt and returns before any message is built.
            Toast t = Toast.makeText(getApplicationContext(), "Enter Stock Code", Toast.LENGTH_LONG);
            t.setGravity( Gravity.CENTER,0, -50 );
            t.show();
            txtBarcode.requestFocus();

            return;
        }

        // Only a connection type containing "realtime" sends the item. Otherwise nothing more
        // happens here, and the scanner takes the next code.
        if( CurrentConnectionType.contains("realtime") )
        {
            // Set before sendMessage, which copies the step so that this reply is handled as an
            // added item.
            ScanToOrderStep = "additem";
            ScanOrderData = barcode_data;

            // Example: ScanOrderRef 42 and code 123 give P1 42, P2 123 and P3 1. Each scan sends
            // one piece.
            final String Message = "<MACRO><N>STOCK_SCAN_TO_ORDER_ITEM</N><P1>" + ScanOrderRef + "</P1><P2>" + barcode_data + "</P2><P3>1</P3></MACRO>[EOM]\r";
            sendMessage(Message);
        }
        else
        {
            // In batch mode there is no reply to wait for, so the gate reopens at once.
            ProcessScanData = true;
        }

    }


    // ================================================================================================
    // Send message to bi-directional device
    // ================================================================================================

    private void sendMessage(final String msg) {

        // Created on the calling thread, and every caller here runs on the main thread, so replies
        // are posted back to the main thread.
        final Handler handler = new Handler();
        // The reply is handled by the step its request was sent with, so a removal confirmed
        // while an "additem" reply is pending does not turn that reply into a removal.
        final String step = ScanToOrderStep;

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

                    InetAddress serverAddr = InetAddress.getByName(ip_address);
                    socket = new Socket(serverAddr, port);

                    OutputStream os = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(os);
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

                                // ScanToOrderStep is cleared as each reply is handled. Blank or
                                // null replies are ignored.
                                if( step.equals("additem") )
                                {
                                    ScanToOrderStep = "";

                                    // This exact reply means the code is unknown. The field is
                                    // cleared and no row is added.
                                    if( st.equals("<MACRO>EOF[EOM]") )
                                    {
                                        Toast t = Toast.makeText(getApplicationContext(), "Onbekende code", Toast.LENGTH_LONG);
                                        t.setGravity( Gravity.CENTER,0, -50 );
                                        t.show();

                                        TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
                                        txtBarcode.setText( "" );
                                        txtBarcode.requestFocus();
                                    }
                                    else
                                    {
                                        // Strips the markers and splits on ";". Index 0 is not
                                        // used. Example: "<MACRO>x;Bolt;1.50;77[EOM]" gives
                                        // description Bolt, price 1.50 and order line ID 77.
                                        String recieved_data = st.replace("<MACRO>","").replace("[EOM]","");
                                        String[] data_parts = recieved_data.split(";");

                                        // Fewer than four parts means no price came back, so no
                                        // row is added.
                                        if( data_parts.length < 4 ) {
                                            Toast t = Toast.makeText(getApplicationContext(), "Geen prijs voor dit artikel", Toast.LENGTH_LONG);
                                            t.setGravity(Gravity.CENTER, 0, -50);
                                            t.show();

                                            TextView txtBarcode = (TextView) findViewById(R.id.SSTO_Barcode);
                                            txtBarcode.setText("");
                                            txtBarcode.requestFocus();
                                        }
                                        else
                                        {

                                            TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
                                            // The field still holds the scanned code at this
                                            // point, and it is cleared right after the row is
                                            // added.
                                            AddBarcodeToList( txtBarcode.getText().toString(), data_parts[1], data_parts[2], data_parts[3] );
                                            txtBarcode.setText( "" );
                                            txtBarcode.requestFocus();
                                        }

                                    }

                                    // Reopened after every non-blank "additem" reply, whether or
                                    // not a row was added.
                                    ProcessScanData = true;
                                }
                                else if( step.equals("addorder") )
                                {
                                    ScanToOrderStep = "";

                                    if( st.equals("<MACRO>EOF[EOM]") )
                                    {
                                        Toast t = Toast.makeText(getApplicationContext(), "Could not create order, please try again", Toast.LENGTH_LONG);
                                        t.setGravity( Gravity.CENTER,0, -50 );
                                        t.show();

                                        EnableOrderReference();
                                    }
                                    else
                                    {
                                        String recieved_data = st.replace("<MACRO>","").replace("[EOM]","");

                                        try
                                        {
                                            // A reply that is not a whole number leaves
                                            // ScanOrderRef at its previous value.
                                            ScanOrderRef = Integer.parseInt( recieved_data );
                                        }
                                        catch(Exception ex)
                                        {

                                        }

                                        // Example: a reply of "0" or "-3", or one that fails to
                                        // parse while ScanOrderRef is still 0, counts as a failure
                                        // and unlocks the description entry again.
                                        if( ScanOrderRef < 1 )
                                        {
                                            ScanOrderRef = 0;

                                            Toast t = Toast.makeText(getApplicationContext(), "Could not create order, please try again", Toast.LENGTH_LONG);
                                            t.setGravity( Gravity.CENTER,0, -50 );
                                            t.show();

                                            EnableOrderReference();
                                        }
                                        else
                                        {
                                            // Scanning starts only now, so every item message
                                            // carries a valid order number.
                                            StartScanning();
                                        }
                                    }

                                }
                                else if( step.equals("removeitem") )
                                {
                                    ScanToOrderStep = "";

                                    // An EOF reply leaves the row listed and clears the barcode
                                    // field.
                                    if( st.equals("<MACRO>EOF[EOM]") )
                                    {
                                        Toast t = Toast.makeText(getApplicationContext(), "Onbekende code", Toast.LENGTH_LONG);
                                        t.setGravity( Gravity.CENTER,0, -50 );
                                        t.show();

                                        TextView txtBarcode = (TextView) findViewById( R.id.SSTO_Barcode );
                                        txtBarcode.setText( "" );
                                        txtBarcode.requestFocus();
                                    }
                                    else
                                    {

                                        // Removes by the position stored at confirmation, which
                                        // AddBarcodeToList moves down by one for each row added at
                                        // the top in between.
                                        BarcodeDataList.remove( LineToRemove_Position );
                                        // Clearing the ID stops AddBarcodeToList from shifting the
                                        // position any further.
                                        LineToRemove_Position = 0;
                                        LineToRemove_ID = "";

                                        simpleAdapter.notifyDataSetChanged();

                                        // Recounts the items and the total after the row is gone.
                                        UpdateHeader();
                                    }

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
                    // A failed connection is reported on the main thread, and the step captured at
                    // send time picks how to recover.
                    handler.post(new Runnable() {
                        public void run() {
                            Toast t = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockScanToOrder.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            t.setGravity( Gravity.CENTER,0, -50 );
                            t.show();

                            // Only the add-order and add-item steps recover here. A failed removal
                            // shows the toast and leaves the row listed.
                            if( step.equals("addorder") )
                            {
                                EnableOrderReference();
                            }
                            else if( step.equals("additem") )
                            {
                                ProcessScanData = true;
                            }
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

    public void AddBarcodeToList( String BarcodePassed, String Description, String SellingPrice, String OrderLineID )
    {

        // A blank barcode or a blank description adds nothing.
        if( BarcodePassed.length() > 0 )
        {
            if( Description.length() > 0 )
            {
                // does this already exist in the list
                for( int iNLoop = 0; iNLoop < BarcodeDataList.size(); iNLoop++ )
                {
                    Map<String, Object> existingItem = BarcodeDataList.get( iNLoop );

                    if( (existingItem.get( "barcode" ).equals(BarcodePassed)) )
                    {
                        break;
                    }
                }

                // build map
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("barcode", BarcodePassed);

                data.put("description", Description);
                data.put("sellingprice", SellingPrice);
                // Every row stands for a single piece, so its quantity is always "1".
                data.put("Quantity", "1");
                data.put("orderlineid", OrderLineID);

                // format
                String formatted_price = String.format( "%.2f" , Float.parseFloat( SellingPrice ));
                // Example: price "1.5" gives "1 stuks - € 1.50". String.format uses the default
                // locale, so the decimal mark may be a comma.
                data.put("quantity_and_price", "1 stuks" + " - € " + formatted_price );

                // at index 0 - ie. top for newest!
                BarcodeDataList.add(0, data);
                // the row picked for removal moves down with it
                if( LineToRemove_ID.length() > 0 )
                {
                    // Keeps the stored position pointing at the same row after the new row is
                    // inserted above it.
                    LineToRemove_Position++;
                }

                // refresh
                this.simpleAdapter.notifyDataSetChanged();
                // The list is redrawn after the adapter is told about the new row at index 0.
                ptr_BarcodeList.refreshDrawableState();

                // update summary details
                UpdateHeader();
            }
        }

    }

    /**
     * Undoes the lock from btnStoreDescription_Click, so the user can enter a description again
     * after a failed order or connection.
     */
    private void EnableOrderReference()
    {
        // Re-enables the description field and shows the confirm button that
        // btnStoreDescription_Click hid.
        TextView txtOrderReference = (TextView) findViewById( R.id.SSTO_OrderReference );
        txtOrderReference.setEnabled( true );
        txtOrderReference.requestFocus();
        Button btnConfirmDescription = (Button) findViewById( R.id.SSTO_btnConfirmDescription );
        btnConfirmDescription.setVisibility(View.VISIBLE);
    }

    private void UpdateHeader()
    {
        TextView txtItemCount = (TextView) findViewById( R.id.SSTO_txtItemsScanned );
        // Plural suffix: 1 gives "1 Stuk", while 0 and 2 give "0 Stuks" and "2 Stuks".
        String desc = "" + BarcodeDataList.size() + " Stuk" + ( BarcodeDataList.size() != 1 ? "s" : "" );

        float total_value = 0.0f;

        for(int loop=0; loop< BarcodeDataList.size(); loop++)
        {
            // Adds up each row's stored price once. Because every row has a quantity of 1, this is
            // the order total; for example, 1.50 and 2.25 give " € 3.75".
            total_value += Float.parseFloat(BarcodeDataList.get(loop).get("sellingprice").toString());
        }

        desc += " € " + String.format( "%.2f", total_value );

        txtItemCount.setText( desc );

    }

    public void btnStoreDescription_Click( View view )
    {
        TextView txtOrderReference = (TextView) findViewById( R.id.SSTO_OrderReference );
        // Surrounding spaces are trimmed, and a description that is only spaces sends nothing.
        String desc = txtOrderReference.getText().toString().trim();

        if( desc.length() > 0 )
        {
            // Field and button are locked before sending, so the description can't be submitted
            // twice while waiting. EnableOrderReference unlocks them only on a failure reply or
            // connection.
            txtOrderReference.setEnabled( false );

            View btnConfirmDescription = findViewById( R.id.SSTO_btnConfirmDescription );
            btnConfirmDescription.setVisibility(View.INVISIBLE);

            // Set before sending, so sendMessage captures "addorder" for this reply.
            ScanToOrderStep = "addorder";

            String Message = "<MACRO><N>STOCK_SCAN_TO_ORDER_NEW</N><P1>" + desc + "</P1></MACRO>[EOM]\r";
            sendMessage(Message);
        }
    }

    @Override
    public void onBackPressed()
    {
        // With an empty list, back leaves at once. Otherwise the user confirms in a dialog first.
        if (BarcodeDataList.size() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle("Bevestig");
            builder.setMessage("Bent u klaar met de order?");
            builder.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog
                }
            });
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass directly, because calling this override would show the
                    // dialog again.
                    StockScanToOrder.super.onBackPressed();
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
}
