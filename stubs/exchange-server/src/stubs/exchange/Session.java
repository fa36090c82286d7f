// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One client connection: the handshake of ru.drarilix.communication.ServerConnection.runSession
 * and then the requests, in strict lockstep (one reply stream per command that expects one).
 * Commands that get no reply: Encoding=, DeviceID=, DataMode/FileMode/DownloadMode,
 * PhotoLoaded/PhotoDeleted, and the headers that announce a binary stream (ErrorLog, photo
 * upload), which are answered after that stream.
 */
final class Session {
    /** Commands one connection may send before it is closed. */
    private static final int MAX_COMMANDS = 100_000;

    private final ExchangeServer server;
    private final ServerState state;
    private final Socket socket;
    private final Framing io;
    private final Documents documents;
    private final Reports reports;

    private Charset charset = Charset.forName("windows-1251");
    private String deviceId = "";
    private boolean snChecked;
    private boolean sessionChecked;
    private boolean inTransaction;
    private String pendingSessionId;
    private String mode = "";

    Session(ExchangeServer server, ServerState state, Socket socket) throws IOException {
        this.server = server;
        this.state = state;
        this.socket = socket;
        this.io = new Framing(socket.getInputStream(), socket.getOutputStream());
        this.documents = new Documents(state);
        this.reports = new Reports(state);
    }

