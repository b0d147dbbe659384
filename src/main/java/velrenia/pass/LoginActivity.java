/*
 * Shows the login screen for whichever application the main menu stored under
 * "current_application", lets the user pick a name from a list, and then opens that application's
 * main menu. With a "realtime" connection type the list comes from a background socket request
 * whose reply is parsed as XML on the UI thread. Otherwise it is read line by line from users.txt
 * in the public Documents/Pass/<application> folder. The chosen name is kept in local storage
 * under "<application>_user", e.g. "stock_user". User_List is shared between the loaders, the list
 * adapter and SaveCurrentUser.
 */
package velrenia.pass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import velrenia.pass.Locator.LocatorMainMenu;
import velrenia.pass.Stock.StockMainMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginActivity extends AppCompatActivity {
    /**
     * Counts live instances across the whole process; onCreate increments it and onDestroy
     * decrements it, so a second concurrent login screen closes itself.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    /**
     * Value read from "current_application", e.g. "stock", "mailroom" or "locator"; it prefixes
     * the user setting key and picks the server request and local folder.
     */
    private String WhichLogin;
    private Button ptr_btn_user_login;
    private Button ptr_btn_sync_users;
    private TextView ptr_txt_info;
    /**
     * Backs the list adapter directly, so a list position in onItemClick is an index into this
     * list.
     */
    private List<String> User_List = new ArrayList<String>();
    private ListView ptr_User_List;
    private ArrayAdapter<String> User_List_arrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules closing, so the rest of onCreate still runs for the extra
        // instance; its onDestroy later brings the counter back down.
        if (activitiesLaunched.incrementAndGet() > 1) {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ptr_btn_user_login = (Button) findViewById(R.id.BL_btn_user_login);
        ptr_btn_sync_users = (Button) findViewById(R.id.BL_btn_sync_users);
        ptr_txt_info = (TextView) findViewById(R.id.BL_user_header);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        // Stock is matched with contains while the others need an exact value, so any setting
        // containing "stock" gets the stock title.
        if (WhichLogin.contains("stock")) setTitle("Stock - Login");
        if (WhichLogin.equals("mailroom")) setTitle("Mailroom - Login");
        if (WhichLogin.equals("locator")) setTitle("Locator - Login");

        TranslationFunctions.TranslateActivity(this, getWindow().getDecorView());

        // Clear current user name
        LocalStorageFunctions.SaveStringSetting(this, WhichLogin + "_user", "");


        // This runs after the user setting is cleared, so login needs a fresh tap on a name in
        // every new instance.
        ptr_User_List = (ListView) findViewById(R.id.RL_user_list);
        ptr_User_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                SaveCurrentUser(position);
            }
        });

        LoadUsers();
    }

    @Override
    protected void onDestroy() {
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * A blank or whitespace-only saved user shows a dialog instead of launching anything. An
     * application value that matches neither branch, such as "stubbs", launches nothing.
     */
    public void btnPressLogin_CLick(View view) {
        // check that a user has been selected
        if (LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "").trim().length() == 0) {
            AlertDialog.Builder MessageDialog = new AlertDialog.Builder(this);
            MessageDialog.setMessage(TranslationFunctions.TL(this, "select user", false));
            MessageDialog.setTitle(TranslationFunctions.TL(this, "Log in", false));
            MessageDialog.setPositiveButton(TranslationFunctions.TL(this, "Ok", false),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            MessageDialog.setCancelable(true);
            MessageDialog.create().show();

        } else {
            // Launch the selected application
            if (WhichLogin.contains("stock")) {
                Intent LaunchStockMainMenu = new Intent(this, StockMainMenu.class);
                // Request code 1 is shared with the sync screen, so returning from the main menu
                // also reloads the user list in onActivityResult.
                startActivityForResult(LaunchStockMainMenu, 1);
            } else if (WhichLogin.contains("mailroom") || WhichLogin.contains("locator")) {
                Intent LaunchLocatorMainMenu = new Intent(this, LocatorMainMenu.class);
                startActivityForResult(LaunchLocatorMainMenu, 1);
            }

        }
    }

    public void SaveCurrentUser(Integer whichuser_index){

        // Stores the name at the tapped position under "<application>_user", the same key
        // btnPressLogin_CLick checks.
        LocalStorageFunctions.SaveStringSetting(this, WhichLogin + "_user", User_List.get(whichuser_index));
    }

    /**
     * Picks one of three sources: server request, local file, or a prompt to synchronise when
     * neither is available.
     */
    public void LoadUsers() {
        String sTextToSend = "";

        // If realtime then get users
        if (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime")) {
            // Login stays disabled until DisplayUsers runs on a server reply, or the connection fails.
            ptr_btn_user_login.setEnabled(false);
            // Display 'busy' message
            ProgressBar MyBusy = (ProgressBar) findViewById(R.id.RL_Sync_ProgressBar_Busy);
            MyBusy.setVisibility(ProgressBar.VISIBLE);

            // Mailroom and locator both send the LOCATOR_USERS request; the message ends with
            // "[EOM]" and a carriage return.
            if (WhichLogin.contains("mailroom") || WhichLogin.contains("locator"))
                sTextToSend = "<MACRO><N>LOCATOR_USERS</N></MACRO>[EOM]\r";
            else if (WhichLogin.contains("stock")) sTextToSend = "<MACRO><N>STOCK_USERS</N></MACRO>[EOM]\r";

            // Request the user list from the server
            sendMessage(sTextToSend);

            // If users file exists then load them
        } else if (LocalStorageFunctions.fileExists(WhichLogin,"users.txt")) {
            // Clearing first stops a reload from appending duplicates to names already shown.
            User_List.clear();

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    + "/Pass/" + WhichLogin, "users.txt");
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String strLine = reader.readLine();
                // Every line becomes one entry, blank lines included. A read error is swallowed,
                // leaving whatever lines were read, and DisplayUsers still runs.
                while (strLine != null) {
                    User_List.add(strLine);
                    strLine = reader.readLine();
                }
                reader.close();
                fis.close();
            } catch (Exception e) {
            }

            DisplayUsers();
        } else {
               ptr_txt_info.setText(TranslationFunctions.TL(this, "Press Synchronise to retrieve Users", false));
               // With no user source the login button is hidden and only synchronise is offered.
               ptr_btn_user_login.setVisibility(Button.INVISIBLE);
               ptr_btn_sync_users.setVisibility(Button.VISIBLE);
        }
    }

    public void DisplayUsers()
    {
        // A fresh adapter is built over the same User_List each time, so the list reflects
        // whatever the last loader put there.
        User_List_arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, User_List);
        ptr_User_List.setAdapter(User_List_arrayAdapter);
        ptr_User_List.setVisibility(ListView.VISIBLE);

        ptr_txt_info.setText(TranslationFunctions.TL(this, "Select User", false));
        ptr_btn_user_login.setVisibility(Button.VISIBLE);
        ptr_btn_sync_users.setVisibility(Button.INVISIBLE);

        // Re-enables the button the realtime branch of LoadUsers disabled.
        ptr_btn_user_login.setEnabled(true);

        // Hide 'busy' images
        ProgressBar MyBusy = (ProgressBar) findViewById(R.id.RL_Sync_ProgressBar_Busy);
        MyBusy.setVisibility(ProgressBar.INVISIBLE);
    }

    public void btnPressSyncUsers_Click(View view) {
        // After the sync screen returns, onActivityResult calls LoadUsers, which can then find the
        // downloaded users.txt.
        Intent LaunchBatchSyncActivity = new Intent(this, BatchSyncActivity.class);
        startActivityForResult(LaunchBatchSyncActivity, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so any return from a request-code-1 screen reloads
        // users.
        if (requestCode == 1) {
            LoadUsers();
        }
    }

    private void sendMessage(final String msg) {
        // Created on the calling UI thread, so every runnable posted to it runs there and can
        // touch views and User_List.
        final Handler handler = new Handler();

        // Network work runs on a separate thread because Android does not allow socket calls on
        // the main thread.
        new Thread(new Runnable() {
            public void run() {
                Socket socket = null;
                try {

                    // Get IP and Port address of server
                    SharedPreferences myapp_settings = getSharedPreferences(
                            "pass_settings", Context.MODE_PRIVATE);
                    String strAddr = myapp_settings.getString("serverip", "");
                    // Port defaults to 6380. A non-numeric value throws NumberFormatException, a
                    // subclass of IllegalArgumentException, so it reaches the connection-failure
                    // branch below.
                    final int port = Integer.parseInt(myapp_settings.getString("serverport", "6380"));

                    InetAddress serverAddr = InetAddress.getByName(strAddr);
                    socket = new Socket(serverAddr, port);

                    OutputStream stream = socket.getOutputStream();
                    PrintWriter out = new PrintWriter(stream);
                    out.print(msg);
                    out.flush();
                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the first line of the reply is read; the whole user list must arrive on
                    // that single line.
                    final String response = input.readLine();
                    handler.post(new Runnable() {
                        public void run() {
                            // Ignore a missing or blank response
                            if (response != null && response.trim().length() != 0) {
                                // This exact reply hides the busy indicator and shows a toast, but
                                // does not re-enable the login button.
                                if (response.equals("<MACRO>EOF[EOM]")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Invalid Data Link", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    ProgressBar MyBusy = (ProgressBar) findViewById(R.id.RL_Sync_ProgressBar_Busy);
                                    MyBusy.setVisibility(ProgressBar.INVISIBLE);
                                    toast.show();

                                } else {

                                    // Strips the framing markers before parsing; for example a
                                    // reply "<MACRO><U><LOGIN>user1</LOGIN></U>[EOM]" becomes
                                    // "<U><LOGIN>user1</LOGIN></U>" and yields the list ["user1"].
                                    String xmlToParse = response.replace("<MACRO>", "").replace("[EOM]", "");
                                    User_List.clear();

                                    XmlPullParserFactory factory = null;
                                    try {
                                        factory = XmlPullParserFactory.newInstance();
                                        XmlPullParser xpp = factory.newPullParser();
                                        xpp.setInput(new StringReader(xmlToParse));
                                        int eventType = xpp.getEventType();
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            // getName is null for non-tag events but is compared
                                            // only inside the START_TAG check, so text and end
                                            // events are skipped safely.
                                            String tagname = xpp.getName();
                                            if (eventType == XmlPullParser.START_TAG) {
                                                // nextText returns the text inside the LOGIN element
                                                // and moves past it.
                                                if (tagname.equals("LOGIN")) User_List.add(xpp.nextText());
                                            }
                                            eventType = xpp.next();
                                        }

                                    } catch (XmlPullParserException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    DisplayUsers();

                                }
                            }
                        }
                    });

                    // These close calls run right after posting, before the posted parsing runs;
                    // the parser only uses the already-read response string.
                    out.close();
                    stream.close();
                    socket.close();

                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            // Connection or port errors hide the busy indicator and re-enable
                            // login, so a user already saved could still log in.
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(LoginActivity.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            ProgressBar MyBusy = (ProgressBar) findViewById(R.id.RL_Sync_ProgressBar_Busy);
                            MyBusy.setVisibility(ProgressBar.INVISIBLE);
                            ptr_btn_user_login.setEnabled(true);
                            toast.show();
                        }
                    });
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }

        }).start();

    }
}
