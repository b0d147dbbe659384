/*
 * Dashboard shared by the mailroom and locator logins: it reads the current login and user from
 * settings, sets the screen title and hides the buttons that login does not use. Each task button
 * opens LocatorMove with a different "action" extra. It does so only if itemconditions.txt exists
 * for the login or the connection type is realtime; otherwise it shows a dialog asking for a sync.
 * The sync button opens the realtime sync screen or the batch sync screen, depending on the
 * connection type. In realtime mode onResume shows that button only while messages are waiting. As
 * on the link screen, a static counter lets only one copy stay open.
 */
package velrenia.pass.Locator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import velrenia.pass.BatchSyncActivity;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.R;

import java.util.concurrent.atomic.AtomicInteger;

public class LocatorMainMenu extends AppCompatActivity {
    /**
     * Shared by every instance. It is incremented in onCreate and decremented in onDestroy, so
     * onDestroy can tell whether this was the last dashboard open.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    private Button ptr_DeliverButton;
    private Button ptr_MoveButton;
    private Button ptr_SyncButton;
    private Button ptr_AuditButton;
    private Button ptr_ReturnButton;
    private Button ptr_IssueButton;
    private String WhichLogin;
    private String CurrentUser;

    /**
     * Created with this activity as its context; used here only to count queued messages in
     * onResume.
     */
    Locator_DBHandler locatordb = new Locator_DBHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules the close, so a duplicate still runs the rest of onCreate before
        // it is destroyed.
        if (activitiesLaunched.incrementAndGet() > 1) finish();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator_main_menu);

        ptr_DeliverButton = ((Button) findViewById(R.id.LMain_Deliver));
        ptr_MoveButton = ((Button) findViewById(R.id.LMain_Move));
        ptr_SyncButton = ((Button) findViewById(R.id.LMain_Sync));
        ptr_AuditButton = ((Button) findViewById(R.id.LMain_Audit));
        ptr_ReturnButton = ((Button) findViewById(R.id.LMain_Return));
        ptr_IssueButton = ((Button) findViewById(R.id.LMain_Issue));

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        // The key is the login name plus "_user", the same key onDestroy clears.
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user", "");

        // Mailroom keeps Deliver, Move and Sync; locator keeps every button except Deliver. Any
        // other login value leaves all buttons visible and the title unchanged. INVISIBLE keeps
        // each hidden button's space in the layout.
        if (WhichLogin.equals("mailroom")) {
            setTitle("Mailroom Dashboard - " + CurrentUser);
            ptr_AuditButton.setVisibility(View.INVISIBLE);
            ptr_ReturnButton.setVisibility(View.INVISIBLE);
            ptr_IssueButton.setVisibility(View.INVISIBLE);
        }
        if (WhichLogin.equals("locator")) {
            setTitle("Locator Dashboard - " + CurrentUser);
            ptr_DeliverButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        activitiesLaunched.getAndDecrement();
        // Clears the stored user for this login when the user leaves the dashboard (not when it is
        // recreated, or when a second copy closes itself), so the login asks for a user again.
        if (isFinishing() && activitiesLaunched.get() == 0) LocalStorageFunctions.SaveStringSetting(this, WhichLogin + "_user", "");
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // check for messages waiting to send
        String szConnectionType;
        // An unset connection type reads as empty, which does not contain realtime, so the sync
        // button is left alone.
        szConnectionType = LocalStorageFunctions.GetStringSetting(this, "connection_type", "");
        // Checked on every resume, so the button reappears or hides as messages are queued or sent
        // on other screens. In any other mode its visibility stays as it last was.
        if (szConnectionType.contains("realtime")) {
            int iCount = locatordb.getMessageCount();
            if (iCount == 0) {
                // GONE removes the button from the layout, unlike the INVISIBLE used for
                // login-based hiding.
                ptr_SyncButton.setVisibility(View.GONE);
            } else {
                ptr_SyncButton.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }

    /**
     * The gate is repeated in all five task methods: the screen opens if itemconditions.txt exists
     * for this login or the connection type contains realtime. Otherwise a dialog tells the user
     * to sync first.
     */
    public void startDelivery(View v) {
        if (LocalStorageFunctions.fileExists(WhichLogin, "itemconditions.txt") ||
                (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime"))) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorMove.class);
            // This extra is the only difference between the five task methods; their values are
            // deliver, move, issuek, returnk and audit.
            objIntent.putExtra("action", "deliver");
            startActivity(objIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMainMenu.this);
            builder.setMessage("Please Press Sync first before using other menu items");
            builder.setTitle(WhichLogin);
            // The Ok handler is empty; the dialog still closes when Ok is pressed, and because it
            // is cancelable the back key also closes it.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    public void startMove(View v) {
        if (LocalStorageFunctions.fileExists(WhichLogin, "itemconditions.txt") ||
                (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime"))) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorMove.class);
            objIntent.putExtra("action", "move");
            startActivity(objIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMainMenu.this);
            builder.setMessage("Please Press Sync first before using other menu items");
            builder.setTitle(WhichLogin);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Hidden for the mailroom login, so only the locator dashboard shows it; sends action issuek.
     */
    public void startIssueToKeeper(View v) {
        if (LocalStorageFunctions.fileExists(WhichLogin, "itemconditions.txt") ||
                (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime"))) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorMove.class);
            objIntent.putExtra("action", "issuek");
            startActivity(objIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMainMenu.this);
            builder.setMessage("Please Press Sync first before using other menu items");
            builder.setTitle(WhichLogin);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Hidden for the mailroom login, like issue and audit; sends action returnk.
     */
    public void startReturnToOwner(View v) {
        if (LocalStorageFunctions.fileExists(WhichLogin, "itemconditions.txt") ||
                (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime"))) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorMove.class);
            objIntent.putExtra("action", "returnk");
            startActivity(objIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMainMenu.this);
            builder.setMessage("Please Press Sync first before using other menu items");
            builder.setTitle(WhichLogin);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Same gate as the other task methods; hidden for the mailroom login and sends action audit.
     */
    public void startAudit(View v) {
        if (LocalStorageFunctions.fileExists(WhichLogin, "itemconditions.txt") ||
                (LocalStorageFunctions.GetStringSetting(this, "connection_type", "").contains("realtime"))) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorMove.class);
            objIntent.putExtra("action", "audit");
            startActivity(objIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LocatorMainMenu.this);
            builder.setMessage("Please Press Sync first before using other menu items");
            builder.setTitle(WhichLogin);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Any connection type that does not contain realtime, an unset one included, goes to batch
     * sync.
     */
    public void SyncButton_click(View v) {
        String szConnectionType;
        szConnectionType = LocalStorageFunctions.GetStringSetting(this, "connection_type", "");

        // contains rather than equals, so any type name that includes realtime takes this path.
        if (szConnectionType.contains("realtime")) {
            Intent objIntent = new Intent(getApplicationContext(), LocatorRealtimeStorageSync.class);
            startActivity(objIntent);
        } else {
            // run an intent to do Batch transfer
            Intent objIntent = new Intent(getApplicationContext(), BatchSyncActivity.class);
            startActivity(objIntent);
        }
    }

}
