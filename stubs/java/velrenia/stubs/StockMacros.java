package velrenia.stubs;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The stock side of the office server stand-in: answers every STOCK_* macro of ../shared/SERVER.md from the STOCK
 * schema seeded by stubs/stock-data.sql, doing the work on that data (stock per location received, issued, picked
 * and moved; counts, order-line and pick-list picks, despatches, scan-to-order lines and QC answers stored).
 * OfficeServer calls reply(..) with the connection's schema set to STOCK and sends "<MACRO>" + answer + "[EOM]".
 * "EOF" is the no-match / rejected answer; a rejection (EOF or an error text) rolls back what the macro changed.
 */
public class StockMacros {

    // a rejection: its text is the reply
    static class Refusal extends Exception {
        Refusal(String reply) { super(reply); }
    }

    public static String reply(java.sql.Connection stockDb, String name, java.util.List<byte[]> params) throws Exception {
        // one macro at a time, whichever connection it comes on
        synchronized (StockMacros.class) {
            boolean auto = stockDb.getAutoCommit();
            stockDb.setAutoCommit(false);
            try {
                String answer = answer(stockDb, name, params);
                if (answer.equals("EOF")) stockDb.rollback();
                else stockDb.commit();
                return answer;
            } catch (Refusal r) {
                stockDb.rollback();
                return r.getMessage();
            } catch (Exception e) {
                stockDb.rollback();
                throw e;
            } finally {
                stockDb.setAutoCommit(auto);
            }
        }
    }

