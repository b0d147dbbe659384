/*
 * Runs the start screen: it shows a launch button for each application enabled in the
 * "pass_settings" preferences, plus a language choice for stock. A launch button records its
 * application as "current_application" and calls checkPermissions. Once every permission in
 * REQUIRED_SDK_PERMISSIONS is granted, onRequestPermissionsResult opens LoginActivity, and any
 * refusal closes the screen. The bottom navigation opens the setup screen, and enableLaunchButtons
 * runs again when it returns so new settings take effect. The chosen translation language is saved
 * in a separate "settings" preferences file and read back to preselect the spinner.
 */
package velrenia.pass;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the setup screen; onActivityResult matches it to refresh the launch
     * buttons.
     */
    static final int SETUP_ACTIVITY_RESULT = 1;
    private TextView mTextMessage;
    private Button ptr_btnLaunchStock;
    private Button ptr_btnLaunchStubbs;
    private Button ptr_btnLaunchMailroom;
    private Button ptr_btnLaunchLocator;
    private Spinner ptr_LanguageSpinner;
    /**
     * Spinner entries; their positions are the indexes btnLaunchStock_Click maps to language
     * codes.
     */
    List<String> LanguageList = new ArrayList<String>();



    public void btnLaunchStock_Click(View view) {

        // Only two entries are added in onCreate, so with this list position 0 gives "en" and 1
        // gives "nl".
        int intSelectedLanguage = ptr_LanguageSpinner.getSelectedItemPosition();
        // Set translation language from the spinner selection
        if (intSelectedLanguage == 1) {
            TranslationFunctions.SetTranslationLanguage("nl");
        } else if (intSelectedLanguage == 2) {
            TranslationFunctions.SetTranslationLanguage("fr");
        } else if (intSelectedLanguage == 3) {
            TranslationFunctions.SetTranslationLanguage("de");
        } else {
            TranslationFunctions.SetTranslationLanguage("en");
        }

        // Save translation value for any exit
        saveValue("translation_language", TranslationFunctions.GetTranslationLanguage());

        // LoginActivity reads this value to choose its title, user source and target menu.
        LocalStorageFunctions.SaveStringSetting(this, "current_application", "stock");

        checkPermissions();
    }

    public void btnLaunchMailroom_Click(View view) {
        LocalStorageFunctions.SaveStringSetting(this, "current_application", "mailroom");

        checkPermissions();
    }

    public void btnLaunchLocator_Click(View view) {
        LocalStorageFunctions.SaveStringSetting(this, "current_application", "locator");

        checkPermissions();
    }

    public void btnLaunchStubbs_click(View view) {
        LocalStorageFunctions.SaveStringSetting(this, "current_application", "stubbs");

        checkPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ptr_LanguageSpinner = (Spinner) findViewById(R.id.act_main_lang_spinner);

        // Must run before the spinner's visibility is set because enableLaunchButtons toggles it,
        // and after the spinner is looked up because it uses ptr_LanguageSpinner.
        enableLaunchButtons();

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        setTitle("Pass 5.89");

        LanguageList.add("English");
        LanguageList.add("Nederlands");
        //Create an adapter for the spinner and add the ArrayList to the adapter.
        ArrayAdapter LanguageListArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, LanguageList);
        LanguageListArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ptr_LanguageSpinner.setAdapter(LanguageListArrayAdapter);

        // loadValue returns "" when nothing is saved, so the spinner falls back to English.
        if (loadValue("translation_language").equals("nl")) {
            ptr_LanguageSpinner.setSelection(1);
        } else ptr_LanguageSpinner.setSelection(0);
    }

    protected String loadValue(String param) {
        String value;
        // Uses the "settings" file, separate from "pass_settings" where the connection and
        // application flags live.
        SharedPreferences myapp_settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        value = myapp_settings.getString(param, "");
        return value;
    }

    protected void saveValue(String param, String value) {
        SharedPreferences myapp_settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myapp_settings.edit();
        prefsEditor.putString(param, value);
        // commit writes synchronously, so the value is on disk before checkPermissions can open
        // the next screen.
        prefsEditor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SETUP_ACTIVITY_RESULT:
                // The setup screen may have changed flags or connection details, so visibility is
                // recomputed whatever result it returned.
                enableLaunchButtons();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_setup:
                    Intent SetupActivityIntent = new Intent(getApplicationContext(), SetupActivity.class);
                    startActivityForResult(SetupActivityIntent, SETUP_ACTIVITY_RESULT);
                    return true;
            }
            return false;
        }
    };

    public void ProcessIncomingData(String response) {
        // Shows a fixed text whatever response is passed; mTextMessage is only assigned in
        // enableLaunchButtons, so that must run first.
        mTextMessage.setText("Version 5.89\nSelect 1 of the applications below");
    }

    public void enableLaunchButtons() {
        boolean intUsingMailroom;
        boolean intUsingStock;
        boolean intUsingLocator;
        boolean intUsingStubbs;

        SharedPreferences myapp_settings = getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        intUsingMailroom = myapp_settings.getBoolean("use_mailroom", false);
        intUsingStock = myapp_settings.getBoolean("use_stock", false);
        intUsingLocator = myapp_settings.getBoolean("use_locator", false);
        intUsingStubbs = myapp_settings.getBoolean("use_stubbs", false);
        // A missing connection type reads as "NULL", which hides mailroom, stock and locator.
        String connection_type = myapp_settings.getString("connection_type", "NULL");
        // Turn everything off until a connection is configured
        if (!connection_type.contains("NULL")) {
            if (connection_type.contains("realtime")) {
                String MyIP = myapp_settings.getString("serverip", "");
                String MyPort = myapp_settings.getString("serverport", "");
                // Realtime needs both address and port; for example serverip "" hides all three
                // buttons, and the message falls back to title_main_message.
                if (MyIP.isEmpty() || MyPort.isEmpty()) {
                    intUsingMailroom = false;
                    intUsingStock = false;
                    intUsingLocator = false;
                }
            }
        } else {
            intUsingMailroom = false;
            intUsingStock = false;
            intUsingLocator = false;
        }

        mTextMessage = (TextView) findViewById(R.id.txtMainmessage);
        ptr_btnLaunchStock = (Button) findViewById(R.id.btnLaunchStock);
        if (intUsingStock) {
            ptr_btnLaunchStock.setVisibility(View.VISIBLE);
            // The language spinner is only meaningful for stock, so it follows the stock button's
            // visibility.
            ptr_LanguageSpinner.setVisibility(View.VISIBLE);
        } else {
            ptr_btnLaunchStock.setVisibility(View.GONE);
            ptr_LanguageSpinner.setVisibility(View.INVISIBLE);
        }
        ptr_btnLaunchLocator = (Button) findViewById(R.id.btnLaunchLocator);
        if (intUsingLocator) {
            ptr_btnLaunchLocator.setVisibility(View.VISIBLE);
        } else ptr_btnLaunchLocator.setVisibility(View.GONE);
        ptr_btnLaunchMailroom = (Button) findViewById(R.id.btnLaunchMailroom);
        if (intUsingMailroom) {
            ptr_btnLaunchMailroom.setVisibility(View.VISIBLE);
        } else ptr_btnLaunchMailroom.setVisibility(View.GONE);
        //Always turn Stubbs off
        ptr_btnLaunchStubbs = (Button) findViewById(R.id.btnLaunchStubbs);
        // The stubbs flag is read but this button is hidden regardless, so it never affects the
        // message below.
        ptr_btnLaunchStubbs.setVisibility(View.GONE);

        if (!intUsingStock && !intUsingMailroom && !intUsingLocator) {
            mTextMessage.setText(R.string.title_main_message);
        } else mTextMessage.setText("Select an Application");
    }

    /**
     * Collects every required permission not yet granted and requests them together.
     */
    protected void checkPermissions() {
        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // When nothing is missing, builds an all-granted result and calls the result handler
            // directly, so the launch happens through the same path as after a real request.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Scans from the last permission back; the first refusal found shows a toast
                // naming it and closes this screen without opening the login screen.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // exit the app if one permission is not granted
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                // all permissions were granted
                Intent LaunchLoginScreen = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(LaunchLoginScreen);
                break;
        }
    }

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Checked in this order by checkPermissions; grantResults lines up with this array by index.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH };

    @Override
    public void onBackPressed() {
        // Exit needs confirmation: "No" only closes the dialog, and "Yes" runs the default back
        // behaviour.
        new AlertDialog.Builder(this).setTitle(TranslationFunctions.TL(this, "Pass",false)).setMessage(TranslationFunctions.TL(this, "Exit Application?", false))
                .setNegativeButton(TranslationFunctions.TL(this, "No", false),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        })
                .setPositiveButton(TranslationFunctions.TL(this, "Yes", false),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Qualified super is needed because this code sits inside an
                                // anonymous listener, where plain super would refer to the
                                // listener's own superclass.
                                MainActivity.super.onBackPressed();
                            }
                        }).create().show();
    }
}
