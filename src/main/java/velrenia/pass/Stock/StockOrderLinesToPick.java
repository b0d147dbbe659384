/*
 * Lists the open order lines for one product and lets the user pick a quantity against a line,
 * talking to the stock server over one short-lived socket per request. onCreate sends a
 * STOCK_ORDERLINES_TO_PICK request, and the one-line reply is parsed into maps in
 * OrderLineDataList, which the SimpleAdapter displays. A long press opens a quantity dialog that
 * sends STOCK_PICK_ORDERLINE, and a reply other than EOF triggers a fresh load of the list.
 * PickOrderLineStep is set before each send and tells the reply handler on the UI thread which
 * kind of reply it is reading.
 */
package velrenia.pass.Stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class StockOrderLinesToPick extends AppCompatActivity {

    /**
     * Static, so it counts live instances of this class: onCreate increments it and finishes an
     * instance that sees a value above 1, and onDestroy decrements it, so a finished extra
     * instance stays counted until it is destroyed.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    private String WhichProductCode;
    private String WhichLogin;
    private String CurrentUser;
    private String CurrentConnectionType;

    /**
     * Empty, "getorderlines" or "pickitem". It is set just before a request is sent and cleared
     * when the reply or an IOException is handled, so the posted reply code knows how to read the
     * line.
     */
    private String PickOrderLineStep = "";
    private int TotalQtyInStock = 0;
    /**
     * LastQtyToOrder, LastQtyPicked and OrderLineId hold the row chosen by the last long press,
     * and the dialog's Ok handler reads them later.
     */
    private int LastQtyToOrder = 0;
    private int LastQtyPicked = 0;

    private String OrderLineId;

    private ListView ptr_OrderLineList;
    SimpleAdapter simpleAdapter;
    /**
     * Backing list of the adapter. Each map holds the raw fields of one order line plus the two
     * display strings under "displaycustomer" and "displayquantity".
     */
    ArrayList<Map<String, Object>> OrderLineDataList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // finish() does not end onCreate, so the rest of setup and the first request still run for
        // a finished extra instance.
        int CurrentActivities = activitiesLaunched.incrementAndGet();
        if (CurrentActivities > 1) {
            finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_order_lines_to_pick);

        Bundle extras = getIntent().getExtras();
        WhichProductCode = "";
        if (extras != null) {
            // Without extras the product code stays empty, and that empty code is still sent in
            // the request.
            WhichProductCode = extras.getString("whichproductcode");
        }

        WhichLogin = LocalStorageFunctions.GetStringSetting(StockOrderLinesToPick.this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(StockOrderLinesToPick.this, WhichLogin + "_user", "");
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(StockOrderLinesToPick.this,"connection_type", "batch");

        if (WhichLogin.contains("stock")) {
            setTitle(TranslationFunctions.TL(this,"Pick",false) + " - " + CurrentUser);
        }

        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        // Puts each row's displaycustomer text in the first line and its displayquantity text in
        // the second line of the built-in two-line row layout.
        simpleAdapter = new SimpleAdapter(this, OrderLineDataList, android.R.layout.simple_list_item_2, new String[]{"displaycustomer", "displayquantity"}, new int[]{android.R.id.text1, android.R.id.text2});

        ptr_OrderLineList = (ListView) findViewById(R.id.SOLTP_OrderLineList);

        ptr_OrderLineList.setAdapter(simpleAdapter);

        // Only a long press starts a pick; a plain tap does nothing. Returning true consumes the
        // press.
        ptr_OrderLineList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                PickItemFromList(position);
                return true;
            }
        });

        // The list fills asynchronously and stays empty until the server reply is posted back to
        // the UI thread.
        LoadOrderLineList();


    }

    @Override
    protected void onDestroy () {

        activitiesLaunched.getAndDecrement();
        super.onDestroy();

    }

    /**
     * Shows, for example, "Total in Stock : 25" once the <TS> value of a reply has been parsed.
     */
    private void UpdateHeader() {

        TextView StockTextView = (TextView)findViewById(R.id.SOLTP_TotalStock);

        StockTextView.setText(TranslationFunctions.TL(this,"Total in Stock",false) + " : " + String.valueOf(TotalQtyInStock));
    }

    public void PickItemFromList(int wherelocation) {

        // The position indexes OrderLineDataList directly, which matches the rows on screen
        // because the adapter shows this same list.
        Map<String,Object> OrderLine = OrderLineDataList.get(wherelocation);
        String str_QtyToPick = OrderLine.get("orderqty").toString();
        // Both quantities parse here because AddOrderLineToList already parsed them with
        // Integer.parseInt before it added the row.
        LastQtyToOrder = Integer.parseInt(str_QtyToPick);

        String str_QtyPicked = OrderLine.get("pickedqty").toString();
        LastQtyPicked = Integer.parseInt(str_QtyPicked);

        OrderLineId = OrderLine.get("orderlineid").toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows the remaining quantity; for example, orderqty 10 and pickedqty 3 give
        // "Max 7".
        builder.setTitle(TranslationFunctions.TL(this, "Enter Quantity", false)
                + " (" + TranslationFunctions.TL(this,"Max",false) + " " + String.valueOf(Integer.parseInt(str_QtyToPick) - Integer.parseInt(str_QtyPicked)) + ")");

        final EditText PickQty = new EditText(this);
        PickQty.setInputType(InputType.TYPE_CLASS_NUMBER);

        PickQty.setTransformationMethod(new NumericKeyBoardTransformationMethod());

        builder.setView(PickQty);

        builder.setPositiveButton(TranslationFunctions.TL(this,"Ok",false), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String Message = "";

                // An empty quantity is ignored, and so is one too long for an int.
                try {
                    if (PickQty.getText().toString().length() > 0 && Integer.parseInt(PickQty.getText().toString()) > 0) {
                        // A quantity above the remaining amount, such as 8 when 7 remain, is
                        // dropped without a message, yet the dialog still closes.
                        if (LastQtyToOrder - LastQtyPicked >= Integer.parseInt(PickQty.getText().toString()))
                        {
                            // The step is set before sending so that the reply is read as a pick
                            // result, not as a list.
                            PickOrderLineStep = "pickitem";
                            // The quantity passes through parseInt again, so an entry of "007" is
                            // sent as "7".
                            Message = "<MACRO><N>STOCK_PICK_ORDERLINE</N><P1>"
                                    + CurrentUser
                                    + "</P1><P2>"
                                    + OrderLineId
                                    + "</P2><P3>"
                                    + String.valueOf(Integer.parseInt(PickQty.getText().toString()))
                                    + "</P3></MACRO>" + "[EOM]" + "\r";

                            sendMessage(Message);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        builder.setNegativeButton(TranslationFunctions.TL(this,"Cancel",false), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    // Shows the numeric input as plain text.
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }

    private void LoadOrderLineList() {

        // Every request ends with "[EOM]" and a carriage return.
        String Message = "<MACRO><N>STOCK_ORDERLINES_TO_PICK</N><P1>" + WhichProductCode + "</P1></MACRO>" + "[EOM]" + "\r";

        PickOrderLineStep = "getorderlines";
        sendMessage(Message);
    }

    /**
     * Sends one request on a new thread and reads one reply line. The Handler is created on the
     * calling thread, which is the UI thread for every caller here, so the posted blocks can touch
     * views and toasts.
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
                    // The port defaults to 6380 when none is stored.
                    int intPort = Integer.parseInt(PASSSettings.getString("serverport", "6380"));

                    // Send message to the server socket.
                    InetAddress ipServer = InetAddress.getByName(strIP);
                    socket = new Socket(ipServer, intPort);
                    OutputStream out = socket.getOutputStream();
                    PrintWriter output = new PrintWriter(out);
                    output.print(msg);
                    output.flush();

                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only one line is read, so the whole reply, with all of its records, must
                    // arrive on that line.
                    final String st = input.readLine();

                    // Get the Runnable on the UI Thread.
                    h.post(new Runnable() {
                        public void run() {
                            // A null or blank reply is ignored and leaves PickOrderLineStep as it
                            // was.
                            if (st != null && st.trim().length() != 0) {
                                if (PickOrderLineStep.equals("getorderlines")) {
                                    PickOrderLineStep = "";
                                    // The exact reply "<MACRO>EOF[EOM]" is reported as an invalid
                                    // stock code, and the current list stays as it is.
                                    if (st.equals("<MACRO>EOF[EOM]")) {
                                        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockOrderLinesToPick.this, "Invalid Stock Code", false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                    } else {
                                        // The old rows are cleared before the reply is checked for
                                        // records, so a reply without <PICKRECORDS> leaves an
                                        // empty list.
                                        OrderLineDataList.clear();
                                        simpleAdapter.notifyDataSetChanged();

                                        String st2 = st.replace("<MACRO>", "").replace("[EOM]", "");
                                        String[] stx;

                                        if (st2.contains("<PICKRECORDS>")) {

                                            // Get Total in Stock.
                                            st2 = st2.substring(st2.indexOf("<TS>") + 4);
                                            // The +4 above skips the four characters of "<TS>", so
                                            // str_Total is the text up to "</TS>" and must parse
                                            // as an int.
                                            String str_Total = st2.substring(0, st2.indexOf("</TS>"));

                                            TotalQtyInStock = Integer.parseInt(str_Total);
                                            UpdateHeader();

                                            // The +13 skips "<PICKRECORDS" (12 characters) and its
                                            // ">". The search runs only on the text after <TS>, so
                                            // the total must come before the record block in the
                                            // reply.
                                            st2 = st2.substring(st2.indexOf("<PICKRECORDS") + 13);
                                            st2 = st2.substring(0, st2.indexOf("</PICKRECORDS>"));

                                            // Each record follows a <RECORD> tag. The text before
                                            // the first tag yields an empty piece, which the
                                            // length check skips.
                                            stx = st2.split("<RECORD>");

                                            for (int i = 0; i < stx.length; i++) {
                                                if (stx[i].length() > 0) {
                                                    st2 = stx[i];

                                                    // Fields start with <FIELD>, so resp[0] is the text
                                                    // before the first one and is not used;
                                                    // "<FIELD>12<FIELD>ACME…" gives resp[1] = "12".
                                                    String[] resp = st2.split("<FIELD>");

                                                    // String.split drops trailing empty strings, so a
                                                    // record whose last fields are empty gives fewer
                                                    // than 10 parts and is skipped, as is any record
                                                    // with another field count.
                                                    if (resp.length == 10) {
                                                        String strOrderLine =  resp[1];
                                                        String strCustomer =  resp[2];
                                                        String strOrderNumber =  resp[3];
                                                        String strShippingDate =  resp[4];
                                                        String strDeliveryDate =  resp[5];
                                                        String strPickupDate =  resp[6];
                                                        String strReference =  resp[7];
                                                        String strOrderQty =  resp[8];
                                                        String strPickedQty =  resp[9];
                                                        AddOrderLineToList(strOrderLine,strCustomer,strOrderNumber,strShippingDate,strDeliveryDate,strPickupDate,strReference,strOrderQty,strPickedQty);
                                                    }
                                                }
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockOrderLinesToPick.this,"Nothing to pick for this product",false), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                        }
                                    }
                                } else if (PickOrderLineStep.equals("pickitem")) {

                                    PickOrderLineStep = "";

                                    if (st.equals("<MACRO>EOF[EOM]")) {
                                        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockOrderLinesToPick.this,"Invalid Stock Code",false), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                    } else {
                                        // Any reply other than EOF counts as success, and
                                        // reloading fetches the updated picked quantities along
                                        // with the new total in stock.
                                        LoadOrderLineList();
                                    }
                                }
                            }
                        }
                    });

                    // The streams are closed right after posting; the posted block needs only the
                    // string already read.
                    output.close();
                    out.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    h.post(new Runnable() {
                        public void run() {
                            // Only an IOException reaches this block. The step is reset and the
                            // list on screen is left unchanged.
                            PickOrderLineStep = "";
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockOrderLinesToPick.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    });
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    public void AddOrderLineToList(String orderlineid, String customer, String ordernumber, String shippingdate, String deliverydate, String pickupdate, String reference, String orderqty, String pickedqty) {

        // Rows with an empty order line id or customer are dropped.
        if ((orderlineid.length() > 0) && (customer.length() > 0)) {

            Map<String, Object> OrderLine = new HashMap<String, Object>();
            OrderLine.put("orderlineid",orderlineid);
            OrderLine.put("customer",customer);
            OrderLine.put("orderqty",orderqty);
            OrderLine.put("pickedqty",pickedqty);
            OrderLine.put("ordernumber",ordernumber);
            OrderLine.put("shippingdate",shippingdate);
            OrderLine.put("deliverydate",deliverydate);
            OrderLine.put("pickupdate",pickupdate);
            OrderLine.put("reference",reference);

            String DisplayOrderLine = "" ;

            String TempString = "" ;
            DisplayOrderLine = customer + "\n";
            DisplayOrderLine = DisplayOrderLine + TranslationFunctions.TL(this,"Order No.",false) + ": " + ordernumber;
            if (shippingdate.length() > 0) {
                DisplayOrderLine = DisplayOrderLine + "\n" + TranslationFunctions.TL(this,"Shipping Date",false) + ": " + shippingdate;
            }
            if (deliverydate.length() > 0) {
                DisplayOrderLine = DisplayOrderLine + "\n" + TranslationFunctions.TL(this,"Delivery Date",false) + ": " + deliverydate;
            }
            if (pickupdate.length() > 0) {
                DisplayOrderLine = DisplayOrderLine + "\n" + TranslationFunctions.TL(this,"Pickup Date",false) + ": " + pickupdate;
            }
            OrderLine.put("displaycustomer",DisplayOrderLine);

            DisplayOrderLine = "" ;
            // For example, orderqty 10 and pickedqty 3 give "To Pick 7 Of 10". Both values must
            // parse as int here.
            TempString = TranslationFunctions.TL(this,"To Pick",false) + " " + String.valueOf(Integer.parseInt(orderqty) - Integer.parseInt(pickedqty)) + " " + TranslationFunctions.TL(this,"Of",false) + " " + orderqty;
            DisplayOrderLine = DisplayOrderLine + TempString;
            if (reference.length() > 0) {
                DisplayOrderLine = DisplayOrderLine + "\n" + reference;
            }
            OrderLine.put("displayquantity",DisplayOrderLine);

            // Inserting at index 0 shows the records in the reverse of their order in the reply.
            OrderLineDataList.add(0,OrderLine);
            simpleAdapter.notifyDataSetChanged();
            ptr_OrderLineList.refreshDrawableState();
            simpleAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; "No" only closes the dialog, and the activity stays
        // open.
        new AlertDialog.Builder(this)
                .setTitle(TranslationFunctions.TL(this,"Bevestig",false))
                .setMessage(TranslationFunctions.TL(this, "Are you finished with picking?", false))
                .setNegativeButton(TranslationFunctions.TL(this, "No", false), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setPositiveButton(TranslationFunctions.TL(this, "Yes", false), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the superclass back handling directly, because calling
                        // onBackPressed() here would open this dialog again.
                        StockOrderLinesToPick.super.onBackPressed();
                    }
                }).create().show();
    }


}
