// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Documents the agent sends ("<exportPrefix>\r\n" + the document's Serialize()) and document
 * checks ("Improve<exportPrefix>\r\n" + the same text). The header field positions follow the
 * Serialize() methods of ru.pelsatro/ru.belrorex documents: date, ID, number, Firm, Client,
 * Contract... for orders, sales, purchases and cash receipts; date, ID, number, Firm, Storage,
 * Client for inventories; date, ID, Form, "", Client for questionnaires; date, ID, number, Task
 * for task reports; date, ID, Descr, OfficialName, INN, KPP... for new clients; date, ID, number,
 * FirmSource, StorageSource, FirmDestination, StorageDestination... for the van's movements, loads
 * and unloads.
 */
final class Documents {
    static final String[] PREFIXES = {"Request", "Invoice", "ReceiptInvoice", "NewClient", "PKO", "Anketa",
            "TaskReport", "Inventory", "Movement", "Load", "Unload"};

    private final ServerState state;

    Documents(ServerState state) {
        this.state = state;
    }

    static boolean isPrefix(String s) {
        for (String p : PREFIXES)
            if (p.equals(s))
                return true;
        return false;
    }

    /** A parsed document: header fields and table rows (the categories line is kept apart). */
    static final class Doc {
        String prefix;
        String[] header = new String[0];
        String[] categories = new String[0];
        final List<String[]> rows = new ArrayList<>();

        String field(int i) {
            if (i < 0 || i >= header.length)
                return "";
            String v = header[i].trim();
            return v.equals("null") ? "" : v;
        }

        String id() {
            return field(1);
        }
    }

