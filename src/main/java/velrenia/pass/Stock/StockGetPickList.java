package velrenia.pass.Stock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

/**
 * Screen listing the open lines of one pick list. A long press picks a line in StockPick, and
 * then the list is reloaded.
 */
public class StockGetPickList extends AppCompatActivity {

    /**
     * Identifies the StockPick result in onActivityResult.
     */
    static final int REQUEST_PICK_ITEM = 1;
    /**
     * Shared by all instances of this screen; onCreate adds one and onDestroy removes one.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    private String WhichLogin, CurrentUser, WhichPickListId;
    /**
     * The adapter reads this same list, so it is only changed on the UI thread and each change is
     * followed by notifyDataSetChanged.
     */
    ArrayList<Map<String, Object>> PickDataList = new ArrayList<>();
    SimpleAdapter simpleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onDestroy decrements for every instance, so the count stays balanced.
        if (activitiesLaunched.incrementAndGet() > 1) {
            // finish only schedules the close; the rest of onCreate still runs for this instance.
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_get_picklist);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");
        // Set by the caller; it goes into every request, including each reload.
        WhichPickListId = getIntent().getStringExtra("whichpicklistid");

        setTitle(TranslationFunctions.TL(this, "Pick", false) + " - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        // Each map's "displaypick" value fills the first text line of a row and "displaylocation"
        // the second.
        simpleAdapter = new SimpleAdapter(
                this,
                PickDataList,
                android.R.layout.simple_list_item_2,
                new String [] { "displaypick", "displaylocation" },
                new int [] {android.R.id.text1, android.R.id.text2}
        );

        ListView ptr_PickList = (ListView) findViewById(R.id.SGPL_PickList);
        ptr_PickList.setAdapter(simpleAdapter);
        // A long press picks the line. A normal tap does nothing.
        ptr_PickList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes PickDataList directly, since the adapter shows that list in
                // the same order.
                PickItem(position);
                // Returning true consumes the long press.
                return true;
            }
        });

        LoadPickList();
    }

    @Override
    protected void onDestroy() {
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * Opens StockPick in its single-item mode for the line at this position.
     */
    public void PickItem(int position) {
        Map<String, Object> pick = PickDataList.get(position);

        Intent SPK_Intent = new Intent(getApplicationContext(), StockPick.class);
        // Every value was stored as a String while parsing, so toString passes the text through.
        SPK_Intent.putExtra("whichpickid", pick.get("pickid").toString());
        SPK_Intent.putExtra("whichlocation", pick.get("location").toString());
        SPK_Intent.putExtra("whichstockcode", pick.get("stockcode").toString());
        SPK_Intent.putExtra("whichdescription", pick.get("description").toString());
        SPK_Intent.putExtra("whichqty", pick.get("qty").toString());
        startActivityForResult(SPK_Intent, REQUEST_PICK_ITEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked line reloads the list and tells StockGetPickLists to reload its own.
        if (requestCode == REQUEST_PICK_ITEM && resultCode == RESULT_OK) {
            // The result is set before reloading, so the caller learns of the pick even if the
            // reload later fails.
            setResult(RESULT_OK);
            LoadPickList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void LoadPickList() {
        // The list is cleared before the request, so stale lines are not shown meanwhile.
        PickDataList.clear();
        // Notifying here makes the view show the empty list straight away, before the reply
        // arrives.
        simpleAdapter.notifyDataSetChanged();
        // For pick list "7" this sends <MACRO><N>STOCK_GET_PICKLIST</N><P1>7</P1></MACRO>[EOM] and
        // a carriage return.
        sendMessage("<MACRO><N>STOCK_GET_PICKLIST</N><P1>" + WhichPickListId + "</P1></MACRO>[EOM]\r");
    }

    private void sendMessage(final String message) {
        // Each request gets its own thread, since Android does not allow network calls on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    SharedPreferences settings = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String GotServerIP = settings.getString("serverip", "");
                    // The port is stored as text and falls back to 6380 when the setting is
                    // missing.
                    int GotServerPort = Integer.parseInt(settings.getString("serverport", "6380"));

                    socket = new Socket(InetAddress.getByName(GotServerIP), GotServerPort);
                    OutputStream output = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(output);
                    out.print(message);
                    out.flush();

                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The whole pick list comes back on one line; readLine returns null if the
                    // server closes without sending a line.
                    final String st = in.readLine();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // EOF (nothing left to pick) has no <PICKS> array, and the list stays empty.
                            if (st == null || !st.contains("<PICKS>")) {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                                             TranslationFunctions.TL(StockGetPickList.this, "Nothing to pick", false),
                                                             Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, -50);
                                toast.show();
                                return;
                            }

                            // Cleared again so the list holds exactly the lines of this reply,
                            // even if another reply was applied since LoadPickList cleared it.
                            PickDataList.clear();
                            // 7 is the length of "<PICKS>".
                            String PickResult = st.substring(st.indexOf("<PICKS>") + 7, st.indexOf("</PICKS>"));
                            // For
                            // "<PICKS><PICK><FIELD>12<FIELD>A1<FIELD>SC9<FIELD>Bolt<FIELD>3</PICKS>"
                            // the body splits into "" and
                            // "<FIELD>12<FIELD>A1<FIELD>SC9<FIELD>Bolt<FIELD>3"; the empty part
                            // gives one piece and is skipped.
                            for (String Pick : PickResult.split("<PICK>")) {
                                // Part 0 is the text before the first "<FIELD>"; then pick id,
                                // location, stock code, description and qty.
                                String[] PickArr = Pick.split("<FIELD>");
                                // Only lines with all five fields are kept. split drops trailing
                                // empty strings, so a line whose qty is empty gives 5 parts and is
                                // skipped.
                                if (PickArr.length == 6) {
                                    Map<String, Object> pl = new HashMap<>();
                                    pl.put("pickid", PickArr[1]);
                                    pl.put("location", PickArr[2]);
                                    pl.put("stockcode", PickArr[3]);
                                    pl.put("description", PickArr[4]);
                                    pl.put("qty", PickArr[5]);
                                    pl.put("displaypick", PickArr[3] + "\n" + PickArr[4]);
                                    // The example line shows "SC9" over "Bolt", and "A1 - Qty: 3"
                                    // with the "Qty" label translated.
                                    pl.put("displaylocation", PickArr[2] + " - " + TranslationFunctions.TL(StockGetPickList.this, "Qty", false) + ": " + PickArr[5]);
                                    PickDataList.add(pl);
                                }
                            }
                            // Posted after the loop, so the view updates once with every parsed
                            // line.
                            simpleAdapter.notifyDataSetChanged();
                        }
                    });

                    out.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, such as an unknown host or a refused connection, is
                    // reported as no connection.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                                         TranslationFunctions.TL(StockGetPickList.this, "No connection to the server", false),
                                                         Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    });
                    // The socket is closed only if it was opened before the failure.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

}
