/*
 * Tests Stock_DBHandler against the Robolectric application context. Before each test it adds two
 * products, three suppliers and three product-supplier links. The tests look up a product id by
 * its stock code or by one entry in its comma-delimited code list, list a product's suppliers
 * through the links, and check that each empty call removes its table's rows.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Stock_DBHandlerTest {

    private Stock_DBHandler db;

    @Before
    public void fill() {
        db = new Stock_DBHandler(RuntimeEnvironment.getApplication());
        db.addProduct(7, "STK7", ",A12,B7,", "Bolt", 1);
        db.addProduct(8, "STK8", "", "Nut", 2);
        db.addSupplier(1, "S1", "Acme");
        db.addSupplier(2, "S2", "Bolts Ltd");
        db.addSupplier(3, "S3", "Other");
        db.addProductSupplier(1, 7);
        db.addProductSupplier(2, 7);
        db.addProductSupplier(3, 8);
    }

    @Test
    public void productIdByStockCodeOrSupplierCodeList() {
        assertEquals(Integer.valueOf(7), db.getProductId("STK7"));
        assertEquals(Integer.valueOf(8), db.getProductId("STK8"));
        assertEquals(Integer.valueOf(7), db.getProductId("A12"));
        assertEquals(Integer.valueOf(7), db.getProductId("B7"));
        // A1 is part of A12 and STK is part of STK7, yet both give 0. Matching is therefore on
        // whole codes, and 0 means not found.
        assertEquals(Integer.valueOf(0), db.getProductId("A1"));
        assertEquals(Integer.valueOf(0), db.getProductId("STK"));
        assertEquals(Integer.valueOf(0), db.getProductId("UNKNOWN"));
    }

    @Test
    public void suppliersOfAProductFollowTheLinks() {
        // Compared as sets, because the order of the two suppliers is not checked.
        assertEquals(new HashSet<>(Arrays.asList("1|Acme", "2|Bolts Ltd")), new HashSet<>(db.getProductsuppliers(7)));
        assertEquals(Arrays.asList("3|Other"), db.getProductsuppliers(8));
        assertTrue(db.getProductsuppliers(9).isEmpty());
    }

    @Test
    public void emptyTablesRemoveTheirRows() {
        db.emptyProductSuppliersTable();
        assertTrue(db.getProductsuppliers(7).isEmpty());
        assertEquals(Integer.valueOf(7), db.getProductId("STK7"));

        db.addProductSupplier(1, 7);
        db.emptySuppliersTable();
        // Once the suppliers table is emptied, product 7 lists no suppliers, even though its link
        // row was just added back.
        assertTrue(db.getProductsuppliers(7).isEmpty());

        db.emptyProductsTable();
        assertEquals(Integer.valueOf(0), db.getProductId("STK7"));
    }
}
