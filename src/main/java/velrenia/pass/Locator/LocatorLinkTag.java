/*
 * Lets the user link a scanned NFC tag, which arrives as the "nfctag" intent extra, to an owner
 * found by a name search in the local locator database. findOwners fills the list and clears the
 * selection. A tap on a row stores its position in WhichOwnerIndex, and returnSelectedResult then
 * calls UpdateOwnerRecord before it sends the owner's name back with RESULT_OK. UpdateOwnerRecord
 * saves the tag on the owner locally and appends an SQL insert line to the login's upload file for
 * a later sync. The settings read in onCreate choose the login and user that go into that line and
 * file name.
 */
package velrenia.pass.Locator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.KeyboardUtils;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocatorLinkTag extends AppCompatActivity implements View.OnKeyListener {
    /**
     * Counts open instances across the app. A copy created while another is open finishes itself
     * in onCreate. onDestroy decrements for every instance, the closed duplicate included, so the
     * count returns to the number still open.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    TextView ptr_txt_Lookup;
    TextView ptr_lbl_NFCTag;
    ListView ptr_OwnerList;

    Locator_DBHandler locatordb = new Locator_DBHandler(this);
    List<LocatorOwnerRecord> OwnerList;

    String NFCTagID = "";
    String CurrentConnectionType = "";
    /**
     * Row position in OwnerList that the user picked, or -1 when nothing is selected; it only has
     * meaning against the list from the most recent search.
     */
    int WhichOwnerIndex = -1;
    String WhichLogin = "";
    String CurrentUser = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules the close, so the rest of onCreate still runs for a duplicate
        // copy.
        if (activitiesLaunched.incrementAndGet() > 1) finish();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator_link_tag);

        ptr_txt_Lookup = (TextView) findViewById(R.id.LLT_txtLookup);
        ptr_txt_Lookup.setOnKeyListener(this);

        ptr_lbl_NFCTag = ((TextView) findViewById(R.id.LLT_NFCTag));
        ptr_OwnerList = ((ListView) findViewById(R.id.LLT_lst_Names));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            NFCTagID = extras.getString("nfctag");
            ptr_lbl_NFCTag.setText(NFCTagID);
        }

        // The user setting key is built from the login name, e.g. a login of "locator" reads the
        // setting "locator_user".
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(this, "connection_type", "batch");
        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed on both key down and key up so it does nothing else to the field, but
        // the search runs only on key up, so one press searches once.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (v == ptr_txt_Lookup)) {
            if (event.getAction() == KeyEvent.ACTION_UP) findOwners();
            return true;
        }
        return false;
    }

    public void btnLookupOwners(View v) {
        findOwners();
    }

    public void findOwners() {
        String szSearch = ptr_txt_Lookup.getText().toString();

        // An empty search box does nothing, leaving the previous list and selection as they were.
        if (szSearch.length() > 0) {
            KeyboardUtils.hideKeyboard(this);

            OwnerList = locatordb.searchOwners(szSearch);

            List<Map<String, String>> items = new ArrayList<>();
            for (int iLoop = 0; iLoop < OwnerList.size(); iLoop++) {
                Map<String, String> hmRow = new HashMap<>();
                LocatorOwnerRecord mrOwner = OwnerList.get(iLoop);
                String szName = mrOwner.getOwnerFirstName() + " " + mrOwner.getOwnerLastName();
                String szqText = szName + "\n" + mrOwner.getOwnerCode();
                // Owners with an empty tag show only name and code; getOwnerTag must return
                // non-null here.
                if (mrOwner.getOwnerTag().length() > 0) {
                    szqText += ", tag: " + mrOwner.getOwnerTag();
                }
                hmRow.put("textline", szqText);
                items.add(hmRow);
            }
            SimpleAdapter sadapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_checked, new String[]{"textline"}, new int[]{android.R.id.text1});
            ptr_OwnerList.setAdapter(sadapter);
            ptr_OwnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    WhichOwnerIndex = position;
                }
            });
            // A new list makes any earlier selection meaningless, so the index stays -1 until the
            // user taps a row.
            WhichOwnerIndex = -1;

        }
    }

    public void btnSelectOwner(View v) {
        returnSelectedResult();
    }

    public void returnSelectedResult() {
        // With no row selected the button does nothing and the screen stays open.
        if (WhichOwnerIndex > -1) {
            // The record is updated before the result is built; the returned name comes from the
            // search result, not the stored copy.
            UpdateOwnerRecord();

            Intent iReturn = new Intent();
            String szName = OwnerList.get(WhichOwnerIndex).getOwnerFirstName() + " " + OwnerList.get(WhichOwnerIndex).getOwnerLastName();
            iReturn.putExtra("name", szName);
            setResult(RESULT_OK, iReturn);
            finish();
        }

    }

    /**
     * Copies the selected owner's ID, code and names, sets the tag to the scanned one and hands
     * that record to AddOwner, then queues the matching upload line. The line has the form Insert
     * into tblupload(...)Values('<now>','<user>','tag','<tag>','','','<owner code>').
     */
    public void UpdateOwnerRecord() {
        // first update local storage - locator table for owners
        LocatorOwnerRecord mrOwner = new LocatorOwnerRecord();
        mrOwner.setOwnerID(OwnerList.get(WhichOwnerIndex).getOwnerID());
        mrOwner.setOwnerCode(OwnerList.get(WhichOwnerIndex).getOwnerCode());
        mrOwner.setOwnerFirstName(OwnerList.get(WhichOwnerIndex).getOwnerFirstName());
        mrOwner.setOwnerLastName(OwnerList.get(WhichOwnerIndex).getOwnerLastName());
        mrOwner.setOwnerTag(NFCTagID);
        locatordb.AddOwner(mrOwner.getOwnerID(), mrOwner.getOwnerCode(), mrOwner.getOwnerFirstName(),
                mrOwner.getOwnerLastName(), mrOwner.getOwnerTag());

        // then setup for sending back as batch record
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The time stamp uses the device's local time on a 24-hour clock.
        String szNow = sdf.format(new Date());
        String szData = "Insert into tblupload(DT,UC,AT,IC,LC,Icon,IO)Values('";
        szData += szNow + "',";
        // single quotes are doubled so values cannot break out of the SQL literals
        szData += "'" + String.valueOf(CurrentUser).replace("'", "''") + "',";

        szData += "'tag',";
        // e.g. a tag read as A1'B is written as 'A1''B'; String.valueOf turns a null value into
        // the text null rather than throwing.
        szData += "'" + String.valueOf(NFCTagID).replace("'", "''") + "',";
        szData += "'',";
        szData += "'',";
        szData += "'" + String.valueOf(mrOwner.getOwnerCode()).replace("'", "''") + "')";
        // write to file for later
        if (!LocalStorageFunctions.writeDataToFile(WhichLogin, WhichLogin + "_sqlout.txt", szData, true)) {
            Toast.makeText(getApplicationContext(), "Data not saved", Toast.LENGTH_LONG).show();
        }

    }

}
