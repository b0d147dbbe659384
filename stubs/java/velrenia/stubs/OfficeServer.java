/*
 * Serves two protocols over one in-memory H2 database, which the constructor seeds from SQL
 * scripts before listening; callers use start and finish with stop. A loopback TCP listener hands
 * each accepted socket to a daemon worker, which reads up to the closing macro marker, splits the
 * numbered parameters as raw bytes and routes STOCK_ names to StockMacros and the rest to locator
 * handlers. Locator actions, whether realtime or fired through UploadTrigger, go through
 * locatorAction, which checks the user, the item and the target and then records a history row
 * with the result. desktopSession runs a framed exchange over any pair of streams, holding one
 * connection and one recordset at a time, sending records in chunks of at most 95 characters, and
 * storing uploaded files, running SQL uploads line by line.
 */
package velrenia.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The office server stub: a small working stand-in for Pass's office server, which can't be had.
 * It keeps real data in an in-memory H2 database seeded from stubs/office-data.sql (schemas LOCATOR
 * and STOCKCHECK) and stubs/stock-data.sql (schema STOCK), and has the server's two faces:
 * - the realtime TCP server on 127.0.0.1: one request "<MACRO><N>NAME</N><P1>..</P1>..</MACRO>[EOM]\r"
 *   and one reply line "<MACRO>...[EOM]" per connection. PING and LOCATOR_* are done here against
 *   schema LOCATOR, STOCK_* by StockMacros against schema STOCK;
 * - the Bluetooth desktop session (Plink frames 0x01[SOM]message[EOM], file blocks [SOM]<n>..[EOM])
 *   over any pair of streams, running the app's batch queries and uploaded SQL lines on H2.
 * See ../shared/SERVER.md. Started in-process with start(port) by the stand-in phone and tests, or
 * standalone with main (port 6380 or args[0]).
 */
public class OfficeServer {

    private static final AtomicInteger instances = new AtomicInteger(0);
    private static final byte[] REQUEST_END = "</MACRO>[EOM]\r".getBytes(StandardCharsets.ISO_8859_1);
    private static final String BANNER = "CBDO FUSION SERVER VER 1.0 (Pass office server stub)";
    // a record goes to the phone in chunks of at most this many characters
    private static final int CHUNK = 95;

