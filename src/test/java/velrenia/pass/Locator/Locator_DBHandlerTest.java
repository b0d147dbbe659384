/*
 * Checks the locator's local database handler under Robolectric: owners are stored by id, replaced
 * when an id repeats, looked up by tag and searched, and queued messages keep their order, their
 * payload bytes and a per-message error text. Each test builds its handler in the @Before method
 * on the Robolectric application context, so the counts asserted are those of rows the test itself
 * added.
 */
package velrenia.pass.Locator;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class Locator_DBHandlerTest {

    /**
     * Handler under test, built again before every test.
     */
    private Locator_DBHandler db;

    @Before
    public void open() {
        db = new Locator_DBHandler(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addOwnerTwiceUpdatesAndTagLookup() {
        db.AddOwner(5, "K5", "Ann", "Smith", "TAG1");
        db.AddOwner(6, "K6", "Bob", "", "TAG3");
        // Reuses id 5 with a new code, names and tag, so the row is replaced: the count stays 2
        // and the old tag TAG1 no longer finds anyone.
        db.AddOwner(5, "K5B", "Anne", "Smyth", "TAG2");
        assertEquals(2, db.getOwnerCount());
        assertEquals("Anne Smyth", db.getOwnerFromTag("TAG2"));
        // A tag that matches no owner gives "" rather than null.
        assertEquals("", db.getOwnerFromTag("TAG1"));
        // With an empty last name the lookup gives the first name alone, with no trailing space.
        assertEquals("Bob", db.getOwnerFromTag("TAG3"));
        // The new code finds the replaced row, which keeps its id 5.
        List<LocatorOwnerRecord> found = db.searchOwners("K5B");
        assertEquals(1, found.size());
        assertEquals(5, (int) found.get(0).getOwnerID());
    }

    //Job 5: adding or updating owners on every sync leaves no cursor open
    @Test
    public void addOwnerLeavesNoCursorOpen() {
        // Opens the database before the close-guard reset, so any report collected afterwards
        // comes from the two AddOwner calls.
        db.getWritableDatabase();
        ShadowCloseGuard.reset();
        db.AddOwner(7, "K7", "Ann", "Smith", "TAG7");
        // Same id again, so this call goes down the update path rather than the insert path.
        db.AddOwner(7, "K7", "Anne", "Smith", "TAG7");
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    }

    @Test
    public void searchIsLimitedToTenByLastNameAndTableEmpties() {
        // Added in descending order with %02d padding, so Last01 coming first shows the search
        // sorts by last name, and Last10 sorts after Last09 as text.
        for (int i = 12; i >= 1; i--) db.AddOwner(i, "C" + i, "First", String.format("Last%02d", i), "T" + i);
        // A thirteenth owner whose fields do not contain "Last".
        db.AddOwner(99, "Z1", "Zed", "Other", "T99");
        List<LocatorOwnerRecord> found = db.searchOwners("Last");
        // Twelve owners match, but only ten come back.
        assertEquals(10, found.size());
        assertEquals("Last01", found.get(0).getOwnerLastName());
        assertEquals("Last10", found.get(9).getOwnerLastName());
        // The lowercase term still finds the owner whose first name is Zed, so matching ignores
        // case.
        assertEquals(1, db.searchOwners("zed").size());
        // All 13 rows stay stored; the cap of ten applies only to search results.
        assertEquals(13, db.getOwnerCount());
        db.emptyOwnerTable();
        assertEquals(0, db.getOwnerCount());
    }

    @Test
    public void messageQueueKeepsOrderDataAndErrors() {
        // The 0xFF byte checks that a byte outside the positive signed range comes back unchanged.
        db.AddMessage("deliveritem", "2024-01-02T10:00:00Z", new byte[]{1, 2, (byte) 0xFF});
        db.AddMessage("moveitem", "2024-01-02T10:05:00Z", new byte[]{9});
        List<LocatorMessageRecord> list = db.getMessagesList();
        assertEquals(2, list.size());
        assertEquals("deliveritem", list.get(0).getMessageCommand());
        assertEquals("2024-01-02T10:00:00Z", list.get(0).getMessageDT());
        // A message that has not failed reads "" as its error, not null.
        assertEquals("", list.get(0).getMessageTransmitError());
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, list.get(0).getMessageData());
        assertEquals("moveitem", list.get(1).getMessageCommand());

        // The ids are read back from the list because the database assigns them.
        int first = list.get(0).getMessageID();
        db.setMessageError(list.get(1).getMessageID(), "Invalid Item Code");
        db.deleteMessage(first);
        list = db.getMessagesList();
        assertEquals(1, db.getMessageCount());
        assertEquals("Invalid Item Code", list.get(0).getMessageTransmitError());
        db.EmptyMessagesTable();
        assertEquals(0, db.getMessageCount());
    }
}
