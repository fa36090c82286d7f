// Stand-in for the Webkassa fiscal service (test double; not the real service).
package stubs.webkassa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local stand-in for the Webkassa fiscal service, written from the client's requests and replies
 * (ru.drarilix.print.fr_driver.webkassa: WKConnection, WKRequests, WKDto, Res*). An HTTPS server on
 * 127.0.0.1 only (the client speaks HTTPS to the host[:port] of its «Адрес сервиса Webkassa»
 * setting), with one cashier and one cashbox, keeping the cashbox's state in memory: the shift (its
 * number, opened by the first operation, closed by a Z report), the cash in the drawer, the checks
 * and cash operations of each shift and their totals.
 *
 * <p>Every reply is HTTP 200 with {"Data": ...} or {"Errors": [{"Code", "Text"}]}. It refuses a
 * wrong login or password, an unknown token or cashbox, paying out more cash than the drawer holds
 * and a Z report on a closed shift. A request with an ExternalCheckNumber seen before is not done
 * again: the first reply is given.
 *
 * <pre>
 * java -cp &lt;classes&gt; stubs.webkassa.WebKassaServer --port 17443 --keystore /tmp/webkassa-stand-in.p12
 *      [--storepass changeit] [--login cashier@shop.kz] [--password secret] [--cashbox SWK00012345]
 * </pre>
 * From a test: {@code WebKassaServer s = new WebKassaServer(login, password, cashbox); int port =
 * s.start(0, keystore); ... s.stop();} with {@link #getSslContext()} trusted by the client.
 */
public final class WebKassaServer {
    static final int ERR_LOGIN = 1, ERR_TOKEN = 2, ERR_CASHBOX = 3, ERR_REQUEST = 4, ERR_NO_CASH = 5,
            ERR_SHIFT_CLOSED = 6, ERR_NOT_FOUND = 7, ERR_SUM = 8;

    private final String login, password, cashbox;
    private final String taxPayerName = "ТОО «Стенд»", taxPayerIN = "000000000000";
    private HttpsServer server;
    private SSLContext ssl;

    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, Object>> repliesByExternal = new HashMap<>();
    private final List<Map<String, Object>> shifts = new ArrayList<>();
    private final List<Map<String, Object>> checks = new ArrayList<>();
    private final Map<Integer, List<Map<String, Object>>> tapes = new HashMap<>();
    private double drawer;
    private int shiftNumber = 1, reportNumber, checkSeq;
    private boolean shiftOpen;
    private String shiftOpenedOn = "";
    private Shift totals = new Shift();
    /** Необнуляемые суммы: продажи и возвраты продаж за всё время, и их значения на начало смены. */
    private double nnSell, nnReturnSell, startSell, startReturnSell;

    /** The totals of the open shift. */
    private static final class Shift {
        double putMoney, takeMoney;
        int documents;
        final double[][] sums = new double[2][2];     // [sale, return][cash, card]
        final double[] taken = new double[2], change = new double[2], discount = new double[2],
                markup = new double[2], vat = new double[2];
        final int[] count = new int[2];
    }

    public WebKassaServer(String login, String password, String cashbox) {
        this.login = login;
        this.password = password;
        this.cashbox = cashbox;
    }

    /** Starts on 127.0.0.1:[port] (0: any free port) with the key in [keystore] (made if missing). */
    public synchronized int start(int port, File keystore, String storePassword) throws Exception {
        ssl = tls(keystore, storePassword);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public int start(int port, File keystore) throws Exception {
        return start(port, keystore, "changeit");
    }

    /** The TLS context of the server: its trust managers trust the server's own certificate. */
    public SSLContext getSslContext() {
        return ssl;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** A key for 127.0.0.1 in a PKCS12 store, made with the JDK's keytool when the file is missing. */
    private static SSLContext tls(File keystore, String storePassword) throws Exception {
        char[] pass = storePassword.toCharArray();
        if (!keystore.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "webkassa", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", storePassword,
                    "-keypass", storePassword).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object req = "POST".equals(ex.getRequestMethod()) ? Json.parse(body) : null;
            if (!(req instanceof Map))
                answer = error(ERR_REQUEST, "Неверный запрос");
            else {
                @SuppressWarnings("unchecked")
                Map<String, Object> r = (Map<String, Object>) req;
                answer = handle(ex.getRequestURI().getPath(), r);
            }
        } catch (RuntimeException e) {
            answer = error(ERR_REQUEST, "Неверный запрос: " + e.getMessage());
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One request: its path and JSON body; the reply's envelope. */
    synchronized Map<String, Object> handle(String path, Map<String, Object> req) {
        path = "/" + path.replaceAll("^/+|/+$", "");
        if (path.equalsIgnoreCase("/api/Authorize")) {
            if (!login.equals(req.get("Login")) || !password.equals(req.get("Password")))
                return error(ERR_LOGIN, "Неверный логин или пароль");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return data(map("Token", token));
        }
        if (!tokens.contains(String.valueOf(req.get("Token"))))
            return error(ERR_TOKEN, "Неверный или просроченный токен");
        if (!cashbox.equals(req.get("CashboxUniqueNumber")))
            return error(ERR_CASHBOX, "Касса " + req.get("CashboxUniqueNumber") + " не найдена");
        Object external = req.get("ExternalCheckNumber");
        String key = external == null ? null : path.toLowerCase(Locale.ROOT) + "\t" + external;
        if (key != null && repliesByExternal.containsKey(key))
            return repliesByExternal.get(key);
        Map<String, Object> answer;
        switch (path.toLowerCase(Locale.ROOT)) {
            case "/api/moneyoperation": answer = moneyOperation(req); break;
            case "/api/check": answer = check(req); break;
            case "/api/xreport": answer = data(report(false)); break;
            case "/api/zreport": answer = zReport(); break;
            case "/api/check/historybynumber": answer = history(req); break;
            case "/api/cashbox/shifthistory": answer = shiftHistory(req); break;
            case "/api/reports/controltape": answer = data(tapes.getOrDefault(integer(req, "ShiftNumber"), List.of())); break;
            default: return error(ERR_REQUEST, "Нет метода " + path);
        }
        if (key != null && answer.containsKey("Data"))
            repliesByExternal.put(key, answer);
        return answer;
    }

    private Map<String, Object> moneyOperation(Map<String, Object> req) {
        double sum = round2(number(req, "Sum"));
        int type = integer(req, "OperationType");
        if (sum <= 0)
            return error(ERR_SUM, "Сумма должна быть больше нуля");
        if (type != 0 && type != 1)
            return error(ERR_REQUEST, "Неизвестный тип операции " + type);
        if (type == 1 && sum > drawer + 0.005)
            return error(ERR_NO_CASH, "Недостаточно наличных в кассе: в кассе " + money(drawer) + ", изъятие " + money(sum));
        openShift();
        if (type == 0) {
            drawer = round2(drawer + sum);
            totals.putMoney = round2(totals.putMoney + sum);
        } else {
            drawer = round2(drawer - sum);
            totals.takeMoney = round2(totals.takeMoney + sum);
        }
        String now = now();
        totals.documents++;
        tape(type == 0 ? "Внесение наличных" : "Изъятие наличных", sum, now, String.valueOf(++checkSeq), req.get("ExternalCheckNumber"));
        return data(map("OfflineMode", false, "CashboxOfflineMode", false, "DateTime", now, "Sum", drawer,
                "Cashbox", cashboxInfo()));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> check(Map<String, Object> req) {
        int type = integer(req, "OperationType");
        if (type != 2 && type != 3)
            return error(ERR_REQUEST, "Неизвестный тип операции " + type);
        int k = type == 2 ? 0 : 1;
        List<Map<String, Object>> positions = new ArrayList<>();
        double total = 0, discount = 0, markup = 0, tax = 0;
        for (Object o : list(req, "Positions")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (Boolean.TRUE.equals(p.get("IsStorno")))
                continue;
            double count = number(p, "Count"), price = number(p, "Price");
            double d = number(p, "Discount"), m = number(p, "Markup");
            if (count <= 0 || price < 0)
                return error(ERR_SUM, "Неверное количество или цена в позиции " + p.get("PositionName"));
            double sum = round2(count * price - d + m);
            total += sum;
            discount += d;
            markup += m;
            tax += number(p, "Tax");
            positions.add(map("PositionName", p.get("PositionName"), "PositionCode", p.get("PositionCode"),
                    "Count", count, "Price", price, "DiscountTenge", d, "MarkupTenge", m, "Tax", number(p, "Tax"),
                    "TaxPercent", number(p, "TaxPercent"), "Sum", sum, "UnitCode", integer(p, "UnitCode"),
                    "Mark", p.get("Mark")));
        }
        total = round2(total);
        if (positions.isEmpty())
            return error(ERR_REQUEST, "В чеке нет позиций");
        double[] paid = new double[2];
        List<Map<String, Object>> payments = new ArrayList<>();
        for (Object o : list(req, "Payments")) {
            Map<String, Object> p = (Map<String, Object>) o;
            int pt = integer(p, "PaymentType");
            double sum = round2(number(p, "Sum"));
            if ((pt != 0 && pt != 1) || sum < 0)
                return error(ERR_REQUEST, "Неверная оплата");
            paid[pt] = round2(paid[pt] + sum);
            payments.add(map("Sum", sum, "PaymentTypeName", pt == 0 ? "Наличные" : "Банковская карта", "PaymentType", pt));
        }
        double taken = round2(paid[0] + paid[1]);
        if (taken + 0.005 < total)
            return error(ERR_SUM, "Оплата " + money(taken) + " меньше суммы чека " + money(total));
        double change = round2(taken - total);
        if (change > paid[0] + 0.005)
            return error(ERR_SUM, "Оплата картой больше суммы чека");
        double cash = round2(paid[0] - change);
        if (k == 1 && cash > drawer + 0.005)
            return error(ERR_NO_CASH, "Недостаточно наличных в кассе: в кассе " + money(drawer) + ", к выплате " + money(cash));
        openShift();
        drawer = round2(drawer + (k == 0 ? cash : -cash));
        totals.sums[k][0] = round2(totals.sums[k][0] + cash);
        totals.sums[k][1] = round2(totals.sums[k][1] + paid[1]);
        totals.taken[k] = round2(totals.taken[k] + taken);
        totals.change[k] = round2(totals.change[k] + change);
        totals.discount[k] = round2(totals.discount[k] + discount);
        totals.markup[k] = round2(totals.markup[k] + markup);
        totals.vat[k] = round2(totals.vat[k] + tax);
        totals.count[k]++;
        totals.documents++;
        if (k == 0) nnSell = round2(nnSell + total);
        else nnReturnSell = round2(nnReturnSell + total);

        String now = now(), number = String.valueOf(++checkSeq), text = k == 0 ? "Продажа" : "Возврат продажи";
        Map<String, Object> check = map("CashboxUniqueNumber", cashbox, "CashboxRegistrationNumber", "RN" + cashbox,
                "CashboxIdentityNumber", String.valueOf(Math.abs(cashbox.hashCode() % 100000)), "Address", "127.0.0.1",
                "Number", number, "OrderNumber", totals.documents, "RegistratedOn", now, "EmployeeName", login,
                "ShiftNumber", shiftNumber, "OperationType", type, "OperationTypeText", text, "Payments", payments,
                "Total", total, "Change", change, "Taken", taken, "Discount", round2(discount), "MarkupPercent", 0,
                "Markup", round2(markup), "TaxPercent", 0, "Tax", round2(tax), "VatPayer", false,
                "Positions", positions, "IsOffline", false, "TicketUrl", "");
        checks.add(check);
        tape(text, total, now, number, req.get("ExternalCheckNumber"));
        return data(map("CheckNumber", number, "DateTime", now, "OfflineMode", false, "CashboxOfflineMode", false,
                "Cashbox", cashboxInfo(), "CheckOrderNumber", totals.documents, "ShiftNumber", shiftNumber,
                "EmployeeName", login, "TicketUrl", ""));
    }

    private Map<String, Object> zReport() {
        if (!shiftOpen)
            return error(ERR_SHIFT_CLOSED, "Смена " + shiftNumber + " не открыта: Z-отчёт уже снят");
        Map<String, Object> report = report(true);
        shifts.get(shifts.size() - 1).put("CloseDate", report.get("CloseOn"));
        shiftOpen = false;
        shiftNumber++;
        totals = new Shift();
        return data(report);
    }

    /** X or Z report of the current shift (a closed one reports the next, still empty shift). */
    private Map<String, Object> report(boolean z) {
        String now = now();
        Map<String, Object> r = map("TaxPayerName", taxPayerName, "TaxPayerIN", taxPayerIN, "TaxPayerVAT", false,
                "TaxPayerVATSeria", "", "TaxPayerVATNumber", "", "CashboxSN", cashbox, "CashboxRN", "RN" + cashbox,
                "CashboxIN", Math.abs(cashbox.hashCode() % 100000), "StartOn", shiftOpen ? shiftOpenedOn : "",
                "ReportOn", now, "CloseOn", z ? now : "", "ReportNumber", ++reportNumber, "ShiftNumber", shiftNumber,
                "DocumentCount", totals.documents, "Sell", summary(0), "ReturnSell", summary(1),
                "Buy", emptySummary(), "ReturnBuy", emptySummary(), "SumInCashbox", drawer,
                "TakeMoneySum", totals.takeMoney, "PutMoneySum", totals.putMoney, "CashierCode", 1, "ControlSum", "",
                "OfflineMode", false, "CashboxOfflineMode", false,
                "StartNonNullable", nonNullable(shiftOpen ? startSell : nnSell, shiftOpen ? startReturnSell : nnReturnSell),
                "EndNonNullable", nonNullable(nnSell, nnReturnSell), "Ofd", map("Name", "", "Host", "", "Code", 0));
        return r;
    }

    private Map<String, Object> summary(int k) {
        return map("PaymentsByTypesApiModel", List.of(map("Sum", totals.sums[k][0], "Type", 0), map("Sum", totals.sums[k][1], "Type", 1)),
                "Discount", totals.discount[k], "Markup", totals.markup[k], "Taken", totals.taken[k],
                "Change", totals.change[k], "Count", totals.count[k], "VAT", totals.vat[k]);
    }

    private static Map<String, Object> emptySummary() {
        return map("PaymentsByTypesApiModel", List.of(), "Discount", 0, "Markup", 0, "Taken", 0, "Change", 0, "Count", 0, "VAT", 0);
    }

    private static Map<String, Object> nonNullable(double sell, double returnSell) {
        return map("Sell", sell, "Buy", 0, "ReturnSell", returnSell, "ReturnBuy", 0);
    }

    private Map<String, Object> history(Map<String, Object> req) {
        String number = String.valueOf(req.get("Number"));
        int shift = integer(req, "ShiftNumber");
        for (Map<String, Object> c : checks)
            if (c.get("Number").equals(number) && c.get("ShiftNumber").equals(shift))
                return data(c);
        return error(ERR_NOT_FOUND, "Чек " + number + " в смене " + shift + " не найден");
    }

    private Map<String, Object> shiftHistory(Map<String, Object> req) {
        int skip = Math.max(0, integer(req, "Skip")), take = Math.max(0, integer(req, "Take"));
        List<Map<String, Object>> newest = new ArrayList<>(shifts);
        Collections.reverse(newest);
        List<Map<String, Object>> page = newest.subList(Math.min(skip, newest.size()), Math.min(skip + take, newest.size()));
        return data(map("Cashbox", cashbox, "Skip", skip, "Take", take, "Total", shifts.size(), "Shifts", new ArrayList<>(page)));
    }

    private void openShift() {
        if (shiftOpen)
            return;
        shiftOpen = true;
        shiftOpenedOn = now();
        startSell = nnSell;
        startReturnSell = nnReturnSell;
        shifts.add(map("ShiftNumber", shiftNumber, "OpenDate", shiftOpenedOn, "CloseDate", null));
    }

    private void tape(String text, double sum, String date, String number, Object external) {
        tapes.computeIfAbsent(shiftNumber, n -> new ArrayList<>()).add(map("OperationTypeText", text, "Sum", sum,
                "Date", date, "EmployeeCode", 1, "Number", number, "IsOffline", false, "ExternalOperationId", external));
    }

    private Map<String, Object> cashboxInfo() {
        return map("UniqueNumber", cashbox, "RegistrationNumber", "RN" + cashbox,
                "IdentityNumber", String.valueOf(Math.abs(cashbox.hashCode() % 100000)), "Address", "127.0.0.1",
                "Ofd", map("Name", "", "Host", "", "Code", 0));
    }

    private static Map<String, Object> data(Object data) {
        return map("Data", data);
    }

    private static Map<String, Object> error(int code, String text) {
        return map("Data", null, "Errors", List.of(map("Code", code, "Text", text)));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static double number(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null)
            return 0;
        if (!(v instanceof Number))
            throw new IllegalArgumentException(key + " не число");
        return ((Number) v).doubleValue();
    }

    private static int integer(Map<String, Object> m, String key) {
        return (int) Math.round(number(m, key));
    }

    private static List<?> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<?>) v : List.of();
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date());
    }

    public static void main(String[] args) throws Exception {
        int port = 17443;
        String keystore = new File(System.getProperty("java.io.tmpdir"), "webkassa-stand-in.p12").getPath();
        String storepass = "changeit", login = "cashier@shop.kz", password = "secret", cashbox = "SWK00012345";
        for (int i = 0; i < args.length; i += 2) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null || !a.startsWith("--")) {
                System.err.println("usage: WebKassaServer [--port N] [--keystore FILE] [--storepass P] [--login L] [--password P] [--cashbox C]");
                System.exit(2);
            }
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--keystore": keystore = v; break;
                case "--storepass": storepass = v; break;
                case "--login": login = v; break;
                case "--password": password = v; break;
                case "--cashbox": cashbox = v; break;
                default:
                    System.err.println("unknown option " + a);
                    System.exit(2);
            }
        }
        WebKassaServer server = new WebKassaServer(login, password, cashbox);
        int bound = server.start(port, new File(keystore), storepass);
        System.out.println("Webkassa stand-in on https://127.0.0.1:" + bound + " (login " + login + ", cashbox "
                + cashbox + "; certificate in " + keystore + ", alias webkassa)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
