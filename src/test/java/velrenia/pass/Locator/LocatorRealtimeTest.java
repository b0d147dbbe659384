package velrenia.pass.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import velrenia.pass.Jobs;
import velrenia.pass.R;
import velrenia.stubs.Phone;

//Jobs 9-16 in realtime: Mailroom and Locator talking to the office server stub
@RunWith(RobolectricTestRunner.class)
public class LocatorRealtimeTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //the first column of the first row of a query on the stub's database, "" when there is none
    String db(String sql) throws Exception {
        try (Connection c = phone.server().db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    String item(String code, String column) throws Exception {
        return db("SELECT " + column + " FROM LOCATOR.tblitems WHERE ItemCode = '" + code + "'");
    }

    //Job 9: Mailroom shows Deliver and Move, Locator Move, Issue, Return and Audit; in realtime they open at once
    @Test
    public void mailroomDashboardOpensItsScreens() {
        phone = Jobs.login("mailroom", true, 0);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Mailroom Dashboard - ANN") && screen.contains("LMain_Deliver") && screen.contains("LMain_Move"));
        assertFalse(screen, screen.contains("LMain_Issue") || screen.contains("LMain_Return") || screen.contains("LMain_Audit") || screen.contains("LMain_Sync"));
        assertTrue(phone.step("tap LMain_Deliver").contains("Mailroom Deliver - ANN"));
    }

    @Test
    public void locatorDashboardOpensItsScreens() {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("LMain_Move") && screen.contains("LMain_Issue") && screen.contains("LMain_Return") && screen.contains("LMain_Audit"));
        assertFalse(screen, screen.contains("LMain_Deliver"));
        assertTrue(phone.step("tap LMain_Audit").contains("Locator Audit - ANN"));
    }

    //Job 10: each parcel is delivered and listed; SIGN, a signature and Confirm send LOCATOR_IMGS (the listed items only) and close the screen
    @Test
    public void deliverSendsItemsAndSignature() throws Exception {
        phone = Jobs.login("mailroom", true, 0);
        phone.steps("tap LMain_Deliver; type LMV_Barcode MR1001; tap LMV_bntNextItem; spin LMV_ItemConditionList 1");
        String screen = phone.steps("type LMV_Barcode MR1002; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] MR1001 | OK") && screen.contains("[1] MR1002 | DAMAGED"));
        assertEquals("DELIVERED", item("MR1001", "Status"));
        assertEquals("DAMAGED", item("MR1002", "ItemCondition"));

        phone.steps("type LMV_Barcode XX; tap LMV_bntNextItem; tap LMV_bntClear; tap LMV_btnFinish; type LMV_txtSignName Bram; sign");
        assertTrue(phone.step("tap LMV_btnConfirm").contains("Mailroom Dashboard"));
        assertEquals("MR1001<nextitem>MR1002<nextitem>", db("SELECT Items FROM LOCATOR.tblimages"));
        assertTrue(db("SELECT SignedFor FROM LOCATOR.tblimages").startsWith("Signed for by Bram at "));
        assertTrue(Integer.parseInt(db("SELECT LENGTH(Image) FROM LOCATOR.tblimages")) > 0);
    }

    //Job 11: a moved item is listed with its location and is at that location on the server
    @Test
    public void moveSendsItem() throws Exception {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.steps("tap LMain_Move; type LMV_LocationCode ROOM2; type LMV_Barcode LC2001; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] LC2001 | ROOM2"));
        assertEquals("ROOM2", item("LC2001", "LocationCode"));
    }

    //Job 12: the keeper is typed in the location field; the item is listed with the keeper and issued to them
    @Test
    public void issueSendsItem() throws Exception {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.steps("tap LMain_Issue; type LMV_LocationCode K200; type LMV_Barcode LC2001; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] LC2001 | K200"));
        assertEquals("ISSUED K200", item("LC2001", "Status || ' ' || KeeperCode"));
    }

    //Job 12: a keeper typed in the Keeper Code field is the one sent, not the location beside it
    @Test
    public void issueTakesTheKeeperField() throws Exception {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.steps("tap LMain_Issue; type LMV_KeeperCode K200; type LMV_LocationCode ROOM1; type LMV_Barcode LC2001; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] LC2001 | K200"));
        assertEquals("ISSUED K200", item("LC2001", "Status || ' ' || KeeperCode"));
    }

    //Jobs 9, 12: a dashboard turned with the phone, or a second one that closes itself, keeps the user logged in
    @Test
    public void dashboardKeepsTheUser() {
        phone = Jobs.login("locator", true, 0);
        Robolectric.buildActivity(LocatorMainMenu.class).setup().destroy();
        phone.top().recreate();
        assertTrue(phone.step("tap LMain_Issue").contains("Locator Issue - ANN"));
    }

    //Jobs 11, 12: the server's refusals are shown and the item is not listed
    @Test
    public void refusalsAreShown() throws Exception {
        phone = Jobs.login("locator", true, 0);
        phone.steps("tap LMain_Move; type LMV_LocationCode ROOM2; type LMV_Barcode XX");
        assertTrue(phone.step("tap LMV_bntNextItem").contains("toast: \"Invalid Item Code\""));
        phone.steps("type LMV_LocationCode NOWHERE; type LMV_Barcode LC2001");
        String screen = phone.step("tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("toast: \"Invalid Location Code\"") && screen.contains("0 rows"));
        phone.steps("back; ok; tap LMain_Issue; type LMV_LocationCode K999; type LMV_Barcode LC2001");
        screen = phone.step("tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("toast: \"Invalid Keeper Code\"") && screen.contains("0 rows"));
        assertEquals("STORE AT LOCATION", item("LC2001", "LocationCode || ' ' || Status"));
    }

    //Job 13: a returned item is listed with its condition and is back from its keeper
    @Test
    public void returnSendsItem() throws Exception {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.steps("tap LMain_Return; type LMV_Barcode LC2003; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] LC2003 | OK"));
        assertEquals("RETURNED", item("LC2003", "Status || COALESCE(KeeperCode, '')"));
    }

    //Job 14: an audited item is listed with its location and gets an audit date there
    @Test
    public void auditSendsItem() throws Exception {
        phone = Jobs.login("locator", true, 0);
        String screen = phone.steps("tap LMain_Audit; type LMV_LocationCode ROOM1; type LMV_Barcode LC2004; tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("[0] LC2004 | ROOM1"));
        assertEquals("ROOM1", item("LC2004", "LocationCode"));
        assertFalse(item("LC2004", "AuditDT").isEmpty());
    }

    //Job 15: at the signature step a known NFC tag fills "signed by" from LOCATOR_FINDTAG; a photo may replace the signature
    @Test
    public void nfcTagFillsSignedBy() throws Exception {
        phone = Jobs.login("mailroom", true, 0);
        phone.steps("tap LMain_Deliver; type LMV_Barcode MR1003; tap LMV_bntNextItem; tap LMV_btnFinish");
        String screen = phone.step("nfc 1001");
        assertTrue(screen, screen.contains("LMV_txtSignName EditText \"Anna Jansen\""));
        phone.steps("tap LMV_btnTakePicture; photo; tap LMV_btnConfirm");
        assertTrue(db("SELECT SignedFor FROM LOCATOR.tblimages").startsWith("Signed for by Anna Jansen at "));
    }

    //Job 16: after a transmit error items are queued; Sync lists the queue, sends it and shows errors on the rows left, or empties it
    @Test
    public void offlineQueueIsSentLater() throws Exception {
        phone = Jobs.login("locator", true, 0);
        phone.steps("tap LMain_Move; type LMV_LocationCode ROOM2; type LMV_Barcode LC2001; server off");
        String screen = phone.step("tap LMV_bntNextItem");
        assertTrue(screen, screen.contains("Transmit Error") && screen.contains("Continue Offline"));
        phone.steps("no; tap LMV_bntNextItem; type LMV_Barcode XX; tap LMV_bntNextItem");
        screen = phone.steps("tap LMV_btnFinish; sign; tap LMV_btnConfirm; tap LMain_Sync");
        assertTrue(screen, screen.contains("LRS_MessageList ListView 3 rows"));
        assertEquals("STORE", item("LC2001", "LocationCode"));

        phone.steps("server on; tap LRS_btnSyncData");
        assertEquals("ROOM2", item("LC2001", "LocationCode"));
        assertEquals("1", db("SELECT COUNT(*) FROM LOCATOR.tblimages"));
        screen = phone.step("tap LMain_Sync");
        assertTrue(screen, screen.contains("1 rows") && screen.contains("moveitem - Invalid Item Code"));
        screen = phone.steps("tap LRS_btnClearList; ok");
        assertTrue(screen, screen.contains("Locator Dashboard") && !screen.contains("LMain_Sync"));
    }

    //Job 16: a signature that could not be sent can be confirmed again, offline it is queued
    @Test
    public void signatureSendFailureCanBeConfirmedOffline() throws Exception {
        phone = Jobs.login("mailroom", true, 0);
        phone.steps("tap LMain_Deliver; type LMV_Barcode MR1001; tap LMV_bntNextItem; tap LMV_btnFinish; sign; server off");
        assertTrue(phone.step("tap LMV_btnConfirm").contains("Transmit Error"));
        String screen = phone.steps("no; tap LMV_btnConfirm; tap LMain_Sync");
        assertTrue(screen, screen.contains("LRS_MessageList ListView 1 rows"));
    }

    //Job 16: Sync pressed twice before the first reply sends the queue once, each reply on its own row
    @Test
    public void syncPressedTwiceSendsTheQueueOnce() throws Exception {
        phone = Jobs.login("locator", true, 0);
        phone.steps("tap LMain_Move; type LMV_LocationCode ROOM2; type LMV_Barcode LC2001; server off; tap LMV_bntNextItem; no; tap LMV_bntNextItem");
        phone.steps("type LMV_Barcode XX; tap LMV_bntNextItem; back; ok; server on; tap LMain_Sync");
        View sync = phone.top().findViewById(R.id.LRS_btnSyncData);
        for (int i = 0; i < 2; i++) if (sync.isEnabled()) sync.performClick();   //two presses before any reply; a disabled button takes none
        String screen = phone.steps("wait 1; tap LMain_Sync");
        assertTrue(screen, screen.contains("1 rows") && screen.contains("moveitem - Invalid Item Code"));
        assertEquals("ROOM2", item("LC2001", "LocationCode"));
    }
}
