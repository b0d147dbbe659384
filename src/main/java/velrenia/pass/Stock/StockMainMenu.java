/*
 * Stock dashboard: each click handler starts one stock activity. onCreate reads the stored login
 * and connection type, then hides either the batch sync button or the get pick lists button
 * depending on the connection type.
 */
package velrenia.pass.Stock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import velrenia.pass.BatchSyncActivity;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import velrenia.pass.R;

import java.util.concurrent.atomic.AtomicInteger;

public class StockMainMenu extends AppCompatActivity {
    /**
     * Instance counter, incremented in onCreate and decremented in onDestroy; a launch that finds
     * it above 1 finishes itself.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    private String WhichLogin;
    private String CurrentUser;
    private String CurrentConnectionType;

    private Button ptr_btn_Quality_Control;
    private Button ptr_btn_PickStock;
    private Button ptr_btn_DespatchStock;
    private Button ptr_btn_BatchSync;
    private Button ptr_btn_GetPickLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The counter is incremented even when this instance finishes, which keeps the onDestroy
        // decrement balanced.
        if(activitiesLaunched.incrementAndGet() > 1) { finish();  }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_main_menu);

        /* Attach local fields */
        ptr_btn_Quality_Control = (Button)findViewById(R.id.btnQualityControl);

        ptr_btn_PickStock = (Button)findViewById(R.id.btnPickStock);
        ptr_btn_DespatchStock = (Button)findViewById(R.id.btnDespatchStock);
        ptr_btn_BatchSync = (Button)findViewById(R.id.btnBatchSyncStock);

        ptr_btn_GetPickLists = (Button)findViewById(R.id.stock_main_get_picklists);

        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application","");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin + "_user","");
        CurrentConnectionType = LocalStorageFunctions.GetStringSetting(this, "connection_type","batch");

        // The title is replaced only when the login name contains "stock"; otherwise the default
        // title stays.
        if (WhichLogin.contains("stock")) {
            this.setTitle("Dashboard" + " - " + CurrentUser );
        }

        TranslationFunctions.TranslateActivity(this,getWindow().getDecorView());

        // Realtime mode hides batch sync; any other value, including the batch default, hides the
        // pick list download.
        if(CurrentConnectionType.contains("realtime")) {
            ptr_btn_BatchSync.setVisibility(View.GONE);
        }
        else // Batch Mode
        {
            ptr_btn_GetPickLists.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        StockMainMenu.activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    public void btnMoveStock_Click(View v) {

        Intent intent = new Intent(getApplicationContext(), StockMove.class);
        startActivity(intent);
    }

    public void btnQualityControl_Click(View v) {

        Intent intent = new Intent(getApplicationContext(), StockQualityControl.class);
        startActivity(intent);
    }

    /**
     * Receive and check open the same StockReceive activity and differ only in the whichaction
     * extra. FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing StockReceive in the task
     * instead of stacking another one.
     */
    public void btnReceiveStock_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), StockReceive.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("whichaction","receive");
        startActivity(intent);
    }

    public void btnIssueStock_Click(View v){
        // StockIssue finishes itself if another instance is still counted, so repeated taps do not
        // stack copies.
        Intent intent = new Intent(getApplicationContext(), StockIssue.class);
        startActivity(intent);
    }

    public void btnPickStock_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), StockPick.class);
        startActivity(intent);
    }

    public void btnDespatchStock_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), StockDespatch.class);
        startActivity(intent);
    }

    public void btnCheckStock_Click(View v) {

        // Same target and flag as receive, with whichaction set to check.
        Intent intent = new Intent(getApplicationContext(), StockReceive.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("whichaction","check");
        startActivity(intent);
    }

    public void btnScanToOrder_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), StockScanToOrder.class);
        startActivity(intent);
    }

    public void btnReceiveOrder_Click(View v) {
        Intent intent = new Intent(getApplicationContext(), StockReceiveOrder.class);
        startActivity(intent);
    }
    public void SyncButton_click(View view) {

        Intent intent = new Intent(getApplicationContext(), BatchSyncActivity.class);
        startActivity(intent);
    }

    public void btnGetPicklists_Click(View view) {
        Intent intent = new Intent(getApplicationContext(), StockGetPickLists.class);
        startActivity(intent);
    }
}