    private static String answer(Connection c, String name, List<byte[]> ps) throws Exception {
        String[] p = new String[9];
        for (int i = 1; i < p.length; i++) {
            p[i] = ps.size() >= i && ps.get(i - 1) != null ? new String(ps.get(i - 1), StandardCharsets.UTF_8).trim() : "";
        }
        switch (name) {
            case "STOCK_USERS": {
                String users = one(c, "select listagg('<LOGIN>' || UserCode || '</LOGIN>', '') within group (order by UserCode) from tblUsers");
                return users == null ? "EOF" : "<U>" + users + "</U>";
            }
            case "STOCK_INFO": {
                // type;description;default location;supplier id;supplier name;... (no suppliers: type;description)
                String[] pr = product(c, p[1], "EOF");
                String suppliers = one(c, "select listagg(s.supplierid || ';' || s.company, ';') within group (order by s.supplierid)"
                        + " from tblsuppliers s join tblcostprice cp on cp.supplierref = s.supplierid where cp.productref = ?", pr[0]);
                return pr[2] + ";" + pr[3] + (suppliers == null ? "" : ";" + pr[4] + ";" + suppliers);
            }
            case "STOCK_RECEIVE": {
                String[] pr = product(c, p[3], "EOF");
                String loc = location(c, p[2], "EOF");
                if (one(c, "select 1 from tblcostprice where productref = ? and supplierref = ?", pr[0], n(p[6])) == null) throw new Refusal("EOF");
                int type = n(pr[2]);
                int qty = type == 2 ? 1 : qty(p[4], "EOF");
                String serial = serial(type, p[5], type == 2, "EOF");
                if (type == 2 && one(c, "select 1 from tblstock where productref = ? and serial = ?", pr[0], serial) != null) throw new Refusal("EOF");
                if (type == 3 && serial.isEmpty()) serial = "B" + one(c, "select next value for batchcodes");
                put(c, pr[0], loc, serial, qty);
                log(c, p[1], "RECEIVE", pr[0], null, loc, serial, qty, p[6], null);
                // a batch product answers its batch code, else OK-TOPICK while open order lines want the product
                if (type == 3) return serial;
                return one(c, "select 1 from tblorderlines l join tblorders o on o.orderid = l.orderref"
                        + " where l.productref = ? and l.pickedqty < l.orderqty and o.despatched = 0", pr[0]) == null ? "OK" : "OK-TOPICK";
            }
            case "STOCK_COUNT": {
                // recorded next to what the books hold; the stock itself is left as it is
                String[] pr = product(c, p[3], "EOF");
                String loc = location(c, p[2], "EOF");
                int type = n(pr[2]);
                int qty = type == 2 ? 1 : n(p[4]);
                if (qty < 0) throw new Refusal("EOF");
                String serial = serial(type, p[5], type == 2, "EOF");
                String held = one(c, "select coalesce(sum(qty), 0) from tblstock where productref = ? and location = ? and (serial = ? or ? = 3 and ? = '')",
                        pr[0], loc, serial, type, serial);
                insert(c, "insert into tblcounts(usercode, productref, location, serial, countedqty, systemqty) values(?, ?, ?, ?, ?, ?)",
                        p[1], pr[0], loc, serial, qty, n(held));
                return "OK";
            }
            case "STOCK_CUSTOMERBRANCHES": {
                // id;code;name records joined by |, the first 20 and then [MORE];[MORE];
                List<String[]> branches = rows(c, "select b.branchid, b.branchcode, b.branchname from tblbranches b"
                        + " join tblcustomers cu on cu.customerid = b.customerref where upper(cu.customercode) = upper(?) order by b.branchid", p[1]);
                if (branches.isEmpty()) return "EOF";
                List<String> records = new ArrayList<>();
                for (String[] b : branches.subList(0, Math.min(20, branches.size()))) records.add(String.join(";", b));
                if (branches.size() > 20) records.add("[MORE];[MORE];");
                return String.join("|", records);
            }
            case "STOCK_LOCATIONS": {
                // type;description;total in stock;locations holding it (none: the default location)
                String[] pr = product(c, p[1], "EOF");
                String locs = one(c, "select listagg(location, ';') within group (order by location) from"
                        + " (select location from tblstock where productref = ? group by location having sum(qty) > 0)", pr[0]);
                if (locs == null) locs = pr[4];
                if (locs.isEmpty()) return "EOF";
                return pr[2] + ";" + pr[3] + ";" + one(c, "select coalesce(sum(qty), 0) from tblstock where productref = ?", pr[0]) + ";" + locs;
            }
            case "STOCK_ISSUE": {
                String[] pr = product(c, p[2], "Unknown stock code " + p[2]);
                if (one(c, "select 1 from tblbranches where branchid = ?", n(p[3])) == null) throw new Refusal("Unknown customer branch " + p[3]);
                String loc = location(c, p[4], "Unknown location " + p[4]);
                int type = n(pr[2]);
                String serial = serial(type, p[5], true, "Enter Serial Number");
                int qty = type == 2 ? 1 : qty(p[6], "Invalid quantity " + p[6]);
                take(c, pr[0], loc, serial, qty, "Not enough stock of " + pr[1] + (serial.isEmpty() ? "" : " " + serial) + " at " + loc);
                log(c, p[1], "ISSUE", pr[0], loc, null, serial, qty, p[3], (p[8] + " " + p[7]).trim());
                return "OK";
            }
            case "STOCK_PICK": {
                // P3 a pick id of a pick list, picked from the location P2
                String[] pick = row(c, "select pk.pickid, pk.productref, pk.qty - pk.pickedqty, pk.orderlineref, pr.stocktyperef2"
                        + " from tblpicks pk join tblproducts pr on pr.productid = pk.productref where pk.pickid = ?", p[3]);
                if (pick == null) return "EOF";
                String loc = location(c, p[2], "EOF");
                int type = n(pick[4]);
                String serial = serial(type, p[5], true, "EOF");
                int qty = type == 2 ? 1 : qty(p[4], "EOF");
                if (qty > n(pick[2])) return "EOF";
                take(c, pick[1], loc, serial, qty, "EOF");
                run(c, "update tblpicks set pickedqty = pickedqty + ? where pickid = ?", qty, pick[0]);
                run(c, "update tblorderlines set pickedqty = pickedqty + ? where orderlineid = ?", qty, pick[3]);
                log(c, p[1], "PICK", pick[1], loc, null, serial, qty, pick[0], null);
                return "OK";
            }
            case "STOCK_GET_PICKLISTS": {
                // lists with lines left to pick: id, generated, name, order codes, lines to pick
                String lists = one(c, "select listagg('<PICKLIST><FIELD>' || l.picklistid || '<FIELD>' || l.generated || '<FIELD>' || l.name"
                        + " || '<FIELD>' || (select listagg(distinct o.orderno, ',') within group (order by o.orderno) from tblpicks pk"
                        + " join tblorderlines ol on ol.orderlineid = pk.orderlineref join tblorders o on o.orderid = ol.orderref"
                        + " where pk.picklistref = l.picklistid)"
                        + " || '<FIELD>' || (select count(*) from tblpicks pk where pk.picklistref = l.picklistid and pk.pickedqty < pk.qty), '')"
                        + " within group (order by l.picklistid desc) from tblpicklists l"
                        + " where exists(select 1 from tblpicks pk where pk.picklistref = l.picklistid and pk.pickedqty < pk.qty)");
                return lists == null ? "EOF" : "<PICKLISTS>" + lists + "</PICKLISTS>";
            }
            case "STOCK_GET_PICKLIST": {
                // the list's open picks: pick id, location, stock code, description, qty left
                String picks = one(c, "select listagg('<PICK><FIELD>' || pk.pickid || '<FIELD>' || pk.location || '<FIELD>' || pr.stockcode"
                        + " || '<FIELD>' || pr.description || '<FIELD>' || (pk.qty - pk.pickedqty), '') within group (order by pk.location, pk.pickid)"
                        + " from tblpicks pk join tblproducts pr on pr.productid = pk.productref"
                        + " where pk.picklistref = ? and pk.pickedqty < pk.qty", n(p[1]));
                return picks == null ? "EOF" : "<PICKS>" + picks + "</PICKS>";
            }
            case "STOCK_ORDERLINES_TO_PICK": {
                // total in stock, then the product's open lines of orders not despatched (none: no <PICKRECORDS>)
                String[] pr = product(c, p[1], "EOF");
                String lines = one(c, "select listagg('<RECORD><FIELD>' || l.orderlineid || '<FIELD>' || cu.name || '<FIELD>' || o.orderno"
                        + " || '<FIELD>' || coalesce(o.shipdate || '', '') || '<FIELD>' || coalesce(o.deliverydate || '', '')"
                        + " || '<FIELD>' || coalesce(o.pickupdate || '', '') || '<FIELD>' || coalesce(o.reference, '')"
                        + " || '<FIELD>' || l.orderqty || '<FIELD>' || l.pickedqty, '') within group (order by l.orderlineid desc)"
                        + " from tblorderlines l join tblorders o on o.orderid = l.orderref join tblcustomers cu on cu.customerid = o.customerref"
                        + " where l.productref = ? and l.pickedqty < l.orderqty and o.despatched = 0", pr[0]);
                return "<TS>" + one(c, "select coalesce(sum(qty), 0) from tblstock where productref = ?", pr[0]) + "</TS>"
                        + (lines == null ? "" : "<PICKRECORDS>" + lines + "</PICKRECORDS>");
            }
            case "STOCK_PICK_ORDERLINE": {
                // picks P3 of the line P2 from whatever locations hold the product
                String[] line = row(c, "select l.productref, l.orderqty - l.pickedqty from tblorderlines l join tblorders o on o.orderid = l.orderref"
                        + " where l.orderlineid = ? and o.despatched = 0", n(p[2]));
                if (line == null) return "EOF";
                int qty = qty(p[3], "EOF");
                if (qty > n(line[1])) return "EOF";
                int left = qty;
                for (String[] s : rows(c, "select location, serial, qty from tblstock where productref = ? order by location, serial", line[0])) {
                    int part = Math.min(left, n(s[2]));
                    if (part <= 0) continue;
                    take(c, line[0], s[0], s[1], part, "EOF");
                    log(c, p[1], "PICKORDERLINE", line[0], s[0], null, s[1], part, p[2], null);
                    left -= part;
                }
                if (left > 0) throw new Refusal("EOF");
                run(c, "update tblorderlines set pickedqty = pickedqty + ? where orderlineid = ?", qty, n(p[2]));
                return "OK";
            }
            case "STOCK_QC_TESTS": {
                // P2 a serial number / batch code (in stock or moved before) or an order number
                String key = p[2];
                String products = "select productref from tblstock where serial = ? and serial <> ''"
                        + " union select productref from tbltransactions where serial = ? and serial <> ''"
                        + " union select l.productref from tblorderlines l join tblorders o on o.orderid = l.orderref where upper(o.orderno) = upper(?)";
                if (one(c, products, key, key, key) == null
                        && one(c, "select 1 from tblorders where upper(orderno) = upper(?)", key) == null) return "EOF";
                String tests = one(c, "select listagg(testid || ';' || testname, ';') within group (order by testid) from tblqctests"
                        + " where productref in (" + products + ")", key, key, key);
                return tests == null ? "" : tests;
            }
            case "STOCK_QC_QUESTIONS": {
                // ref;text;type joined by |; type 1 adds id;text;score;pass per answer, type 2 unit;-;from;to
                if (one(c, "select 1 from tblqctests where testid = ?", n(p[1])) == null) return "EOF";
                String questions = one(c, "select listagg(q.questionref || ';' || q.questiontext || ';' || q.questiontype || case q.questiontype"
                        + " when 1 then coalesce((select ';' || listagg(a.answerid || ';' || a.answertext || ';' || a.score || ';' || a.pass, ';')"
                        + " within group (order by a.answerid) from tblqcanswers a where a.questionref = q.questionref), '')"
                        + " when 2 then ';' || coalesce(q.unit, '-') || ';-;' || q.rangefrom || ';' || q.rangeto else '' end, '|')"
                        + " within group (order by q.sortorder) from tblqcquestions q where q.testref = ?", n(p[1]));
                return questions == null ? "" : questions;
            }
            case "STOCK_QC_ANSWER": {
                String[] q = row(c, "select questiontype, rangefrom, rangeto from tblqcquestions where questionref = ? and testref = ?", n(p[2]), n(p[5]));
                if (q == null || p[1].isEmpty()) return "EOF";
                int type = n(q[0]);
                if (type == 1 && one(c, "select 1 from tblqcanswers where answerid = ? and questionref = ?", n(p[3]), n(p[2])) == null) return "EOF";
                if (type == 2 && (n(p[6]) < n(q[1]) || n(p[6]) >= n(q[2]))) return "EOF";
                byte[] photo = type == 4 && ps.size() >= 7 ? ps.get(6) : null;
                if (type == 4 && (photo == null || photo.length == 0)) return "EOF";
                insert(c, "insert into tblqcresults(serial, testref, questionref, answerref, answertext, answervalue, photo) values(?, ?, ?, ?, ?, ?, ?)",
                        p[1], n(p[5]), n(p[2]), type == 1 ? n(p[3]) : null, p[4], type == 2 ? p[6] : null, photo);
                return "OK";
            }
            case "STOCK_SCAN_TO_ORDER_NEW": {
                if (p[1].isEmpty()) return "EOF";
                return String.valueOf(insert(c, "insert into tblscanorders(description) values(?)", p[1]));
            }
            case "STOCK_SCAN_TO_ORDER_ITEM": {
                // code;description;price;order line id (a product without price: code;description, nothing stored)
                if (one(c, "select 1 from tblscanorders where scanorderid = ?", n(p[1])) == null) return "EOF";
                String[] pr = product(c, p[2], "EOF");
                String price = one(c, "select sellprice from tblproducts where productid = ?", pr[0]);
                if (price == null) return pr[1] + ";" + pr[3];
                int qty = qty(p[3], "EOF");
                long line = insert(c, "insert into tblscanorderlines(scanorderref, productref, qty, price) values(?, ?, ?, ?)", n(p[1]), pr[0], qty, price);
                return pr[1] + ";" + pr[3] + ";" + price + ";" + line;
            }
            case "STOCK_SCAN_TO_ORDER_REMOVE_ITEM": {
                return run(c, "delete from tblscanorderlines where lineid = ?", n(p[1])) == 0 ? "EOF" : "OK";
            }
            case "STOCK_MOVE": {
                String[] pr = product(c, p[3], "EOF");
                String from = location(c, p[2], "EOF");
                String to = location(c, p[6], "EOF");
                if (from.equals(to)) return "EOF";
                int type = n(pr[2]);
                String serial = serial(type, p[5], true, "EOF");
                int qty = type == 2 ? 1 : qty(p[4], "EOF");
                take(c, pr[0], from, serial, qty, "EOF");
                put(c, pr[0], to, serial, qty);
                log(c, p[1], "MOVE", pr[0], from, to, serial, qty, null, null);
                return "OK";
            }
            case "STOCK_DESPATCH": {
                String order = one(c, "select orderid from tblorders where upper(orderno) = upper(?) and despatched = 0", p[2]);
                if (order == null) return "EOF";
                run(c, "update tblorders set despatched = 1, despatchedby = ?, despatchedat = current_timestamp where orderid = ?", p[1], n(order));
                log(c, p[1], "DESPATCH", null, null, null, null, null, p[2].toUpperCase(), null);
                return "OK";
            }
            default:
                return "EOF";
        }
    }

