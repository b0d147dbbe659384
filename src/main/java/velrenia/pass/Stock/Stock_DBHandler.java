/*
 * Keeps a local SQLite database of suppliers, products and a link table that pairs supplier ids
 * with product ids. The add methods each insert one row, and the empty methods delete every row of
 * one table. Between them they let callers reload the data wholesale. Lookups run read-only
 * queries: getProductId maps a scanned code to a product id, getProductType reads that product's
 * type, and getProductsuppliers joins the link table to the suppliers. Tables are created on first
 * open and are dropped and rebuilt, with their rows, when the version changes.
 */
package velrenia.pass.Stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Stock_DBHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
     * recreates all three tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Pass_Stock";
    private static final String TABLE_SUPPLIERS = "Suppliers";
    private static final String TABLE_PRODUCTS = "Products";
    private static final String TABLE_PRODUCT_SUPPLIERS = "ProductSuppliers";

    /**
     * supplierid has no PRIMARY KEY or UNIQUE constraint, so adding an id that is already present
     * stores a second row.
     */
    private static final String FIELD_SUPPLIER_SUPPLIER_ID = "supplierid";
    private static final String FIELD_SUPPLIER_SUPPLIER_CODE = "suppliercode";
    private static final String FIELD_SUPPLIER_SUPPLIER_NAME = "suppliername";

    private static final String FIELD_PRODUCT_PRODUCT_ID = "productid";
    private static final String FIELD_PRODUCT_PRODUCT_CODE = "productcode";
    /**
     * getProductId searches this text for the code with a comma on each side, so a stored value of
     * ",A1,B2," matches both A1 and B2.
     */
    private static final String FIELD_PRODUCT_SUPPLIER_PRODUCT_CODE = "supplierproductcode";
    private static final String FIELD_PRODUCT_PRODUCTNAME = "productname";
    private static final String FIELD_PRODUCT_PRODUCTTYPE = "producttype";

    private static final String FIELD_PRODUCT_SUPPLIER_SUPPLIER_REF = "supplierref";
    private static final String FIELD_PRODUCT_SUPPLIER_PRODUCT_REF = "productref";
    /**
     * Declared INTEGER PRIMARY KEY, so SQLite fills it in when addProductSupplier leaves it out.
     */
    private static final String FIELD_PRODUCT_SUPPLIER_SUPPLIER_ID = "id";

    public Stock_DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // called when database is created
        String CREATE_SUPPLIERS_TABLE = "CREATE TABLE " + TABLE_SUPPLIERS + "("
                + FIELD_SUPPLIER_SUPPLIER_ID + " INTEGER," + FIELD_SUPPLIER_SUPPLIER_CODE + " TEXT,"
                + FIELD_SUPPLIER_SUPPLIER_NAME + " TEXT" + ")";
        // The three tables have no foreign keys between them, so they can be created in any order.
        db.execSQL(CREATE_SUPPLIERS_TABLE);


        String CREATE_PRODUCTS_TABLE = "CREATE TABLE " + TABLE_PRODUCTS + "("
                + FIELD_PRODUCT_PRODUCT_ID + " INTEGER," + FIELD_PRODUCT_PRODUCT_CODE + " TEXT,"
                + FIELD_PRODUCT_SUPPLIER_PRODUCT_CODE + " TEXT,"
                + FIELD_PRODUCT_PRODUCTNAME + " TEXT,"
                + FIELD_PRODUCT_PRODUCTTYPE + " TEXT" + ")";
        db.execSQL(CREATE_PRODUCTS_TABLE);


        String CREATE_PRODUCT_SUPPLIERS_TABLE = "CREATE TABLE " + TABLE_PRODUCT_SUPPLIERS + "("
                + FIELD_PRODUCT_SUPPLIER_SUPPLIER_ID + " INTEGER PRIMARY KEY,"
                + FIELD_PRODUCT_SUPPLIER_SUPPLIER_REF + " INTEGER,"
                + FIELD_PRODUCT_SUPPLIER_PRODUCT_REF + " INTEGER" + ")";
        db.execSQL(CREATE_PRODUCT_SUPPLIERS_TABLE);

    }

    /**
     * Each DROP uses IF EXISTS, so the upgrade also works when a table is missing; every stored
     * row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // this is called when the database is upgraded
        // we delete the old tables and then recreate them
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPLIERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_SUPPLIERS);

        //recreate the DB
        onCreate(db);
    }


    // this deletes all products from the table
    public void emptyProductsTable()
    {
        // The first call to getWritableDatabase creates the database file and runs onCreate if it
        // does not exist yet.
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(TABLE_PRODUCTS, null, null);
    }


    public void emptySuppliersTable()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SUPPLIERS, null, null);
    }

    public void emptyProductSuppliersTable()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PRODUCT_SUPPLIERS, null, null);
    }

    /**
     * productid and productcode are not unique, so adding the same product twice leaves two rows,
     * and lookups then read whichever row the cursor returns first.
     */
    public void addProduct(Integer productID, String ProductCode, String SupplierProductCode, String ProductName, Integer ProductType) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_PRODUCT_PRODUCT_ID, productID);
        values.put(FIELD_PRODUCT_PRODUCT_CODE, ProductCode);
        values.put(FIELD_PRODUCT_SUPPLIER_PRODUCT_CODE, SupplierProductCode);
        values.put(FIELD_PRODUCT_PRODUCTNAME, ProductName);
        values.put(FIELD_PRODUCT_PRODUCTTYPE, ProductType);

        db.insert(TABLE_PRODUCTS, null, values);
    }

    public void addSupplier(Integer supplierID, String SupplierCode, String SupplierName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_SUPPLIER_SUPPLIER_ID, supplierID);
        values.put(FIELD_SUPPLIER_SUPPLIER_CODE, SupplierCode);
        values.put(FIELD_SUPPLIER_SUPPLIER_NAME, SupplierName);

        db.insert(TABLE_SUPPLIERS, null, values);
    }

    /**
     * The link row's own id is omitted so SQLite assigns it; the same pair can be added more than
     * once.
     */
    public void addProductSupplier(Integer supplierRef, Integer ProductRef)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_PRODUCT_SUPPLIER_SUPPLIER_REF, supplierRef);
        values.put(FIELD_PRODUCT_SUPPLIER_PRODUCT_REF, ProductRef);

        db.insert(TABLE_PRODUCT_SUPPLIERS, null, values);
    }


    /**
     * Returns 0 when no row matches; when several match, only the first row the cursor returns is
     * used, as the query has no ORDER BY.
     */
    public Integer getProductId(String ProductCode) {
        Integer ProductID = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "Select " + FIELD_PRODUCT_PRODUCT_ID + " from " + TABLE_PRODUCTS
                + " where " + FIELD_PRODUCT_PRODUCT_CODE + "=? or "
                + FIELD_PRODUCT_SUPPLIER_PRODUCT_CODE + " like ?";

        String code = String.valueOf(ProductCode);
        // For code "A1" the arguments are "A1" and "%,A1,%". Any % or _ in the code also acts as a
        // LIKE wildcard. String.valueOf turns a null code into the text "null".
        Cursor c = db.rawQuery(sql, new String[]{code, "%," + code + ",%"});

        if (c != null) {
            if (c.moveToFirst()) {
                ProductID = c.getInt(0);
            }
            c.close();
        }

        return ProductID;
    }

    public Integer getProductType(Integer ProductID) {
        // Stays 0 when no product has the given id.
        Integer ProductType = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "Select " + FIELD_PRODUCT_PRODUCTTYPE + " from " + TABLE_PRODUCTS
                + " where " + FIELD_PRODUCT_PRODUCT_ID + "=" + ProductID.toString();

        Cursor c = db.rawQuery(sql, null);

        if (c != null) {
            if (c.moveToFirst()) {
                ProductType = c.getInt(0);
            }
            c.close();
        }

        return ProductType;
    }

    public List<String> getProductsuppliers(Integer ProductRef) {
        List<String> Product_Suppliers = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();

        // The comma between the tables is a cross join that the where clause narrows to link rows
        // for this product whose supplierref equals a supplierid.
        String sql = "Select " + FIELD_SUPPLIER_SUPPLIER_ID + ",suppliername from "
                + TABLE_SUPPLIERS + "," + TABLE_PRODUCT_SUPPLIERS
                + " where " + FIELD_PRODUCT_SUPPLIER_PRODUCT_REF + "=" + ProductRef.toString()
                + " and " + FIELD_SUPPLIER_SUPPLIER_ID + "=" + FIELD_PRODUCT_SUPPLIER_SUPPLIER_REF;

        Cursor c = db.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                // Each entry is the supplier id and name joined by a bar, e.g. "7|Main Depot". The
                // list is empty when the product has no linked supplier.
                Product_Suppliers.add(c.getString(0) + "|" + c.getString(1));
            } while (c.moveToNext());
        }
        c.close();

        return Product_Suppliers;
    }
}
