/*
 * Shows the messages queued in the local database as a list and sends them to a server one record
 * at a time over TCP. LoadMessages reads every queued record into MessagesList and builds the
 * two-line list rows. A sync sends one record per connection and waits for a one-line reply, then
 * moves to the next record. A reply of OK deletes the record, and any other reply stores an error
 * text on it. Network work runs on a background thread, and all database and widget updates are
 * posted back to the UI thread. A static counter lets only one copy of the screen stay open.
 */
package velrenia.pass.Locator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import velrenia.pass.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocatorRealtimeStorageSync extends AppCompatActivity {

    private Button ptr_btnSyncData, ptr_btnClearList;
    private ListView ptr_MessageList;
    // limit just one instance running at a time
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    /**
     * Shared by every step in this screen; LoadMessages reads from it and the reply handler writes
     * error texts or deletes to it, always on the UI thread.
     */
    Locator_DBHandler locatordb = new Locator_DBHandler(this);
    /**
     * Snapshot taken by LoadMessages; the send chain walks this list and does not reread the
     * table, so deletes made during a sync only show after a reload.
     */
    List<LocatorMessageRecord> MessagesList;
    /**
     * Index of the next record to send, not of the one in flight; it is reset to 0 whenever the
     * list is reloaded.
     */
    private int CurrentMessageTransmitIndex = 0;
    /**
     * Command and ID of the record in flight, saved before sending so the reply handler knows
     * which record and which reply rules apply.
     */
    private String CurrentCommand = "";
    private int CurrentMessageID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The counter goes up on every create and down in onDestroy, so a second copy sees a value
        // of 2 and closes itself.
        if (activitiesLaunched.incrementAndGet() > 1) {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator_realtime_storage_sync);

        ptr_btnSyncData = (Button)findViewById(R.id.LRS_btnSyncData);
        ptr_btnClearList = (Button)findViewById(R.id.LRS_btnClearList);
        ptr_MessageList = (ListView)findViewById(R.id.LRS_MessageList);
        LoadMessages();
    }

    @Override
    protected void onDestroy(){
        // Balances the increment in onCreate, including for the copy that closed itself at once.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * Asks for confirmation before deleting every queued message; a Yes deletes them and closes
     * the screen instead of reloading the list.
     */
    public void btnEmptyMessageList(View v){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Are you sure you want to empty the list?");
        alert.setTitle("Empty List");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                locatordb.EmptyMessagesTable();
                finish();
            }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // empty - just close the dialog
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Fills both MessagesList and the on-screen list from the same query, so list positions match
     * send order, which is ascending message ID.
     */
    public void LoadMessages(){
        MessagesList = locatordb.getMessagesList();
        List<Map<String,String>> listItems = new ArrayList<Map<String,String>>();

        for(int i=0; i< MessagesList.size() ; i++) {
            Map<String, String> listItem = new HashMap<String, String>();
            LocatorMessageRecord sr = MessagesList.get(i);
            String command = sr.getMessageCommand();
            // Only deliveritem gets a friendlier label; other commands are shown as stored.
            if (command.equals("deliveritem")) command = "Deliver";
            // A stored error is added to the label, so a failed moveitem reads "moveitem - Invalid
            // Item Code"; AddMessage stores an empty error, which keeps trim() from meeting null.
            String err = sr.getMessageTransmitError(); err = err.trim();
            if (err.length()>0) command += " - " + err;
            listItem.put("command", command);

            // get the date in the correct format
            String dt_stamp = sr.getMessageDT();
            SimpleDateFormat sdf;
            // Converts the stored "yyyy-MM-dd'T'HH:mm:ss'Z'" text to "dd/MM/yyyy HH:mm"; the
            // quoted Z is matched as a literal, so no time-zone shift is applied. If parsing
            // fails, the raw stored text is shown.
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date d = sdf.parse(sr.getMessageDT());
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                dt_stamp = sdf.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            listItem.put("date_time", dt_stamp);

            listItems.add(listItem);
        }

        // The row keys map onto the platform two-line layout, with the date in the top line and
        // the command or error in the bottom line.
        SimpleAdapter adapter = new SimpleAdapter(this, listItems,
                android.R.layout.simple_list_item_2,
                new String[] {"date_time", "command"},
                new int[] {android.R.id.text1,
                        android.R.id.text2 });

        ptr_MessageList.setAdapter(adapter);
        // Reloading restarts the send chain from the first record still queued.
        CurrentMessageTransmitIndex = 0;
    }

    /**
     * Records go out one by one. Each reply triggers the next send, so at most one connection is
     * open at a time; the button stays disabled until a network error ends the chain.
     */
    public void btnStartSyncData(View v){
        ptr_btnSyncData.setEnabled(false);
        StartShowTransmitProgress();
        // Starts the chain; each later send is started from the reply handler.
        TransmitNextItem();
    }

    public void StartShowTransmitProgress(){
        final ProgressBar simpleProgressBar = (ProgressBar)findViewById(R.id.LRS_progress);
        simpleProgressBar.setVisibility(View.VISIBLE);
    }

    public void HideTransmitProgress(){
        final ProgressBar simpleProgressBar = (ProgressBar)findViewById(R.id.LRS_progress);
        simpleProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Once the index passes the last record, the screen closes. Otherwise it saves the record's
     * command and ID, moves the index forward before sending so the reply handler's next call
     * picks the following record, and sends the data.
     */
    public void TransmitNextItem(){
        if (CurrentMessageTransmitIndex >= MessagesList.size()) {
            finish();
        }else{
            byte[] message = MessagesList.get(CurrentMessageTransmitIndex).getMessageData();
            CurrentCommand = MessagesList.get(CurrentMessageTransmitIndex).getMessageCommand();
            CurrentMessageID = MessagesList.get(CurrentMessageTransmitIndex).getMessageID();
            ++CurrentMessageTransmitIndex;
            SendMessage(message);
        }

    }

    /**
     * Opens a new socket for every record, writes the raw stored bytes, and reads one reply line
     * on a worker thread so the UI thread never blocks on the network.
     */
    public void SendMessage(final byte[] msg){
        // A Handler made with no arguments binds to the calling thread's looper; calls here come
        // from the UI thread, so replies are handled on it.
        final Handler handler = new Handler();
        new Thread(new Runnable(){
            @Override
            public void run(){
                Socket socket = null;
                try {
                    // Server address and port come from the app settings; the host defaults to an
                    // empty string and the port to 6380 when unset, and the port text must parse
                    // as an integer.
                    SharedPreferences prefs = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String pref_serverip = prefs.getString("serverip", "");
                    String pref_port = prefs.getString("serverport", "6380");
                    int portn = Integer.parseInt(pref_port);
                    InetAddress serverAddr = InetAddress.getByName(pref_serverip);
                    socket = new Socket(serverAddr, portn);
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                    output.write(msg);
                    output.flush();
                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // Blocks until the server sends a newline or closes the stream; a close with
                    // no data gives null.
                    final String response = input.readLine();

                    // use the handler to allow posting to the gui thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-blank reply moves the chain forward; a null or blank
                            // reply leaves the progress bar showing and sends nothing more.
                            if (response != null && response.trim().length() != 0) {
                                // process the result
                                if (CurrentCommand.equals("moveitem")) {
                                    if (!response.equals("<MACRO>EOF[EOM]")) {
                                        // Strips the wrapper markers, so "<MACRO>OK[EOM]" becomes
                                        // "OK" and deletes the record, while
                                        // "<MACRO>INVALIDITEM[EOM]" becomes "INVALIDITEM".
                                        String err_message = response.replace("<MACRO>", "").replace("[EOM]", "");
                                        if (err_message.equals("INVALIDITEM")) locatordb.setMessageError(CurrentMessageID, "Invalid Item Code");
                                        else if (err_message.equals("INVALIDLOCATION")) locatordb.setMessageError(CurrentMessageID, "Invalid Location Code");
                                        else if (err_message.equals("OK")) {
                                            locatordb.deleteMessage(CurrentMessageID);
                                        }else locatordb.setMessageError(CurrentMessageID, "Invalid Data: " + err_message);
                                    }else locatordb.setMessageError(CurrentMessageID, "Invalid Location and / or Item");
                                }
                                // Same scheme as moveitem, but checks for a keeper code instead of
                                // a location code.
                                if (CurrentCommand.equals("issueitemtokeeper")) {
                                    if (!response.equals("<MACRO>EOF[EOM]")) {
                                        String err_message = response.replace("<MACRO>", "").replace("[EOM]", "");
                                        if (err_message.equals("INVALIDITEM")) locatordb.setMessageError(CurrentMessageID, "Invalid Item Code");
                                        else if (err_message.equals("INVALIDKEEPER")) locatordb.setMessageError(CurrentMessageID, "Invalid Keeper Code");
                                        else if (err_message.equals("OK")) locatordb.deleteMessage(CurrentMessageID);
                                        else locatordb.setMessageError(CurrentMessageID, "Invalid Data: " + err_message);
                                    }else locatordb.setMessageError(CurrentMessageID, "Invalid Keeper and / or Item");
                                }
                                // Delivery and return replies only check the item code, so any
                                // other text falls through to the generic "Invalid Data" error.
                                if (CurrentCommand.equals("deliveritem")){
                                    if (!response.equals("<MACRO>EOF[EOM]")) {
                                        String err_message = response.replace("<MACRO>", "").replace("[EOM]", "");
                                        if (err_message.equals("INVALIDITEM")) locatordb.setMessageError(CurrentMessageID, "Invalid Item Code");
                                        else if (err_message.equals("OK")) locatordb.deleteMessage(CurrentMessageID);
                                        else locatordb.setMessageError(CurrentMessageID, "Invalid Data: " + err_message);
                                    }else locatordb.setMessageError(CurrentMessageID, "Invalid Location and / or Item");
                                }
                                if (CurrentCommand.equals("returnitemtoowner")){
                                    if (!response.equals("<MACRO>EOF[EOM]")) {
                                        String err_message = response.replace("<MACRO>", "").replace("[EOM]", "");
                                        if (err_message.equals("INVALIDITEM")) locatordb.setMessageError(CurrentMessageID, "Invalid Item Code");
                                        else if (err_message.equals("OK")) locatordb.deleteMessage(CurrentMessageID);
                                        else locatordb.setMessageError(CurrentMessageID, "Invalid Data: " + err_message);
                                    }else locatordb.setMessageError(CurrentMessageID, "Invalid Item Code");
                                }

                                // The next send starts from within the UI-thread callback, so each
                                // record is answered before the next connection opens.
                                TransmitNextItem();
                            }
                        }
                    });

                    // The reply has already been read into a string, so closing now does not
                    // affect the handler posted above.
                    output.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    NetworkErrorMessage(e);
                    // Closes a socket that may have been half opened; a failure during this close
                    // is ignored because an error dialog is already on its way.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }

    /**
     * Any IO failure stops the chain at the record in flight; the dialog cannot be dismissed
     * except through Ok.
     */
    public void NetworkErrorMessage(IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(LocatorRealtimeStorageSync.this);
                alert.setMessage("Could not transmit the message\nNo Network Connection.\nCheck your connection and try again");
                alert.setTitle("Transmit Error");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing the dialog restores the idle UI and reloads the list, which
                        // shows errors recorded so far and resets the index so a retry starts from
                        // the first remaining record.
                        HideTransmitProgress();
                        ptr_btnSyncData.setEnabled(true);
                        LoadMessages();
                    }
                });

                alert.setCancelable(false);
                alert.create().show();

            }
        });

    }
}
