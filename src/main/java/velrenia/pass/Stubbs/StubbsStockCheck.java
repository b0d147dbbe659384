/*
 * Stock-check screen where each item is a barcode, stock code, weight and quantity, filled in by a
 * scanner broadcast or by typing. A scan first commits the fields already on screen, then decodes
 * the new barcode into them. Enter in the quantity field or the save button commits the item and
 * clears the fields. Committed items are appended as comma-separated lines to a log file named
 * from the "current_application" setting and shown newest-first in a list. onCreate rebuilds that
 * list from the stubbs log, and a long press removes an item from both the list and the file.
 */
package velrenia.pass.Stubbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.IntentHelperFunctions;
import velrenia.pass.Helpers.KeyboardUtils;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StubbsStockCheck extends AppCompatActivity implements View.OnKeyListener{

    /**
     * Gate for scanner broadcasts: false until onCreate has loaded the list and registered the
     * receiver, and false again while a scan is being handled.
     */
    private Boolean ProcessScanData=false;

    private TextView ptr_Scanned_Count;
    private TextView ptr_txt_Barcode;
    private TextView ptr_txt_StockCode;
    private TextView ptr_txt_Weight;
    private TextView ptr_txt_Quantity;
    private Button ptr_btn_Save;
    private Button ptr_btn_Clear;
    private ListView ptr_BarcodeList;

    private String ScanDestination;
    private String WhichLogin;

    SimpleAdapter simpleAdapter;
    /**
     * Backing list of the adapter; each change must be followed by notifyDataSetChanged for the
     * ListView to show it.
     */
    ArrayList<Map<String, Object>> BarcodeDataList = new ArrayList<Map<String, Object>>();
        /*used to prevent multiple instances*/
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (activitiesLaunched.incrementAndGet() > 1 ){
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stubbs_stock_check);

        // get the application type from the settings
        WhichLogin = LocalStorageFunctions.GetStringSetting(this,"current_application","");

        ptr_Scanned_Count = (TextView)findViewById(R.id.stubbs_stockcheck_scanned_caption);
        ptr_txt_Barcode = (TextView)findViewById(R.id.stubbs_stockcheck_barcode);
        ptr_txt_Barcode.setOnKeyListener(this);
        ptr_txt_StockCode = (TextView)findViewById(R.id.stubbs_stockcheck_stockcode);
        ptr_txt_StockCode.setOnKeyListener(this);
        ptr_txt_Weight = (TextView)findViewById(R.id.stubbs_stockcheck_weight);
        ptr_txt_Weight.setOnKeyListener(this);

        ptr_txt_Quantity = (TextView)findViewById(R.id.stubbs_stockcheck_quantity);
        ptr_txt_Quantity.setSelectAllOnFocus(true);
        ptr_txt_Quantity.setOnKeyListener(this);

        // The keys Line1 and Line2 must match the keys AddItemToList puts in each map.
        simpleAdapter = new SimpleAdapter(this, BarcodeDataList, android.R.layout.simple_list_item_2,
                new String[] {"Line1","Line2"}, new int[]{android.R.id.text1,android.R.id.text2});

        ptr_BarcodeList = (ListView)findViewById(R.id.stubbs_stockcheck_barcodelist);
        ptr_BarcodeList.setAdapter(simpleAdapter);
        ptr_BarcodeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DeleteItemFromList(position);
                return true;
            }
        });

        // populate list from existing file, reading from line 1 until an empty line
        int linecount=0;
        String line="start";
        while(line.length()>0){
            if (line.contains(",")) {
                AddItemToList(line);
            }
            linecount++;
            line = LocalStorageFunctions.getLineFromFile("stubbs","stubbs_log.txt" , linecount).trim();
        }

        // we need to register the broadcast receiver for the scanner
        IntentHelperFunctions ihf = new IntentHelperFunctions();
        IntentFilter intentFilter = ihf.CreateBarcodeScannerIntentFilter();
        registerReceiver(StubbsStockCheckBroadCastReceiver , intentFilter);

        ProcessScanData = true;

    }

    public void DeleteItemFromList(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete this item?");
        builder.setTitle("Confirm Delete Item");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalStorageFunctions.deleteLineFromFile("stubbs","stubbs_log.txt" , (BarcodeDataList.size() - position));
                BarcodeDataList.remove(position);
                simpleAdapter.notifyDataSetChanged();
                ptr_Scanned_Count.setText(BarcodeDataList.size() + " Items Scanned");
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
// User cancelled the dialog
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private BroadcastReceiver StubbsStockCheckBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            // Each extras key is written to the verbose log.
            for (String key : bundle.keySet()) {
                Log.v("Scan LOG", key);
            }

            String barcode;

                if (IntentHelperFunctions.isBarcodeIntent(intent)) {

                    // A broadcast that arrives while the flag is false is dropped, not queued.
                    if (ProcessScanData) {
                        // this will stop multiple scans being processed simultaneously
                        ProcessScanData=false;
                        try {
                            barcode = IntentHelperFunctions.GetBarcodeFromIntent(intent);
                            IntentHelperFunctions.PlayValidScan(StubbsStockCheck.this);
                            // Saving before SetFields commits the previous item's fields, if all
                            // four are filled, before the new barcode overwrites them; each scan
                            // therefore completes the item before it.
                            SaveItem();
                            SetFields(barcode);
                            ptr_txt_Barcode.requestFocus();
                            KeyboardUtils.hideKeyboard(StubbsStockCheck.this);
                            ProcessScanData=true;
                        } catch (Exception ex) {
                            // Reopens the gate after any failure, so later scans are still
                            // handled.
                            ProcessScanData=true;
                        }
                    }
                }
        }
    };

    private void SetFields(String barcode){

        // A barcode of 4 characters or fewer leaves the fields untouched. The length is checked
        // before trimming.
        if (barcode.length()>4){
            String lv_scannedcode = barcode.trim();
            // the last three characters encode the weight: two base-32 digits and one decimal digit
            String scWeight="0123456789ABCDEFGHIJKLMNOPQRSTUV";
            String lv_stockcode=lv_scannedcode.substring(0,lv_scannedcode.length()-3);

            String lv_part2weight = lv_scannedcode.
                    substring(lv_scannedcode.length() - 3);
           String  lv_finalweight=lv_part2weight.substring(0,1);

            // For the barcode "XY1234A5", the stock code is "XY123" and the last three characters
            // are "4A5". "4" gives 4 × 32 = 128, "A" adds 10 to give 138, and "5" becomes the
            // decimal, so the weight is "138.5". A character missing from scWeight, such as a
            // lowercase letter, makes indexOf return -1.
            int lv_wtpos = scWeight.indexOf(lv_finalweight);

            lv_wtpos=lv_wtpos*32;
            lv_part2weight = lv_scannedcode.substring(lv_scannedcode.length() -2);
            lv_finalweight=lv_part2weight.substring(0,1);

            lv_wtpos += scWeight.indexOf(lv_finalweight);

            lv_finalweight =String.valueOf(lv_wtpos);
            lv_part2weight = "." + lv_scannedcode.substring(lv_scannedcode.length() -1);
            lv_finalweight  += lv_part2weight;

            ptr_txt_Barcode.setText(lv_scannedcode);
            ptr_txt_StockCode.setText(lv_stockcode);
            ptr_txt_Weight.setText(lv_finalweight);
            // Each decoded item starts with quantity 1, which the user may change before the next
            // save.
            ptr_txt_Quantity.setText("1");

        }
    }

    /**
     * Writes only when all four fields are filled, so calling it on a cleared screen writes
     * nothing; a line that could not be written is not listed. The timestamp has no commas, so a
     * line splits into five fields unless a field holds a comma.
     */
    private void SaveItem(){
        String barcode=ptr_txt_Barcode.getText().toString();
        String lv_Stockcode=ptr_txt_StockCode.getText().toString();
        String lv_Weight=ptr_txt_Weight.getText().toString();
        String lv_Quantity=ptr_txt_Quantity.getText().toString();

        if (barcode.length()>0 && lv_Stockcode.length()>0 && lv_Weight.length()>0 && lv_Quantity.length()>0 ){
            String lv_now=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
            String lv_Dataline=barcode+","+lv_Stockcode+","+lv_Weight+","+lv_Quantity+","+lv_now;
            // The folder and file come from the current_application setting; with "stubbs" this is
            // the same stubbs_log.txt that onCreate reads and DeleteItemFromList edits.
            if (LocalStorageFunctions.writeDataToFile(WhichLogin,WhichLogin +"_log.txt",lv_Dataline,true)) {
                AddItemToList(lv_Dataline);
            } else {
                Toast.makeText(this, "Data not saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void AddItemToList(String dataline){
        // A line that does not split into exactly five fields is skipped, for example one whose
        // timestamp is missing.
        String[] items = dataline.split(",");

        if (items.length == 5) {
            Map< String,Object> lv_map = new HashMap<String, Object>();
            lv_map.put("Line1",items[0]+ " / " + items[1]);
            lv_map.put("Line2","Wght: " + items[2] +", Qty: " + items[3] + " on " + items[4]);
            // Inserting at index 0 keeps the newest item at the top, which is the ordering the
            // line arithmetic in DeleteItemFromList relies on.
            BarcodeDataList.add(0,lv_map);
            simpleAdapter.notifyDataSetChanged();
            ptr_BarcodeList.refreshDrawableState();
            ptr_Scanned_Count.setText(BarcodeDataList.size() + " Items Scanned");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Both key down and key up are consumed so Enter never reaches the field. Focus moves only
        // on key up, so one press moves one field.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            /*user pressed return*/

            if (v == ptr_txt_Barcode){
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ptr_txt_StockCode.requestFocus();
                }
                return true;
            }
            if (v == ptr_txt_StockCode) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ptr_txt_Weight.requestFocus();
                }
                return true;
            }
            if (v == ptr_txt_Weight) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ptr_txt_Quantity.requestFocus();
                }
                return true;
            }

            // Enter in the last field commits the item and then clears the screen, leaving focus
            // on the barcode field for the next one.
            if (v == ptr_txt_Quantity) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    SaveItem();
                    ClearScreen();
                }
                return true;
            }
        }
        // Keys other than Enter, and Enter from any other view, are left for the field to handle.
        return false;

    }

    ////CLEANUP
    // unregister broadcast receiver and decrement activitiesLaunched variable
    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(StubbsStockCheckBroadCastReceiver);
        // Balances the increment in onCreate.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    public void btnSave_Click(View v){
            // Same effect as pressing Enter in the quantity field.
            SaveItem();
            ClearScreen();
    }

    public void btnClear_Click(View v){
        // Discards the fields without saving them.
        ClearScreen();
    }

    private void ClearScreen(){
        ptr_txt_Barcode.setText("");
        ptr_txt_StockCode.setText("");
        ptr_txt_Weight.setText("");
        ptr_txt_Quantity.setText("");
        ptr_txt_Barcode.requestFocus();
        // Focus returns to the barcode field so the next typed or scanned entry starts there.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen by itself, since super is not called; only Yes finishes
        // the activity.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Are you done with the current Stock Check?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Commits the item on screen if all four fields are filled, so a scanned but
                // unsaved item is not lost on leaving.
                SaveItem();
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            }
        });
        builder.setCancelable(true);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

}
