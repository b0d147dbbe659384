/*
 * An Android screen that asks a server for the available pick lists over a plain TCP socket and
 * shows each one as a two-line entry. LoadPickListsList clears the shared data list and header,
 * then sendMessage sends one macro request on a background thread, reads a single reply line and
 * hands it back to the UI thread through a Handler. There the reply is parsed and each valid
 * record goes through AddPickListToList into the adapter's backing list. Long-pressing an entry
 * opens that pick list in StockGetPickList, and an OK result triggers a fresh load.
 */
package velrenia.pass.Stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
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

public class StockGetPickLists extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the return from StockGetPickList.
     */
    static final int REQUEST_LOAD_PICKLIST = 1;
    /**
     * Static, so it counts instances across the whole process; onCreate increments it and
     * onDestroy decrements it.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    private String WhichLogin, CurrentUser;
    /**
     * Number of six-field records parsed from the last reply, shown by UpdateHeader.
     */
    private int PickListsQty = 0;
    private ListView ptr_PickListsList;
    /**
     * Backing data of simpleAdapter; it is only changed on the UI thread and each change is
     * followed by notifyDataSetChanged.
     */
    ArrayList<Map<String, Object>> PickListsDataList = new ArrayList<>();
    SimpleAdapter simpleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // If another instance is already counted, this one finishes; the count was still raised,
        // so onDestroy's decrement keeps it balanced. finish only schedules closing, so the setup
        // below still runs.
        if(activitiesLaunched.incrementAndGet() > 1) {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_get_picklists);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        // The user setting key is the current application setting plus "_user", e.g. "X" reads
        // "X_user".
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");

        setTitle(TranslationFunctions.TL(this, "Pick", false) + " - " + CurrentUser);
        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        // Binds displaypicklist to the first line and displaypickqty to the second line of the
        // built-in two-line row.
        simpleAdapter = new SimpleAdapter(
                this,
                PickListsDataList,
                android.R.layout.simple_list_item_2,
                new String [] { "displaypicklist", "displaypickqty" },
                new int [] {android.R.id.text1, android.R.id.text2}
        );

        ptr_PickListsList = (ListView) findViewById(R.id.SGP_PickListsList);
        ptr_PickListsList.setAdapter(simpleAdapter);
        // A long press opens the pick list, and returning true consumes it so no click is
        // delivered as well.
        ptr_PickListsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LoadPickList(position);
                return true;
            }
        });

        // Load the pick lists
        LoadPickListsList();

    }

    private void UpdateHeader() {
        TextView ptr_TotalPickLists = (TextView) findViewById(R.id.SGP_TotalListAmount);
        ptr_TotalPickLists.setText(TranslationFunctions.TL(this, "Picklists", false) + " : " + String.valueOf(PickListsQty));
    }

    public void LoadPickList(int position) {
        // The position indexes PickListsDataList directly because that list is the adapter's data.
        String picklistid = PickListsDataList.get(position).get("picklistid").toString();

        Intent SGP_Intent = new Intent(getApplicationContext(), StockGetPickList.class);
        SGP_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SGP_Intent.putExtra("whichpicklistid", picklistid);
        // The result comes back in onActivityResult under REQUEST_LOAD_PICKLIST.
        startActivityForResult(SGP_Intent, REQUEST_LOAD_PICKLIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOAD_PICKLIST) { // Pick list has been picked
            // Any other result code leaves the current list unchanged.
            if (resultCode == RESULT_OK) { // Load the pick lists list again
                LoadPickListsList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reset happens before sending, so stale entries vanish even when the reply is empty, EOF or
     * the connection fails.
     */
    private void LoadPickListsList() {
        PickListsQty = 0;
        UpdateHeader();
        PickListsDataList.clear();
        simpleAdapter.notifyDataSetChanged();
        // The request ends with the [EOM] marker and a carriage return.
        sendMessage("<MACRO><N>STOCK_GET_PICKLISTS</N></MACRO>[EOM]\r");
    }

    private void sendMessage(final String message) {
        // Created on the calling UI thread, so the runnables posted from the worker run there and
        // may touch the views and the adapter.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    // Get the server data from the settings
                    SharedPreferences settings = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String GotServerIP = settings.getString("serverip", "");
                    // The port setting is stored as text; "6380" is used when it is absent.
                    int GotServerPort = Integer.parseInt(settings.getString("serverport", "6380"));

                    // Connect to the server
                    InetAddress serverAddr = InetAddress.getByName(GotServerIP);
                    socket = new Socket(serverAddr, GotServerPort);
                    OutputStream output = socket.getOutputStream();

                    // Send a message to the server
                    PrintWriter out = new PrintWriter(output);
                    out.print(message);
                    out.flush();

                    // Read the reply
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the first line is read, so the entire reply must arrive on one line.
                    final String st = in.readLine();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null (stream closed without data) or blank reply leaves the list
                            // empty without any message.
                            if (st != null && st.trim().length() != 0) {
                                if (st.equals("<MACRO>EOF[EOM]")) {
                                    Toast toast = Toast.makeText(getApplicationContext(),
                                                                 TranslationFunctions.TL(StockGetPickLists.this, "No Picklists Available", false),
                                                                 Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                } else {
                                    // Clearing here as well drops rows added by any earlier reply
                                    // before the new ones are added.
                                    PickListsDataList.clear();
                                    simpleAdapter.notifyDataSetChanged();

                                    String response = st.replace("<MACRO>", "");
                                    response = response.replace("[EOM]", "");

                                    // Found the picklists array
                                    if (response.contains("<PICKLISTS>")) {

                                        // 11 is the length of "<PICKLISTS>", so this keeps only
                                        // the text after the opening tag, and the next line cuts
                                        // it at the closing tag.
                                        String PicklistResult = response.substring(response.indexOf("<PICKLISTS>") + 11);
                                        PicklistResult = PicklistResult.substring(0, PicklistResult.indexOf("</PICKLISTS>"));
                                        // Content that starts with "<PICKLIST>" yields an empty
                                        // first element, which the length check below skips.
                                        String[] Picklists = PicklistResult.split("<PICKLIST>");

                                        // Reset the pick lists qty
                                        PickListsQty = 0;

                                        // Loop through the picklists and add them to the list
                                        for (int i=0; i < Picklists.length; i++)
                                        {
                                            if (Picklists[i].length() > 0)
                                            {
                                                // A record such as
                                                // "<FIELD>12<FIELD>date<FIELD>name<FIELD>codes<FIELD>5"
                                                // splits into six parts with an empty part 0, which
                                                // is ignored. Trailing empty parts are dropped by
                                                // split, so an empty last field makes only five
                                                // parts and the record is skipped.
                                                String[] PicklistArr = Picklists[i].split("<FIELD>");

                                                if (PicklistArr.length == 6) {
                                                    // Counted before AddPickListToList, which still
                                                    // drops records with an empty id or date.
                                                    PickListsQty++;
                                                    AddPickListToList(PicklistArr[1], PicklistArr[2], PicklistArr[3],
                                                                      PicklistArr[4], PicklistArr[5]);
                                                }

                                            }
                                        }

                                        // The header is refreshed once, after all records are
                                        // processed.
                                        UpdateHeader();

                                    } else {
                                        // No picklists array found
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                                     TranslationFunctions.TL(StockGetPickLists.this, "No Picklists Available", false),
                                                                     Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, -50);
                                        toast.show();
                                    }
                                }

                            }
                        }
                    });

                    // The posted runnable uses only the already read string, so closing the socket
                    // here does not affect it.
                    out.close();
                    output.close();
                    socket.close();

                } catch (IOException e) {
                    // Covers failures in name lookup, connecting, writing and reading; the user
                    // gets a toast on the UI thread.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                                         TranslationFunctions.TL(StockGetPickLists.this, "No connection to the server", false),
                                                         Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    });
                    // The socket is closed here as well when the failure came after it opened;
                    // errors while closing are ignored.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        });

        thread.start();
    }

    /**
     * Stores the raw fields alongside the two display strings; the adapter binds only the display
     * strings.
     */
    public void AddPickListToList(String picklistid, String generateddate, String picklistname, String ordercodes, String linestopick) {

        if ((picklistid.length() > 0) && (generateddate.length() > 0)) {

            Map<String, Object> pl = new HashMap<>();
            pl.put("picklistid", picklistid);
            pl.put("generatedat", generateddate);
            pl.put("picklistdescription", picklistname);
            pl.put("ordercodes", ordercodes);
            pl.put("linestopick", linestopick);

            String picklisttext;

            picklisttext = picklistname + "\n" + generateddate;
            picklisttext = picklisttext + "\n" + TranslationFunctions.TL(this, "Orders", false) + ": " + ordercodes;

            pl.put("displaypicklist", picklisttext);
            pl.put("displaypickqty", TranslationFunctions.TL(this, "To Pick", false) + ":  " + linestopick);

            // Inserting at index 0 shows records in reverse reply order, with the last record on
            // top.
            PickListsDataList.add(0, pl);
            simpleAdapter.notifyDataSetChanged();
            ptr_PickListsList.refreshDrawableState();
            simpleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs for every instance, including ones that finished immediately in onCreate, so the
        // counter returns to its earlier value.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back needs confirmation; "No" closes only the dialog and leaves the activity open.
        new AlertDialog.Builder(this)
        .setTitle(TranslationFunctions.TL(this, "Bevestig", false))
        .setMessage(TranslationFunctions.TL(this, "Are you finished with picking?", false))
        .setNegativeButton(TranslationFunctions.TL(this, "No", false), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .setPositiveButton(TranslationFunctions.TL(this, "Yes", false), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Calls the superclass directly so the default back handling runs without
                // reopening this dialog.
                StockGetPickLists.super.onBackPressed();
            }
        })
        .create()
        .show();

    }
}