    // [productid, stockcode, type, description, default location] of a stock code, supplier code or barcode
    private static String[] product(Connection c, String code, String refusal) throws Exception {
        String like = "%," + code.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + ",%";
        String[] pr = row(c, "select productid, stockcode, stocktyperef2, description, coalesce(defaultlocation, '') from tblproducts p"
                + " where upper(stockcode) = upper(?) or upper(suppliercode) like upper(?)"
                + " or exists(select 1 from tblbarcodes b where b.productref = p.productid and b.barcode = ?)"
                + " order by case when upper(stockcode) = upper(?) then 0 else 1 end", code, like, code, code);
        if (pr == null || code.isEmpty()) throw new Refusal(refusal);
        return pr;
    }

    // the location as stored, whatever its case
    private static String location(Connection c, String location, String refusal) throws Exception {
        String loc = one(c, "select location from tbllocations where upper(location) = upper(?)", location);
        if (loc == null) throw new Refusal(refusal);
        return loc;
    }

    // the serial / batch code kept with the stock: '' for quantity stock, "-" counts as none
    private static String serial(int type, String serial, boolean required, String refusal) throws Refusal {
        if (type == 1 || serial.equals("-")) serial = "";
        if (type != 1 && required && serial.isEmpty()) throw new Refusal(refusal);
        return serial;
    }

