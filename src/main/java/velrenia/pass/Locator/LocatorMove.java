/*
 * Runs one scanning session in which item barcodes are collected for a deliver, move, audit,
 * issue-to-keeper or return action and then signed for with a drawn signature, a photo or an
 * NFC-identified name. Item scans arrive from the ZXing camera scanner through onActivityResult,
 * from the Enter key in the barcode field, or from a scanner broadcast, and each of these reaches
 * GetNextItem. In batch mode GetNextItem adds the item to BarcodeDataList at once; in realtime
 * modes it fills the Current* fields and calls sendMessage, and the item is added only when the
 * server replies OK or, in realtime_storage, as soon as the message is queued in the local
 * database. StartFinish and SendSignature steer what a successful add does next: open the
 * signature stage, or finish the activity once the signature itself has been sent.
 * btnFinalizeRoutine closes the session by sending one image macro to the server or by writing
 * info, image, SQL and group files to local storage.
 */
package velrenia.pass.Locator;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.CaptureSignatureView;
import velrenia.pass.Helpers.IntentHelperFunctions;
import velrenia.pass.Helpers.LocalStorageFunctions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import velrenia.pass.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements View.OnKeyListener so the Enter key can submit an item; onCreate registers this
 * activity as key listener on the barcode, location and keeper fields, though onKey reacts only to
 * the barcode field.
 */
public class LocatorMove extends AppCompatActivity implements View.OnKeyListener  {

    /**
     * Counts live instances across the process: onCreate increments it and calls finish() when the
     * result exceeds 1, and onDestroy decrements it, so a second copy launched while one is open
     * closes itself. Being static, it is shared by every instance of this class.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    /**
     * Request codes that onActivityResult compares against; any result carrying neither code is
     * handed to the ZXing parser as a scan result.
     */
    private static final int IMAGE_CAPTURE_CODE = 1001;
    public static final int REQUEST_FIND_RECIPIENT = 1002;

    private TextView ptr_Scanned_Count;
    /**
     * Choices for the condition spinner, read from a per-login file in batch mode or set to two
     * built-in values; the ArrayAdapter built in onCreate wraps this same list.
     */
    private List<String> ItemConditionList = new ArrayList <String>();
    private ArrayAdapter<String> ItemConditionList_arrayAdapter;
    SimpleAdapter simpleAdapter;

    private Spinner ptr_ItemConditionList;

    private ListView ptr_BarcodeList;

    private TextView ptr_txt_Barcode;
    private TextView ptr_txt_Locationcode;
    private TextView ptr_txt_Keepercode;
    private TextView ptr_txt_SignedBy;
    private ImageView ptr_PictureView;

    /**
     * Rows shown in the barcode ListView through simpleAdapter; each map has a "Barcode" key plus
     * "Condition", "Location", or "Keeper" and "Location", depending on the action. Every change
     * must be followed by simpleAdapter.notifyDataSetChanged() so the list redraws, and
     * AddBarcodeToList searches this list for duplicates.
     */
    ArrayList<Map<String, Object>> BarcodeDataList=new ArrayList<>();
    CaptureSignatureView mSig;

    private String WhichLogin;
    private String CurrentUser;
    private String WhichAction;
    private String BarcodeScanner;
    private String ImageType;
    private int ImageQuality;
    private int ImageSize;

    private String CurrentConnectionType;
    /**
     * Local database helper, used to look up a tag owner in non-realtime modes and to queue
     * outgoing messages when the connection type is realtime_storage.
     */
    Locator_DBHandler locatordb = new Locator_DBHandler(this);

    /**
     * Set by the Finish button and cleared by Cancel on the signature screen; while it is true,
     * each item that is successfully added moves the screen on to the signature stage, and an
     * empty barcode field goes straight there if the list is not empty.
     */
    private boolean StartFinish;
    /**
     * Set in btnFinalizeRoutine just before the signature message is sent; while true, an OK reply
     * (or queuing in realtime_storage) finishes the activity instead of adding an item, and
     * btnFinalizeRoutine skips its own finish(). NetworkErrorMessage sets it back to false.
     */
    private boolean SendSignature;

    /**
     * Grows by each accepted barcode followed by "<nextitem>", so items A1 then B2 give
     * "A1<nextitem>B2<nextitem>"; it is sent as the P2 field of the signature image macro. It is
     * only ever appended to in this class.
     */
    private String ImageItemCodes = "";
    NfcAdapter nfcAdapter;
    /**
     * Stays null until StartSignature creates it, which keeps NFC foreground dispatch and tag
     * handling in onResume, onPause and onNewIntent switched off during the scanning stage.
     */
    PendingIntent pendingIntent;

    /**
     * Absolute path of the full-size photo file made by createImageFile; read when a full photo is
     * decoded for display and again when it is saved or sent.
     */
    String currentPhotoPath;



    /**
     * Gate for scanner broadcasts, set true only when the scanner setting is "intent" or "hid".
     * The receiver clears it while handling a scan and sets it back afterwards, including after an
     * exception.
     */
    private Boolean ProcessScanData = false;

    /**
     * Set to "item", "location" or "keeper" by the scan buttons before the ZXing scanner opens,
     * and read in onActivityResult to decide which field receives the result; any value other than
     * "keeper" or "location" makes the result an item barcode.
     */
    private String ScanDestination;

