package velrenia.pass.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

//Jobs 9-15 in batch mode: after the batch sync from Login, each action writes its sqlout lines and GROUP files
@RunWith(RobolectricTestRunner.class)
public class LocatorBatchTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    static File folder(String app) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Pass/" + app);
    }

    static String sqlout(String app) throws Exception {
        File f = new File(folder(app), app + "_sqlout.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    //the one job's GROUP files: the .inf with who signed, the picture, the .grp with the items; returns the .inf text
    static String group(String app, String items) throws Exception {
        File[] inf = folder(app).listFiles((d, n) -> n.startsWith(app + "_GROUP_") && n.endsWith(".inf"));
        assertEquals(1, inf.length);
        String base = inf[0].getPath().replace(".inf", "");
        assertTrue(new File(base + ".jpg").length() > 0);
        assertEquals(items, new String(Files.readAllBytes(new File(base + ".grp").toPath()), StandardCharsets.UTF_8));
        return new String(Files.readAllBytes(inf[0].toPath()), StandardCharsets.UTF_8);
    }

    //Job 9: Locator shows Move, Issue, Return and Audit; without a finished sync (no itemconditions.txt) it asks for Sync
    @Test
    public void dashboardNeedsAFinishedSync() {
        phone = Jobs.login("locator", false, 0);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Locator Dashboard - ANN") && screen.contains("LMain_Issue") && screen.contains("LMain_Audit"));
        assertFalse(screen, screen.contains("LMain_Deliver"));
        LocalStorageFunctions.DeleteFile("locator", "itemconditions.txt");
        assertTrue(phone.step("tap LMain_Return").contains("Please Press Sync first"));
        phone.steps("ok; tap LMain_Sync; wait 5");
        assertTrue(LocalStorageFunctions.fileExists("locator", "itemconditions.txt"));
        assertTrue(phone.step("tap LMain_Return").contains("Locator Return - ANN"));
    }

    //Job 10: Mailroom shows Deliver and Move; a delivery takes the chosen synced condition and a signature
    @Test
    public void deliverWritesConditionLine() throws Exception {
        phone = Jobs.login("mailroom", false, 0);
        assertFalse(phone.screen().contains("LMain_Issue"));
        String screen = phone.steps("tap LMain_Deliver; spin LMV_ItemConditionList 2; type LMV_Barcode MR1001; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("MR1001 | OPENED"));
        phone.steps("tap LMV_btnFinish; sign; type LMV_txtSignName Anna Jansen; tap LMV_btnConfirm");
        assertEquals(LocatorMainMenu.class, phone.top().getClass());
        assertTrue(sqlout("mailroom").contains("'ANN','issueo','MR1001','','OPENED')\r\n"));
        assertTrue(group("mailroom", "MR1001\r\n").startsWith("Signed for by Anna Jansen at "));
    }

    //a job that can't be written (the app's folder taken by a file) is not closed as done: it stays to be confirmed again
    @Test
    public void unwrittenJobStays() throws Exception {
        phone = Jobs.login("mailroom", false, 0);
        phone.steps("tap LMain_Deliver; type LMV_Barcode MR1001; tap LMV_bntNextItem; tap LMV_btnFinish; sign");
        assertTrue(folder("mailroom").renameTo(new File(folder("mailroom").getPath() + ".moved")) && folder("mailroom").createNewFile());
        String screen = phone.step("tap LMV_btnConfirm");
        assertTrue(screen, screen.contains("toast: \"Data not saved\"") && screen.contains("LMV_btnConfirm"));
        assertEquals(LocatorMove.class, phone.top().getClass());
    }

    //Job 10: an empty itemconditions.txt from the desktop leaves the fixed conditions to choose from
    @Test
    public void emptyConditionsFileKeepsFixedConditions() throws Exception {
        phone = Jobs.login("mailroom", false, 0);
        Files.write(new File(folder("mailroom"), "itemconditions.txt").toPath(), new byte[0]);
        String screen = phone.steps("tap LMain_Deliver; type LMV_Barcode MR1001; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("MR1001 | OK"));
    }

    //Job 11: a move with a photo; the next sync uploads the files and the office runs the line
    @Test
    public void moveWithPhotoIsUploadedBySync() throws Exception {
        phone = Jobs.login("locator", false, 1);
        phone.steps("tap LMain_Move; type LMV_LocationCode ROOM2; type LMV_Barcode LC2002; enter LMV_Barcode");
        phone.steps("tap LMV_btnFinish; tap LMV_btnTakePicture; photo; tap LMV_btnConfirm");
        assertTrue(sqlout("locator").contains("'BOB','move','LC2002','ROOM2')\r\n"));
        group("locator", "LC2002\r\n");
        phone.steps("tap LMain_Sync; wait 5");
        assertEquals(0, folder("locator").listFiles((d, n) -> n.contains("_GROUP_") || n.endsWith("sqlout.txt")).length);
        ResultSet rs = phone.server().db().createStatement().executeQuery("SELECT u.Result, i.LocationCode FROM LOCATOR.tblupload u"
                + " JOIN LOCATOR.tblitems i ON i.ItemCode = u.IC WHERE u.AT = 'move' AND u.IC = 'LC2002'");
        assertTrue(rs.next());
        assertEquals("OK", rs.getString(1));
        assertEquals("ROOM2", rs.getString(2));
    }

    //Job 12: issue to the keeper at the location the screen asks for
    @Test
    public void issueWritesKeeperAndLocation() throws Exception {
        phone = Jobs.login("locator", false, 0);
        phone.steps("tap LMain_Issue; type LMV_KeeperCode K200; type LMV_LocationCode ROOM1; type LMV_Barcode LC2001; tap LMV_btnFinish");
        phone.steps("sign; tap LMV_btnConfirm");
        assertTrue(sqlout("locator").contains("'ANN','issuek','LC2001','K200','ROOM1')\r\n"));
        group("locator", "LC2001\r\n");
    }

    //Job 13: a return with its condition
    @Test
    public void returnWritesCondition() throws Exception {
        phone = Jobs.login("locator", false, 0);
        phone.steps("tap LMain_Return; spin LMV_ItemConditionList 3; type LMV_Barcode LC2003; tap LMV_btnFinish; sign; tap LMV_btnConfirm");
        assertTrue(sqlout("locator").contains("'ANN','returnk','LC2003','','WET')\r\n"));
        group("locator", "LC2003\r\n");
    }

    //Job 14: an audit takes the move path with AT 'audit'
    @Test
    public void auditWritesAuditLine() throws Exception {
        phone = Jobs.login("locator", false, 0);
        String screen = phone.steps("tap LMain_Audit; type LMV_LocationCode ROOM1; type LMV_Barcode LC2002; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("LC2002 | ROOM1"));
        phone.steps("type LMV_Barcode LC2004; tap LMV_btnFinish; sign; tap LMV_btnConfirm");
        String lines = sqlout("locator");
        assertTrue(lines, lines.contains("'ANN','audit','LC2002','ROOM1')\r\n") && lines.contains("'ANN','audit','LC2004','ROOM1')\r\n"));
        group("locator", "LC2002\r\nLC2004\r\n");
    }

    //Jobs 10-14: a duplicate item is refused, a long press deletes a row after the confirmation
    @Test
    public void duplicateRefusedAndLongPressDeletes() {
        phone = Jobs.login("mailroom", false, 0);
        phone.steps("tap LMain_Move; type LMV_LocationCode STORE; type LMV_Barcode MR1001; tap LMV_bntNextItem; type LMV_Barcode MR1002; tap LMV_bntNextItem");
        assertTrue(phone.steps("type LMV_Barcode MR1001; tap LMV_bntNextItem").contains("MR1001 has already been scanned"));
        assertTrue(phone.steps("ok; hold LMV_BarcodeList 0").contains("Are you sure you want to delete this item?"));
        String screen = phone.step("ok");
        assertTrue(screen, screen.contains("1 Item Scanned") && screen.contains("[0] MR1002 | STORE") && !screen.contains("MR1001"));
    }

    //Job 15: a known tag fills "signed by"; an unknown one is linked to a recipient through LocatorLinkTag
    @Test
    public void nfcTagFindsOrLinksRecipient() throws Exception {
        phone = Jobs.login("locator", false, 0);
        phone.steps("tap LMain_Return; type LMV_Barcode LC2003; tap LMV_btnFinish");
        assertTrue(phone.step("nfc 1001").contains("LMV_txtSignName EditText \"Anna Jansen\""));
        assertTrue(phone.step("nfc 4242").contains("Tag was not found"));
        phone.steps("ok; type LLT_txtLookup Bakker; tap LLT_btnLookup; item LLT_lst_Names 0");
        String screen = phone.step("tap LLT_btnSelect");
        assertTrue(screen, screen.contains("LMV_txtSignName EditText \"Dirk Bakker\""));
        assertEquals("Dirk Bakker", new Locator_DBHandler(phone.top()).getOwnerFromTag("4242"));
        assertTrue(sqlout("locator").contains("'ANN','tag','4242','','','K400')\r\n"));
    }
}