    void run() throws IOException {
        int first = io.peekFirstByte();
        if (first < 0)
            return;
        if (first != 0x78) {
            // Login preamble "5.4\r\n<user>\r\n<password>\r\n" (relay/login channels only): the
            // direct exchange of this stand-in has no users.
            for (int i = 0; i < 3; i++)
                io.readRawLine(256);
            socket.getOutputStream().write("Вход по имени пользователя не поддерживается\r\n".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            server.log("login preamble refused");
            return;
        }
        for (int n = 0; n < MAX_COMMANDS && !server.isStopping(); n++) {
            byte[] stream = io.readStream();
            if (stream == null)
                return;
            handle(stream);
        }
    }

    // ------------------------------------------------------------------ replies

    /** Lines ending "\r\n" and raw bytes of one reply stream. */
    private final class Reply {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Reply line(String s) {
            byte[] b = (s + "\r\n").getBytes(charset);
            buf.write(b, 0, b.length);
            return this;
        }

        Reply lines(List<String> ls) {
            for (String s : ls)
                line(s);
            return this;
        }

        Reply bytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        void send() throws IOException {
            io.writeStream(buf.toByteArray());
        }
    }

    private void reply(String line) throws IOException {
        new Reply().line(line).send();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(byte[] stream) throws IOException {
        int len = stream.length;
        if (len > 0 && stream[len - 1] == 0)
            len--;
        String text = new String(stream, 0, len, charset);
        List<String> lines = Arrays.asList(text.split("\r?\n", -1));
        String firstLine = lines.get(0);
        String[] f = firstLine.split("\t", -1);
        String cmd = f[0];
        server.log((deviceId.isEmpty() ? "-" : deviceId) + " <- " + firstLine.replace('\t', ' '));

        // ---- handshake
        if (cmd.startsWith("Encoding=")) {
            String enc = cmd.substring("Encoding=".length()).trim();
            try {
                charset = Charset.forName(enc);
            } catch (RuntimeException e) {
                server.log("unknown encoding " + enc);
            }
            return;
        }
        if (cmd.startsWith("GetKeyIDAgent=")) {
            // No internet key is issued here: the empty answer means demo mode to the client.
            reply("");
            return;
        }
        if (cmd.startsWith("DeviceActivatedKeyId=")) {
            reply("Активация устройств этим сервером не выполняется");
            return;
        }
        if (cmd.startsWith("DeviceID=")) {
            deviceId = cmd.substring("DeviceID=".length()).trim();
            return;
        }
        switch (cmd) {
            case "CheckSN":
                // The licence stays in force: this stand-in always reports the demo edition.
                snChecked = true;
                reply("0");
                return;
            case "HostID":
                reply(state.hostId());
                return;
            case "LastSessionId": {
                String last = f.length > 1 ? f[1].trim() : "";
                if (deviceId.isEmpty()) {
                    reply("BadDeviceID");
                } else if (!state.knowsSession(last)) {
                    reply("Сеанс " + last + " этому серверу неизвестен");
                } else {
                    sessionChecked = true;
                    reply("OK");
                }
                return;
            }
            case "TranStart":
                inTransaction = true;
                pendingSessionId = null;
                reply("OK");
                return;
            case "TranData":
                if (!inTransaction) {
                    reply("Транзакция не начата");
                } else if (f.length > 1 && f[1].trim().equals("GetSessionId")) {
                    pendingSessionId = state.issueSession(deviceId);
                    reply(pendingSessionId);
                } else {
                    reply("Неизвестные данные транзакции: " + (f.length > 1 ? f[1] : ""));
                }
                return;
            case "TranCommit":
                // Also sent before LastSessionId when the device kept a journal of an unfinished
                // session: the id was issued here, so there is nothing left to do but confirm.
                inTransaction = false;
                pendingSessionId = null;
                reply("OK");
                return;
            case "DataMode":
            case "FileMode":
            case "DownloadMode":
                mode = cmd;
                return;
            default:
                break;
        }

        if (mode.isEmpty() || !snChecked || !sessionChecked) {
            reply("Сеанс не открыт: сначала DeviceID, CheckSN, LastSessionId и режим обмена");
            return;
        }

        if (mode.equals("FileMode") && !cmd.equals("ErrorLog")) {
            receivePhoto(text);
            return;
        }

        switch (cmd) {
            case "":
                reply(text.trim().isEmpty() ? "Пустой запрос" : "Неизвестная команда: " + firstLine);
                return;
            case "Application":
                application(f);
                return;
            case "ErrorLog":
                errorLog(f);
                return;
            case "AgentTrack":
                agentTrack(lines);
                return;
            case "PushToken":
                pushToken(lines);
                return;
            case "FullLoad":
                fullLoad();
                return;
            case "FastRests":
                fastRests();
                return;
            case "FastTasks":
                new Reply().line("OK").lines(state.wireRows("Tasks", Schema.taskColumns())).line("").send();
                return;
            case "Messages":
                new Reply().line("OK").lines(state.wireRows("Messages", Schema.messageColumns())).line("").send();
                return;
            case "MSGStatus":
                messageStatuses(lines);
                return;
            case "GPSClient":
                clientLocations(lines);
                return;
            case "SalesHelp":
                salesHelp(lines);
                return;
            case "Report":
                report(lines);
                return;
            case "Route":
                route(lines);
                return;
            case "GetPhoto":
                getPhoto(f);
                return;
            case "GetPhotos":
                getPhotos();
                return;
            case "PhotoLoaded":
            case "PhotoDeleted":
                state.appendFile("photos", "acks.tsv", deviceId + "\t" + firstLine + "\n");
                return;
            default:
                break;
        }
        if (Documents.isPrefix(cmd)) {
            String answer = documents.receive(deviceId, cmd, text, lines);
            new Reply().line("OK").line(answer).line("").send();
            return;
        }
        if (cmd.startsWith("Improve") && Documents.isPrefix(cmd.substring("Improve".length()))) {
            List<String> remarks = documents.improve(cmd.substring("Improve".length()), lines);
            Reply r = new Reply().line("OK");
            for (String s : remarks)
                r.line(s.replace("\r\n", "\u000B"));
            r.line("").send();
            return;
        }
        reply("Неизвестная команда: " + firstLine);
    }

    // ------------------------------------------------------------------ requests

    /** "Application\t<package>\t<version code>": OK, the package size (0 = no update), its bytes. */
    private void application(String[] f) throws IOException {
        String pkg = f.length > 1 ? f[1].trim() : "";
        long clientCode;
        try {
            clientCode = Long.parseLong(f.length > 2 ? f[2].trim() : "");
        } catch (NumberFormatException e) {
            reply("Неверный номер версии приложения");
            return;
        }
        Path dir = state.dataDir.resolve("updates");
        Path apk = dir.resolve(ServerState.fileSafe(pkg) + ".apk");
        Path version = dir.resolve(ServerState.fileSafe(pkg) + ".version");
        long serverCode = -1;
        if (Files.isRegularFile(apk) && Files.isRegularFile(version)) {
            try {
                serverCode = Long.parseLong(new String(Files.readAllBytes(version), StandardCharsets.UTF_8).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        if (serverCode > clientCode) {
            byte[] data = Files.readAllBytes(apk);
            new Reply().line("OK").line(Integer.toString(data.length)).bytes(data).send();
        } else {
            new Reply().line("OK").line("0").send();
        }
    }

    /** "ErrorLog\t<size>", then the log file as one stream without "\0", then the status. */
    private void errorLog(String[] f) throws IOException {
        long size;
        try {
            size = Long.parseLong(f.length > 1 ? f[1].trim() : "");
        } catch (NumberFormatException e) {
            size = -1;
        }
        byte[] data = io.readStream();
        if (data == null)
            throw new IOException("connection closed before the error log");
        if (size != data.length) {
            reply("Размер журнала ошибок " + data.length + " не совпадает с заявленным " + size);
            return;
        }
        String name = ServerState.fileSafe(deviceId) + "-" + now("yyyyMMdd-HHmmss-SSS") + ".log";
        state.storeFile("errorlogs", name, data);
        reply("OK");
    }

    /** "AgentTrack\r\n" + rows Time, Latitude, Longitude, Accuracy, Speed, Provider, Activity, Traffic. */
    private void agentTrack(List<String> lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int i = 1; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.isEmpty())
                continue;
            String[] p = l.split("\t", -1);
            if (p.length < 3 || !isNumber(p[1]) || !isNumber(p[2])) {
                reply("Неверная точка трека в строке " + i + ": " + l.replace('\t', ' '));
                return;
            }
            sb.append(deviceId).append('\t').append(l).append('\n');
            n++;
        }
        if (n > 0)
            state.appendFile("tracks", ServerState.fileSafe(deviceId) + ".tsv", sb.toString());
        reply("OK");
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** "PushToken\r\n<token>". */
    private void pushToken(List<String> lines) throws IOException {
        String token = lines.size() > 1 ? lines.get(1).trim() : "";
        if (token.isEmpty()) {
            reply("Пустой токен PUSH-уведомлений");
            return;
        }
        state.appendFile("push", "tokens.tsv", now("dd.MM.yyyy HH:mm:ss") + "\t" + deviceId + "\t" + token + "\n");
        reply("OK");
    }

    /** "FullLoad": OK, then each table as its name, its rows and an empty line, in one stream. */
    private void fullLoad() throws IOException {
        Schema schema = server.schema();
        Reply r = new Reply().line("OK");
        for (Map.Entry<String, List<String>> e : schema.fullLoadTables().entrySet()) {
            if (state.table(e.getKey()) == null)
                continue; // not in the data folder: not sent, the client keeps its own
            r.line(e.getKey()).lines(state.wireRows(e.getKey(), e.getValue())).line("");
        }
        // Service: date, default price type, GPS scan and send periods (minutes), no document
        // numbers on print; then the report list.
        r.line("Service");
        r.line(now("dd.MM.yyyy") + "\t" + state.defaultPriceType() + "\t" + state.service("GpsScanMinutes", "0")
                + "\t" + state.service("GpsSendMinutes", "0") + "\t" + state.service("NoDocNumbersOnPrint", "0"));
        r.lines(state.wireRows("Reports", schema.reportColumns())).line("");
        List<String> pictures = state.availablePictures();
        if (!pictures.isEmpty())
            r.line("NewPhoto").line("Новых фотографий на сервере: " + pictures.size());
        r.send();
    }

    /** 5.4: "ID\tRest" of every good; 5.5: the GoodRests rows. Both end with an empty line. */
    private void fastRests() throws IOException {
        Reply r = new Reply().line("OK");
        if (server.schema() == Schema.V54) {
            Table goods = state.table("Goods");
            for (String[] g : goods.rows())
                r.line(goods.get(g, "ID") + "\t" + ServerState.num(state.totalRest(goods.get(g, "ID"), null, null)));
        } else {
            r.lines(state.wireRows("GoodRests", Schema.cols("Good,Firm,Storage,Rest,Type")));
        }
        r.line("").send();
    }

    /** "MSGStatus\r\n" + "ID\tStatus" lines. */
    private void messageStatuses(List<String> lines) throws IOException {
        List<String> unknown = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.isEmpty())
                continue;
            String[] p = l.split("\t", -1);
            if (p.length < 2 || !state.setMessageStatus(p[0].trim(), p[1].trim()))
                unknown.add(p[0]);
        }
        if (!unknown.isEmpty())
            server.log("statuses of unknown messages: " + unknown);
        reply("OK");
    }

    /** "GPSClient\r\n" + "ID\tLatitude\tLongitude" lines. */
    private void clientLocations(List<String> lines) throws IOException {
        for (int i = 1; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.isEmpty())
                continue;
            String[] p = l.split("\t", -1);
            if (p.length < 3 || !isNumber(p[1]) || !isNumber(p[2])) {
                reply("Неверные координаты клиента: " + l.replace('\t', ' '));
                return;
            }
            if (!state.setClientLocation(p[0].trim(), p[1].trim(), p[2].trim())) {
                reply("Клиент " + p[0].trim() + " не найден");
                return;
            }
        }
        reply("OK");
    }

    /** "SalesHelp\r\n<client>\r\n...\r\n\r\n": the plan/history rows of those clients. */
    private void salesHelp(List<String> lines) throws IOException {
        List<String> clients = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++)
            if (!lines.get(i).trim().isEmpty())
                clients.add(lines.get(i).trim());
        Table t = state.table("SalesHelp");
        Reply r = new Reply().line("OK");
        if (t != null) {
            for (String[] row : t.rows()) {
                String client = t.get(row, "Client");
                if (!clients.contains(client))
                    continue;
                double history = ServerState.parseNum(t.get(row, "SalesHistory"))
                        + state.soldCount(client, t.get(row, "Good"));
                r.line(client + "\t" + t.get(row, "Good") + "\t" + t.get(row, "SalesPlan") + "\t" + ServerState.num(history));
            }
        }
        r.line("").send();
    }

