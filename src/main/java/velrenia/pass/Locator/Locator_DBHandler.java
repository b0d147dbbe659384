/*
 * Manages the SQLite store behind the locator screens: an owners table used to look up names by
 * tag or search text, and a messages table that queues commands to be sent later. Each method
 * opens the helper's database itself, runs one query or change, and closes any cursor it used. The
 * sync screen reads messages in ID order. Each message is then either deleted after an OK reply or
 * kept with an error text.
 */
package velrenia.pass.Locator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class Locator_DBHandler extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "Pass_Locator";

    /**
     * Owner rows are keyed by Ownerid in code only; the table has no primary key, so AddOwner's
     * lookup is what prevents duplicates.
     */
    private static final String TABLE_OWNERS = "Owners";
    private static final String FIELD_OWNER_ID = "Ownerid";
    private static final String FIELD_OWNER_CODE = "Ownercode";
    private static final String FIELD_OWNER_FIRST_NAME = "Ownerfirstname";
    private static final String FIELD_OWNER_LAST_NAME = "Ownerlastname";
    private static final String FIELD_OWNER_TAG_ID = "Ownertagid";

    /**
     * Msgid is AUTOINCREMENT, so ordering by it gives the order in which messages were queued.
     */
    private static final String TABLE_MESSAGES = "Messages";
    private static final String FIELD_MESSAGE_ID = "Msgid";
    private static final String FIELD_MESSAGE_COMMAND = "MsgCommand";
    private static final String FIELD_MESSAGE_DT = "MsgDT"; // datetime of the message
    private static final String FIELD_MESSAGE_TRANSMITERROR = "MsgTransmitError";
    private static final String FIELD_MESSAGE_DATA = "MsgData";

    public Locator_DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE is wrapped on its own, so a table that already exists throws and is skipped
        // without stopping creation of the other; onUpgrade depends on this when it calls
        // onCreate.
        try{
            // This table holds the owners and their tag ids
            db.execSQL("CREATE TABLE " + TABLE_OWNERS + "(" + FIELD_OWNER_ID + " INTEGER," + FIELD_OWNER_CODE + " TEXT," + FIELD_OWNER_FIRST_NAME + " TEXT," + FIELD_OWNER_LAST_NAME + " TEXT," + FIELD_OWNER_TAG_ID + " TEXT" + ")");
        }catch (Exception e){}

        try{
            // This table holds the message data waiting to be transmitted
            db.execSQL("CREATE TABLE " + TABLE_MESSAGES + "(" + FIELD_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + FIELD_MESSAGE_COMMAND + " TEXT," + FIELD_MESSAGE_DT + " TEXT," + FIELD_MESSAGE_TRANSMITERROR + " TEXT," + FIELD_MESSAGE_DATA + " BLOB" + ")");
        }catch (Exception e){}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any version below 3 drops both tables, which discards queued messages and
        // owners; later upgrades only run onCreate.
        if (oldVersion < 3){
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OWNERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        }

        // Recreates whatever is missing; tables that survived the upgrade make their CREATE fail
        // quietly.
        onCreate(db);
    }

    // OWNERS FUNCTIONS

    public void emptyOwnerTable(){
        SQLiteDatabase db =  this.getWritableDatabase();
        db.delete(TABLE_OWNERS, null, null);
    }

    /**
     * Inserts or updates by owner ID. The ID is added to the values only for inserts, so an update
     * rewrites the code, the names and the tag but never the key.
     */
    public void AddOwner(Integer OwnerID, String aOwnercode, String aOwnerfirstname, String aOwnerlastname, String aOwnertagid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        String sql = "Select " + FIELD_OWNER_ID + " from " + TABLE_OWNERS + " where " + FIELD_OWNER_ID + "=" +OwnerID;
        String action;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) action = "update";
        else {
            action = "add";
            values.put(FIELD_OWNER_ID, OwnerID);
        }
        cursor.close();

        values.put(FIELD_OWNER_CODE, aOwnercode);
        values.put(FIELD_OWNER_FIRST_NAME, aOwnerfirstname);
        values.put(FIELD_OWNER_LAST_NAME, aOwnerlastname);
        values.put(FIELD_OWNER_TAG_ID, aOwnertagid);
        // The update matches on the ID text, so if duplicates somehow exist, every row with that
        // ID gets the new values.
        if (action.equals("update")) db.update(TABLE_OWNERS, values, FIELD_OWNER_ID + "=?", new String[] { Integer.toString(OwnerID) });
        else db.insert(TABLE_OWNERS, null, values);
    }

    public int getOwnerCount() {
        int res = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_OWNERS, new String[] {FIELD_OWNER_ID}, null, null, null, null, null, null);

        // Counts rows by reading the ID column, so the result equals the number of owner rows,
        // including duplicates.
        if (cursor != null) res = cursor.getCount();
        cursor.close();

        return res;
    }

    public String getOwnerFromTag(String tagid){
        String tagowner = "";
        String first_name, last_name;
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null tag into the text "null" rather than passing null to the
        // query.
        Cursor cursor = db.rawQuery("Select " + FIELD_OWNER_FIRST_NAME + ", " + FIELD_OWNER_LAST_NAME + " from " + TABLE_OWNERS + " where " + FIELD_OWNER_TAG_ID + "=?", new String[] { String.valueOf(tagid) });

        if (cursor != null)
            if (cursor.moveToFirst()) {
                first_name = cursor.getString(0);
                last_name = cursor.getString(1);

                // Joins non-empty name parts with one space and trims, so an owner with only a
                // last name yields just that name.
                if (first_name.length() > 0) tagowner = first_name + " ";
                if (last_name.length() > 0) tagowner += last_name;
                tagowner = tagowner.trim();
            }
        cursor.close();

        return tagowner;
    }

    public List<LocatorOwnerRecord> searchOwners(String searchstr){
        List<LocatorOwnerRecord> SearchRes = new ArrayList<LocatorOwnerRecord>();
        SQLiteDatabase db = this.getReadableDatabase();

        // A DISTINCT substring match on code, first name or last name, sorted by last name and
        // capped at 10 rows; any % or _ in the search text acts as a LIKE wildcard.
        Cursor cursor = db.query(true, TABLE_OWNERS, new String[]{FIELD_OWNER_ID,FIELD_OWNER_CODE,FIELD_OWNER_FIRST_NAME,FIELD_OWNER_LAST_NAME,FIELD_OWNER_TAG_ID}, FIELD_OWNER_CODE + " LIKE ? OR " + FIELD_OWNER_FIRST_NAME + " LIKE ? OR " + FIELD_OWNER_LAST_NAME + " LIKE ?",
                new String[]{"%" + searchstr + "%","%" + searchstr + "%","%" + searchstr + "%"}, null, null, FIELD_OWNER_LAST_NAME, "10");

            if (cursor.moveToFirst()) {
                do {
                    LocatorOwnerRecord anowner = new LocatorOwnerRecord();
                    // The ID is read back as text and parsed, so the stored value must be a plain
                    // integer.
                    anowner.setOwnerID(Integer.parseInt(cursor.getString(0)));
                    anowner.setOwnerCode(cursor.getString(1));
                    anowner.setOwnerFirstName(cursor.getString(2));
                    anowner.setOwnerLastName(cursor.getString(3));
                    anowner.setOwnerTag(cursor.getString(4));
                    SearchRes.add(anowner);
                } while (cursor.moveToNext());

            }
            cursor.close();

            return SearchRes;
    }

    // END OWNER FUNCTIONS

    // MESSAGES FUNCTIONS

    public void EmptyMessagesTable(){
        SQLiteDatabase db =  this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, null, null);
    }

    /**
     * Queues one message with an empty error text; the sync screen's trim() and its check for an
     * error use that empty value.
     */
    public void AddMessage(String Command, String DT, byte[] data) {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "INSERT INTO " + TABLE_MESSAGES + "(" + FIELD_MESSAGE_COMMAND + "," + FIELD_MESSAGE_DT + "," + FIELD_MESSAGE_TRANSMITERROR + "," + FIELD_MESSAGE_DATA + ") VALUES(?,?,?,?)";
        SQLiteStatement statement = db.compileStatement(sql);

        statement.clearBindings();
        statement.bindString(1, Command);
        statement.bindString(2, DT);
        statement.bindString(3, "");
        statement.bindBlob(4, data);
        // The statement is compiled per call and closed right after, so nothing stays bound
        // between calls.
        statement.executeInsert();
        statement.close();
    }

    public int getMessageCount() {
        int res = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        // Counts every queued message, whether or not it has an error.
        Cursor cursor = db.query(TABLE_MESSAGES, new String[] {FIELD_MESSAGE_ID}, null, null, null, null, null, null);

        if (cursor != null) res = cursor.getCount();
        cursor.close();

        return res;
    }

    /**
     * Called after an OK reply; the ID is an int joined into the SQL, so there is no quoting to
     * handle.
     */
    public void deleteMessage(int MessageID){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from " + TABLE_MESSAGES + " where " + FIELD_MESSAGE_ID + "=" + Integer.toString(MessageID));
    }

    /**
     * Overwrites any earlier error, so a record shows only the result of its latest send.
     */
    public void setMessageError(int MessageID, String Error){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_MESSAGE_TRANSMITERROR, Error);
        db.update(TABLE_MESSAGES, values, FIELD_MESSAGE_ID + "=?", new String[] { Integer.toString(MessageID) });
    }

    /**
     * Returns every queued message in ID order, with its payload bytes loaded; the sync screen
     * sends records in exactly this order.
     */
    public List<LocatorMessageRecord> getMessagesList(){

        List<LocatorMessageRecord> MessagesList = new ArrayList<LocatorMessageRecord>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "Select " + FIELD_MESSAGE_ID + "," + FIELD_MESSAGE_COMMAND + "," + FIELD_MESSAGE_DT + ", " + FIELD_MESSAGE_TRANSMITERROR + "," + FIELD_MESSAGE_DATA + " from " + TABLE_MESSAGES + " order by " + FIELD_MESSAGE_ID;

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()){
            do{
                LocatorMessageRecord amessage = new LocatorMessageRecord();
                // The ID is read as a string and parsed back to an int, matching how the message
                // methods compare IDs.
                amessage.setMessageID(Integer.parseInt(cursor.getString(0)));
                amessage.setMessageCommand(cursor.getString(1));
                amessage.setMessageDT(cursor.getString(2));
                amessage.setMessageTransmitError(cursor.getString(3));
                amessage.setMessageData(cursor.getBlob(4));
                MessagesList.add(amessage);

            }while (cursor.moveToNext());
        }
        cursor.close();
        return MessagesList;
    }

    // END MESSAGE FUNCTIONS

}
