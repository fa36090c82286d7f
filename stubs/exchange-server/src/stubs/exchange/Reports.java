// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds reports from the stand-in's own tables. The request is "Report\r\n<id>\r\n" followed
 * by one parameter line per report wanted: "client\tcontract\tgoods (joined by \u001E)\tstart\t
 * end\tstorage" from the report screen, or "client\t " per client of today's route after a full
 * load. Each report goes back as a header line, HTML lines (the client concatenates them, so no
 * line may be empty) and an empty line.
 *
 * <p>Header: "<client>\t<contract>\tUTF-8\t<storage>". The client saves the file as
 * getReportFilename(id, header[0], header[1], header[3]) while ReportViewer opens
 * getReportFilename(id, client, contract, storage), so these are the values that make the saved
 * file the one the viewer opens.
 */
final class Reports {
    private final ServerState state;

    Reports(ServerState state) {
        this.state = state;
    }

    static final class Params {
        String client = "", contract = "", storage = "", start = "", end = "";
        List<String> goods = new ArrayList<>();
    }

    static Params parseLine(String line) {
        String[] f = line.split("\t", -1);
        Params p = new Params();
        p.client = clean(f, 0);
        p.contract = clean(f, 1);
        String goods = clean(f, 2);
        if (!goods.isEmpty())
            for (String g : goods.split("\u001E"))
                if (!g.trim().isEmpty())
                    p.goods.add(g.trim());
        p.start = clean(f, 3);
        p.end = clean(f, 4);
        p.storage = clean(f, 5);
        return p;
    }

    private static String clean(String[] f, int i) {
        if (i >= f.length)
            return "";
        String v = f[i].trim();
        return v.equals("null") ? "" : v;
    }

    /** The report row, or null when the id is unknown. */
    String[] reportRow(String id) {
        Table t = state.table("Reports");
        return t == null ? null : t.find("ID", id);
    }

