/*
 * Main menu activity that opens the stock-check and batch-sync screens and records "stubbs" as the
 * current application setting. It can also delete the stubbs log file after the user confirms. A
 * static counter shared by every instance makes a second copy finish itself as soon as it is
 * created.
 */
package velrenia.pass.Stubbs;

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

public class StubbsMainMenu extends AppCompatActivity {
    private Button ptr_btn_CheckStock;
    private Button ptr_btn_Sync;

    /*stop multiple copies of the activity being launched*/
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // we increment the number of instances of the activity to ensure that we do not launch multiple copies
        if (activitiesLaunched.incrementAndGet() > 1 ){
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stubbs_main_menu);

        ptr_btn_CheckStock = (Button)findViewById(R.id.btnStubbsMainStockCheck);
        ptr_btn_Sync = (Button)findViewById(R.id.btnStubbsMainSync);
        setTitle("Northfield Supplies - StockCheck");

        // StubbsStockCheck and BatchSyncActivity build their folder and file names from this key.
        LocalStorageFunctions.SaveStringSetting(this, "current_application", "stubbs");
    }

    @Override
    protected void onDestroy() {
        // Balances the increment made in onCreate, including for a copy that finished itself as a
        // duplicate, so the count returns to zero when all copies are gone.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    public void btnStockCheck_Click(View v){
        Intent intent = new Intent(this.getApplicationContext(),StubbsStockCheck.class);
        startActivity(intent);
    }

    public void btnSync_Click(View v){
        Intent intent = new Intent(this.getApplicationContext(),BatchSyncActivity.class);
        startActivity(intent);
    }

    public void btnDeleteLogFile(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Do you want to clear the memory?").setTitle("Stock Check");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes stubbs_log.txt from the stubbs folder, the same file StubbsStockCheck
                // reloads its list from, so the next stock check starts empty.
                LocalStorageFunctions.DeleteFile("stubbs","stubbs_log.txt");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Set other dialog properties
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