    private final String url;
    private final int port;
    private final File uploadDir;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "office-server");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket listener;

    private OfficeServer(int port) throws Exception {
        url = "jdbc:h2:mem:office" + instances.incrementAndGet() + "_" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        // keep the first connection open while seeding, then the database lives on by DB_CLOSE_DELAY
        try (Connection c = db()) {
            runScript(c, new File("stubs", "office-data.sql"));
        }
        File stock = new File("stubs", "stock-data.sql");
        if (stock.exists()) {
            try (Connection c = db()) {
                runScript(c, stock);
            }
        }
        uploadDir = Files.createTempDirectory("pass-office-uploads").toFile();
        listener = listen(port);
        this.port = listener.getLocalPort();
    }

    /** Starts a server with a fresh database, listening on 127.0.0.1:port (0 = any free port). */
    public static OfficeServer start(int port) throws Exception {
        return new OfficeServer(port);
    }

    public int getPort() {
        return port;
    }

    /** Where the files uploaded by desktop sessions are kept (a repeated name gets ".2", ".3"...). */
    public File getUploadDir() {
        return uploadDir;
    }

    /** A new connection to the database (schemas LOCATOR, STOCK, STOCKCHECK). */
    public Connection db() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Off: the listening socket closes, so connections are refused. On: listens again on the same port. */
    public synchronized void setAnswering(boolean on) throws IOException {
        if (on && listener == null) {
            listener = listen(port);
        } else if (!on && listener != null) {
            listener.close();
            listener = null;
        }
    }

    /** Stops listening and shuts the database down. */
    public void stop() {
        try {
            setAnswering(false);
        } catch (IOException e) {
        }
        workers.shutdownNow();
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        OfficeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6380);
        System.out.println("Office server stub listening on 127.0.0.1:" + server.getPort()
                + " (realtime), uploads kept in " + server.getUploadDir() + " - Ctrl+C stops it");
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void runScript(Connection c, File script) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")) {
            ps.setString(1, script.getAbsolutePath());
            ps.execute();
        }
    }

    private ServerSocket listen(int onPort) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort));
        workers.execute(() -> {
            while (!s.isClosed()) {
                try {
                    Socket sock = s.accept();
                    workers.execute(() -> answer(sock));
                } catch (IOException e) {
                    // closed by setAnswering(false) or stop()
                }
            }
        });
        return s;
    }

    //----- realtime

    private void answer(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(60000);
            byte[] request = readRequest(new BufferedInputStream(s.getInputStream()));
            String reply;
            try {
                reply = handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                reply = "EOF";
            }
            OutputStream out = s.getOutputStream();
            out.write(("<MACRO>" + reply + "[EOM]\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the phone went away
        }
    }

    // reads bytes up to the final "</MACRO>[EOM]\r" (a JPEG may be inside the last parameter) or the end of the stream
    private static byte[] readRequest(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int len = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (len == buf.length) buf = Arrays.copyOf(buf, len * 2);
            buf[len++] = (byte) b;
            if (len >= REQUEST_END.length && b == '\r'
                    && Arrays.equals(buf, len - REQUEST_END.length, len, REQUEST_END, 0, REQUEST_END.length)) {
                break;
            }
        }
        return Arrays.copyOf(buf, len);
    }

    /** The reply text between "<MACRO>" and "[EOM]" for one request. */
    String handle(byte[] request) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string positions are byte positions
        String s = new String(request, StandardCharsets.ISO_8859_1);
        int n1 = s.indexOf("<N>");
        int n2 = s.indexOf("</N>");
        if (n1 < 0 || n2 < n1) return "EOF";
        String name = s.substring(n1 + 3, n2);
        int bodyEnd = s.lastIndexOf("</MACRO>");
        if (bodyEnd < 0) bodyEnd = s.length();
        List<byte[]> params = new ArrayList<>();
        int pos = n2 + 4;
        for (int k = 1; s.startsWith("<P" + k + ">", pos); k++) {
            int start = pos + ("<P" + k + ">").length();
            int end = s.indexOf("</P" + k + "><P" + (k + 1) + ">", start);
            if (end < 0) end = s.lastIndexOf("</P" + k + ">", bodyEnd);
            if (end < start) break;
            params.add(Arrays.copyOfRange(request, start, end));
            pos = end + ("</P" + k + ">").length();
        }

        if (name.startsWith("STOCK_")) {
            try (Connection c = db()) {
                c.setSchema("STOCK");
                return StockMacros.reply(c, name, params);
            }
        }
        try (Connection c = db()) {
            c.setSchema("LOCATOR");
            switch (name) {
                case "PING":
                    return ping(c);
                case "LOCATOR_USERS":
                    return users(c);
                case "LOCATOR_FINDTAG":
                    return "<FINDTAG>" + findTag(c, text(params, 0));
                case "LOCATOR_DELIVER":
                    return locatorAction(c, "realtime", now(), "issueo", text(params, 2), text(params, 1), "", "", text(params, 3));
                case "LOCATOR_RETURNK":
                    return locatorAction(c, "realtime", now(), "returnk", text(params, 2), text(params, 1), "", "", text(params, 3));
                case "LOCATOR_MOVE":
                    return locatorAction(c, "realtime", now(), "move", text(params, 2), text(params, 1), text(params, 0), "", "");
                case "LOCATOR_AUDIT":
                    return locatorAction(c, "realtime", now(), "audit", text(params, 2), text(params, 1), text(params, 0), "", "");
                case "LOCATOR_ISSUEK":
                    return locatorAction(c, "realtime", now(), "issuek", text(params, 2), text(params, 1), "", text(params, 0), "");
                case "LOCATOR_IMGS":
                    return saveImage(c, text(params, 0), text(params, 1), text(params, 2), params.size() > 3 ? params.get(3) : new byte[0]);
                default:
                    return "EOF";
            }
        }
    }

    private static String text(List<byte[]> params, int i) {
        return i < params.size() ? new String(params.get(i), StandardCharsets.UTF_8).trim() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String ping(Connection c) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_TIMESTAMP(0)")) {
            rs.next();
            return BANNER + " " + rs.getString(1);
        }
    }

    private static String users(Connection c) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT UserCode FROM LOCATOR.tblUsers ORDER BY UserCode")) {
            while (rs.next()) {
                sb.append("<LOGIN>").append(xml(rs.getString(1))).append("</LOGIN>");
            }
        }
        return sb.length() == 0 ? "EOF" : "<U>" + sb + "</U>";
    }

    private static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String findTag(Connection c, String tag) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT FirstName, LastName FROM LOCATOR.tblkeepers WHERE nfctag = ?")) {
            ps.setString(1, tag);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "EOF";
                return (nz(rs.getString(1)) + " " + nz(rs.getString(2))).trim();
            }
        }
    }

    private static String saveImage(Connection c, String fileName, String items, String signedFor, byte[] jpeg) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO LOCATOR.tblimages(DT, FileName, Items, SignedFor, Image) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, now());
            ps.setString(2, fileName);
            ps.setString(3, items);
            ps.setString(4, signedFor);
            ps.setBytes(5, jpeg);
            ps.executeUpdate();
        }
        return "OK";
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    private static boolean exists(Connection c, String sql, String value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void update(Connection c, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /**
     * One Mailroom / Locator action, realtime or from an uploaded sqlout line; at is the app's
     * action code (issueo = deliver, move, audit, issuek, returnk, tag). Changes the item (or the
     * keeper's tag), writes tblhistory and answers OK, INVALIDITEM, INVALIDLOCATION, INVALIDKEEPER
     * or EOF (unknown user, condition or action).
     */
    static String locatorAction(Connection c, String source, String dt, String at, String user, String item,
                                String location, String keeper, String condition) throws SQLException {
        String result = "OK";
        if (!exists(c, "SELECT 1 FROM LOCATOR.tblUsers WHERE UserCode = ?", user)) {
            result = "EOF";
        } else if (at.equals("tag")) {
            // item is the tag number, keeper the keeper code; a tag belongs to one keeper
            if (!exists(c, "SELECT 1 FROM LOCATOR.tblkeepers WHERE KeeperCode = ?", keeper)) {
                result = "INVALIDKEEPER";
            } else {
                update(c, "UPDATE LOCATOR.tblkeepers SET nfctag = NULL, batchsynccounter = NEXT VALUE FOR LOCATOR.keepersync"
                        + " WHERE nfctag = ? AND KeeperCode <> ?", item, keeper);
                update(c, "UPDATE LOCATOR.tblkeepers SET nfctag = ?, batchsynccounter = NEXT VALUE FOR LOCATOR.keepersync"
                        + " WHERE KeeperCode = ?", item, keeper);
            }
        } else if (!exists(c, "SELECT 1 FROM LOCATOR.tblitems WHERE ItemCode = ?", item)) {
            result = "INVALIDITEM";
        } else {
            String set = "LastUser = ?, LastDT = ? WHERE ItemCode = ?";
            switch (at) {
                case "issueo":
                case "returnk":
                    if (!exists(c, "SELECT 1 FROM LOCATOR.tblitemconditions WHERE itemcondition = ?", condition)) {
                        result = "EOF";
                    } else if (at.equals("issueo")) {
                        update(c, "UPDATE LOCATOR.tblitems SET Status = 'DELIVERED', ItemCondition = ?, " + set, condition, user, dt, item);
                    } else {
                        update(c, "UPDATE LOCATOR.tblitems SET Status = 'RETURNED', KeeperCode = NULL, ItemCondition = ?, " + set, condition, user, dt, item);
                    }
                    break;
                case "move":
                case "audit":
                    if (!exists(c, "SELECT 1 FROM LOCATOR.tbllocations WHERE LocationCode = ?", location)) {
                        result = "INVALIDLOCATION";
                    } else if (at.equals("move")) {
                        update(c, "UPDATE LOCATOR.tblitems SET Status = 'AT LOCATION', LocationCode = ?, KeeperCode = NULL, " + set, location, user, dt, item);
                    } else {
                        update(c, "UPDATE LOCATOR.tblitems SET LocationCode = ?, AuditDT = ?, " + set, location, dt, user, dt, item);
                    }
                    break;
                case "issuek":
                    if (!exists(c, "SELECT 1 FROM LOCATOR.tblkeepers WHERE KeeperCode = ?", keeper)) {
                        result = "INVALIDKEEPER";
                    } else {
                        update(c, "UPDATE LOCATOR.tblitems SET Status = 'ISSUED', KeeperCode = ?, " + set, keeper, user, dt, item);
                    }
                    break;
                default:
                    result = "EOF";
            }
        }
        update(c, "INSERT INTO LOCATOR.tblhistory(DT, Source, UC, AT, IC, LC, IK, Icon, Result) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                dt, source, user, at, item, location, keeper, condition, result);
        return result;
    }

    /**
     * Carries out each line inserted into LOCATOR.tblupload (an uploaded sqlout line) and stores
     * the answer in its Result column. Columns: DT, UC, AT, IC, LC, Icon, IO, IK, Result, UploadID.
     */
    public static class UploadTrigger implements org.h2.api.Trigger {
        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            String at = str(newRow[2]);
            String keeper = at.equals("tag") ? str(newRow[6]) : str(newRow[7]);
            newRow[8] = locatorAction(c, "batch", str(newRow[0]), at, str(newRow[1]), str(newRow[3]), str(newRow[4]),
                    keeper, str(newRow[5]));
        }

        private static String str(Object v) {
            return v == null ? "" : v.toString().trim();
        }
    }

    //----- the Bluetooth desktop session

    /**
     * Runs one desktop session on the calling thread: reads the app's frames from fromApp and
     * answers each on toApp, until <BYE> is answered or the stream ends.
     */
    public void desktopSession(InputStream fromApp, OutputStream toApp) throws IOException, SQLException {
        InputStream in = new BufferedInputStream(fromApp);
        Connection conn = null;
        Statement query = null;
        ResultSet records = null;
        String rest = "";
        String fileName = null;
        boolean fileIsSql = false;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try {
            while (true) {
                int first = in.read();
                if (first == -1) return;
                if (first == '[') {
                    // a file block: [SOM]<n> + n bytes + [EOM]
                    if (!expect(in, "SOM]<")) return;
                    int n = 0;
                    int b;
                    while ((b = in.read()) != '>') {
                        if (b < '0' || b > '9') return;
                        n = n * 10 + (b - '0');
                    }
                    byte[] block = in.readNBytes(n);
                    if (block.length < n || !expect(in, "[EOM]")) return;
                    file.write(block);
                    if (n == 512) {
                        send(toApp, "<DATA?>");
                    } else {
                        File stored = store(fileName == null ? "unnamed.bin" : fileName, file.toByteArray());
                        if (fileIsSql && conn != null) runSqlLines(conn, stored);
                        fileName = null;
                        file.reset();
                        send(toApp, "<PUTBINARY RESPONSE><FILE RECEIVED OK>");
                    }
                    continue;
                }
                if (first != 0x01 || !expect(in, "[SOM]")) continue;
                String msg = readToEom(in);
                if (msg == null) return;

                if (msg.contains("<CONNECT>")) {
                    send(toApp, BANNER);
                } else if (msg.startsWith("<SQL_O>")) {
                    String schema = schemaOf(msg.substring("<SQL_O>".length()));
                    if (conn != null) conn.close();
                    conn = db();
                    try {
                        conn.setSchema(schema);
                        send(toApp, "<SQL OPEN RESPONSE><CONNECTION REQUEST OK>");
                    } catch (SQLException e) {
                        send(toApp, "<SQL OPEN RESPONSE><CONNECTION REQUEST FAILED>");
                    }
                } else if (msg.startsWith("<SQL_R>")) {
                    if (query != null) query.close();
                    rest = "";
                    try {
                        query = conn.createStatement();
                        records = query.executeQuery(lengthText(msg, "<SQL_R><1><"));
                        send(toApp, "<SQL RECORDSET RESPONSE><1><OPEN OK>");
                    } catch (Exception e) {
                        records = null;
                        send(toApp, "<SQL RECORDSET RESPONSE><1><OPEN FAILED " + String.valueOf(e.getMessage()).replace("\n", " ") + ">");
                    }
                } else if (msg.startsWith("<SQL_D>")) {
                    if (records != null && records.next()) {
                        StringBuilder record = new StringBuilder();
                        for (int i = 1; i <= records.getMetaData().getColumnCount(); i++) {
                            record.append(nz(records.getString(i))).append('|');
                        }
                        rest = record.toString();
                        rest = sendChunk(toApp, rest);
                    } else {
                        send(toApp, "<SQL_DR><1><EOF>");
                    }
                } else if (msg.startsWith("<SQL DATA NEXT BLOCK>")) {
                    rest = sendChunk(toApp, rest);
                } else if (msg.startsWith("<SQL_RC>")) {
                    if (query != null) query.close();
                    query = null;
                    records = null;
                    send(toApp, "<SQL RECORDSET CLOSE RESPONSE><1><CLOSE OK>");
                } else if (msg.startsWith("<SQL_E>")) {
                    // the stock check row as the app sends it: 'barcode','code',weight,qty,'time'
                    try (Statement st = conn.createStatement()) {
                        st.executeUpdate("INSERT INTO tblstockcheck(Barcode, StockCode, Weight, Quantity, ScanTime) VALUES ("
                                + lengthText(msg, "<SQL_E><1><") + ")");
                        send(toApp, "<SQL EXEC RESPONSE><1><EXEC OK>");
                    } catch (Exception e) {
                        send(toApp, "<SQL EXEC RESPONSE><1><EXEC FAILED " + String.valueOf(e.getMessage()).replace("\n", " ") + ">");
                    }
                } else if (msg.startsWith("<PUTB>")) {
                    // <PUTB><U><name> (SQL lines to run) or <PUTB><O><name> (kept only)
                    fileIsSql = msg.startsWith("<PUTB><U>");
                    String name = msg.substring("<PUTB><U><".length());
                    if (name.endsWith(">")) name = name.substring(0, name.length() - 1);
                    fileName = new File(name).getName();
                    file.reset();
                    send(toApp, "<PUTBINARY RESPONSE><FILE REQUEST OK>");
                } else if (msg.startsWith("<BYE>")) {
                    send(toApp, "<SEE YOU LATER>");
                    return;
                } else {
                    send(toApp, "<UNKNOWN REQUEST>");
                }
            }
        } finally {
            if (conn != null) conn.close();
        }
    }

    // the database name of <SQL_O> -> schema
    private static String schemaOf(String name) {
        if (name.contains("TO_PDA_LOCATOR")) return "LOCATOR";
        if (name.contains("DSN=Stockcheck")) return "STOCKCHECK";
        if (name.equals("<STOCK>")) return "STOCK";
        return name;
    }

    // "<SQL_R><1><len>text" -> text (len characters of it)
    private static String lengthText(String msg, String head) {
        int close = msg.indexOf('>', head.length());
        int len = Integer.parseInt(msg.substring(head.length(), close));
        String text = msg.substring(close + 1);
        return text.length() > len ? text.substring(0, len) : text;
    }

    // sends "<SQL_DR><1><len>chunk" with the next at most 95 characters, returns what is left
    private static String sendChunk(OutputStream out, String rest) throws IOException {
        String chunk = rest.length() > CHUNK ? rest.substring(0, CHUNK) : rest;
        send(out, "<SQL_DR><1><" + chunk.length() + ">" + chunk);
        return rest.substring(chunk.length());
    }

    private static void send(OutputStream out, String message) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.write(("[SOM]" + message + "[EOM]").getBytes(StandardCharsets.ISO_8859_1));
        out.write(frame.toByteArray());
        out.flush();
    }

    private static boolean expect(InputStream in, String text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            if (in.read() != text.charAt(i)) return false;
        }
        return true;
    }

    private static String readToEom(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            sb.append((char) b);
            if (b == ']' && sb.length() >= 5 && sb.substring(sb.length() - 5).equals("[EOM]")) {
                return sb.substring(0, sb.length() - 5);
            }
        }
        return null;
    }

    private synchronized File store(String name, byte[] data) throws IOException {
        File f = new File(uploadDir, name);
        for (int i = 2; f.exists(); i++) f = new File(uploadDir, name + "." + i);
        Files.write(f.toPath(), data);
        return f;
    }

    // runs each line of an uploaded sqlout file on the open database; a failing line is reported and skipped
    private static void runSqlLines(Connection conn, File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            try (Statement st = conn.createStatement()) {
                st.execute(line);
            } catch (SQLException e) {
                System.err.println("office server stub: " + f.getName() + ": " + e.getMessage());
            }
        }
    }
}
