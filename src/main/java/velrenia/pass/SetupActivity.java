/*
 * Presents a five-tab global setup screen: onCreate loads the "pass_settings" shared preferences
 * into checkboxes, radio buttons, text fields, two camera spinners and a list of paired Bluetooth
 * devices, and onBackPressed writes every value back and closes the screen. The chosen batch
 * Bluetooth device is the exception, saved through LocalStorageFunctions as soon as a list row is
 * tapped. The click handlers keep the panels consistent with each other: one application at most,
 * the realtime or batch panel following the toggle, and the camera spinners following the image
 * type. The server check sends a PING on a worker thread and posts the outcome back to the UI
 * through a Handler, and the local data tab empties the locator owner table. Every handler reads
 * view fields that onCreate assigns, so none of them can run before it.
 */
package velrenia.pass;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import velrenia.pass.Locator.Locator_DBHandler;
import velrenia.pass.SPP.SPPClientController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only one application can stay checked, because chk_checkApplicationsToUse_Click unchecks the
 * others. While none is checked the connection controls stay hidden.
 */
public class SetupActivity extends AppCompatActivity {

    // Application Selection ( must select at least 1 )
    private CheckBox ptr_use_mailroom;
    private CheckBox ptr_use_stock;
    private CheckBox ptr_use_locator;
    private CheckBox ptr_use_stubbs;

    // Hardware Setup - Which Barcode Scanner to use
    private RadioButton ptr_hw_UseIntent;
    private RadioButton ptr_hw_UseCamera;
    private RadioButton ptr_hw_UseHID;

    // Elements to do with the server connection check
    private EditText ptr_txtServerIP;
    private EditText ptr_txtServerPort;
    private Button ptr_btnchkServer;
    private ProgressBar ptr_pgCheck;

    // Camera setup elements
    private RadioButton ptr_cm_ThumbNail;
    private RadioButton ptr_cm_FullSize;
    private TextView ptr_CameraSizeLabel;
    private Spinner ptr_CameraSizeSelector;
    private TextView ptr_CameraQualityLabel;
    private Spinner ptr_CameraQualitySelector;

    private TabLayout tabLayout;

    private ToggleButton ptr_setup_connection_type;                // Which Connection Type is in use, realtime or batch
    private ConstraintLayout ptr_setup_tab_realtime;
    private ConstraintLayout ptr_setup_tab_batch;

    private TextView ptr_txt_select_apps_first;                    // Tell user to select atleast 1 app

    // List of BT devices fpr batch BT connection
    private ArrayAdapter<String> BT_Batch_Connection_arrayAdapter;
    /**
     * Parallel to BT_Batch_Connection_MACAddress_List: index i in both lists refers to the same
     * paired device, so one list position picks a name and an address together.
     */
    private List<String> BT_Batch_Connection_Name_List = new ArrayList<String>();
    private List<String> BT_Batch_Connection_MACAddress_List = new ArrayList<String>();
    /**
     * Row of the previously saved device, found in onCreate. The connection tab scrolls to it on
     * its first selection and then sets it to -1 so this happens only once.
     */
    private Integer Which_BT_Batch_Connection_Position = 0;
    private ListView ptr_batch_BT_ConnectionList;

    /**
     * The two camera lists are pairs: CameraSizeList.get(i) is the value saved for the label
     * CameraSizeDescriptionList.get(i). The quality lists work the same way.
     */
    List<Integer> CameraSizeList = new ArrayList<>();
    List<String> CameraSizeDescriptionList = new ArrayList<>();
    List<Integer> CameraQualityList = new ArrayList<>();
    List<String> CameraQualityDescriptionList = new ArrayList<>();