    private static int qty(String s, String refusal) throws Refusal {
        if (n(s) < 1) throw new Refusal(refusal);
        return n(s);
    }

    // a whole number, -1 when it is none
    private static int n(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static void take(Connection c, Object product, String loc, String serial, int qty, String refusal) throws Exception {
        if (run(c, "update tblstock set qty = qty - ? where productref = ? and location = ? and serial = ? and qty >= ?",
                qty, product, loc, serial, qty) == 0) throw new Refusal(refusal);
        run(c, "delete from tblstock where qty <= 0");
    }

    private static void put(Connection c, Object product, String loc, String serial, int qty) throws Exception {
        if (run(c, "update tblstock set qty = qty + ? where productref = ? and location = ? and serial = ?", qty, product, loc, serial) == 0) {
            insert(c, "insert into tblstock(productref, location, serial, qty) values(?, ?, ?, ?)", product, loc, serial, qty);
        }
    }

    private static void log(Connection c, String user, String type, Object product, String loc, String newloc, String serial,
                            Integer qty, String ref, String note) throws Exception {
        insert(c, "insert into tbltransactions(usercode, transtype, productref, location, newloc, serial, qty, ref, note)"
                + " values(?, ?, ?, ?, ?, ?, ?, ?, ?)", user, type, product, loc, newloc, serial, qty, ref, note);
    }

    private static PreparedStatement prepare(Connection c, String sql, int keys, Object... args) throws Exception {
        PreparedStatement st = c.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
        return st;
    }

    private static List<String[]> rows(Connection c, String sql, Object... args) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement st = prepare(c, sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    private static String[] row(Connection c, String sql, Object... args) throws Exception {
        List<String[]> rows = rows(c, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // the first column of the first row, null when there is none
    private static String one(Connection c, String sql, Object... args) throws Exception {
        String[] row = row(c, sql, args);
        return row == null ? null : row[0];
    }

    private static int run(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement st = prepare(c, sql, Statement.NO_GENERATED_KEYS, args)) {
            return st.executeUpdate();
        }
    }

    // runs an insert and gives the generated key (0 without one)
    private static long insert(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement st = prepare(c, sql, Statement.RETURN_GENERATED_KEYS, args); ResultSet rs = executed(st)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    private static ResultSet executed(PreparedStatement st) throws Exception {
        st.executeUpdate();
        return st.getGeneratedKeys();
    }
}