    /**
     * Describes the one request in flight: GetNextItem, getTagInfo and btnFinalizeRoutine set
     * these before calling sendMessage, and the reply handler (or the realtime_storage branch)
     * reads them to know what to add to the list. A new request overwrites them, so a reply is
     * interpreted with whatever values are current when it arrives.
     */
    private String CurrentCommand;
    private String CurrentItemCode;
    private String CurrentLocationCode;
    private String CurrentKeeperCode;
    private String CurrentCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity to close; the rest of onCreate still runs, and
        // onDestroy later undoes this increment.
        if (activitiesLaunched.incrementAndGet() > 1) { finish(); }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator_move);

        Bundle extras = getIntent().getExtras();
        // Without extras the action defaults to "deliver". Later checks mostly match the action by
        // substring with contains(), and in a few places by exact equals().
        WhichAction = "deliver";
        if (extras != null) {
            WhichAction = extras.getString("action");
        }

        // The login name selects the settings keys and storage folder for this session; the user
        // key is built from it, so login "locator" reads "locator_user". The connection type
        // defaults to "batch".
        WhichLogin = LocalStorageFunctions.GetStringSetting(this,"current_application","");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this,WhichLogin + "_user","");
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(this,"connection_type","batch");

        Button ptr_FinishButton = findViewById(R.id.LMV_btnFinish);
        // Matched with contains(), so "realtime_storage" also gets the relabelled button.
        if (CurrentConnectionType.contains("realtime")) {
            ptr_FinishButton.setText("SIGN");
        }

        ptr_Scanned_Count = findViewById(R.id.LMV_txtParcelsScanned);
        ptr_txt_Barcode = findViewById(R.id.LMV_Barcode);
        ptr_txt_Barcode.setOnKeyListener(this);
        ptr_txt_Locationcode = findViewById(R.id.LMV_LocationCode);
        ptr_txt_Locationcode.setOnKeyListener(this);
        ptr_txt_Keepercode = findViewById(R.id.LMV_KeeperCode);
        ptr_txt_Keepercode.setOnKeyListener(this);
        ptr_BarcodeList = findViewById(R.id.LMV_BarcodeList);
        ptr_txt_SignedBy= findViewById(R.id.LMV_txtSignName);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        StartFinish = false;
        SendSignature = false;

        // Hides the inputs a mailroom action does not use: move hides the condition spinner and
        // its label, deliver hides the location field and its scan button. A login other than
        // "mailroom" or "locator" keeps the layout as inflated.
        if (WhichLogin.equals("mailroom")) {
            if (WhichAction.contains("move")) {
                setTitle("Mailroom Move - " + CurrentUser);
                Spinner ptr_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
                ptr_ItemConditionList.setVisibility(View.INVISIBLE);
                TextView ptr_txtCondition = findViewById(R.id.LMV_txtCondition);
                ptr_txtCondition.setVisibility(View.INVISIBLE);
            } else if (WhichAction.contains("deliver")) {
                setTitle("Mailroom Deliver - " + CurrentUser);
                TextView ptr = findViewById(R.id.LMV_LocationCode);
                ptr.setVisibility(View.INVISIBLE);
                Button ptr_button = findViewById(R.id.LMV_btnScanLocationCode);
                ptr_button.setVisibility(View.INVISIBLE);
            }
        }

        // Locator actions follow the same pattern: move, issue and audit hide the condition
        // inputs, return hides the location inputs, and issue also shows the keeper field and its
        // scan button.
        if (WhichLogin.equals("locator")) {
            if (WhichAction.contains("move")) {
                setTitle("Locator Move - " + CurrentUser);
                Spinner ptr_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
                ptr_ItemConditionList.setVisibility(View.INVISIBLE);
                TextView ptr_txtCondition = findViewById(R.id.LMV_txtCondition);
                ptr_txtCondition.setVisibility(View.INVISIBLE);
            } else if (WhichAction.contains("issuek")) {
                setTitle("Locator Issue - " + CurrentUser);
                Spinner ptr_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
                ptr_ItemConditionList.setVisibility(View.INVISIBLE);
                TextView ptr_txtCondition = findViewById(R.id.LMV_txtCondition);
                ptr_txtCondition.setVisibility(View.INVISIBLE);
                ptr_txt_Keepercode.setVisibility(View.VISIBLE);
                View btnScanKeeperCode = findViewById(R.id.LMV_btnScanKeeperCode);
                btnScanKeeperCode.setVisibility(View.VISIBLE);
            } else if (WhichAction.contains("returnk")) {
                setTitle("Locator Return - " + CurrentUser);
                TextView ptr = findViewById(R.id.LMV_LocationCode);
                ptr.setVisibility(View.INVISIBLE);
                Button ptr_button = findViewById(R.id.LMV_btnScanLocationCode);
                ptr_button.setVisibility(View.INVISIBLE);
            } else if (WhichAction.contains("audit")) {
                setTitle("Locator Audit - " + CurrentUser);
                Spinner ptr_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
                ptr_ItemConditionList.setVisibility(View.INVISIBLE);
                TextView ptr_txtCondition = findViewById(R.id.LMV_txtCondition);
                ptr_txtCondition.setVisibility(View.INVISIBLE);
                // Audit reuses the location field, with its hint set to "Location".
                ptr_txt_Locationcode.setHint("Location");
            }
        }

        ptr_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);

        ItemConditionList.clear();
        // In batch mode only, loads one condition per line from itemconditions.txt in the public
        // Documents/Pass/<login> folder. A read error is swallowed, leaving whatever lines were
        // read before it.
        if (LocalStorageFunctions.fileExists(WhichLogin,"itemconditions.txt") && (CurrentConnectionType.contains("batch"))) {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +"/Pass/" + WhichLogin,"itemconditions.txt");
            try {
                InputStream inputStream = new FileInputStream(f);
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String line = r.readLine();
                while (line != null) {
                    ItemConditionList.add(line);
                    line = r.readLine();
                }
                r.close();
                inputStream.close();
            } catch (Exception x) {

            }
        }
        // Falls back to "OK" and "DAMAGED" when the file is absent, empty or unreadable, and in
        // every non-batch mode, so the spinner starts with entries and getSelectedItem() has a
        // value.
        if (ItemConditionList.isEmpty()) {
            ItemConditionList.add("OK");
            ItemConditionList.add("DAMAGED");
        }

        ItemConditionList_arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, ItemConditionList);
        ptr_ItemConditionList.setAdapter(ItemConditionList_arrayAdapter);

        // The second text line of each row shows the map key that matches the action: Condition
        // for deliver and return, Location for move and audit, Keeper for issue. An action
        // matching none of these leaves simpleAdapter null.
        if (WhichAction.contains("deliver") || WhichAction.contains("returnk")) {
            simpleAdapter = new SimpleAdapter(this, BarcodeDataList, android.R.layout.simple_list_item_2, new String[]{"Barcode", "Condition"}, new int[]{android.R.id.text1, android.R.id.text2});
        } else if (WhichAction.contains("move") || WhichAction.contains("audit")) {
            simpleAdapter = new SimpleAdapter(this, BarcodeDataList, android.R.layout.simple_list_item_2, new String[]{"Barcode", "Location"}, new int[]{android.R.id.text1, android.R.id.text2});
        } else if (WhichAction.contains("issuek")) {
            simpleAdapter = new SimpleAdapter(this, BarcodeDataList, android.R.layout.simple_list_item_2, new String[]{"Barcode", "Keeper"}, new int[]{android.R.id.text1, android.R.id.text2});
        }

        ptr_BarcodeList = findViewById(R.id.LMV_BarcodeList);
        ptr_BarcodeList.setAdapter(simpleAdapter);

        // A long press asks to delete the row; returning true consumes the event so no ordinary
        // click follows it.
        ptr_BarcodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                DeleteItemFromList(position);
                return true;
            }
        });

        // The scanner type defaults to the camera, and the image type to "thumbnail", which makes
        // the camera return a small bitmap rather than write a full-size file.
        SharedPreferences settings = getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
        BarcodeScanner = settings.getString("barcode_scanner","camera");
        ImageType = settings.getString("image_type","thumbnail");

        // Used later as BitmapFactory inSampleSize for full photos, so 2 halves width and height.
        // getInt throws if the stored value is not an int, which the catch absorbs, leaving 1;
        // values above 8 are reset to 1.
        ImageSize = 1;
        try {
            ImageSize = settings.getInt("image_size_reduction",1);
        } catch (Exception ex) { }
        if (ImageSize > 8) { ImageSize = 1; }

        // JPEG quality for full photos, clamped to 30..100: a stored 20 becomes 30 and 150 becomes
        // 100.
        ImageQuality = 100;
        try {
            ImageQuality = settings.getInt("image_quality",100);
        } catch (Exception ex) { }
        if (ImageQuality > 100) { ImageQuality = 100; }
        if (ImageQuality < 30) { ImageQuality = 30; }

        // Hardware scanners replace the camera scan buttons, which are removed from the layout.
        // With "intent", scans arrive as broadcasts through the receiver registered here, which
        // onDestroy unregisters under the same test; both scanner types open the ProcessScanData
        // gate.
        if (BarcodeScanner.equals("intent") || BarcodeScanner.equals("hid")) {
            Button ptr_btnScanBarcode = findViewById(R.id.LMV_btnScanBarcode);
            ptr_btnScanBarcode.setVisibility(View.GONE);
            Button ptr_btnScanLocationCode = findViewById(R.id.LMV_btnScanLocationCode);
            ptr_btnScanLocationCode.setVisibility(View.GONE);
            View ptr_btnScanKeeperCode = findViewById(R.id.LMV_btnScanKeeperCode);
            ptr_btnScanKeeperCode.setVisibility(View.GONE);

            if (BarcodeScanner.equals("intent")) {
                IntentHelperFunctions ifunc = new IntentHelperFunctions();
                IntentFilter BarcodeScannerFilter = ifunc.CreateBarcodeScannerIntentFilter();
                registerReceiver(LocatorMoveBroadCastReceiver, BarcodeScannerFilter);
            }

            ProcessScanData = true;
        }

        // One CaptureSignatureView is created here and reused; StartSignature removes it from the
        // pad, clears its canvas and adds it back.
        LinearLayout mContent = findViewById(R.id.LMV_SignPad);
        mSig = new CaptureSignatureView(this, null);
        mContent.addView(mSig, LinearLayout.LayoutParams.FILL_PARENT);

        ptr_PictureView = findViewById(R.id.LMV_SignPicture);
    }

    /**
     * Removal happens only after Yes, using the position captured at the long press. The count
     * label gets a plural unless the size is 1: 0 gives "0 Items Scanned", 1 gives "1 Item
     * Scanned". When the connection type does not contain "batch", no dialog appears and nothing
     * is removed.
     */
    public void DeleteItemFromList(final int position) {
        if (CurrentConnectionType.contains("batch")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete this item?");
            builder.setTitle("Confirm Delete Item");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    BarcodeDataList.remove(position);
                    simpleAdapter.notifyDataSetChanged();
                    ptr_Scanned_Count.setText(BarcodeDataList.size() + " Item" + (BarcodeDataList.size() != 1 ? "s" : "") + " Scanned");
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Handles only Enter in the barcode field: the item is submitted on key release, and both
     * press and release are consumed by returning true, so the field itself does not act on Enter.
     * All other keys and views return false and keep their default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (v == ptr_txt_Barcode)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                GetNextItem("");
            }
            return true;
        }
        return false;
    }


    @Override
    protected void onResume() {
        // Foreground dispatch gives this activity first claim on NFC tags while it is visible; it
        // is re-enabled on resume and dropped on pause, but only once StartSignature has created
        // the pending intent.
        if (nfcAdapter != null && pendingIntent != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
        super.onResume();
    }
    @Override
    protected void onPause() {
        if (nfcAdapter != null && pendingIntent != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tag intents before the signature stage are ignored, as are intents whose action is not
        // one of the three NFC discovery actions.
        if(nfcAdapter == null || pendingIntent == null) {
            return;
        }
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            getTagInfo(intent);
        }
    }
    /**
     * Turns the tapped tag's id into a decimal string, shows it as the signer, then replaces it
     * with the owner's name: in realtime modes by asking the server (the "findnfctag" reply
     * handler sets the name), otherwise from the local database. An unknown tag in local mode
     * offers to open LocatorLinkTag, whose chosen name comes back in onActivityResult under
     * REQUEST_FIND_RECIPIENT.
     */
    private void getTagInfo(Intent intent) {
        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] myNfcIDRev = myTag.getId();
        long myDecRev = toReversedDec(myNfcIDRev);
        String myNfcIDStr = IntentHelperFunctions.ByteArrayToHexString(myTag.getId());
        // toDec reads the id with the first byte least significant: bytes 04 01 give 4 + 1×256 =
        // 260. Only the first eight bytes count, because the factor wraps to 0 after eight
        // multiplications by 256.
        long myDec = toDec(myNfcIDRev);
        // An id converting to 0, such as an empty one, is skipped, as is a negative value, which
        // an eight-byte id whose last byte is 0x80 or above produces.
        if (myDec > 0) {
            ptr_txt_SignedBy.setText(String.valueOf(myDec));
            final String TagIdString = String.valueOf(myDec);

            if (CurrentConnectionType.contains("realtime")) {
                // The request names the LOCATOR_FINDTAG macro with the decimal id as P1 and, like
                // every macro built in this class, ends with "[EOM]" and a carriage return.
                String request_macro = "<MACRO><N>LOCATOR_FINDTAG</N><P1>" + String.valueOf(myDec) + "</P1></MACRO>[EOM]\r";
                CurrentCommand = "findnfctag";
                sendMessage(request_macro.getBytes(StandardCharsets.US_ASCII));
            } else {
                // An empty owner name is treated as an unknown tag.
                String TName = locatordb.getOwnerFromTag(String.valueOf(myDec));
                if (TName.length() > 0) {
                    ptr_txt_SignedBy.setText(TName);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Tag was not found, do you want to link this to a new recipient?");
                    builder.setTitle(WhichLogin);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent FindRecipientScreen = new Intent(getApplicationContext(), LocatorLinkTag.class);
                            FindRecipientScreen.putExtra("nfctag",TagIdString);
                            startActivityForResult(FindRecipientScreen,REQUEST_FIND_RECIPIENT);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Little-endian conversion: each byte is masked to 0..255 and multiplied by a place value that
     * grows by a factor of 256 per index.
     */
    private long toDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }
    /**
     * Big-endian counterpart of toDec: the last byte is least significant, so bytes 04 01 give
     * 4×256 + 1 = 1025.
     */
    private long toReversedDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = bytes.length - 1; i >= 0; --i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver under the same scanner test used when it was registered in
        // onCreate, and releases this instance's place in the launch counter.
        if (BarcodeScanner.equals("intent")) { unregisterReceiver(LocatorMoveBroadCastReceiver); }
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * GetNextItem first submits any text still in the barcode field; with an empty field it opens
     * the signature stage, or warns if nothing has been scanned. In realtime modes the signature
     * stage opens only after the pending item has been accepted.
     */
    public void btnFinish_Click(View v) {
        StartFinish = true;
        GetNextItem("");
    }

    /**
     * Replaces the signature panel with the progress panel while the signature message is in
     * flight; NetworkErrorMessage reverses this if sending fails.
     */
    public void StartShowTransmitProgress() {
        ConstraintLayout ptr_LMV_Signature = findViewById(R.id.LMV_Signature);
        ptr_LMV_Signature.setVisibility(View.INVISIBLE);
        ConstraintLayout ptr_LMV_ProgressLayout = findViewById(R.id.LMV_ProgressLayout);
        ptr_LMV_ProgressLayout.setVisibility(View.VISIBLE);
        ptr_Scanned_Count.setText(BarcodeDataList.size() + " Item" + (BarcodeDataList.size() != 1 ? "s" : "") + " Being Transmitted");
    }

    /**
     * Switches from scanning to signing: hides the entry buttons, fields and list, shows a freshly
     * cleared signature pad, hides any earlier photo, and turns on NFC foreground dispatch so a
     * tag can name the signer. Field hiding here compares the action with equals(), unlike the
     * substring checks in onCreate.
     */
    public void StartSignature() {
        ConstraintLayout ptr_LMV_Signature = findViewById(R.id.LMV_Signature);
        ptr_LMV_Signature.setVisibility(View.VISIBLE);

        Button ptr_LMV_bntClear = findViewById(R.id.LMV_bntClear);
        ptr_LMV_bntClear.setVisibility(View.INVISIBLE);
        Button ptr_LMV_btnFinish = findViewById(R.id.LMV_btnFinish);
        ptr_LMV_btnFinish.setVisibility(View.INVISIBLE);
        Button ptr_LMV_bntNextItem = findViewById(R.id.LMV_bntNextItem);
        ptr_LMV_bntNextItem.setVisibility(View.INVISIBLE);

        if (BarcodeScanner.equals("camera")) {
            Button ptr_LMV_btnScanBarcode = findViewById(R.id.LMV_btnScanBarcode);
            ptr_LMV_btnScanBarcode.setVisibility(View.INVISIBLE);
            if (WhichAction.contains("move") || WhichAction.contains("audit") || WhichAction.contains("issuek")) {
                Button ptr_LMV_btnScanLocationCode = findViewById(R.id.LMV_btnScanLocationCode);
                ptr_LMV_btnScanLocationCode.setVisibility(View.INVISIBLE);
            } if (WhichAction.contains("issuek")) {
                View ptr_LMV_btnScanKeeperCode = findViewById(R.id.LMV_btnScanKeeperCode);
                ptr_LMV_btnScanKeeperCode.setVisibility(View.INVISIBLE);
            }
        }

        TextView ptr_LMV_Barcode = findViewById(R.id.LMV_Barcode);
        ptr_LMV_Barcode.setVisibility(View.INVISIBLE);
        ListView ptr_LMV_BarcodeList = findViewById(R.id.LMV_BarcodeList);
        ptr_LMV_BarcodeList.setVisibility(View.INVISIBLE);

        if (WhichAction.equals("deliver") || WhichAction.equals("returnk")) {
            Spinner ptr_LMV_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
            TextView ptr_LMV_txtCondition = findViewById(R.id.LMV_txtCondition);
            ptr_LMV_ItemConditionList.setVisibility(View.INVISIBLE);
            ptr_LMV_txtCondition.setVisibility(View.INVISIBLE);
        } else if (WhichAction.equals("move") || WhichAction.equals("audit") || WhichAction.equals("issuek")) {
            TextView ptr_LMV_LocationCode = findViewById(R.id.LMV_LocationCode);
            ptr_LMV_LocationCode.setVisibility(View.INVISIBLE);
            TextView ptr_LMV_KeeperCode = findViewById(R.id.LMV_KeeperCode);
            ptr_LMV_KeeperCode.setVisibility(View.INVISIBLE);
        }

        LinearLayout ptr_LMV_SignPad = findViewById(R.id.LMV_SignPad);
        ptr_LMV_SignPad.setVisibility(View.VISIBLE);

        // The pad is emptied before the reused signature view is added back, so repeated entries
        // to this stage do not stack views.
        ptr_LMV_SignPad.removeAllViews();
        mSig.ClearCanvas();
        ptr_LMV_SignPad.addView(mSig, LinearLayout.LayoutParams.FILL_PARENT);
        mSig.setVisibility(View.VISIBLE);

        // Clearing and hiding the photo matters because btnFinalizeRoutine uses the photo only
        // while this view is visible, and otherwise the drawn signature.
        ptr_PictureView.invalidate();
        ptr_PictureView.setVisibility(View.INVISIBLE);
        ptr_PictureView.setImageResource(0);

        if (nfcAdapter != null) {
            // A SINGLE_TOP intent back to this class makes tag discoveries arrive in onNewIntent
            // of the running instance rather than starting a new one; creating it also opens the
            // guards in onResume, onPause and onNewIntent.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    /**
     * Marks the next camera scan as an item, then starts the ZXing scanner; the scanned text
     * returns through onActivityResult and goes straight to GetNextItem.
     */
    public void btnScanBarcode_Click(View v) {
        ScanDestination = "item";
        ptr_txt_Barcode.requestFocus();
        IntentIntegrator integrator = new IntentIntegrator(LocatorMove.this);
        integrator.initiateScan();
    }

    /**
     * Marks the next camera scan for the location field; onActivityResult writes it there and
     * moves focus to the barcode field.
     */
    public void btnScanLocationcode_Click(View v) {
        ScanDestination = "location";
        ptr_txt_Locationcode.requestFocus();
        IntentIntegrator integrator = new IntentIntegrator(LocatorMove.this);
        integrator.initiateScan();
    }

    /**
     * Launches the camera only if some app can handle the capture intent. In thumbnail mode the
     * camera returns a small bitmap in the result extras; otherwise it writes a full-size image to
     * a new file whose content URI is passed as EXTRA_OUTPUT, and if that file cannot be created
     * nothing is launched.
     */
    public void btnTakePicture_Click(View v) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (ImageType.equals("thumbnail")) {
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_CODE);
            } else {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                }
                if (photoFile != null) {
                    // FileProvider builds a content URI for the file; getUriForFile throws if no
                    // provider with this authority is declared for the app.
                    Uri photoURI = FileProvider.getUriForFile(this, "com.example.android.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, IMAGE_CAPTURE_CODE);
                }
            }
        }
    }

    /**
     * createTempFile adds a unique number between prefix and suffix, giving names of the form
     * IMG_<yyyyMMdd_HHmmss>_<number>.jpg in the app's own external Pictures folder. The path is
     * kept so the image can be decoded later.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".jpg",storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Marks the next camera scan for the keeper field; onActivityResult writes the result there.
     */
    public void btnScanKeepercode_Click(View v) {
        ScanDestination = "keeper";
        ptr_txt_Locationcode.requestFocus();
        IntentIntegrator integrator = new IntentIntegrator(LocatorMove.this);
        integrator.initiateScan();
    }

    /**
     * Submits the barcode field's text the same way pressing Enter does.
     */
    public void btnNextItem_Click(View v) {
        GetNextItem("");
    }

    /**
     * Central entry for one item. Text passed in from a scanner wins; an empty argument falls back
     * to the barcode field with newlines removed. Batch modes add the item at once and clear the
     * field; realtime modes store the request in the Current* fields and send a macro, and the
     * item is added only when sendMessage reports success. Empty input does nothing unless Finish
     * was pressed.
     */
    public void GetNextItem(String ItemData) {

        String DataToScan = ItemData.trim();

        if (DataToScan.length() == 0) {
            DataToScan = ptr_txt_Barcode.getText().toString().replace("\n", "").trim();
        }

        if (DataToScan.length() > 0) {
            if (WhichAction.contains("deliver")) {
                // Deliver macro: P1 left empty, P2 the item, P3 the user, P4 the selected
                // condition.
                if (CurrentConnectionType.contains("realtime")) {
                    CurrentCommand = "deliveritem";
                    CurrentItemCode = DataToScan;
                    CurrentLocationCode = "";
                    CurrentCondition = ptr_ItemConditionList.getSelectedItem().toString();
                    String request_macro = "<MACRO><N>LOCATOR_DELIVER</N><P1></P1><P2>" + DataToScan + "</P2><P3>" + CurrentUser + "</P3><P4>" + ptr_ItemConditionList.getSelectedItem().toString() + "</P4></MACRO>[EOM]\r";
                    sendMessage(request_macro.getBytes(StandardCharsets.US_ASCII));
                } else {
                    AddBarcodeToList(DataToScan,ptr_ItemConditionList.getSelectedItem().toString(),"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    }
                }
            } else if (WhichAction.contains("move") || WhichAction.contains("audit")) {
                // The trimmed location is written back so the field, the macro and the list row
                // all see the same text.
                ptr_txt_Locationcode.setText(ptr_txt_Locationcode.getText().toString().trim());
                if (CurrentConnectionType.contains("realtime")) {
                    CurrentCommand = "moveitem";
                    CurrentItemCode = DataToScan;
                    CurrentLocationCode = ptr_txt_Locationcode.getText().toString();
                    CurrentCondition = "";
                    // The macro name is the action in upper case, so "move" sends LOCATOR_MOVE and
                    // "audit" sends LOCATOR_AUDIT; P1 carries the location.
                    String request_macro = "<MACRO><N>LOCATOR_" + WhichAction.toUpperCase() + "</N><P1>" + ptr_txt_Locationcode.getText().toString() + "</P1><P2>" + DataToScan + "</P2><P3>" + CurrentUser + "</P3></MACRO>[EOM]\r";
                    sendMessage(request_macro.getBytes(StandardCharsets.US_ASCII));
                } else {
                    // The location is passed as the value, and AddBarcodeToList rejects an empty
                    // value, so with a blank location field nothing is added and no message
                    // appears.
                    AddBarcodeToList(DataToScan,ptr_txt_Locationcode.getText().toString(),"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    }
                }
            } else if (WhichAction.contains("issuek")) {
                ptr_txt_Locationcode.setText(ptr_txt_Locationcode.getText().toString().trim());
                if (CurrentConnectionType.contains("realtime")) {
                    CurrentCommand = "issueitemtokeeper";
                    CurrentItemCode = DataToScan;
                    CurrentKeeperCode = ptr_txt_Keepercode.getText().toString().trim();
                    // An empty keeper field falls back to the location field's text as the keeper
                    // code.
                    if (CurrentKeeperCode.length() == 0) { CurrentKeeperCode = ptr_txt_Locationcode.getText().toString(); }
                    CurrentCondition = "";
                    String request_macro = "<MACRO><N>LOCATOR_ISSUEK</N><P1>"+ CurrentKeeperCode +"</P1><P2>" + DataToScan + "</P2><P3>" + CurrentUser + "</P3></MACRO>[EOM]\r";
                    sendMessage(request_macro.getBytes(StandardCharsets.US_ASCII));
                } else {
                    // Issue rows need both the location and keeper fields filled; if either is
                    // blank, AddBarcodeToList adds nothing.
                    AddBarcodeToList(DataToScan,"",ptr_txt_Locationcode.getText().toString(),ptr_txt_Keepercode.getText().toString());
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    }
                }
            } else if (WhichAction.contains("returnk")) {
                if (CurrentConnectionType.contains("realtime")) {
                    CurrentCommand = "returnitemtoowner";
                    CurrentItemCode = DataToScan;
                    CurrentLocationCode = "";
                    CurrentCondition = ptr_ItemConditionList.getSelectedItem().toString();
                    // The return macro uses the same layout as deliver: empty P1, then item, user
                    // and condition.
                    String request_macro = "<MACRO><N>LOCATOR_RETURNK</N><P1></P1><P2>" + DataToScan + "</P2><P3>" + CurrentUser + "</P3><P4>" + ptr_ItemConditionList.getSelectedItem().toString() + "</P4></MACRO>[EOM]\r";
                    sendMessage(request_macro.getBytes(StandardCharsets.US_ASCII));
                } else {
                    AddBarcodeToList(DataToScan,ptr_ItemConditionList.getSelectedItem().toString(),"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    }
                }
            }
        } else {
            // Empty input matters only after Finish: with items in the list the signature stage
            // opens, otherwise a centred toast asks for at least one item.
            if (StartFinish) {
                if (BarcodeDataList.size() > 0) {
                    StartSignature();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),"Please scan / enter at least 1 item", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -50);
                    toast.show();
                    ptr_txt_Locationcode.requestFocus();
                }
            }
        }
    }

    /**
     * Resets the entry fields and the spinner to its first condition; focus goes to the location
     * field for an exact "move" action and to the barcode field for every other action. The keeper
     * field is left as it is.
     */
    public void btnClear_Click(View v) {
        ptr_txt_Barcode.setText("");
        ptr_ItemConditionList.setSelection(0, true);
        ptr_txt_Locationcode.setText("");
        if (WhichAction.equals("move") ) {
            ptr_txt_Locationcode.requestFocus();
        } else {
            ptr_txt_Barcode.requestFocus();
        }
    }

    /**
     * Returns from signing to scanning: clears StartFinish so later items do not reopen the
     * signature stage, and shows the entry controls again, again matching the action with
     * equals().
     */
    public void btnCancelSignature_Click(View v) {
        StartFinish = false;
        ConstraintLayout ptr_LMV_Signature = findViewById(R.id.LMV_Signature);
        ptr_LMV_Signature.setVisibility(View.INVISIBLE);

        Button ptr_LMV_bntClear = findViewById(R.id.LMV_bntClear);
        ptr_LMV_bntClear.setVisibility(View.VISIBLE);
        Button ptr_LMV_btnFinish = findViewById(R.id.LMV_btnFinish);
        ptr_LMV_btnFinish.setVisibility(View.VISIBLE);
        Button ptr_LMV_bntNextItem = findViewById(R.id.LMV_bntNextItem);
        ptr_LMV_bntNextItem.setVisibility(View.VISIBLE);

        if (BarcodeScanner.equals("camera")) {
            Button ptr_LMV_btnScanBarcode = findViewById(R.id.LMV_btnScanBarcode);
            ptr_LMV_btnScanBarcode.setVisibility(View.VISIBLE);
            if (WhichAction.equals("move") || WhichAction.equals("audit") || WhichAction.equals("issuek")) {
                Button ptr_LMV_btnScanLocationCode = findViewById(R.id.LMV_btnScanLocationCode);
                ptr_LMV_btnScanLocationCode.setVisibility(View.VISIBLE);
            }
        }

        TextView ptr_LMV_Barcode = findViewById(R.id.LMV_Barcode);
        ptr_LMV_Barcode.setVisibility(View.VISIBLE);
        ListView ptr_LMV_BarcodeList = findViewById(R.id.LMV_BarcodeList);
        ptr_LMV_BarcodeList.setVisibility(View.VISIBLE);

        if (WhichAction.equals("deliver") || WhichAction.equals("returnk")) {
            Spinner ptr_LMV_ItemConditionList = findViewById(R.id.LMV_ItemConditionList);
            TextView ptr_LMV_txtCondition = findViewById(R.id.LMV_txtCondition);
            ptr_LMV_ItemConditionList.setVisibility(View.VISIBLE);
            ptr_LMV_txtCondition.setVisibility(View.VISIBLE);
        } else if (WhichAction.equals("move") || WhichAction.equals("audit") || WhichAction.equals("issuek")) {
            TextView ptr_LMV_LocationCode = findViewById(R.id.LMV_LocationCode);
            ptr_LMV_LocationCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts an entry only when the barcode is non-empty and either the value or both location
     * and keeper are non-empty; anything else returns silently. While the signature panel is
     * visible, the text becomes the signer's name instead, so a scan during signing fills the
     * signed-by field. A barcode already in the list, compared exactly, raises a notice instead of
     * a second row.
     */
    public void AddBarcodeToList(String Barcode,String Value, String Location, String Keeper) {

        if (Barcode.length() > 0 && (Value.length() > 0 || (Location.length() > 0 && Keeper.length() > 0))) {
            boolean barcodefound;
            Map<String, Object> item;

            ConstraintLayout ptr_LMV_Signature = findViewById(R.id.LMV_Signature);
            if (ptr_LMV_Signature.getVisibility() != View.VISIBLE) {
                barcodefound = false;
                for (int i = 0; i < BarcodeDataList.size(); i++) {
                    if (BarcodeDataList.get(i).get("Barcode").equals(Barcode)) {
                        barcodefound = true;
                        break;
                    }
                }

                if (!barcodefound) {
                    item = new HashMap<>();
                    item.put("Barcode", Barcode);
                    // The row's keys follow the exact action, matching the keys simpleAdapter
                    // displays and the batch SQL writer reads.
                    if (WhichAction.equals("deliver") || WhichAction.equals("returnk")) {
                        item.put("Condition",Value);
                    } else if (WhichAction.equals("move") || WhichAction.equals("audit")) {
                        item.put("Location",Value);
                    } else if (WhichAction.equals("issuek")) {
                        item.put("Keeper",Keeper);
                        item.put("Location",Location);
                    }
                    BarcodeDataList.add(item);
                    // Appended only for newly accepted rows, so its order follows the order in
                    // which rows were added.
                    ImageItemCodes += Barcode + "<nextitem>";
                    simpleAdapter.notifyDataSetChanged();
                    ptr_Scanned_Count.setText(BarcodeDataList.size() + " Item" + (BarcodeDataList.size() != 1 ? "s" : "") + " Scanned");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Barcode + " has already been scanned");
                    builder.setTitle("Notice");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                ptr_txt_SignedBy.setText(Barcode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        // Three result sources: the camera (IMAGE_CAPTURE_CODE), LocatorLinkTag
        // (REQUEST_FIND_RECIPIENT), and anything else, which is handed to the ZXing parser.
        if (requestCode == IMAGE_CAPTURE_CODE && resultCode == RESULT_OK) {

            if (ImageType.equals("thumbnail")) {
                // In thumbnail mode the camera puts a small Bitmap in the "data" extra.
                Bitmap bitmap = (Bitmap) requestIntent.getExtras().get("data");
                ptr_PictureView.setImageBitmap(bitmap);
            } else {
                // Get the dimensions of the View
                int targetW = ptr_PictureView.getWidth();
                int targetH = ptr_PictureView.getHeight();

                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Decoding with inJustDecodeBounds fills only outWidth and outHeight, without
                // allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int scaleFactor = Math.max(1, Math.min(photoW / targetW, photoH / targetH));

                // Decode the image file into a Bitmap sized to fill the view
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                ptr_PictureView.setImageBitmap(bitmap);
            }
            // Showing the photo and hiding the signature view is what makes btnFinalizeRoutine use
            // the photo.
            ptr_PictureView.setVisibility(View.VISIBLE);
            mSig.setVisibility(View.INVISIBLE);

        } else if (requestCode == REQUEST_FIND_RECIPIENT && resultCode == RESULT_OK) {
            // LocatorLinkTag returns the recipient's name in the "name" extra, which becomes the
            // signer.
            ptr_txt_SignedBy.setText(requestIntent.getExtras().getString("name"));

        } else {
            // parseActivityResult returns null for request codes that are not ZXing's, and a
            // cancelled scan gives null contents; both are ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, requestIntent);
            if (result != null && result.getContents() != null) {
                if (ScanDestination.equals("keeper")) {
                    // After a keeper scan focus moves to the location field, and after a location
                    // scan to the barcode field, the same order the broadcast receiver uses.
                    ptr_txt_Keepercode.setText(result.getContents());
                    ptr_txt_Locationcode.requestFocus();
                } else if (ScanDestination.equals("location")) {
                    ptr_txt_Locationcode.setText(result.getContents());
                    ptr_txt_Barcode.requestFocus();
                } else {
                    GetNextItem(result.getContents());
                }
            }
        }
    }

    /**
     * The message depends on the action and on whether the connection is realtime; Yes ends the
     * activity without saving a batch list that has not been finalized, while No or tapping
     * outside leaves it open. An action matching none of the five shows the dialog with only its
     * buttons.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (WhichAction.contains("deliver"))  {
            if (CurrentConnectionType.contains("realtime")) {
                builder.setMessage("Is the delivery complete?");
            } else {
                builder.setMessage("Are you sure you want to cancel Delivering?");
            }
            builder.setTitle("Deliver");
        } else if (WhichAction.contains("move"))  {
            if (CurrentConnectionType.contains("realtime")) {
                builder.setMessage("Is the move complete?");
            } else {
                builder.setMessage("Are you sure you want to cancel Moving?");
            }
            builder.setTitle("Move");
        } else if (WhichAction.contains("issuek"))  {
            if (CurrentConnectionType.contains("realtime")) {
                builder.setMessage("Have all issued items been scanned?");
            } else {
                builder.setMessage("Are you sure you want to cancel Issueing?");
            }
            builder.setTitle("Issue");
        } else if (WhichAction.contains("returnk"))  {
            if (CurrentConnectionType.contains("realtime")) {
                builder.setMessage("Have all returned items been scanned?");
            } else {
                builder.setMessage("Are you sure you want to cancel Returning items?");
            }
            builder.setTitle("Return");
        } else if (WhichAction.contains("audit"))  {
            if (CurrentConnectionType.contains("realtime")) {
                builder.setMessage("Is the audit complete?");
            } else {
                builder.setMessage("Are you sure you want to cancel Auditing?");
            }
            builder.setTitle("Move");
        }
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Completes the session with the captured image: the photo when its view is visible, otherwise
     * the drawn signature. With items in the list, realtime modes send one LOCATOR_IMGS macro
     * carrying the item codes, the signed-for text and the JPEG bytes, and the activity finishes
     * when the reply handler sees OK; batch mode writes .inf, .jpg and .grp files sharing one
     * random UUID name and appends one SQL insert per item. With an empty list nothing is written
     * or sent and the activity finishes.
     */
    public void btnFinalizeRoutine(View v) {

        String InstructionValue;
        String TimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        boolean PictureMode = false;
        Bitmap bmp;

        if (ptr_PictureView.getVisibility() == View.VISIBLE) {
            PictureMode = true;
            ptr_PictureView.invalidate();
            // The picture view holds a BitmapDrawable here because onActivityResult filled it with
            // setImageBitmap.
            BitmapDrawable drawable = (BitmapDrawable) ptr_PictureView.getDrawable();
            bmp = drawable.getBitmap();
        } else {
            bmp = mSig.getBitmap();
        }

        String CurrentFileName = UUID.randomUUID().toString();
        if (BarcodeDataList.size() > 0 ) {

            // Produces text of the form "Signed for by <name> at <yyyy-MM-dd HH:mm:ss>" from the
            // signed-by field, which a tag, a recipient lookup or a scan may have filled.
            InstructionValue = "Signed for by " + ptr_txt_SignedBy.getText().toString().trim() + " at " + TimeStamp;

            // These checks use contains(), so the "return" test also matches "returnk". The chosen
            // command steers sendMessage's realtime_storage branch and the reply handler, where an
            // OK with SendSignature set finishes the activity.
            if (WhichAction.contains("deliver")) { CurrentCommand = "deliveritem"; }
            if (WhichAction.contains("move") || WhichAction.contains("audit")) { CurrentCommand = "moveitem"; }
            if (WhichAction.contains("issuek")) { CurrentCommand = "issueitemtokeeper"; }
            if (WhichAction.contains("return")) { CurrentCommand = "returnitemtoowner"; }

            if (CurrentConnectionType.contains("realtime")) {

                byte[] P1 = "<MACRO><N>LOCATOR_IMGS</N><P1>mailroom_signature.jpg</P1>".getBytes();
                byte[] P2S = "<P2>".getBytes();
                byte[] P2 = ImageItemCodes.getBytes(StandardCharsets.US_ASCII);
                byte[] P3S = "</P2><P3>".getBytes();
                byte[] P3 = InstructionValue.getBytes(StandardCharsets.US_ASCII);
                byte[] P4S = "</P3><P4>".getBytes();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // A thumbnail or signature bitmap is compressed at quality 100. A full-size photo
                // is decoded again from its file, reduced by ImageSize and compressed at
                // ImageQuality, instead of reusing the display copy, which was scaled to fit the
                // view.
                if (ImageType.equals("thumbnail") || !PictureMode) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                } else {
                    final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = ImageSize;
                    bmOptions.inPurgeable = true;

                    bmp = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                    bmp.compress(Bitmap.CompressFormat.JPEG, ImageQuality, baos);
                }
                byte[] P5 = baos.toByteArray();
                byte[] P6 = "</P4></MACRO>[EOM]".getBytes();
                byte[] P7 = "\r".getBytes();

                // Concatenates the parts in order; each copy starts at the sum of the lengths
                // before it, so if P1 were 60 bytes and P2S 4, P2 would start at offset 64. The
                // JPEG bytes sit raw between <P4> and </P4>.
                byte[] c_and_send = new byte[(P1.length + P2S.length + P2.length + P3S.length + P3.length + P4S.length + P5.length + P6.length + P7.length)] ;

                System.arraycopy(P1,0,c_and_send,0,P1.length);
                System.arraycopy(P2S,0,c_and_send,P1.length,P2S.length);
                System.arraycopy(P2,0,c_and_send,(P1.length + P2S.length),P2.length);
                System.arraycopy(P3S,0,c_and_send,(P1.length + P2S.length + P2.length),P3S.length);
                System.arraycopy(P3,0,c_and_send,(P1.length + P2S.length + P2.length + P3S.length),P3.length);
                System.arraycopy(P4S,0,c_and_send,(P1.length + P2S.length + P2.length + P3S.length + P3.length),P4S.length);
                System.arraycopy(P5,0,c_and_send,(P1.length + P2S.length + P2.length + P3S.length + P3.length + P4S.length),P5.length);
                System.arraycopy(P6,0,c_and_send,(P1.length + P2S.length + P2.length + P3S.length + P3.length + P4S.length + P5.length),P6.length);
                System.arraycopy(P7,0,c_and_send,(P1.length + P2S.length + P2.length + P3S.length + P3.length + P4S.length + P5.length + P6.length),P7.length);

                // SendSignature is set before sending so that an OK reply, or queuing in
                // realtime_storage, finishes the activity rather than adding an item.
                StartShowTransmitProgress();
                SendSignature = true;
                sendMessage(c_and_send);

            } else {

                // The instruction text goes into <login>_GROUP_<uuid>.inf, written rather than
                // appended; the other files of this group share the same base name.
                if (!LocalStorageFunctions.writeDataToFile(WhichLogin,WhichLogin + "_GROUP_" + CurrentFileName + ".inf",InstructionValue,false)) {
                    // Nothing is written yet, so the job stays here to be confirmed again
                    Toast.makeText(getApplicationContext(), "Data not saved", Toast.LENGTH_LONG).show();
                    return;
                }
                // Registers the new file with the media scanner so it shows up in the device's
                // media store.
                MediaScannerConnection.scanFile(this, new String[]{ LocalStorageFunctions.getFullFileName(WhichLogin,WhichLogin + "_GROUP_" + CurrentFileName,"inf") }, null, null);

                // try-with-resources closes the image file even if compression throws; an
                // IOException is only logged, and the SQL and group lines below are still written.
                try (FileOutputStream out = new FileOutputStream(LocalStorageFunctions.getFullFileName(WhichLogin,WhichLogin + "_GROUP_" + CurrentFileName,"jpg"))) {

                    if (ImageType.equals("thumbnail") || !PictureMode) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = false;
                        bmOptions.inSampleSize = ImageSize;
                        bmOptions.inPurgeable = true;

                        bmp = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                        bmp.compress(Bitmap.CompressFormat.JPEG, ImageQuality, out);

                    }
                    MediaScannerConnection.scanFile(this, new String[]{LocalStorageFunctions.getFullFileName(WhichLogin,WhichLogin + "_GROUP_" + CurrentFileName,"jpg")}, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // One insert statement per row goes to <login>_sqlout.txt, and its barcode to the
                // group's .grp file. Deliver rows use action code 'issueo', move and audit use the
                // action itself, and text from users or scans passes through escapeSql. An action
                // matching none of the four branches passes an empty string as the statement.
                for (int i = 0; i < BarcodeDataList.size(); i++) {
                    Map<String, Object> item = BarcodeDataList.get(i);
                    String SQL = "";
                    if (WhichAction.equals("deliver")) {
                        SQL = "Insert into tblupload(DT,UC,AT,IC,LC,Icon)Values(" + "'" + TimeStamp + "'," + "'" + escapeSql(CurrentUser) + "'," + "'issueo'," + "'" + escapeSql(item.get("Barcode").toString()) + "'," + "''," + "'" + escapeSql(item.get("Condition").toString()) + "')";
                    } else if (WhichAction.equals("move") || WhichAction.equals("audit")) {
                        SQL = "Insert into tblupload(DT,UC,AT,IC,LC)Values(" + "'" + TimeStamp + "'," + "'" + escapeSql(CurrentUser) + "'," + "'" + WhichAction + "'," + "'" + escapeSql(item.get("Barcode").toString()) + "'," + "'" + escapeSql(item.get("Location").toString()) + "')";
                    } else if (WhichAction.equals("issuek")) {
                        SQL = "Insert into tblupload(DT,UC,AT,IC,IK,LC)Values(" + "'" + TimeStamp + "'," + "'" + escapeSql(CurrentUser) + "'," + "'issuek'," + "'" + escapeSql(item.get("Barcode").toString()) + "'," + "'" + escapeSql(item.get("Keeper").toString()) + "'," + "'" + escapeSql(item.get("Location").toString()) + "')";
                    } else if (WhichAction.equals("returnk")) {
                        SQL = "Insert into tblupload(DT,UC,AT,IC,LC,Icon)Values(" + "'" + TimeStamp + "'," + "'" + escapeSql(CurrentUser) + "'," + "'returnk'," + "'" + escapeSql(item.get("Barcode").toString()) + "'," + "''," + "'" + escapeSql(item.get("Condition").toString()) + "')";
                    }
                    LocalStorageFunctions.writeDataToFile(WhichLogin,WhichLogin + "_sqlout.txt",SQL,true);
                    LocalStorageFunctions.writeDataToFile(WhichLogin,WhichLogin + "_GROUP_" + CurrentFileName + ".grp", item.get("Barcode").toString(), true);
                }
            }
        }
        // Batch saves and empty lists finish at once; a sent signature waits for the reply
        // handling to finish the activity.
        if (!SendSignature) {
            finish();
        }
    }

    /**
     * Delivers a macro. With "realtime_storage" the bytes are queued in the local database and
     * treated as accepted at once, except tag lookups, which are neither queued nor answered. Any
     * other connection type opens a socket on a new thread, writes the bytes, reads one reply line
     * and handles it on the UI thread through a Handler created on the calling thread.
     */
    private void sendMessage(final byte[] msg) {

        if (CurrentConnectionType.equals("realtime_storage")) {
            String RequestDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            if (!CurrentCommand.equals("findnfctag")) {
                // Each queued request keeps its command name and a timestamp alongside the raw
                // bytes.
                locatordb.AddMessage(CurrentCommand, RequestDateTime, msg);
            }
            // These branches repeat the OK handling of the socket reply: finish after a signature,
            // or else add the pending item and either open the signature stage or return focus to
            // the barcode field.
            if (CurrentCommand.equals("moveitem")) {
                if (SendSignature) {
                    finish();
                } else {
                    AddBarcodeToList(CurrentItemCode,CurrentLocationCode,"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    } else {
                        ptr_txt_Barcode.requestFocus();
                    }
                }
            }
            if (CurrentCommand.equals("issueitemtokeeper")) {
                if (SendSignature) {
                    finish();
                } else {
                    // For issue, the keeper code is passed both as the value and as the keeper,
                    // with an empty location, so the row is accepted on its non-empty value and
                    // its Location is empty.
                    AddBarcodeToList(CurrentItemCode,CurrentKeeperCode,"",CurrentKeeperCode);
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    } else {
                        ptr_txt_Barcode.requestFocus();
                    }
                }
            }
            if (CurrentCommand.equals("deliveritem")) {
                if (SendSignature) {
                    finish();
                } else {
                    AddBarcodeToList(CurrentItemCode,CurrentCondition,"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    } else {
                        ptr_txt_Barcode.requestFocus();
                    }
                }
            }
            if (CurrentCommand.equals("returnitemtoowner")) {
                if (SendSignature) {
                    finish();
                } else {
                    AddBarcodeToList(CurrentItemCode,CurrentCondition,"","");
                    ptr_txt_Barcode.setText("");
                    if (StartFinish) {
                        StartSignature();
                    } else {
                        ptr_txt_Barcode.requestFocus();
                    }
                }
            }
        } else {
            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket sock = null;
                    try {

                        // The server address and port are read from settings on each send; the
                        // port is stored as text and defaults to 6380.
                        SharedPreferences settings = getSharedPreferences("pass_settings", Context.MODE_PRIVATE);
                        String ip = settings.getString("serverip", "");
                        int serverport = Integer.parseInt(settings.getString("serverport", "6380"));

                        InetAddress serverAddr = InetAddress.getByName(ip);
                        // The socket is opened on this background thread so the UI keeps running
                        // while it connects.
                        sock = new Socket(serverAddr, serverport);
                        DataOutputStream output = new DataOutputStream(sock.getOutputStream());
                        output.write(msg);
                        output.flush();
                        final BufferedReader input = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                        // Blocks until the server sends one line or closes the stream; a closed
                        // stream gives null, which the reply handler ignores.
                        final String response = input.readLine();
                        // UI Thread

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread. An empty or missing reply changes nothing
                                // on screen; otherwise the branch matching CurrentCommand
                                // interprets it.
                                if (response != null && response.trim().length() != 0) {
                                    if (CurrentCommand.equals("moveitem")) {
                                        // "<MACRO>EOF[EOM]" is reported as an invalid location
                                        // and/or item. Any other reply has its wrappers stripped,
                                        // so "<MACRO>OK[EOM]" becomes "OK", which adds the item,
                                        // while INVALIDITEM and INVALIDLOCATION name the bad field
                                        // and move focus to it.
                                        if (!response.equals("<MACRO>EOF[EOM]")) {
                                            String M = response.replace("<MACRO>", "").replace("[EOM]", "");
                                            if (M.equals("INVALIDITEM")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Item Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Barcode.requestFocus();
                                            } else if (M.equals("INVALIDLOCATION")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Location Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            } else if (M.equals("OK")) {
                                                if (SendSignature) {
                                                    finish();
                                                } else {
                                                    AddBarcodeToList(CurrentItemCode,CurrentLocationCode,"","");
                                                    ptr_txt_Barcode.setText("");
                                                    if (StartFinish) {
                                                        StartSignature();
                                                    } else {
                                                        ptr_txt_Barcode.requestFocus();
                                                    }
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Data: " + M,Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(),"Invalid Location and / or Item",Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txt_Locationcode.requestFocus();
                                        }
                                    }
                                    if (CurrentCommand.equals("issueitemtokeeper")) {
                                        // Issue replies are read like move replies, with
                                        // INVALIDKEEPER in place of INVALIDLOCATION.
                                        if (!response.equals("<MACRO>EOF[EOM]")) {
                                            String M = response.replace("<MACRO>", "").replace("[EOM]", "");
                                            if (M.equals("INVALIDITEM")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Item Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Barcode.requestFocus();
                                            } else if (M.equals("INVALIDKEEPER")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Keeper Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            } else if (M.equals("OK")) {
                                                if (SendSignature) {
                                                    finish();
                                                } else {
                                                    AddBarcodeToList(CurrentItemCode,CurrentKeeperCode,"",CurrentKeeperCode);
                                                    ptr_txt_Barcode.setText("");
                                                    if (StartFinish) {
                                                        StartSignature();
                                                    } else {
                                                        ptr_txt_Barcode.requestFocus();
                                                    }
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Data: " + M,Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(),"Invalid Keeper and / or Item",Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txt_Locationcode.requestFocus();
                                        }
                                    }
                                    if (CurrentCommand.equals("findnfctag")) {
                                        // A found tag comes back as "<MACRO><FINDTAG>" plus the
                                        // owner's name plus "[EOM]", and the name replaces the
                                        // decimal id in the signed-by field; the EOF reply and any
                                        // other text leave the field unchanged.
                                        if (!response.equals("<MACRO><FINDTAG>EOF[EOM]")) {
                                            if (response.contains("<MACRO><FINDTAG>") && response.contains("[EOM]")) {
                                                String N = response.replace("<MACRO><FINDTAG>", "").replace("[EOM]", "");
                                                ptr_txt_SignedBy.setText(N);
                                            }
                                        }
                                    }
                                    if (CurrentCommand.equals("deliveritem")) {
                                        // Delivery replies: OK adds the item with its condition,
                                        // INVALIDITEM returns focus to the barcode field, and any
                                        // other text is shown as invalid data.
                                        if (!response.equals("<MACRO>EOF[EOM]")) {
                                            String M = response.replace("<MACRO>", "").replace("[EOM]", "");
                                            if (M.equals("INVALIDITEM")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Item Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Barcode.requestFocus();
                                            } else if (M.equals("OK")) {
                                                if (SendSignature) {
                                                    finish();
                                                } else {
                                                    AddBarcodeToList(CurrentItemCode,CurrentCondition,"","");
                                                    ptr_txt_Barcode.setText("");
                                                    if (StartFinish) {
                                                        StartSignature();
                                                    } else {
                                                        ptr_txt_Barcode.requestFocus();
                                                    }
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Data: " + M,Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(),"Invalid Location and / or Item",Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txt_Locationcode.requestFocus();
                                        }
                                    }
                                    if (CurrentCommand.equals("returnitemtoowner")) {
                                        // Return replies are handled the same way as delivery
                                        // replies.
                                        if (!response.equals("<MACRO>EOF[EOM]")) {
                                            String M = response.replace("<MACRO>", "").replace("[EOM]", "");
                                            if (M.equals("INVALIDITEM")) {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Item Code",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Barcode.requestFocus();
                                            } else if (M.equals("OK")) {
                                                if (SendSignature) {
                                                    finish();
                                                } else {
                                                    AddBarcodeToList(CurrentItemCode,CurrentCondition,"","");
                                                    ptr_txt_Barcode.setText("");
                                                    if (StartFinish) {
                                                        StartSignature();
                                                    } else {
                                                        ptr_txt_Barcode.requestFocus();
                                                    }
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(getApplicationContext(),"Invalid Data: " + M,Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, -50);
                                                toast.show();
                                                ptr_txt_Locationcode.requestFocus();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(),"Invalid Item",Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, -50);
                                            toast.show();
                                            ptr_txt_Locationcode.requestFocus();
                                        }
                                    }
                                }
                            }
                        });
                        // The reply was already read into a final local, so closing here does not
                        // affect the posted handler.
                        output.close();
                        sock.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        NetworkErrorMessage(e);
                        try { if (sock != null) sock.close(); } catch (IOException ignored) { }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Posts the failure dialog to the UI thread because it is called from the socket thread. Retry
     * only dismisses it; Continue Offline switches the connection type to "realtime_storage", so
     * later requests are queued locally and treated as accepted. Tapping outside cannot dismiss
     * the dialog.
     */
    public void NetworkErrorMessage(IOException ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A signature that could not be sent is shown again, so Confirm can be repeated
                if (SendSignature) {
                    SendSignature = false;
                    findViewById(R.id.LMV_ProgressLayout).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LMV_Signature).setVisibility(View.VISIBLE);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMove.this);
                builder.setMessage("Could not transmit the message\nTo try again press the Retry button \nTo move to batch for the remainder of this job press 'Offline'\nAfter this repeat the last step.");
                builder.setTitle("Transmit Error");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton("Continue Offline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CurrentConnectionType = "realtime_storage";
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Receives scanner broadcasts, registered in onCreate when the scanner setting is "intent".
     * Each extras key is logged; for barcode intents the scanned text goes to the focused field in
     * a chain: keeper moves focus to location, location moves it to barcode, the signed-by field
     * keeps it, and otherwise the text is submitted as an item through GetNextItem.
     */
    private BroadcastReceiver LocatorMoveBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle keys = intent.getExtras();
            for(String key: keys.keySet()){

                Log.v("Scan LOG",key);
            }

            // Broadcasts that the helper does not recognise as barcode intents are ignored.
            if (IntentHelperFunctions.isBarcodeIntent(intent)) {
                if (ProcessScanData) {
                    // Closing the gate during handling and reopening it afterwards, also after an
                    // exception, leaves the flag true between scans.
                    ProcessScanData = false;
                    try {
                        String scannedData = IntentHelperFunctions.GetBarcodeFromIntent(intent);
                        IntentHelperFunctions.PlayValidScan(LocatorMove.this);
                        if (ptr_txt_Keepercode.hasFocus()) {
                            ptr_txt_Keepercode.setText(scannedData);
                            ptr_txt_Locationcode.requestFocus();
                        } else if (ptr_txt_Locationcode.hasFocus()) {
                            ptr_txt_Locationcode.setText(scannedData);
                            ptr_txt_Barcode.requestFocus();
                        } else if (ptr_txt_SignedBy.hasFocus()) {
                            ptr_txt_SignedBy.setText(scannedData);
                        } else {
                            GetNextItem(scannedData);
                        }
                        ProcessScanData = true;
                    } catch (Exception ex) {
                        ProcessScanData = true;
                    }
                }
            }
        }
    };

}