    /** Header and HTML lines of one report (without the closing empty line). */
    List<String> build(String id, Params p) {
        Table t = state.table("Reports");
        String[] row = t.find("ID", id);
        String kind = t.get(row, "Kind");
        String title = t.get(row, "DESCR");
        List<String> lines = new ArrayList<>();
        lines.add(p.client + "\t" + p.contract + "\tUTF-8\t" + p.storage);
        lines.add("<!DOCTYPE html>");
        lines.add("<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>");
        lines.add("<h3>" + esc(title) + "</h3>");
        String stamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date());
        lines.add("<p>Сформирован " + stamp + (p.start.isEmpty() && p.end.isEmpty() ? ""
                : ", период " + esc(p.start) + " – " + esc(p.end)) + "</p>");
        if ("rests".equals(kind))
            rests(p, lines);
        else
            debts(p, lines);
        lines.add("</body></html>");
        return lines;
    }

    private void debts(Params p, List<String> lines) {
        Table clients = state.table("Clients");
        Table contracts = state.table("Contracts");
        Table firms = state.table("Firms");
        List<String[]> chosen = new ArrayList<>();
        if (!p.client.isEmpty()) {
            String[] c = clients.find("ID", p.client);
            if (c == null) {
                lines.add("<p>Клиент " + esc(p.client) + " не найден</p>");
                return;
            }
            chosen.add(c);
        } else {
            for (String[] c : clients.rows())
                if (!"1".equals(clients.get(c, "IsGroup")) && ServerState.parseNum(clients.get(c, "Debt")) != 0)
                    chosen.add(c);
        }
        double total = 0;
        for (String[] c : chosen) {
            String clientId = clients.get(c, "ID");
            lines.add("<h4>" + esc(clients.get(c, "DESCR")) + "</h4>");
            lines.add("<p>" + esc(clients.get(c, "Address")) + "</p>");
            lines.add("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">");
            lines.add("<tr><th>Договор</th><th>Организация</th><th>Долг</th></tr>");
            double clientDebt = 0;
            boolean any = false;
            if (contracts != null) {
                for (String[] k : contracts.rows()) {
                    if (!contracts.get(k, "Client").equals(clientId))
                        continue;
                    if (!p.contract.isEmpty() && !contracts.get(k, "ID").equals(p.contract))
                        continue;
                    double debt = ServerState.parseNum(contracts.get(k, "Debt"));
                    String[] firm = firms.find("ID", contracts.get(k, "Firm"));
                    lines.add("<tr><td>" + esc(contracts.get(k, "DESCR")) + "</td><td>"
                            + esc(firm == null ? contracts.get(k, "Firm") : firms.get(firm, "DESCR"))
                            + "</td><td align=\"right\">" + money(debt) + "</td></tr>");
                    clientDebt += debt;
                    any = true;
                }
            }
            if (!any) {
                clientDebt = ServerState.parseNum(clients.get(c, "Debt"));
                lines.add("<tr><td colspan=\"2\">Без договора</td><td align=\"right\">" + money(clientDebt) + "</td></tr>");
            }
            lines.add("<tr><th colspan=\"2\" align=\"left\">Итого</th><th align=\"right\">" + money(clientDebt) + "</th></tr>");
            lines.add("</table>");
            unpaidDocuments(clientId, p.contract, lines);
            total += clientDebt;
        }
        if (chosen.size() != 1)
            lines.add("<p><b>Общий долг: " + money(total) + "</b></p>");
    }

    /** The client's documents with a debt left (DocReasons67 of 5.5). */
    private void unpaidDocuments(String client, String contract, List<String> lines) {
        Table docs = state.table("DocReasons67");
        if (docs == null)
            return;
        List<String> rows = new ArrayList<>();
        for (String[] d : docs.rows()) {
            if (!docs.get(d, "Client").equals(client) || ServerState.parseNum(docs.get(d, "Debt")) == 0)
                continue;
            if (!contract.isEmpty() && !docs.get(d, "Contract").equals(contract))
                continue;
            rows.add("<tr><td>" + esc(docs.get(d, "DESCR")) + "</td><td>" + esc(ServerState.resolveDates(docs.get(d, "Date")))
                    + "</td><td align=\"right\">" + money(ServerState.parseNum(docs.get(d, "Sum")))
                    + "</td><td align=\"right\">" + money(ServerState.parseNum(docs.get(d, "Debt"))) + "</td></tr>");
        }
        if (rows.isEmpty())
            return;
        lines.add("<p>Неоплаченные документы:</p>");
        lines.add("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">");
        lines.add("<tr><th>Документ</th><th>Дата</th><th>Сумма</th><th>Долг</th></tr>");
        lines.addAll(rows);
        lines.add("</table>");
    }

    private void rests(Params p, List<String> lines) {
        Table goods = state.table("Goods");
        Table storages = state.table("Storages");
        Table rests = state.table("GoodRests");
        List<String[]> storageRows = new ArrayList<>();
        if (storages != null)
            for (String[] s : storages.rows())
                if (p.storage.isEmpty() || storages.get(s, "ID").equals(p.storage))
                    storageRows.add(s);
        StringBuilder head = new StringBuilder("<tr><th>Товар</th>");
        for (String[] s : storageRows)
            head.append("<th>").append(esc(storages.get(s, "DESCR"))).append("</th>");
        head.append("<th>Всего</th></tr>");
        lines.add("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">");
        lines.add(head.toString());
        int shown = 0;
        for (String[] g : goods.rows()) {
            String id = goods.get(g, "ID");
            if (!p.goods.isEmpty() && !p.goods.contains(id))
                continue;
            StringBuilder tr = new StringBuilder("<tr><td>").append(esc(goods.get(g, "DESCR"))).append("</td>");
            double sum = 0;
            for (String[] s : storageRows) {
                double r = state.totalRest(id, null, storages.get(s, "ID"));
                sum += r;
                tr.append("<td align=\"right\">").append(ServerState.num(r)).append("</td>");
            }
            if (storageRows.isEmpty() || rests == null)
                sum = state.totalRest(id, null, null);
            tr.append("<td align=\"right\">").append(ServerState.num(sum)).append("</td></tr>");
            lines.add(tr.toString());
            shown++;
        }
        lines.add("</table>");
        if (shown == 0)
            lines.add("<p>Нет товаров по отбору " + esc(String.join(", ", p.goods)) + "</p>");
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String esc(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r\n", " ").replace("\n", " ");
    }

    /** Parameter lines of a Report request (lines after the id); a request without one gets one empty set. */
    static List<Params> parseAll(List<String> paramLines) {
        List<Params> out = new ArrayList<>();
        for (String l : paramLines)
            if (!l.trim().isEmpty())
                out.add(parseLine(l));
        if (out.isEmpty())
            out.add(new Params());
        return out;
    }

    static List<String> tail(List<String> lines, int from) {
        return from >= lines.size() ? new ArrayList<>() : new ArrayList<>(lines.subList(from, lines.size()));
    }
}
