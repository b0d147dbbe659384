package velrenia.pass;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Locator.Locator_DBHandler;
import velrenia.pass.SPP.SPPClientController;
import velrenia.pass.SPP.SPPListener;
import velrenia.pass.SPP.SPP_PlinkProtocol;
import velrenia.pass.Stock.Stock_DBHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sub Activity to handle batch Syncing of information
 */
public class BatchSyncActivity extends AppCompatActivity {

    //how many copies of our activity do we have launched, we need to kill them off - just in case.
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);

    SPPClientController sppClientController = null;
    SPP_PlinkProtocol plinkProtocol = null;

    SPPListener sppListener;

    //ui related variables
    private ProgressBar ptr_ProgressBar_round = null;
    private ProgressBar ptr_ProgressBar_horizontal_Total = null;
    private ProgressBar ptr_ProgressBar_horizontal_Sub = null;
    private TextView ptr_ProgressText = null;

    private String WhichLogin;

    private String CurrentFileToSync = "";
    private Integer CurrentSqlIndex = 0;
    private String CurrentDataRecord = "";

    //variables and vars used for sending files over bluetooth
    private File[] FilesToTransmit;
    private String FileToTransmit = "";
    /**
     * Used two ways. In the stubbs flow it is the line number in stubbs_log.txt. While sending a
     * file it is the byte offset of the next block in FileDataToTransmit.
     */
    private int FileDataIndex;
    private byte [] FileDataToTransmit;

    private int LastOwnerSync = 0;

    //handlers for access to db udes for stock and locator
    Stock_DBHandler stockdb = new  Stock_DBHandler(this);
    Locator_DBHandler locatordb = new  Locator_DBHandler(this);

    //calls when activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Counts live instances. It is incremented here and decremented in onDestroy, and any
        // instance beyond the first calls finish.
        int count = activitiesLaunched.incrementAndGet();

        if (count > 1){
            finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_batch_sync);

        //get the shared bluetooth controller
        sppClientController = SPPClientController.getInstance(getApplicationContext());

        plinkProtocol = new SPP_PlinkProtocol();

        //link ui stuff
        ptr_ProgressBar_round = (ProgressBar)findViewById(R.id.Batch_Sync_ProgressBar_Busy);
        ptr_ProgressBar_horizontal_Total = (ProgressBar)findViewById(R.id.Batch_Sync_ProgressBar_Total);
        ptr_ProgressBar_horizontal_Sub = (ProgressBar)findViewById(R.id.batch_Sync_ProgressBar_Sub);
        ptr_ProgressText = (TextView)findViewById(R.id.Batch_Sync_ProgressText);

        //set the type of sync to do
        WhichLogin = LocalStorageFunctions.GetStringSetting(this,"current_application","");
        if (WhichLogin.contains("stock")) {setTitle("Stock - Syncing");};
        if (WhichLogin.contains("mailroom")) {setTitle("Mailroom - Syncing");};
        if (WhichLogin.contains("locator")) {setTitle("Locator - Syncing");};
        if (WhichLogin.contains("stubbs")) {setTitle("Stock Check - Syncing");};

        // Counter of the last synced keeper, used to fetch only keepers changed since.
        LastOwnerSync = LocalStorageFunctions.getIntSetting(this,"lastownersync",0);

        //setup callbacks to handle the responses
        sppListener = new SPPListener() {

            // Holds the frame being reassembled across calls to onPacketReceived.
            byte[] databuffer;

            //a few handy variables to identify the current block of the current file we're currently transmitting
            int TotalFiles = 0;
            int CurrentFile = 0;
            int CurrentFileBlocks = 0;
            int CurrentFileBlock = 0;

            @Override
            public void onPacketSended(String address, byte[] data) {
            }

            @Override
            public void onPacketReceived(String address, byte[] data) {

                // A chunk whose first byte is 0x01 starts a new frame and drops anything buffered
                // so far. Any other chunk is appended, because one frame can arrive split over
                // several callbacks.
                if (data[0] == 0x01) {
                    databuffer = data;
                } else {
                    if (databuffer.length > 0)
                    {
                        databuffer = SPP_PlinkProtocol.ConcatArrays(databuffer,data);
                    }
                }

                //lets check if we have a plink packet, should look like 0x01[SOM]...[EOM]
                boolean Packetmatched = false;
                // A frame is decoded only when the buffer holds the whole thing: the 0x01 marker
                // plus the six-byte opening sequence at the front and the five-byte closing
                // sequence at the end. Until then nothing is sent and the next chunk is awaited.
                if (databuffer.length >= 6)
                {
                    if (databuffer[0] == 0x01){
                        if (databuffer[1] == 0x5B){
                            if (databuffer[2] == 0x53){
                                if (databuffer[3] == 0x4f){
                                    if (databuffer[4] == 0x4d){
                                        if (databuffer[5] == 0x5D){
                                            if (databuffer[databuffer.length-5] == 0x5B){
                                                if (databuffer[databuffer.length-4] == 0x45){
                                                    if (databuffer[databuffer.length-3] == 0x4F){
                                                        if (databuffer[databuffer.length-2] == 0x4D){
                                                            if (databuffer[databuffer.length-1] == 0x5D){
                                                                Packetmatched = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //we have a packet we can decode
                if (Packetmatched == true)
                {
                    String MessagePacket = plinkProtocol.DecodeMessagePacket(databuffer);

                    //If receiving the banner then respond with the Plink connection request
                    if (MessagePacket.contains("CBDO FUSION SERVER VER")) {
                        if (WhichLogin.contains("mailroom") || WhichLogin.contains("locator")) {
                            MessagePacket = "<SQL_O><TO_PDA_LOCATOR>";
                        } else if(WhichLogin.contains("stock")) {
                            MessagePacket = "<SQL_O><STOCK>";
                        }
                        else if(WhichLogin.contains("stubbs")) {
                            MessagePacket = "<SQL_O><ODBC;DSN=Stockcheck;UID=;PWD=;>";
                        }
                        final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                        sppClientController.sendPacket(databuff);
                    }

                    //lets check the response, the plink connection should be ok
                    else if(MessagePacket.contains("<SQL OPEN RESPONSE><CONNECTION REQUEST OK>")) {

                        if (WhichLogin.contains("stubbs"))
                        {
                            // Line 0 of stubbs_log.txt is a header, so sending starts at line 1.
                            FileDataIndex = 1;// jump passed the header and get the first sql statement that we want to execute to the desktop db.
                            String SqlRecord =LocalStorageFunctions.getLineFromFile("stubbs","stubbs_log.txt",FileDataIndex);

                            //nothing usable to execute, end the session
                            MessagePacket = "<BYE>";

                            // A line must split into exactly five comma-separated fields, with
                            // fields 2 and 3 numeric. Those two go into the SQL unquoted; the
                            // other three are quoted. Any other line, including one with a comma
                            // inside a value, or the end of the file, leaves "<BYE>" and ends the
                            // session.
                            if (SqlRecord.contains(","))
                            {
                                //split the string build an execute sql statement to send once the connection is ok .Its using arrays
                                String VarsString = "";
                                String[] vars  = SqlRecord.split(",");

                                if (vars.length == 5 && isNumericLiteral(vars[2]) && isNumericLiteral(vars[3])){
                                    VarsString = quoteSqlString(vars[0])+","+quoteSqlString(vars[1])+","+vars[2]+","+vars[3]+","+quoteSqlString(vars[4]);

                                    MessagePacket = "<SQL_E><1><" + VarsString.length() + ">" + VarsString;
                                }
                            }
                            final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                            sppClientController.sendPacket(databuff);
                        }
                        //start by fetching the users from the desktop
                        else
                        {
                            //delete current file first and then go fetch its counterpart from desktop, both files are diff names
                            LocalStorageFunctions.DeleteFile(WhichLogin,CurrentFileToSync);

                            //lets prepare an open recordset ready for receiving data on the relevant file
                            MessagePacket =  "<SQL_R><1><" + "Select UserCode from tblUsers".length() + ">" + "Select UserCode from tblUsers";

                            final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                            sppClientController.sendPacket(databuff);
                        }
                    }

                    //only stubbs uses sql_e at present
                    else if(MessagePacket.contains("<SQL EXEC RESPONSE><1><EXEC OK"))
                    {
                        if (WhichLogin.contains("stubbs"))
                        {
                            // Each "EXEC OK" moves on by one line, so lines are executed strictly
                            // one at a time, in file order.
                            FileDataIndex = FileDataIndex +1 ;//move on to the next record from the fileadata array and then execute it
                            String SqlRecord =LocalStorageFunctions.getLineFromFile("stubbs","stubbs_log.txt",FileDataIndex);

                            //no more records to execute, end the session
                            MessagePacket = "<BYE>";

                            if (SqlRecord.contains(","))
                            {
                                //split the string build an execute sql statement to send once the connection is ok .Its using arrays
                                String VarsString = "";
                                String[] vars  = SqlRecord.split(",");

                                if (vars.length == 5 && isNumericLiteral(vars[2]) && isNumericLiteral(vars[3])){
                                    VarsString = quoteSqlString(vars[0])+","+quoteSqlString(vars[1])+","+vars[2]+","+vars[3]+","+quoteSqlString(vars[4]);

                                    MessagePacket = "<SQL_E><1><" + VarsString.length() + ">" + VarsString;
                                }
                            }
                            final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                            sppClientController.sendPacket(databuff);
                        }
                        else
                        {
                            //delete current file now the server has entered it into db save space for the next file from desktop
                            LocalStorageFunctions.DeleteFile(WhichLogin,CurrentFileToSync);


                            //end the session
                            MessagePacket = "<BYE>";
                            final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                            sppClientController.sendPacket(databuff);
                        }


                    }
                    //we have an open recordset ready for data, read in each record block by block and process
                    else if(MessagePacket.contains("SQL RECORDSET RESPONSE><1><OPEN OK"))
                    {
                        //lets get the first data block
                        MessagePacket =  "<SQL_D><1>";

                        final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                        sppClientController.sendPacket(databuff);
                    }
                    //start handling sending a block of data and keep track of position, it probably needs more than one block transmitting
                    else if(MessagePacket.contains("<PUTBINARY RESPONSE><FILE REQUEST OK>"))
                    {
                        String DataToSend = "";
                        Integer Bytestosend = 0;

                        //send the file in pieces of at most 512 bytes
                        if (FileDataToTransmit.length < 512)
                        {
                            Bytestosend = FileDataToTransmit.length;
                            DataToSend = "[SOM]<" + FileDataToTransmit.length+ ">";
                        }
                        else
                        {
                                Bytestosend = 512;
                                DataToSend = "[SOM]<" + "512" + ">";
                        }

                        //init the progress too
                        FileDataIndex = 0;

                        CurrentFileBlock += 1;

                        //update our progress bar
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UpdateProgressBars(TotalFiles, CurrentFile, CurrentFileBlocks, CurrentFileBlock);
                            }
                        });

                        // Frame = ASCII header + payload + "[EOM]". A full block gives
                        // "[SOM]<512>" (10) + 512 + 5 = 527 bytes; a last block of 300 bytes gives
                        // 10 + 300 + 5 = 315. The header is plain ASCII, so its char count equals
                        // its byte count.
                        byte [] databuff = new byte[DataToSend.length()+Bytestosend+5];
                        //build our data packet sending out the the next bytestosend size of arary data to the desktop
                        System.arraycopy(DataToSend.getBytes(), 0, databuff, 0, DataToSend.length());
                        System.arraycopy(FileDataToTransmit, FileDataIndex, databuff, DataToSend.length(), Bytestosend);
                        System.arraycopy("[EOM]".getBytes(), 0, databuff, databuff.length - 5, 5);

                        //increase index pointer
                        FileDataIndex += Bytestosend;

                        sppClientController.sendPacket(databuff);
                    }
                    //continue processing a block of data
                    else if(MessagePacket.contains("<DATA?>"))
                    {
                        String DataToSend = "";
                        Integer Bytestosend = 0;
                        // Sends whatever is left when under 512 bytes, otherwise a full 512-byte
                        // block. For a 1300-byte file the blocks are 512, 512 and 276.
                        if ((FileDataToTransmit.length - FileDataIndex) < 512){
                            Bytestosend = FileDataToTransmit.length - FileDataIndex;

                            DataToSend = "[SOM]<" + (FileDataToTransmit.length- FileDataIndex)+ ">";
                        }
                        else
                        {
                            Bytestosend = 512;
                            DataToSend = "[SOM]<" + "512" + ">";
                        }

                        CurrentFileBlock += 1;

                        //update our progress bar
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UpdateProgressBars(TotalFiles, CurrentFile, CurrentFileBlocks, CurrentFileBlock);
                            }
                        });

                        byte [] databuff = new byte[DataToSend.length()+Bytestosend+5];

                        System.arraycopy(DataToSend.getBytes(), 0, databuff, 0, DataToSend.length());
                        System.arraycopy(FileDataToTransmit, FileDataIndex, databuff, DataToSend.length(), Bytestosend);
                        System.arraycopy("[EOM]".getBytes(), 0, databuff, databuff.length - 5, 5);

                        FileDataIndex += Bytestosend;

                        sppClientController.sendPacket(databuff);
                    }
                    //entire file received ok
                    else if(MessagePacket.contains("<PUTBINARY RESPONSE><FILE RECEIVED OK>"))
                    {
                        //delete last file fromm the filesystem as its been processed
                        LocalStorageFunctions.DeleteFile(WhichLogin,FileToTransmit);
                        FileToTransmit = "";

                        //say goodbye if there are no more files to send
                        MessagePacket = "<BYE>";

                        //switch to the send log type files, we do a substring so as to handle any number of send log files
                        String FullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/Pass/"+ WhichLogin;
                        File directory = new File(FullPath);
                        FilesToTransmit = directory.listFiles();
                        for (int i = 0; i < FilesToTransmit.length; i++) {
                            if (FilesToTransmit[i].getName().endsWith(".inf") || FilesToTransmit[i].getName().endsWith(".grp") || FilesToTransmit[i].getName().endsWith(".jpg") || FilesToTransmit[i].getName().endsWith(".png") || FilesToTransmit[i].getName().endsWith("sqlout.txt")) {
                                FileToTransmit = FilesToTransmit[i].getName();
                                CurrentFile += 1;
                                // Integer division, so a 1300-byte file gives 2 even though 3
                                // blocks are sent. UpdateProgressBars clamps the block count so
                                // the sub bar stops at its maximum.
                                CurrentFileBlocks = (int) (FilesToTransmit[i].length() / 512);
                                CurrentFileBlock = 0;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        UpdateProgressText("Sending Logs and Signatures");
                                        UpdateProgressBars(TotalFiles, CurrentFile, CurrentFileBlocks, CurrentFileBlock);
                                    }
                                });

                                FileDataToTransmit = new byte[(int) FilesToTransmit[i].length()];
                                //read the contents of the signature or log file  into a byte array
                                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(FilesToTransmit[i]))) {
                                    DataInputStream dis = new DataInputStream(bufferedInputStream);
                                    dis.readFully(FileDataToTransmit);

                                    dis.close();
                                } catch (Exception e) {
                                    //not read whole: neither sent nor deleted, go on to the next file
                                    FileToTransmit = "";
                                    continue;
                                }

                                break;
                            }
                        }

                        //send it off
                        if (FileToTransmit != "") {

                            if (FileToTransmit.endsWith("sqlout.txt")) {
                                MessagePacket =  "<PUTB><U><" + FileToTransmit + ">" ;
                            }
                            else
                            {
                                MessagePacket =  "<PUTB><O><" + FileToTransmit + ">" ;
                            }

                        }

                        final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                        sppClientController.sendPacket(databuff);
                    }
                    //desktop responds with a block of the current record, or EOF at the end of the recordset
                    else if(MessagePacket.contains("<SQL_DR>"))
                    {
                        //end of frecordset reached, lets get the next one open recordset
                        if (MessagePacket.contains("<SQL_DR><1><EOF>")){
                            // End of this recordset: ask the desktop to close it. Its close reply
                            // picks the next query.
                            MessagePacket =  "<SQL_RC><1>";

                        }
                        else
                        {
                            //filter the response and get the actual data we want to process not the headers etc
                            String Tempfilter = MessagePacket.substring(MessagePacket.indexOf(">") + 1);
                            Tempfilter = Tempfilter.substring(Tempfilter.indexOf(">") + 1);
                            // After the two strips above, a data reply such as
                            // "<SQL_DR><1><42>abc..." has become "<42>abc...". The digits between
                            // the leading "<" and the first ">" give RecLen = 42, and only that
                            // many characters after the tag are kept.
                            Integer RecLen = Integer.parseInt(Tempfilter.substring(1,Tempfilter.indexOf(">")));
                            Tempfilter = Tempfilter.substring(Tempfilter.indexOf(">") + 1);

                            //ok now we know how big the record is
                            if (RecLen >0) {

                                CurrentDataRecord += Tempfilter.substring(0, RecLen);
                            }

                            //a full block of 95 means the record continues, lets fetch the next block of data
                            if (RecLen == 95)
                            {

                                MessagePacket = "<SQL DATA NEXT BLOCK><1>";
                            }
                            //write this record to the file system, then fetch the next record from the open recordset
                            else
                            {
                                if(CurrentFileToSync.contains("users.txt"))
                                {
                                    // Each record must contain a "|"; only the text before the
                                    // first one is written.
                                    CurrentDataRecord = CurrentDataRecord.substring(0, CurrentDataRecord.indexOf("|"));
                                    LocalStorageFunctions.writeDataToFile(WhichLogin, CurrentFileToSync, CurrentDataRecord,true);
                                }
                                else if (CurrentFileToSync.contains("itemconditions.txt")){
                                    CurrentDataRecord = CurrentDataRecord.substring(0, CurrentDataRecord.indexOf("|"));
                                    LocalStorageFunctions.writeDataToFile(WhichLogin, CurrentFileToSync, CurrentDataRecord,true);
                                }

                               else //each of these handle writing to the db
                                if(CurrentFileToSync.contains("stock_products"))
                                {
                                    //5 fields
                                   String Stringarray[] = CurrentDataRecord.split("\\|");
                                   // Field order and the two integer fields follow the select list
                                   // sent for stock_products: productid, stockcode, suppliercode,
                                   // description, stocktyperef2.
                                   stockdb.addProduct(Integer.parseInt(Stringarray[0]), Stringarray[1],Stringarray[2], Stringarray[3],Integer.parseInt(Stringarray[4]));

                                }
                                else if (CurrentFileToSync.contains("stock_suppliers"))
                                {
                                    //3 fields
                                    String Stringarray[] = CurrentDataRecord.split("\\|");
                                    stockdb.addSupplier(Integer.parseInt(Stringarray[0]),Stringarray[1], Stringarray[2]);
                                }
                                else if (CurrentFileToSync.contains("stock_product_suppliers"))
                                {
                                    String Stringarray[] = CurrentDataRecord.split("\\|");
                                    stockdb.addProductSupplier(Integer.parseInt(Stringarray[0]), Integer.parseInt(Stringarray[1]));
                                }
                                //locator owner synced
                                else if (CurrentFileToSync.contains("locator_owners")){
                                    String Stringarray[] = CurrentDataRecord.split("\\|");
                                    //keeperID|code|fname|sname|nfc|counter
                                    if (Stringarray.length == 6){
                                        locatordb.AddOwner(Integer.parseInt(Stringarray[0]), Stringarray[1], Stringarray[2], Stringarray[3], Stringarray[4]);
                                        // The keeper query orders by batchsynccounter, so after
                                        // the last record this holds the highest counter seen. The
                                        // next sync then asks only for keepers above it. It is
                                        // persisted only in Cleanup.
                                        LastOwnerSync = Integer.parseInt(Stringarray[5]);
                                    }
                                }

                                // refresh the data record
                                CurrentDataRecord = "";
                                //fetch the next record
                                MessagePacket =  "<SQL_D><1>";
                            }
                        }
                        final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                        sppClientController.sendPacket(databuff);
                    }
                    //handle if the recordset was closed by desktop
                    else if(MessagePacket.contains("<SQL RECORDSET CLOSE RESPONSE>"))
                    {
                        //lets check what file we have to do next
                        if(CurrentFileToSync.contains("users.txt"))
                        {
                            //switch over to the next query and fetch the item conditions
                            if (WhichLogin.contains("mailroom") || WhichLogin.contains("locator")) {
                                CurrentFileToSync = "itemconditions.txt";
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        UpdateProgressText("Syncing Conditions");
                                    }
                                });

                                //delete the current conditions file to be synced
                                LocalStorageFunctions.DeleteFile(WhichLogin,CurrentFileToSync);


                                String selectsql_itemconditions = "select distinct itemcondition,fixed from tblitemconditions order by fixed desc, itemcondition";
                                MessagePacket =  "<SQL_R><1><" + selectsql_itemconditions.length() + ">" + selectsql_itemconditions;
                            }
                            else if(WhichLogin.contains("stock")) {
                                //switch over to the next query and fetch the product details
                                CurrentFileToSync = "stock_products";
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        UpdateProgressText("Syncing Products");
                                    }
                                });

                                //purge database ready for the records
                                stockdb.emptyProductsTable();

                                String select_stock_products = "select productid, stockcode, suppliercode, description, stocktyperef2 from tblproducts where iskit=0";
                                MessagePacket =  "<SQL_R><1><" + select_stock_products.length() + ">" + select_stock_products;
                            }
                        }
                        else if (CurrentFileToSync.contains("itemconditions.txt"))
                        {
                            //switch over to the next query and fetch the recipients changed since the last sync
                            CurrentFileToSync = "locator_owners";
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    UpdateProgressText("Syncing Recipients");
                                }
                            });

                            String selectsql_Keepers = "select keeperID,KeeperCode,FirstName,LastName,nfctag,batchsynccounter from tblkeepers where batchsynccounter>"+String.valueOf(LastOwnerSync)+" order by batchsynccounter";

                            MessagePacket =  "<SQL_R><1><" + selectsql_Keepers.length() + ">" + selectsql_Keepers;
                        }
                        else if (CurrentFileToSync.contains("locator_owners") || CurrentFileToSync.contains("stock_product_suppliers"))
                        {
                            //lets send over the signatures and images folder now
                            FileToTransmit = "";

                            //switch over to the send log type files, we do a substring so as to handle any number of send log files
                            String FullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/Pass/"+ WhichLogin;
                            File directory = new File(FullPath);
                            FilesToTransmit = directory.listFiles();

                            // Counts every entry in the folder, not only the files that get sent,
                            // and is set once here for the total bar.
                            TotalFiles =FilesToTransmit.length;
                            CurrentFile += 1;

                            for (int i = 0; i < FilesToTransmit.length; i++) {
                                // Only .inf, .grp, .jpg and .png files and names ending in
                                // sqlout.txt are sent. The loop stops at the first match, so one
                                // file is in flight at a time.
                                if (FilesToTransmit[i].getName().endsWith(".inf") || FilesToTransmit[i].getName().endsWith(".grp") || FilesToTransmit[i].getName().endsWith(".jpg") || FilesToTransmit[i].getName().endsWith(".png") || FilesToTransmit[i].getName().endsWith("sqlout.txt")) {

                                    FileToTransmit = FilesToTransmit[i].getName();
                                    CurrentFileBlocks = (int) (FilesToTransmit[i].length() / 512);
                                    CurrentFileBlock = 0;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            UpdateProgressText("Sending Logs & Signatures");
                                            UpdateProgressBars(TotalFiles, CurrentFile, CurrentFileBlocks, CurrentFileBlock);
                                        }
                                    });

                                    FileDataToTransmit = new byte[(int) FilesToTransmit[i].length()];
                                    //load the file into our data record ready to be sent
                                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(FilesToTransmit[i]))) {
                                        DataInputStream dis = new DataInputStream(bufferedInputStream);
                                        dis.readFully(FileDataToTransmit);

                                        dis.close();
                                    } catch (Exception e) {
                                        //not read whole: neither sent nor deleted, go on to the next file
                                        FileToTransmit = "";
                                        continue;
                                    }
                                    break;
                                }
                            }

                            if (FileToTransmit != "") {

                                //its a log file
                                if (FileToTransmit.endsWith("sqlout.txt")) {
                                    MessagePacket =  "<PUTB><U><" + FileToTransmit + ">" ;

                                }
                                else
                                    {

                                    MessagePacket =  "<PUTB><O><" + FileToTransmit + ">" ;

                                }
                            }
                            else
                            {
                                //no more files to send lets bail saying goodbye
                                MessagePacket =  "<BYE>" ;
                            }
                        }

                        else if(CurrentFileToSync.contains("stock_products"))
                        {
                            //switch over to the next query and fetch the supplier details
                            CurrentFileToSync = "stock_suppliers";
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    UpdateProgressText("Syncing Suppliers");
                                }
                            });

                            //purge database ready for the records
                            stockdb.emptySuppliersTable();

                            String select_stock_suppliers = "select supplierid, suppliercode, company from tblsuppliers";
                            MessagePacket =  "<SQL_R><1><" + select_stock_suppliers.length() + ">" + select_stock_suppliers;

                        }

                        else if (CurrentFileToSync.contains("stock_suppliers"))
                        {
                            //switch over to the next query and fetch the product supplier links
                            CurrentFileToSync = "stock_product_suppliers";                                        runOnUiThread(new Runnable() {
                                public void run() {
                                    UpdateProgressText("Syncing Suppliers");
                                }
                            });

                            //purge database ready for the records
                            stockdb.emptyProductSuppliersTable();

                            String select_product_suppliers = "select supplierref,productref from tblcostprice order by productref";
                            MessagePacket =  "<SQL_R><1><" + select_product_suppliers.length() + ">" + select_product_suppliers;
                        }

                        final byte[] databuff = plinkProtocol.PrepareMessage(MessagePacket);
                        sppClientController.sendPacket(databuff);
                    }
                    //sent by desktop to close the session
                    else if(MessagePacket.contains("<SEE YOU LATER>"))
                    {
                        // Waits one second after the desktop's goodbye, then posts Cleanup to the
                        // UI thread, which stops the link and finishes the activity.
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception e){
                        }

                        //cleanup
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Cleanup();
                            }
                        });
                    }
                }
            }

            @Override
            public void onBluetoothNotSupported() {
            }

            @Override
            public void onBluetoothDisabled() {
            }

            @Override
            public void onBluetoothDeviceConnected(String address, String name) {
                // Starts the exchange. The desktop answers with its banner, which drives the rest
                // of the sync.
                final byte[] databuff = plinkProtocol.InitiateLink();
                sppClientController.sendPacket(databuff);

            }

            @Override
            public void onBluetoothDeviceConnecting(@Nullable String name) {
            }

            @Override
            public void onBluetoothDeviceDisconnected(@Nullable String name) {
            }

        };

        //a copy that is closing itself must not listen or connect too
        if (count > 1) return;

        sppClientController.addSPPListener(sppListener);

        //do the thing
        StartSyncData();

    }

    @Override
    protected void onDestroy() {
        //we destroy an activity so need to take this from the count
        activitiesLaunched.getAndDecrement();
        //the shared controller outlives this activity: a screen closed without Cleanup must stop listening too
        sppClientController.removeSPPListener(sppListener);
        super.onDestroy();
    }

    //updates the text and progress bars
    public void UpdateProgressText(String value){
        ptr_ProgressText.setText(value);
    }

    //callback for transfers
    public void UpdateProgressBars(Integer FilesTotal,Integer CurrentFile,Integer BlocksInFile,Integer CurrentBlock){
        //first time here so make the horizontal bars active and hide the circular one
        if (ptr_ProgressBar_round.getVisibility() == View.VISIBLE){
            ptr_ProgressBar_round.setVisibility(View.INVISIBLE);
            ptr_ProgressBar_horizontal_Sub.setVisibility(View.VISIBLE);
            ptr_ProgressBar_horizontal_Total.setVisibility(View.VISIBLE);
        }

        //update the total bar first
        ptr_ProgressBar_horizontal_Total.setMax(FilesTotal); //set total number of files
        // Clamps both progress values to their maximum, because the file and block counts can be
        // passed a value past the end.
        if (FilesTotal < CurrentFile){
            CurrentFile = FilesTotal;
        }
        ptr_ProgressBar_horizontal_Total.setProgress(CurrentFile);//set current File being processed

        //update the sub bar
        if (CurrentBlock > BlocksInFile){
            CurrentBlock = BlocksInFile;
        }
        ptr_ProgressBar_horizontal_Sub.setMax(BlocksInFile);
        ptr_ProgressBar_horizontal_Sub.setProgress(CurrentBlock);

    }
    public void Cleanup(){
        //stop the connection and remove the listener
        sppClientController.stop();
        // The listener is removed because the controller is a shared instance that outlives this
        // activity.
        sppClientController.removeSPPListener(sppListener);

        // Saves the counter reached by this session. Back-press restores the stored value first,
        // so only a session that runs to the end advances it.
        LocalStorageFunctions.saveIntSetting(this,"lastownersync",LastOwnerSync);

        finish();
    }


    //handle transmitting file data
    public void StartSyncData()
    {
        //connect to the desktop assuming paired and set up within pass setup
        final ArrayList<BluetoothDevice> Devices = sppClientController.getPairedDevices();
        boolean BTok=false;
        String BTErrormsg="";
        final String savedMacAddress = LocalStorageFunctions.GetStringSetting(this,"BT_batch_connection_address","");

        if (savedMacAddress != "") {

            //yes we're paired
            if (Devices != null && !Devices.isEmpty()) {

                // BTok is set if any paired device address contains the saved address. The error
                // text is shown only when none matched, so a message left by a non-matching device
                // is ignored.
                for (int i = 0; i < Devices.size(); i++) {
                    BluetoothDevice device = Devices.get(i);
                    //we're paired and enabled
                    if (device.getAddress().contains(LocalStorageFunctions.GetStringSetting(this, "BT_batch_connection_address", ""))) {
                        BTok = true;
                    } else {
                        BTErrormsg = "The Desktop PC is currently not paired or could not be found.";
                    }
                }
            } else {
                BTErrormsg = "No Desktop PC paired or Bluetooth not enabled.";
            }
        } else {
            // Nothing is connected until a desktop address has been saved in setup.
            BTErrormsg = "Please go to Setup first and select the correct Desktop PC / Laptop to sync to.";
        }

        //all good carry on
        if (BTok == true) {
            //lets fire up the first file and send it over,

            if (WhichLogin.contains("stubbs"))
            {
                // we're sending a batch file over
                UpdateProgressText("Transmitting Data");
            }
            else
            {
                UpdateProgressText("Syncing Users");
            }

            ptr_ProgressText.setVisibility(View.VISIBLE);
            // Set for every application. The stubbs flow sends lines from its log file and never
            // reads this.
            CurrentFileToSync = "users.txt";

            sppClientController.connect(LocalStorageFunctions.GetStringSetting(this, "BT_batch_connection_address", ""));
        }
        else
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(BTErrormsg);
            builder.setTitle("BlueTooth");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    //wraps a value as an sql string literal, doubling any embedded quotes
    private static String quoteSqlString(String value) {
        // Doubling embedded quotes keeps the value inside one literal: it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    //checks that a value is a plain number so it can go into the sql as is
    private static boolean isNumericLiteral(String value) {
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //what happens when the back button is pressed on the action bar
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Are you sure you want to cancel syncing data?");
        builder1.setTitle("Receive");
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reloads the stored counter before Cleanup saves it. A cancelled sync therefore
                // does not move the saved point forward, and the next sync fetches those keepers
                // again.
                LastOwnerSync = LocalStorageFunctions.getIntSetting(BatchSyncActivity.this,"lastownersync",0);
                Cleanup();
            }
        });
        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        builder1.setCancelable(true);
        builder1.create().show();
    }
}
