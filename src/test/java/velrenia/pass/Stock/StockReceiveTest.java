/*
 * Tests the receive screen, which serves both Receive and Stock Check, in realtime mode against
 * the office server and in batch mode against synced data. Realtime results are read from server
 * tables. Batch results are read from stock_sqlout.txt in the public Documents folder, where each
 * save appends a tblupload insert line ending in CRLF. The last test takes over the office
 * server's port with a local socket that sends one fixed reply.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockReceiveTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 18, realtime: STOCK_INFO fills description and suppliers; STOCK_RECEIVE answers OK, a batch code, or
    //OK-TOPICK whose Yes opens the product's order lines; the stock changes on the server
    @Test
    public void realtimeReceive() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnReceiveStock; type SRC_txtLocation C01; type SRC_txtStockCode KIT01; tap SRC_btnVerifyStockCode");
        // The spinner summary reads as the selected row [0] out of one supplier.
        assertTrue(screen, screen.contains("\"Bathroom Fitting Kit\"") && screen.contains("SRC_supplier_spinner Spinner = [0] Plumbcenter Ltd of 1"));
        screen = phone.steps("type SRC_txtQty 2; tap SRC_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        // The server's stock for product 5 at location C01 reflects the quantity-2 receive.
        assertEquals("7", Jobs.one(phone, "select qty from STOCK.tblstock where productref = 5 and location = 'C01'"));
        screen = phone.steps("type SRC_txtStockCode SEAL100; tap SRC_btnVerifyStockCode; type SRC_txtQty 3; tap SRC_btnSave");
        // SEAL100's save is answered with a batch code, which the toast names.
        assertTrue(screen, screen.contains("toast: \"Batch B2403 is saved\""));
        // The location is changed to A01, and the second of the product's suppliers is chosen
        // before saving.
        screen = phone.steps("type SRC_txtLocation A01; type SRC_txtStockCode 508200; tap SRC_btnVerifyStockCode; spin SRC_supplier_spinner 1; type SRC_txtQty 5; tap SRC_btnSave");
        assertTrue(screen, screen.contains("This product is on backorder for 1 or more customers. Do you want to pick it now?"));
        // The transaction's ref is 7, the same value the batch line below writes as supplierref
        // after the second supplier of 508200 is chosen.
        assertEquals("7", Jobs.one(phone, "select ref from STOCK.tbltransactions where transtype = 'RECEIVE' and productref = 2 and newloc = 'A01' and qty = 5"));
        screen = phone.step("ok");
        // Yes on the backorder dialog opens the order-lines screen on top.
        assertEquals(StockOrderLinesToPick.class, phone.top().getClass());
        assertTrue(screen, screen.contains("Total in Stock : 5") && screen.contains("SOLTP_OrderLineList ListView 2 rows"));
    }

    //Job 18, batch: the code is checked against the synced products and suppliers; Save writes a tblupload line
    @Test
    public void batchReceiveWritesUploadLine() throws Exception {
        phone = Jobs.login("stock", false, 1);
        String screen = phone.steps("tap btnReceiveStock; type SRC_txtLocation A01; type SRC_txtStockCode 508200; tap SRC_btnVerifyStockCode");
        // In batch mode the suppliers come from the synced data: two for 508200.
        assertTrue(screen, screen.contains("SRC_supplier_spinner Spinner = [0] Plumbcenter Ltd of 2"));
        screen = phone.steps("spin SRC_supplier_spinner 1; type SRC_txtQty 5; tap SRC_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        // The batch output file lives under the public Documents directory, in Pass/stock.
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Pass/stock/stock_sqlout.txt");
        String line = new String(Files.readAllBytes(out.toPath()));
        // The line is checked by its start up to values(' and by its end, because the date stamp
        // sits between them. The end holds user ANN, code 508200, new location A01, quantity 5 and
        // supplierref 7, followed by CRLF.
        assertTrue(line, line.startsWith("Insert into tblupload(DateStamp,usercode,ref,stockcode,location,newloc,transtype,stocktype,serial,qty,stor,shortagesqty,shortagesreason,supplierref)values('")
                && line.endsWith("','ANN',' ','508200','-','A01',1,1,'-',5,'1',0,' ',7)\r\n"));
        // TAPE50 has no suppliers in the synced data, so verifying it is refused.
        screen = phone.steps("type SRC_txtStockCode TAPE50; tap SRC_btnVerifyStockCode");
        assertTrue(screen, screen.contains("toast: \"No Suppliers specified for this product\""));
    }

    //Job 19: Stock Check verifies without suppliers and sends STOCK_COUNT, recorded next to what the books hold
    @Test
    public void realtimeStockCheck() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnCheckStock; type SRC_txtLocation A01; type SRC_txtStockCode DRILL18; tap SRC_btnVerifyStockCode");
        // Stock Check shows the serial field for DRILL18 and no supplier spinner.
        assertTrue(screen, screen.contains("\"Stock Check - ANN\"") && screen.contains("SRC_txtSerialNo") && !screen.contains("SRC_supplier_spinner"));
        screen = phone.steps("type SRC_txtSerialNo SN1001; tap SRC_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        // The count row holds the counted quantity and the system quantity side by side, here 1
        // and 1.
        assertEquals("ANN A01 SN1001 1 1", Jobs.one(phone, "select usercode || ' ' || location || ' ' || serial || ' ' || countedqty || ' ' || systemqty from STOCK.tblcounts where productref = 3"));
    }

    //empty stock code, location (emptied after the default filled it) and quantity are each refused by name; nothing is sent
    @Test
    public void emptyFieldsRefusedByName() throws Exception {
        phone = Jobs.login("stock", true, 1);
        assertTrue(phone.steps("tap btnReceiveStock; tap SRC_btnVerifyStockCode").contains("toast: \"Enter Stock Code\""));
        // Typing nothing into the location empties the value that the verify filled in as the
        // default.
        String screen = phone.steps("type SRC_txtStockCode 543583; tap SRC_btnVerifyStockCode; type SRC_txtLocation; tap SRC_btnSave");
        // Each refusal also moves focus to the field it names.
        assertTrue(screen, screen.contains("toast: \"Enter Location\"") && screen.contains("SRC_txtLocation EditText \"\" hint \"Location\" (focused)"));
        screen = phone.steps("type SRC_txtLocation A01; tap SRC_btnSave");
        assertTrue(screen, screen.contains("toast: \"Enter Quantity\"") && screen.contains("SRC_txtQty EditText \"\" hint \"Quantity\" (focused)"));
        // Counting every transaction proves that none of the refused saves reached the server.
        assertEquals("0", Jobs.one(phone, "select count(*) from STOCK.tbltransactions"));
    }

    //Job 18, batch: serial items are saved one after another, each line with its serial and the quantity 1
    @Test
    public void batchReceiveSerialsOneAfterAnother() throws Exception {
        phone = Jobs.login("stock", false, 1);
        // No quantity is typed for the serial item, and each save is followed by the next serial.
        String screen = phone.steps("tap btnReceiveStock; type SRC_txtLocation A01; type SRC_txtStockCode DRILL18; tap SRC_btnVerifyStockCode;"
                + " type SRC_txtSerialNo SN9001; tap SRC_btnSave; type SRC_txtSerialNo SN9002; tap SRC_btnSave");
        assertTrue(screen, screen.contains("toast: \"Data Saved\""));
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Pass/stock/stock_sqlout.txt");
        String lines = new String(Files.readAllBytes(out.toPath()));
        // The first serial may be anywhere in the file, but the second must be the last line; both
        // carry quantity 1 and supplierref 7.
        assertTrue(lines, lines.contains("'SN9001',1,'1',0,' ',7)\r\n") && lines.endsWith("'SN9002',1,'1',0,' ',7)\r\n"));
        //a line that can't be written (its file's name taken by a folder) is not said to be saved, and stays on screen
        out.delete();
        // A folder at the file's path makes the next append fail.
        out.mkdir();
        screen = phone.steps("type SRC_txtSerialNo SN9003; tap SRC_btnSave");
        // The toast reports the failure, and the serial is kept so the save can be tried again.
        assertTrue(screen, screen.contains("toast: \"Data not saved\"") && screen.contains("SRC_txtSerialNo EditText \"SN9003\""));
    }

    //Job 18, realtime: a STOCK_INFO reply with a default location but no suppliers cannot be received; an unreachable
    //server is said so
    @Test
    public void realtimeNoSuppliersAndNoServer() throws Exception {
        phone = Jobs.login("stock", true, 1);
        // The stub server is switched off first, so its port is free for the socket below.
        phone.steps("tap btnReceiveStock; type SRC_txtLocation A02; type SRC_txtStockCode TAPE50; server off");
        String screen;
        // The local socket binds to the stub server's port and answers one connection as the
        // office server.
        try (ServerSocket office = new ServerSocket(phone.server().getPort())) {
            new Thread(() -> {
                try (Socket s = office.accept()) {
                    // The reply is written at once, without waiting for the request: a description
                    // and default location A02 but no suppliers, closed by [EOM] and CRLF.
                    s.getOutputStream().write("<MACRO>1;PTFE Tape 12mm;A02[EOM]\r\n".getBytes());
                    // Then the socket drains the request until the phone closes the connection.
                    s.getInputStream().readAllBytes();
                } catch (IOException e) {
                }
            }).start();
            // The verify runs inside the try, while the socket is still listening.
            screen = phone.step("tap SRC_btnVerifyStockCode");
        }
        // After the refusal, no Save button is shown.
        assertTrue(screen, screen.contains("toast: \"No Suppliers specified for this product\"") && !screen.contains("SRC_btnSave"));
        // With the socket closed and the server still off, the same verify finds no server.
        screen = phone.step("tap SRC_btnVerifyStockCode");
        assertTrue(screen, screen.contains("toast: \"No connection to the server\""));
    }
}