    /** "Report\r\n<id>\r\n<parameter lines>". */
    private void report(List<String> lines) throws IOException {
        String id = lines.size() > 1 ? lines.get(1).trim() : "";
        if (reports.reportRow(id) == null) {
            reply("Отчёт " + id + " не найден");
            return;
        }
        Reply r = new Reply().line("OK");
        for (Reports.Params p : Reports.parseAll(Reports.tail(lines, 2)))
            r.lines(reports.build(id, p)).line("");
        r.send();
    }

    /**
     * "Route\r\n<lat>\t<lon>\r\n<from client>\t<to client>": first line start and end
     * coordinates, then the points (RouteActivity draws them); a straight line in 10 steps.
     */
    private void route(List<String> lines) throws IOException {
        String[] pos = lines.size() > 1 ? lines.get(1).split("\t", -1) : new String[0];
        String[] ends = lines.size() > 2 ? lines.get(2).split("\t", -1) : new String[0];
        String from = ends.length > 0 ? ends[0].trim() : "";
        String to = ends.length > 1 ? ends[1].trim() : "";
        double[] start;
        if (!from.isEmpty()) {
            start = clientLocation(from);
            if (start == null) {
                reply("Нет координат клиента " + from);
                return;
            }
        } else if (pos.length >= 2 && isNumber(pos[0]) && isNumber(pos[1])) {
            start = new double[] {Double.parseDouble(pos[0].trim()), Double.parseDouble(pos[1].trim())};
        } else {
            reply("Не задана начальная точка маршрута");
            return;
        }
        double[] end = to.isEmpty() ? null : clientLocation(to);
        if (end == null) {
            reply(to.isEmpty() ? "Не задан клиент назначения" : "Нет координат клиента " + to);
            return;
        }
        Reply r = new Reply().line("OK");
        r.line(coord(start[0]) + "\t" + coord(start[1]) + "\t" + coord(end[0]) + "\t" + coord(end[1]));
        for (int i = 0; i <= 10; i++) {
            double t = i / 10.0;
            r.line(coord(start[0] + (end[0] - start[0]) * t) + "\t" + coord(start[1] + (end[1] - start[1]) * t));
        }
        r.line("").send();
    }