    /**
     * Created when the field is initialised, with the activity as its context. Used only by the
     * delete-local-data dialog.
     */
    Locator_DBHandler locatordb = new Locator_DBHandler(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        setTitle("Pass 5.89 - Global Setup");

        ptr_btnchkServer = (Button) findViewById(R.id.btnCheckServer);
        ptr_pgCheck = (ProgressBar) findViewById(R.id.progress_ServerCheck);
        ptr_txtServerIP = (EditText) findViewById(R.id.txtServerIP);
        ptr_txtServerPort = (EditText) findViewById(R.id.txtServerPort);

        ptr_use_mailroom = (CheckBox) findViewById(R.id.setup_chk_application_mailroom);
        ptr_use_stock = (CheckBox) findViewById(R.id.setup_chk_application_stock);
        ptr_use_locator = (CheckBox) findViewById(R.id.setup_chk_application_locator);
        ptr_use_stubbs = (CheckBox) findViewById(R.id.setup_chk_application_stubbs);

        // Same preferences file that onBackPressed writes. The defaults used here (no apps, empty
        // IP, port 6380, camera scanner, thumbnail, size 1, quality 100) apply on first run.
        SharedPreferences settings = getSharedPreferences("pass_settings", MODE_PRIVATE);
        ptr_use_mailroom.setChecked(settings.getBoolean("use_mailroom",false));
        ptr_use_stock.setChecked(settings.getBoolean("use_stock",false));
        ptr_use_locator.setChecked(settings.getBoolean("use_locator",false));
        ptr_use_stubbs.setChecked(false);
        ptr_use_stubbs.setVisibility(View.GONE);
        ptr_txtServerIP.setText(settings.getString("serverip", ""));
        ptr_txtServerPort.setText(settings.getString("serverport", "6380"));

        String HardwareSetting = settings.getString("barcode_scanner", "camera");

        ptr_txt_select_apps_first = (TextView)findViewById(R.id.txt_select_apps_first);

        ptr_setup_connection_type = (ToggleButton)findViewById(R.id.setup_btn_connection_type);
        ptr_setup_tab_realtime = (ConstraintLayout)findViewById(R.id.setup_tab_connection_realtime);
        ptr_setup_tab_batch = (ConstraintLayout)findViewById(R.id.setup_tab_connection_batch);

        // Any stored value containing "realtime" checks the toggle. A missing value ("" default)
        // or "batch" leaves it unchecked, which means batch.
        if (settings.getString("connection_type","").contains("realtime")) {
            ptr_setup_connection_type.setChecked(true);
        }
        // Called with a null view so the realtime and batch panels match the toggle state just
        // loaded. The handler ignores its argument.
        chk_ConnectionType_Click(null);

        ptr_hw_UseIntent = (RadioButton) findViewById(R.id.setup_hardware_barcodescanner_intent);
        ptr_hw_UseCamera = (RadioButton)findViewById(R.id.setup_hardware_barcodescanner_camera);
        ptr_hw_UseHID = (RadioButton) findViewById(R.id.setup_hardware_barcodescanner_hid);

        ptr_hw_UseIntent.setEnabled(true);

        // A stored value other than the three known strings leaves no scanner radio checked.
        // onBackPressed then writes no barcode_scanner key and the old value stays.
        if (HardwareSetting.equals("intent")) {ptr_hw_UseIntent.setChecked(true);}
        else
        if (HardwareSetting.equals("camera")) {ptr_hw_UseCamera.setChecked(true);}
        else
        if (HardwareSetting.equals("hid")) {ptr_hw_UseHID.setChecked(true);}

        // See which BT Batch connections are available
        ArrayList<BluetoothDevice> FoundDevices = SPPClientController.getInstance(getApplicationContext()).getPairedDevices();

        BT_Batch_Connection_Name_List.clear();
        BT_Batch_Connection_MACAddress_List.clear();

        if (FoundDevices == null) {
            // Just add "No BT Devices"
            BT_Batch_Connection_Name_List.add("NO BT DEVICES FOUND");
            BT_Batch_Connection_MACAddress_List.add("");
        } else {
            if (FoundDevices.isEmpty()) {
                BT_Batch_Connection_Name_List.add("NO BT DEVICES FOUND");
                BT_Batch_Connection_MACAddress_List.add("");
            } else {
                for (int i = 0; i < FoundDevices.size(); i++) {
                    BT_Batch_Connection_Name_List.add(FoundDevices.get(i).getName().toString());
                    BT_Batch_Connection_MACAddress_List.add(FoundDevices.get(i).getAddress());
                    // The loop does not break, so when several addresses contain the saved string
                    // the last of them sets the position.
                    if (FoundDevices.get(i).getAddress().contains(LocalStorageFunctions.GetStringSetting(this, "BT_batch_connection_address", ""))) {Which_BT_Batch_Connection_Position = i;}
                }
            }
        }

        BT_Batch_Connection_arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, BT_Batch_Connection_Name_List);
        ptr_batch_BT_ConnectionList = (ListView) findViewById(R.id.setup_list_batch_BT_connection);
        ptr_batch_BT_ConnectionList.setAdapter(BT_Batch_Connection_arrayAdapter);