    static Doc parse(String prefix, List<String> lines) {
        Doc d = new Doc();
        d.prefix = prefix;
        if (lines.size() > 1)
            d.header = lines.get(1).split("\t", -1);
        if (lines.size() > 2)
            d.categories = lines.get(2).isEmpty() ? new String[0] : lines.get(2).split("\t", -1);
        for (int i = 3; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.isEmpty())
                break;
            d.rows.add(l.split("\t", -1));
        }
        return d;
    }

    /** The reasons the accounting system would refuse the document; empty when it is accepted. */
    List<String> errors(Doc d) {
        List<String> errors = new ArrayList<>();
        if (d.header.length < 2 || d.id().isEmpty()) {
            errors.add("Пустой заголовок документа");
            return errors;
        }
        if (!d.id().matches("-?\\d+"))
            errors.add("Неверный номер документа " + d.id());
        switch (d.prefix) {
            case "Request":
            case "Invoice":
            case "ReceiptInvoice":
            case "PKO":
                checkFirm(d.field(3), errors);
                checkClient(d.field(4), errors);
                checkContract(d.field(5), d.field(4), errors);
                break;
            case "Inventory":
                checkFirm(d.field(3), errors);
                if (!d.field(4).isEmpty() && !state.exists("Storages", d.field(4)))
                    errors.add("Склад " + d.field(4) + " не найден");
                checkClient(d.field(5), errors);
                break;
            case "Anketa":
                checkClient(d.field(4), errors);
                break;
            case "Movement":
            case "Load":
            case "Unload":
                for (int f : new int[] {3, 5}) // the firms may be left empty
                    if (!d.field(f).isEmpty())
                        checkFirm(d.field(f), errors);
                checkStorage(d.field(4), errors);
                checkStorage(d.field(6), errors);
                break;
            case "TaskReport":
                if (d.field(3).isEmpty())
                    errors.add("Не указано задание");
                else if (!state.exists("Tasks", d.field(3)))
                    errors.add("Задание " + d.field(3) + " не найдено");
                break;
            case "NewClient":
                if (d.field(2).isEmpty())
                    errors.add("Не указано наименование клиента");
                String inn = d.field(4);
                if (!inn.isEmpty() && !inn.matches("\\d{10}|\\d{12}"))
                    errors.add("Неверный ИНН " + inn);
                break;
            default:
                break;
        }
        if (d.prefix.equals("Request") || d.prefix.equals("Invoice") || d.prefix.equals("ReceiptInvoice")
                || d.prefix.equals("Inventory") || d.prefix.equals("Anketa") || d.prefix.equals("Movement")
                || d.prefix.equals("Load") || d.prefix.equals("Unload")) {
            if (d.rows.isEmpty() && !d.prefix.equals("Anketa"))
                errors.add("В документе нет товаров");
            for (String[] r : d.rows) {
                String good = r.length > 0 ? r[0].trim() : "";
                if (!state.exists("Goods", good))
                    errors.add("Товар " + good + " не найден");
            }
        }
        return errors;
    }

    private void checkClient(String client, List<String> errors) {
        if (client.isEmpty())
            errors.add("Не указан клиент");
        else if (client.startsWith("NC_"))
            errors.add("Клиент " + client + " ещё не выгружен");
        else if (!state.exists("Clients", client))
            errors.add("Клиент " + client + " не найден");
    }

    private void checkStorage(String storage, List<String> errors) {
        if (storage.isEmpty())
            errors.add("Не указан склад");
        else if (!state.exists("Storages", storage))
            errors.add("Склад " + storage + " не найден");
    }

    private void checkFirm(String firm, List<String> errors) {
        if (firm.isEmpty())
            errors.add("Не указана организация");
        else if (!state.exists("Firms", firm))
            errors.add("Организация " + firm + " не найдена");
    }

    private void checkContract(String contract, String client, List<String> errors) {
        if (contract.isEmpty())
            return;
        Table t = state.table("Contracts");
        boolean found = false;
        if (t != null)
            for (String[] r : t.rows())
                if (t.get(r, "ID").equals(contract) && (client.isEmpty() || t.get(r, "Client").equals(client)))
                    found = true;
        if (!found)
            errors.add("Договор " + contract + " клиента " + client + " не найден");
    }

    /**
     * Stores a received document and returns the answer line for it: "<id>" (accepted),
     * "<id>\t<error>" (refused); for a new client "<id>\t<new client code>" or
     * "<id>\t\t<error>". Line breaks in the error text are sent as \u000B.
     */
    String receive(String deviceId, String prefix, String requestText, List<String> lines) throws IOException {
        Doc d = parse(prefix, lines);
        String id = d.id().isEmpty() ? "0" : d.id();
        state.storeDocument(prefix, id, requestText);
        String key = deviceId + "|" + prefix + "|" + id;
        String before = state.acceptedAnswer(key);
        String answer;
        if (before != null) {
            answer = before; // sent again (no confirmation reached the device): same answer
        } else {
            List<String> errors = errors(d);
            if (!errors.isEmpty()) {
                String text = String.join("\u000B", errors).replace("\t", " ");
                answer = prefix.equals("NewClient") ? id + "\t\t" + text : id + "\t" + text;
            } else if (prefix.equals("NewClient")) {
                String code = state.addClient(d.field(2), d.field(10), d.field(3), d.field(4), d.field(5),
                        d.field(13), state.defaultFirm());
                answer = id + "\t" + code;
                state.accept(key, answer);
            } else {
                answer = id;
                state.accept(key, answer);
                if (prefix.equals("Invoice"))
                    for (String[] r : d.rows)
                        state.addSale(d.field(4), r[0].trim(), r.length > 1 ? ServerState.parseNum(r[1]) : 0);
            }
        }
        state.appendFile("documents", "journal.tsv",
                String.join("\t", deviceId, prefix, id, answer.replace('\t', ' ')) + "\n");
        return answer;
    }

    /** Remarks of a document check: the refusal reasons, prices off the price list, short rests. */
    List<String> improve(String prefix, List<String> lines) {
        Doc d = parse(prefix, lines);
        List<String> remarks = new ArrayList<>(errors(d));
        if (prefix.equals("Request") || prefix.equals("Invoice")) {
            String priceType = priceTypeOf(d.field(4), d.field(5));
            for (String[] r : d.rows) {
                if (r.length < 5)
                    continue;
                String good = r[0].trim();
                if (!state.exists("Goods", good))
                    continue;
                String goodName = state.table("Goods").get(state.table("Goods").find("ID", good), "DESCR");
                double count = ServerState.parseNum(r[1]);
                double coef = r.length > 3 && !r[3].trim().isEmpty() ? ServerState.parseNum(r[3]) : 1;
                double price = ServerState.parseNum(r[4]);
                Double listPrice = listPrice(good, priceType);
                if (listPrice != null && Math.abs(listPrice - price) > 0.005)
                    remarks.add("Цена товара «" + goodName + "»: в документе " + ServerState.num(price)
                            + ", по прайсу " + ServerState.num(listPrice));
                double rest = state.totalRest(good, d.field(3), null);
                if (count * (coef == 0 ? 1 : coef) > rest)
                    remarks.add("Недостаточно остатка товара «" + goodName + "»: нужно "
                            + ServerState.num(count * (coef == 0 ? 1 : coef)) + ", есть " + ServerState.num(rest));
            }
        }
        if (remarks.isEmpty())
            remarks.add("Замечаний нет");
        return remarks;
    }

    /** The price type of the contract, else of the client, else the default one. */
    String priceTypeOf(String client, String contract) {
        Table contracts = state.table("Contracts");
        if (contracts != null && !contract.isEmpty())
            for (String[] r : contracts.rows())
                if (contracts.get(r, "ID").equals(contract) && !contracts.get(r, "PriceType").isEmpty())
                    return contracts.get(r, "PriceType");
        Table clients = state.table("Clients");
        String[] c = clients.find("ID", client);
        if (c != null && !clients.get(c, "PriceType").isEmpty())
            return clients.get(c, "PriceType");
        return state.defaultPriceType();
    }

    Double listPrice(String good, String priceType) {
        Table prices = state.table("Prices");
        if (prices == null)
            return null;
        for (String[] r : prices.rows())
            if (prices.get(r, "Good").equals(good) && prices.get(r, "PriceType").equals(priceType))
                return ServerState.parseNum(prices.get(r, "Price"));
        return null;
    }
}
