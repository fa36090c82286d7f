// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything the stand-in knows: the reference tables read from the data folder and what the
 * exchanges changed, kept under the store folder (host id, sessions, received documents, new
 * clients, message statuses, client coordinates, photos, error logs, tracks, push tokens), so a
 * restarted server goes on from the same state.
 */
final class ServerState {
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?}");

    final Path dataDir;
    final Path storeDir;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final String hostId;
    private final SecureRandom random = new SecureRandom();

    /** Session ids issued by TranData GetSessionId: id to device id. */
    private final Map<String, String> issuedSessions = new HashMap<>();
    /** Accepted documents: "<device>|<prefix>|<doc id>" to the answer given. */
    private final Map<String, String> acceptedDocs = new HashMap<>();
    /** Sold quantities of accepted Invoice documents: "<client>|<good>" to count. */
    private final Map<String, Double> sales = new HashMap<>();
    private int documentCounter;
    private int newClientCounter;

    ServerState(Path dataDir, Path storeDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.storeDir = storeDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(this.dataDir))
            throw new IOException("data folder not found: " + this.dataDir);
        Files.createDirectories(this.storeDir.resolve("state"));
        Files.createDirectories(this.storeDir.resolve("documents"));
        Files.createDirectories(this.storeDir.resolve("photos"));
        loadTables();
        hostId = loadHostId();
        loadState();
    }

    // ------------------------------------------------------------------ tables

    private void loadTables() throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.tsv")) {
            List<Path> sorted = new ArrayList<>();
            files.forEach(sorted::add);
            sorted.sort(null);
            for (Path f : sorted) {
                String name = f.getFileName().toString();
                name = name.substring(0, name.length() - 4);
                tables.put(name, Table.load(name, f));
            }
        }
        for (String required : new String[] {"Clients", "Goods", "Firms", "Settings"})
            if (!tables.containsKey(required))
                throw new IOException("data folder " + dataDir + " has no " + required + ".tsv");
    }

    Table table(String name) {
        return tables.get(name);
    }

    String setting(String id, String def) {
        Table t = tables.get("Settings");
        String[] r = t == null ? null : t.find("ID", id);
        return r == null ? def : t.get(r, "Value");
    }

    /**
     * The rows of a table as the client reads them: fields in the given column order, tabs and
     * line breaks inside a field sent as \u001F and \u001E. For the 5.4 Goods the group (Parent)
     * and the rest (Rest) are computed from GoodGroupAssign and GoodRests.
     */
    List<String> wireRows(String tableName, List<String> columns) {
        Table t = tables.get(tableName);
        List<String> out = new ArrayList<>();
        if (t == null)
            return out;
        for (String[] row : t.rows())
            out.add(wireRow(t, row, columns));
        return out;
    }

    String wireRow(Table t, String[] row, List<String> columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0)
                sb.append('\t');
            String col = columns.get(i);
            String value;
            if (t.col(col) >= 0)
                value = t.get(row, col);
            else if (t.name.equals("Goods") && col.equals("Parent"))
                value = firstGroupOf(t.get(row, "ID"));
            else if (t.name.equals("Goods") && col.equals("Rest"))
                value = num(totalRest(t.get(row, "ID"), null, null));
            else
                value = "";
            if (value.isEmpty() && col.equals("Extra") && (t.name.equals("Goods") || t.name.equals("Clients")))
                value = searchText(t, row);
            sb.append(wireField(resolveDates(value)));
        }
        return sb.toString();
    }

    /**
     * The search text the lists look goods and clients up by (Extra, when the data leaves it
     * empty): code, name, full or official name and, for a client, the INN, in lower case.
     */
    static String searchText(Table t, String[] row) {
        StringBuilder sb = new StringBuilder();
        for (String col : new String[] {"ID", "DESCR", "FullName", "OfficialName", "INN"}) {
            String v = t.get(row, col);
            if (!v.isEmpty())
                sb.append(sb.length() > 0 ? " " : "").append(v);
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    static String wireField(String value) {
        return value.replace("\r\n", "\u001E").replace("\n", "\u001E").replace("\t", "\u001F");
    }

    /** "{today}", "{today+N}", "{today-N}" in data files become the date dd.MM.yyyy. */
    static String resolveDates(String value) {
        if (value.indexOf('{') < 0)
            return value;
        Matcher m = TODAY.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            if (m.group(1) != null)
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
            m.appendReplacement(sb, new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(c.getTime()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Service.tsv: DefaultPriceType, GpsScanMinutes, GpsSendMinutes, NoDocNumbersOnPrint. */
    String service(String column, String def) {
        Table t = tables.get("Service");
        if (t == null || t.rows().isEmpty() || t.col(column) < 0)
            return def;
        String v = t.get(t.rows().get(0), column);
        return v.isEmpty() ? def : v;
    }

    String defaultPriceType() {
        return service("DefaultPriceType", "");
    }

    /** The first firm of Firms (new clients are attached to it). */
    String defaultFirm() {
        Table t = tables.get("Firms");
        List<String[]> rows = t.rows();
        return rows.isEmpty() ? "" : t.get(rows.get(0), "ID");
    }

    String firstGroupOf(String good) {
        Table a = tables.get("GoodGroupAssign");
        String[] r = a == null ? null : a.find("Good", good);
        return r == null ? "" : a.get(r, "GoodGroup");
    }

    /** Sum of GoodRests.Rest of a good, optionally for one firm and one storage. */
    double totalRest(String good, String firm, String storage) {
        Table rests = tables.get("GoodRests");
        double sum = 0;
        if (rests == null)
            return 0;
        for (String[] r : rests.rows()) {
            if (!rests.get(r, "Good").equals(good))
                continue;
            if (firm != null && !firm.isEmpty() && !rests.get(r, "Firm").equals(firm))
                continue;
            if (storage != null && !storage.isEmpty() && !rests.get(r, "Storage").equals(storage))
                continue;
            sum += parseNum(rests.get(r, "Rest"));
        }
        return sum;
    }

    static double parseNum(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number as the client parses it: "." as the decimal point, no needless zeros. */
    static String num(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        String s = String.format(Locale.ROOT, "%.5f", v);
        while (s.endsWith("0"))
            s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    boolean exists(String tableName, String id) {
        Table t = tables.get(tableName);
        return t != null && id != null && !id.isEmpty() && t.find("ID", id) != null;
    }

    // ------------------------------------------------------------------ persistent state

    private String loadHostId() throws IOException {
        Path f = storeDir.resolve("state/host-id.txt");
        if (Files.exists(f)) {
            String id = new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim();
            if (!id.isEmpty())
                return id;
        }
        String id = "STUBHOST-" + hex(6);
        Files.write(f, id.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    String hostId() {
        return hostId;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private List<String[]> readState(String file) throws IOException {
        Path f = storeDir.resolve("state").resolve(file);
        List<String[]> out = new ArrayList<>();
        if (!Files.exists(f))
            return out;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8))
            if (!line.isEmpty())
                out.add(line.split("\t", -1));
        return out;
    }

    private void appendState(String file, String... fields) {
        try {
            String line = String.join("\t", fields).replace("\r", " ").replace("\n", " ") + "\n";
            Files.write(storeDir.resolve("state").resolve(file), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadState() throws IOException {
        for (String[] s : readState("sessions.tsv"))
            if (s.length >= 2)
                issuedSessions.put(s[0], s[1]);
        Table clients = tables.get("Clients");
        for (String[] c : readState("new-clients.tsv")) {
            clients.add(c);
            newClientCounter++;
        }
        for (String[] a : readState("accepted.tsv"))
            if (a.length >= 2)
                acceptedDocs.put(a[0], a[1].replace('\u001F', '\t'));
        for (String[] s : readState("sales.tsv"))
            if (s.length >= 3)
                sales.merge(s[0] + "|" + s[1], parseNum(s[2]), Double::sum);
        Table messages = tables.get("Messages");
        for (String[] m : readState("message-status.tsv"))
            if (messages != null && m.length >= 2)
                messages.set("ID", m[0], "Status", m[1]);
        for (String[] g : readState("client-locations.tsv")) {
            if (g.length >= 3) {
                clients.set("ID", g[0], "Latitude", g[1]);
                clients.set("ID", g[0], "Longitude", g[2]);
            }
        }
        try (DirectoryStream<Path> docs = Files.newDirectoryStream(storeDir.resolve("documents"))) {
            for (Path ignored : docs)
                documentCounter++;
        }
    }

    // ------------------------------------------------------------------ sessions

    synchronized String issueSession(String deviceId) {
        String id = "S" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + "-" + hex(4);
        issuedSessions.put(id, deviceId);
        appendState("sessions.tsv", id, deviceId);
        return id;
    }

    /** True when the client's last session id is empty (first session) or one this host issued. */
    synchronized boolean knowsSession(String sessionId) {
        return sessionId.isEmpty() || issuedSessions.containsKey(sessionId);
    }

    // ------------------------------------------------------------------ documents

    /** Stores one received request text; returns the path written. */
    synchronized Path storeDocument(String prefix, String docId, String text) throws IOException {
        documentCounter++;
        String safeId = docId.replaceAll("[^A-Za-z0-9_-]", "_");
        Path f = storeDir.resolve("documents").resolve(String.format(Locale.ROOT, "%06d-%s-%s.txt", documentCounter,
                prefix.replaceAll("[^A-Za-z0-9_-]", "_"), safeId));
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    synchronized String acceptedAnswer(String key) {
        return acceptedDocs.get(key);
    }

    synchronized void accept(String key, String answer) {
        acceptedDocs.put(key, answer);
        appendState("accepted.tsv", key, answer.replace('\t', '\u001F'));
    }

    /** Adds the client of an accepted NewClient document; returns its new code. */
    synchronized String addClient(String descr, String address, String officialName, String inn, String kpp,
            String phone, String firm) {
        Table clients = tables.get("Clients");
        String code;
        do {
            newClientCounter++;
            code = String.format(Locale.ROOT, "KN%04d", newClientCounter);
        } while (clients.find("ID", code) != null);
        String[] row = new String[clients.columns.size()];
        java.util.Arrays.fill(row, "");
        setCol(clients, row, "ID", code);
        setCol(clients, row, "Sort", descr);
        setCol(clients, row, "DESCR", descr);
        setCol(clients, row, "Address", address);
        setCol(clients, row, "Debt", "0");
        setCol(clients, row, "OfficialName", officialName);
        setCol(clients, row, "OfficialAddress", address);
        setCol(clients, row, "INN", inn);
        setCol(clients, row, "KPP", kpp);
        setCol(clients, row, "Phone", phone);
        setCol(clients, row, "Firm", firm);
        setCol(clients, row, "IsGroup", "0");
        setCol(clients, row, "Latitude", "0");
        setCol(clients, row, "Longitude", "0");
        setCol(clients, row, "PriceType", defaultPriceType());
        clients.add(row);
        appendState("new-clients.tsv", row);
        return code;
    }

    private static void setCol(Table t, String[] row, String col, String value) {
        int c = t.col(col);
        if (c >= 0)
            row[c] = value == null || value.equals("null") ? "" : value;
    }

    synchronized void addSale(String client, String good, double count) {
        sales.merge(client + "|" + good, count, Double::sum);
        appendState("sales.tsv", client, good, num(count));
    }

    synchronized double soldCount(String client, String good) {
        Double d = sales.get(client + "|" + good);
        return d == null ? 0 : d;
    }

    // ------------------------------------------------------------------ messages, coordinates

    synchronized boolean setMessageStatus(String id, String status) {
        Table messages = tables.get("Messages");
        if (messages == null || messages.set("ID", id, "Status", status) == 0)
            return false;
        appendState("message-status.tsv", id, status);
        return true;
    }

    synchronized boolean setClientLocation(String id, String lat, String lon) {
        Table clients = tables.get("Clients");
        if (clients.set("ID", id, "Latitude", lat) == 0)
            return false;
        clients.set("ID", id, "Longitude", lon);
        appendState("client-locations.tsv", id, lat, lon);
        return true;
    }

    // ------------------------------------------------------------------ files

    /** A photo by its file name: uploaded ones (store/photos) first, then data/photos. */
    Path findPhoto(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains(".."))
            return null;
        Path up = storeDir.resolve("photos").resolve(name);
        if (Files.isRegularFile(up))
            return up;
        Path fixture = dataDir.resolve("photos").resolve(name);
        return Files.isRegularFile(fixture) ? fixture : null;
    }

    /** Names in the Picture columns of Goods, Clients and Tasks that a photo file exists for. */
    List<String> availablePictures() {
        List<String> names = new ArrayList<>();
        for (String tn : new String[] {"Goods", "Clients", "Tasks"}) {
            Table t = tables.get(tn);
            if (t == null || t.col("Picture") < 0)
                continue;
            for (String[] r : t.rows()) {
                String p = t.get(r, "Picture").trim();
                if (!p.isEmpty() && !names.contains(p) && findPhoto(p) != null)
                    names.add(p);
            }
        }
        return names;
    }

    synchronized Path storeFile(String folder, String name, byte[] data) throws IOException {
        Path dir = storeDir.resolve(folder);
        Files.createDirectories(dir);
        Path f = dir.resolve(name);
        if (!f.normalize().startsWith(dir))
            throw new IOException("bad file name " + name);
        Files.write(f, data);
        return f;
    }

    synchronized void appendFile(String folder, String name, String text) throws IOException {
        Path dir = storeDir.resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    static String fileSafe(String s) {
        String r = s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        return r.isEmpty() ? "unknown" : r;
    }
}