    private double[] clientLocation(String client) {
        Table clients = state.table("Clients");
        String[] c = clients.find("ID", client);
        if (c == null)
            return null;
        double lat = ServerState.parseNum(clients.get(c, "Latitude"));
        double lon = ServerState.parseNum(clients.get(c, "Longitude"));
        return lat == 0 && lon == 0 ? null : new double[] {lat, lon};
    }

    private static String coord(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    /** FileMode: "<agent>\t<type>\t<file name>\t<size>" then the file as one stream; "" = OK. */
    private void receivePhoto(String header) throws IOException {
        byte[] data = io.readStream();
        if (data == null)
            throw new IOException("connection closed before the photo data");
        String[] f = header.trim().split("\t", -1);
        if (header.trim().isEmpty() || f.length < 4) {
            reply("Неверный заголовок файла: ожидается код агента, тип, имя файла и размер");
            return;
        }
        String name = f[2].trim();
        long size;
        try {
            size = Long.parseLong(f[3].trim());
        } catch (NumberFormatException e) {
            size = -1;
        }
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            reply("Неверное имя файла " + name);
            return;
        }
        if (size != data.length) {
            reply("Размер файла " + name + " (" + data.length + ") не совпадает с заявленным " + f[3].trim());
            return;
        }
        state.storeFile("photos", name, data);
        state.appendFile("photos", "journal.tsv", now("dd.MM.yyyy HH:mm:ss") + "\t" + f[0] + "\t" + f[1] + "\t" + name
                + "\t" + data.length + "\n");
        reply("");
    }

    /** DownloadMode "GetPhoto\t<agent>\t<name>": "", the size and the bytes; else the error text. */
    private void getPhoto(String[] f) throws IOException {
        String name = f.length > 2 ? f[2].trim() : "";
        Path p = state.findPhoto(name);
        if (p == null) {
            reply("Фото " + name + " не найдено");
            return;
        }
        byte[] data = Files.readAllBytes(p);
        new Reply().line("").line(Integer.toString(data.length)).bytes(data).send();
    }

    /**
     * "GetPhotos\t<agent>" (protocol before x.x.90): "", then "New\t<name>", its size and bytes
     * per photo, then an empty line, all in one stream; the client's PhotoLoaded acks get no
     * reply.
     */
    private void getPhotos() throws IOException {
        Reply r = new Reply().line("");
        for (String name : state.availablePictures()) {
            byte[] data = Files.readAllBytes(state.findPhoto(name));
            r.line("New\t" + name).line(Integer.toString(data.length)).bytes(data);
        }
        r.line("").send();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }
}