        // The chosen device is saved on tap, independent of the back-button save. The tapped
        // position indexes both parallel lists.
        ptr_batch_BT_ConnectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                SaveCurrentBTConnection(position);
            }
        });

        // Camera elements
        ptr_cm_ThumbNail = (RadioButton)findViewById(R.id.setup_camera_thumbnail);
        ptr_cm_FullSize = (RadioButton)findViewById(R.id.setup_camera_fullsize);
        String imagetype = settings.getString("image_type", "thumbnail");
        // Any image_type other than "fullsize" selects thumbnail.
        if (imagetype.equals("fullsize")) {
            ptr_cm_FullSize.setChecked(true);
        } else {
            ptr_cm_ThumbNail.setChecked(true);
        }

        ptr_CameraSizeLabel = (TextView)findViewById(R.id.setup_camera_size_label);
        ptr_CameraSizeSelector = (Spinner) findViewById(R.id.setup_camera_size);

        CameraSizeList.clear();CameraSizeDescriptionList.clear();
        CameraSizeList.add(1);CameraSizeDescriptionList.add("100%");
        CameraSizeList.add(2);CameraSizeDescriptionList.add("50%");
        CameraSizeList.add(4);CameraSizeDescriptionList.add("25%");
        CameraSizeList.add(8);CameraSizeDescriptionList.add("16%");

        ArrayAdapter<String> spinnerSizeArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CameraSizeDescriptionList);
        spinnerSizeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ptr_CameraSizeSelector.setAdapter(spinnerSizeArrayAdapter);

        // getInt throws ClassCastException if the key was stored with another type. The catch
        // keeps the default of 1. If no list entry matches, the spinner keeps its first item.
        Integer loc_setup_camera_size = 1;
        try { loc_setup_camera_size = settings.getInt("image_size_reduction",1); } catch(Exception E) {}
        for (int i = 0; i < CameraSizeList.size(); i++) {
            if (CameraSizeList.get(i) == loc_setup_camera_size) {
                ptr_CameraSizeSelector.setSelection(i);
                break;
            }
        }

        ptr_CameraQualityLabel = (TextView)findViewById(R.id.setup_camera_quality_label);
        ptr_CameraQualitySelector = (Spinner) findViewById(R.id.setup_camera_quality);

        // With i > 25 and a step of 5, the values are 100, 95, …, 30: fifteen entries, each shown
        // as "<value>%".
        CameraQualityList.clear();CameraQualityDescriptionList.clear(); // from 100 down to 30 at 5% intervals
        for (int i = 100; i > 25; i-=5) {
            CameraQualityList.add(i);
            String newquality = String.valueOf(i) + "%";
            CameraQualityDescriptionList.add(newquality);
        }

        ArrayAdapter<String> spinnerQualityArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CameraQualityDescriptionList);
        spinnerQualityArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ptr_CameraQualitySelector.setAdapter(spinnerQualityArrayAdapter);

        Integer loc_setup_camera_quality = 100;
        // As with size, a wrong stored type falls back to 100, and an unmatched value leaves the
        // spinner at its first item, 100%.
        try { loc_setup_camera_quality = settings.getInt("image_quality",100); } catch(Exception E) {}
        for (int i = 0; i < CameraQualityList.size(); i++) {
            if (CameraQualityList.get(i) == loc_setup_camera_quality) {
                ptr_CameraQualitySelector.setSelection(i);
                break;
            }
        }

        // Called only after the radios and both spinners are assigned, because it reads and hides
        // all of them.
        chk_ImageType_Click(null);

        // The null view skips the exclusivity switch and only applies the show/hide rule. It runs
        // after chk_ConnectionType_Click, so with no app selected it hides the panels that call
        // just showed.
        chk_checkApplicationsToUse_Click(null);                                                 // At Least 1 application must be selected

        // Tabs on page
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // Only selection matters: each tab position 0 to 4 shows its one panel and hides the other
        // four. Unselect and reselect do nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                ConstraintLayout setup_tab_apps = (ConstraintLayout) findViewById(R.id.setup_tab_applications);
                ConstraintLayout setup_tab_connection = (ConstraintLayout) findViewById(R.id.setup_tab_connection);
                ConstraintLayout setup_tab_hardware = (ConstraintLayout) findViewById(R.id.setup_tab_hardware);
                ConstraintLayout setup_tab_camera = (ConstraintLayout) findViewById(R.id.setup_tab_camera);
                ConstraintLayout setup_tab_localdata = (ConstraintLayout) findViewById(R.id.setup_tab_localdata);

                switch (tab.getPosition()) {
                    case 0:
                        setup_tab_apps.setVisibility(View.VISIBLE);
                        setup_tab_connection.setVisibility(View.INVISIBLE);
                        setup_tab_hardware.setVisibility(View.INVISIBLE);
                        setup_tab_camera.setVisibility(View.INVISIBLE);
                        setup_tab_localdata.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        setup_tab_apps.setVisibility(View.INVISIBLE);
                        setup_tab_connection.setVisibility(View.VISIBLE);
                        setup_tab_hardware.setVisibility(View.INVISIBLE);
                        setup_tab_camera.setVisibility(View.INVISIBLE);
                        setup_tab_localdata.setVisibility(View.INVISIBLE);
                        // Runs on the first selection of the connection tab only. It scrolls the
                        // device list to the saved device once the list is visible, then disarms
                        // itself by setting -1.
                        if (Which_BT_Batch_Connection_Position > -1) {
                            ptr_batch_BT_ConnectionList.requestFocusFromTouch();
                            ptr_batch_BT_ConnectionList.setSelection(Which_BT_Batch_Connection_Position);
                            BT_Batch_Connection_arrayAdapter.notifyDataSetChanged();
                            Which_BT_Batch_Connection_Position = -1;                          // Just do once!!
                        }
                        break;
                    case 2:
                        setup_tab_apps.setVisibility(View.INVISIBLE);
                        setup_tab_connection.setVisibility(View.INVISIBLE);
                        setup_tab_hardware.setVisibility(View.VISIBLE);
                        setup_tab_camera.setVisibility(View.INVISIBLE);
                        setup_tab_localdata.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        setup_tab_apps.setVisibility(View.INVISIBLE);
                        setup_tab_connection.setVisibility(View.INVISIBLE);
                        setup_tab_hardware.setVisibility(View.INVISIBLE);
                        setup_tab_camera.setVisibility(View.VISIBLE);
                        setup_tab_localdata.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        setup_tab_apps.setVisibility(View.INVISIBLE);
                        setup_tab_connection.setVisibility(View.INVISIBLE);
                        setup_tab_hardware.setVisibility(View.INVISIBLE);
                        setup_tab_camera.setVisibility(View.INVISIBLE);
                        setup_tab_localdata.setVisibility(View.VISIBLE);
                        break;
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {

            }

            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The position comes from the list click and indexes the two parallel lists. Address and name
     * are stored under separate keys, outside pass_settings.
     */
    public void SaveCurrentBTConnection(Integer position) {
        LocalStorageFunctions.SaveStringSetting(this,"BT_batch_connection_address",BT_Batch_Connection_MACAddress_List.get(position));
        LocalStorageFunctions.SaveStringSetting(this,"BT_batch_connection_name",BT_Batch_Connection_Name_List.get(position));
    }

    /**
     * Checked means realtime: exactly one of the realtime and batch panels becomes visible. Wired
     * from the layout, which also calls it on toggle clicks.
     */
    public void chk_ConnectionType_Click(View v) {
        if (ptr_setup_connection_type.isChecked()) {
            ptr_setup_tab_realtime.setVisibility(View.VISIBLE);
            ptr_setup_tab_batch.setVisibility(View.INVISIBLE);
        } else {
            ptr_setup_tab_realtime.setVisibility(View.INVISIBLE);
            ptr_setup_tab_batch.setVisibility(View.VISIBLE);
        }
    }

    // Size of photos are only for full size pictures
    public void chk_ImageType_Click(View v) {
        // Thumbnail hides the size and quality controls but keeps their selections. onBackPressed
        // saves both values whichever type is chosen.
        if (ptr_cm_FullSize.isChecked()) {
            ptr_CameraSizeLabel.setVisibility(View.VISIBLE);
            ptr_CameraSizeSelector.setVisibility(View.VISIBLE);
            ptr_CameraQualityLabel.setVisibility(View.VISIBLE);
            ptr_CameraQualitySelector.setVisibility(View.VISIBLE);
        } else {
            ptr_CameraSizeLabel.setVisibility(View.INVISIBLE);
            ptr_CameraSizeSelector.setVisibility(View.INVISIBLE);
            ptr_CameraQualityLabel.setVisibility(View.INVISIBLE);
            ptr_CameraQualitySelector.setVisibility(View.INVISIBLE);
        }
    }

    // At least one of the applications has to be checked
    public void chk_checkApplicationsToUse_Click(View v) {
        // Checking any box unchecks the other three, so the boxes act like radio buttons.
        // Unchecking a box changes nothing else, so every box can end up unchecked.
        if (v != null) {
            switch (v.getId()) {
                case R.id.setup_chk_application_locator:
                    if (ptr_use_locator.isChecked()) {
                        ptr_use_mailroom.setChecked(false);
                        ptr_use_stock.setChecked(false);
                        ptr_use_stubbs.setChecked(false);
                    }
                    break;
                case R.id.setup_chk_application_stock:
                    if (ptr_use_stock.isChecked()) {
                        ptr_use_mailroom.setChecked(false);
                        ptr_use_locator.setChecked(false);
                        ptr_use_stubbs.setChecked(false);
                    }
                    break;
                case R.id.setup_chk_application_mailroom:
                    if (ptr_use_mailroom.isChecked()) {
                        ptr_use_stock.setChecked(false);
                        ptr_use_locator.setChecked(false);
                        ptr_use_stubbs.setChecked(false);
                    }
                    break;
                case R.id.setup_chk_application_stubbs:
                    if (ptr_use_stubbs.isChecked()) {
                        ptr_use_mailroom.setChecked(false);
                        ptr_use_stock.setChecked(false);
                        ptr_use_locator.setChecked(false);
                    }
                    break;
            }
        }
        // Non-short-circuit | on booleans gives the same result as ||. When an app is selected
        // again, only the toggle reappears. The realtime and batch panels stay hidden until
        // chk_ConnectionType_Click runs.
        if (!(ptr_use_mailroom.isChecked() | ptr_use_stock.isChecked() | ptr_use_locator.isChecked() | ptr_use_stubbs.isChecked() )) {
            ptr_txt_select_apps_first.setVisibility(View.VISIBLE);
            ptr_setup_connection_type.setVisibility(View.INVISIBLE);
            ptr_setup_tab_realtime.setVisibility(View.INVISIBLE);
            ptr_setup_tab_batch.setVisibility(View.INVISIBLE);
        } else {
            ptr_txt_select_apps_first.setVisibility(View.INVISIBLE);
            ptr_setup_connection_type.setVisibility(View.VISIBLE);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back is the only place the screen's settings are saved. It writes all fields, then finishes.
     */
    public void onBackPressed() {

        SharedPreferences settings = getSharedPreferences("pass_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("use_mailroom", ptr_use_mailroom.isChecked());
        editor.putBoolean("use_stock", ptr_use_stock.isChecked());
        editor.putBoolean("use_locator", ptr_use_locator.isChecked());
        // The stubbs box is forced unchecked and hidden in onCreate and is only ever unchecked
        // elsewhere here, so this writes false.
        editor.putBoolean("use_stubbs", ptr_use_stubbs.isChecked());

        if (ptr_hw_UseIntent.isChecked()) {
            editor.putString("barcode_scanner", "intent");
        } else
        if (ptr_hw_UseCamera.isChecked()) {
            editor.putString("barcode_scanner", "camera");
        } else
        if (ptr_hw_UseHID.isChecked()) {
            editor.putString("barcode_scanner", "hid");
        }

        editor.putString("serverip", ptr_txtServerIP.getText().toString());
        // The text is saved as typed, without the newline stripping and trimming that the server
        // check applies.
        editor.putString("serverport", ptr_txtServerPort.getText().toString());

        if (ptr_setup_connection_type.isChecked()) {
            editor.putString("connection_type", "realtime");
        } else {
            editor.putString("connection_type", "batch");
        }

        if (ptr_cm_FullSize.isChecked()) {
            editor.putString("image_type", "fullsize");
        } else {
            editor.putString("image_type", "thumbnail");
        }

        // Saves the numeric value behind the chosen label, not the label: choosing "50%" stores 2,
        // and quality "85%" stores 85.
        editor.putInt("image_size_reduction",CameraSizeList.get(ptr_CameraSizeSelector.getSelectedItemPosition()));
        editor.putInt("image_quality",CameraQualityList.get(ptr_CameraQualitySelector.getSelectedItemPosition()));

        // commit writes synchronously, so the preferences are on disk before finish returns to the
        // previous screen.
        editor.commit();
        finish();
    }

    /**
     * Returns true only when a TCP connect finishes within 2000 ms. The connection is closed at
     * once, and timeouts or other IO failures are printed and yield false.
     */
    public static boolean isSocketAliveUitlitybyCrunchify(String hostName, int port) {
        boolean isAlive = false;
        InetSocketAddress socketAddress = new InetSocketAddress(hostName, port);
        Socket socket = new Socket();
        int timeout = 2000;
        try {
            socket.connect(socketAddress, timeout);
            socket.close();
            isAlive = true;
        } catch (SocketTimeoutException exception) {
            System.out.println("SocketTimeoutException " + hostName + ":" + port + ". " + exception.getMessage());
        } catch (IOException exception) {
            System.out.println("IOException - Unable to connect to " + hostName + ":" + port + ". " + exception.getMessage());
        }
        return isAlive;
    }

    /**
     * Shows the current owner count from locatordb in the message. Cancel, a back press or a tap
     * outside closes the dialog and leaves the data as it is.
     */
    public void btnDeleteLocalData_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Remove Recipients stored on device?\nCurrently " + String.valueOf(locatordb.getOwnerCount()) + " stored locally.");
        builder.setTitle("Setup");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Empties the table and resets "lastownersync" to 0 together, so the stored sync
                // marker matches the empty table.
                locatordb.emptyOwnerTable();
                LocalStorageFunctions.saveIntSetting(SetupActivity.this,"lastownersync",0);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Newlines and surrounding spaces are stripped from both fields. An empty IP, or a port that is
     * empty, not a number or below 1, returns before any UI change.
     */
    public void btnCheckServer_Click(View v) {
        // The IP is kept for validation only. sendMessage reads and cleans both fields again on
        // its own thread.
        final String SERVER_IP = ptr_txtServerIP.getText().toString().replace("\n","").trim();
        int SERVER_PORT = 0;
        // A non-numeric or empty port leaves 0, which the check below rejects.
        try { SERVER_PORT = Integer.parseInt(ptr_txtServerPort.getText().toString().replace("\n","").trim()); } catch (NumberFormatException e) {}
        if (SERVER_IP.equals("")) {return;}
        if (SERVER_PORT < 1) {return;}

        // The busy text and progress bar stay until the worker posts a non-blank reply or a
        // failure.
        ptr_btnchkServer.setText("Checking Server - Please Wait");
        ptr_pgCheck.setVisibility(View.VISIBLE);

        // The request is one PING macro ended by "[EOM]" and a carriage return. The reply is read
        // as a single line.
        String MSG_TO_SEND = "" +
              "<MACRO><N>PING</N></MACRO>[EOM]\r";
        sendMessage(MSG_TO_SEND);
    }

    /**
     * Network IO runs on a new thread, because Android rejects socket work on the main thread. The
     * Handler is created here, on the calling UI thread, so its posted Runnables update views on
     * that thread.
     */
    private void sendMessage(final String MessageToSend) {
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket sock = null;
                try {
                    // Host lookup and port parsing happen here. An unknown host throws an
                    // IOException and a bad or out-of-range port an IllegalArgumentException, and
                    // both go to the failure branch below.
                    InetAddress serverAddr = InetAddress.getByName(ptr_txtServerIP.getText().toString().replace("\n","").trim());
                    final int PORT = Integer.parseInt(ptr_txtServerPort.getText().toString().replace("\n","").trim());
                    // No connect or read timeout is set, so an unreachable host or a silent server
                    // keeps this thread waiting until the socket fails.
                    sock = new Socket(serverAddr, PORT);

                    //sends output to the server socket
                    OutputStream out = sock.getOutputStream();
                    PrintWriter output = new PrintWriter(out);

                    output.print(MessageToSend);
                    output.flush();

                    BufferedReader input =  new BufferedReader(new InputStreamReader(sock.getInputStream()));

                    // readLine blocks until the server sends a line terminator or closes the
                    // stream. On close with no data it returns null.
                    String st = input.readLine();//receives input from the server

                    // The reply is judged on the UI thread. The socket is closed below without
                    // waiting for that Runnable to run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-blank reply marks the server as found and disables the
                            // button. On a null or blank reply the button keeps its "Checking"
                            // text and the progress bar stays visible.
                            if (st != null && st.trim().length() != 0) {
                                ptr_btnchkServer.setText("Server Found - Please go Back to Main Menu");
                                ptr_btnchkServer.setEnabled(false);
                                ptr_pgCheck.setVisibility(View.INVISIBLE);
                            }
                        }
                    });


                    output.close();
                    out.close();
                    sock.close();
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(SetupActivity.this, "No connection to the server", false), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                            ptr_btnchkServer.setText("Check Server");
                            ptr_pgCheck.setVisibility(View.INVISIBLE);
                        }
                    });
                    // The socket may still be open if the failure came after the connect, so it is
                    // closed here. A failure while closing is ignored.
                    try { if (sock != null) sock.close(); } catch (IOException ignored) { }
                }
            }
        });

        // The thread is not kept, so each click of the check button starts another independent
        // attempt.
        thread.start();
    }

}
