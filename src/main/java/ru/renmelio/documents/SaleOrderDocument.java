/*
 * Holds the shared logic of a sale-order document. It creates a new document with defaults, checks
 * it, and writes its header, rows and category properties to SQLite in one transaction. It also
 * loads them back, turns the stored data into tab-separated text for upload, handles the server's
 * reply, and replaces the content from received text. All database work goes through
 * Globals.CurrentDatabase.Database, using the HeaderTable and TableTable names of the base
 * document. In van-selling mode, and only for SaleDocument instances, Save first adds the stock of
 * the previously stored rows back to Goods.Acts and then subtracts the stock of the newly written
 * rows. Delete only adds it back. Serialize reads from the database, not from the fields, so it
 * reflects what Save last stored.
 */
package ru.renmelio.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbobjects.Contract;
import ru.renmelio.dbobjects.Discount;
import ru.renmelio.dbobjects.Firm;
import ru.renmelio.dbobjects.Good;
import ru.renmelio.dbobjects.PriceType;
import ru.renmelio.dbobjects.Unit;

/**
 * Table keys each OrderRow by its good id (Row.Id), so a document holds at most one row per good,
 * and putting a second row for the same good replaces the first.
 */
abstract class SaleOrderDocument extends DrariLixDocument {
    /**
     * Фирма
     */
    public Firm documentFirm = null;
    /**
     * Клиент
     */
    public Client documentClient = null;
    /**
     * Договор
     */
    public Contract documentContract = null;
    /**
     * Вид цен
     */
    public PriceType documentPriceType = null;
    /**
     * Самовывоз
     */
    public boolean SelfDeliver = false;
    /**
     * Пропуск оформлен
     */
    public boolean Passable = true;
    /**
     * Дата доставки.
     */
    public Date Delivery = new Date();
    /**
     * Дополнительная форма отчетности клиента.
     */
    public String ClientAnketaForm = "";
    /**
     * Дополнительная форма отчетности клиента (ответ).
     */
    public String FormAnswer = "";
    /**
     * Строки документа.
     */
    public HashMap<String, OrderRow> Table = new HashMap<>();
    /**
     * Скидка по документу
     */
    public Discount documentDiscount;

    /**
     * Resets the base document, then sets the default firm, an empty contract tied to that firm,
     * delivery one day ahead and the default price type. documentClient is not touched, so on a
     * fresh object Save refuses the document until a client is chosen.
     */
    @Override
    public void New() {
        super.New();
        this.documentFirm = Firm.getDefault();
        {
            // FirmId is set on the empty contract only when a default firm exists; otherwise it
            // keeps whatever Contract.getVoid() gave it.
            this.documentContract = Contract.getVoid();
            if (this.documentFirm != null) {
                documentContract.FirmId = this.documentFirm.Id;
            }
        }
        // Delivery keeps the current time of day and moves one calendar day ahead, e.g. day N at
        // 14:30 becomes day N+1 at 14:30; clone applies the same rule to copies.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        this.Delivery = calendar.getTime();
        this.documentPriceType = PriceType.getDefault();
    }

    @Override
    public void Save() throws MessageException {
        // All checks run before any database write, so a rejected document leaves the stored data
        // untouched.
        super.Save();
        if (this.documentClient == null || this.documentClient.Id.length() == 0) {
            throw new MessageException("Не указан клиент");
        }
        // With self-delivery the date is not checked. Otherwise Delivery is compared with the
        // document Date in milliseconds, so a same-day delivery at a later hour passes and one an
        // hour before the document time fails.
        if (!SelfDeliver
                && this.Delivery.getTime() < Date.getTime()) {
            throw new MessageException("Дата доставки меньше даты документа");
        }
        // The discount is a percentage, and a document without a discount counts as 0%.
        final double discount = this.documentDiscount == null ? 0.00
                : this.documentDiscount.getDiscount();
        double sum = 0.00;
        boolean isValid = false;
        boolean isRestValid = false;
        for (OrderRow row : this.Table.values()) {
            final double price = row.getPrice();
            // Each row is rounded to cents, reduced by the discount, and rounded again before it
            // is added. For example, price 12.5 and count 3 give 37.50, and with a 10% discount
            // 37.50 − 3.75 = 33.75 is added to the header Sum.
            double rowSum = Math.round(price * row.getCount() * 100.0) / 100.0;
            rowSum -= rowSum * discount / 100.0;
            sum += Math.round(rowSum * 100.0) / 100.0;
            // A row makes the document savable if it has a positive count or bonus, or any
            // recorded rest or facing, zero included, because only null means "not recorded".
            if (row.getCount() > 0 || row.getBonus() > 0 || row.getClientFacing() != null || row.getClientRest() != null) {
                isValid = true;
            }
            // A single row with a recorded client rest is enough to meet the rests-must-be-taken
            // setting.
            if (row.getClientRest() != null) {
                isRestValid = true;
            }
        }
        if (!isValid) {
            throw new MessageException("Нельзя сохранять пустой документ");
        }
        if (UserSettings.INSTANCE.isRestsMustBeTaken(Globals.CurrentDatabase.Database) && !isRestValid) {
            throw new MessageException("Не сняты остатки товара в торговой точке");
        }
        // If anything inside throws, including the MessageException from a failed replace, it is
        // wrapped in a new MessageException. endTransaction in finally then rolls back every step,
        // stock changes included, because setTransactionSuccessful was not reached.
        Globals.CurrentDatabase.Database.beginTransaction();
        try {
            // Вернуть остатки по ранее сохранённым строкам
            if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
                // Reads the rows stored by the previous save before the DELETE below removes them,
                // and adds (Count+Bonus)×Coef back to Goods.Acts. For example, count 2, bonus 1
                // and coef 12 add 36. A document never saved before has no stored rows, so nothing
                // changes.
                Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + this.TableTable.Name +
                        " WHERE Doc=" + Integer.toString(this.Number), null);
                while (cursor.moveToNext()) {
                    Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts+" + Double.toString(cursor.getDouble(1) * cursor.getDouble(2))
                            + " WHERE ID=?", new Object[]{cursor.getString(0)});
                }
                cursor.close();
            }
            // replace inserts the header or overwrites the row with ID = Number. Missing firm,
            // client, contract, price type or discount references are written as empty strings.
            ContentValues values = new ContentValues();
            values.put("ID", this.Number);
            values.put("Date", this.Date.getTime());
            values.put("Firm", this.documentFirm == null ? "" : this.documentFirm.Id);
            values.put("Client", this.documentClient == null ? "" : this.documentClient.Id);
            values.put("Contract", this.documentContract == null ? "" : this.documentContract.Id);
            values.put("PriceType", this.documentPriceType == null ? "" : this.documentPriceType.Id);
            values.put("Sum", sum);
            values.put("SelfDeliv", this.SelfDeliver);
            values.put("Sent", this.Sent);
            values.put("Printed", this.Printed);
            values.put("Comment", this.Comment);
            values.put("Passable", this.Passable);
            values.put("Delivery", this.Delivery.getTime());
            values.put("Discount", this.documentDiscount == null ? "" : this.documentDiscount.Id);
            values.put("Form", this.ClientAnketaForm);
            values.put("FormAnswer", this.FormAnswer);
            values.put("Requisites", this.Requisites);
            // getLastChangeDate() is stored in DateFirstSave, and Load reads that column back into
            // LastChangeTime.
            values.put("DateFirstSave", this.getLastChangeDate().getTime());
            if (Globals.CurrentDatabase.Database.replace(this.HeaderTable.Name, null, values) == -1) {
                Assert.logError("Ошибка при сохранении документа");
                throw new MessageException("Ошибка при сохранении документа");
            }
            // Rows are rewritten in full, so rows removed from Table disappear from the database
            // and duplicates cannot build up across saves.
            Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(this.Number));
            for (OrderRow row : this.Table.values()) {
                ContentValues rowValues = new ContentValues();
                rowValues.put("Doc", this.Number);
                rowValues.put("Good", row.getGood().Id);
                rowValues.put("Count", row.getCount());
                rowValues.put("Unit", row.getUnit().Id);
                rowValues.put("Coef", row.getUnit().Coef);
                rowValues.put("BasePrice", row.getPrice());
                // Unlike the header Sum, the row Sum is price × count with no discount and no
                // rounding.
                rowValues.put("Sum", row.getPrice() * row.getCount());
                // A null ClientRest or Facing is stored as NULL, which Load and Serialize keep
                // apart from 0.
                rowValues.put("ClientRest", row.getClientRest());
                // The row-level form columns are always written empty; the form text lives only in
                // the header.
                rowValues.put("Form", "");
                rowValues.put("FormAnswer", "");
                rowValues.put("Bonus", row.getBonus());
                rowValues.put("Facing", row.getClientFacing());
                Globals.CurrentDatabase.Database.insert(TableTable.Name, null, rowValues);
            }

            // Categories are replaced the same way: all Properties rows for this header table and
            // document number (as text) are deleted, then one row is inserted per category with an
            // empty Value.
            Globals.CurrentDatabase.Database.execSQL("DELETE FROM Properties WHERE ObjectID='" + Integer.toString(this.Number) + "' AND TableID=" + Integer.toString(this.HeaderTable.Id));
            for (String category : this.Categories) {
                ContentValues rowValues = new ContentValues();
                rowValues.put("PropertyID", category);
                rowValues.put("TableID", this.HeaderTable.Id);
                rowValues.put("ObjectID", Integer.toString(this.Number));
                rowValues.put("Value", "");
                Globals.CurrentDatabase.Database.insert("Properties", null, rowValues);
            }
            // Списать остатки по новым строкам
            if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
                Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + this.TableTable.Name +
                        " WHERE Doc=" + Integer.toString(this.Number), null);
                while (cursor.moveToNext()) {
                    Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts-" + Double.toString(cursor.getDouble(1) * cursor.getDouble(2))
                            + " WHERE ID=?", new Object[]{cursor.getString(0)});
                }
                cursor.close();
            }
            Globals.CurrentDatabase.Database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            Globals.CurrentDatabase.Database.endTransaction();
        }
    }

    /**
     * Refuses sent documents, and printed ones when the setting forbids editing printed documents.
     * In van-selling mode for SaleDocument it adds the row quantities back to stock as Save does,
     * then deletes the header and rows.
     */
    @Override
    public void Delete() throws MessageException {
        super.Delete();
        if (this.Sent) {
            throw new MessageException("Нельзя удалять выгруженный документ");
        }
        if (this.Printed && UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database)) {
            throw new MessageException("Нельзя удалять распечатанный документ");
        }
        if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
            // Must read the rows before they are deleted below; otherwise the quantities to put
            // back would be gone.
            Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + this.TableTable.Name +
                    " WHERE Doc=" + Integer.toString(this.Number), null);
            while (cursor.moveToNext()) {
                Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts+" + Double.toString(cursor.getDouble(1) * cursor.getDouble(2))
                        + " WHERE ID=?", new Object[]{cursor.getString(0)});
            }
            cursor.close();
        }
        Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + this.HeaderTable.Name + " WHERE ID=" + Integer.toString(this.Number));
        if (this.TableTable != null) {
            Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + this.TableTable.Name + " WHERE Doc=" + Integer.toString(this.Number));
        }
    }

    /**
     * Builds a header line, then a line of category ids, then one line per row, and ends with an
     * empty line. Every line ends in CRLF and fields are separated by tabs. Documents whose client
     * id starts with "NC_" are refused.
     */
    @Override
    public String Serialize() throws MessageException {
        super.Serialize();
        if (this.documentClient.Id.startsWith("NC_")) {
            throw new MessageException("Документ не может быть выгружен пока не выгружен клиент");
        }
        StringBuilder builder = new StringBuilder();

        String sql = "SELECT Date,ID,Firm,Client,Contract,SelfDeliv,Comment,PriceType,Passable,PKOSum," +
                "Delivery,Discount,Form,FormAnswer,DateFirstSave,Requisites\n" +
                "FROM " + HeaderTable.Name + "\n" +
                "WHERE ID='" + Integer.toString(this.Number) + "'";
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        // The header fields are date, numeric id, formatted number, firm, client, contract,
        // self-delivery 0/1, comment, price type, passable, PKOSum, delivery, discount, form, form
        // answer, first-save date and requisites, 17 in all. If no stored header exists, this line
        // is left out but the other blocks still follow.
        if (cursor.moveToNext()) {
            builder.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(0))));
            builder.append('\t');
            builder.append(cursor.getInt(1));
            builder.append('\t');
            builder.append(this.formatDocNumber());
            builder.append('\t');
            builder.append(cursor.getString(2));
            builder.append('\t');
            builder.append(cursor.getString(3));
            builder.append('\t');
            builder.append(cursor.getString(4));
            builder.append('\t');
            builder.append(cursor.getInt(5));
            builder.append('\t');
            // Line breaks become U+001E and tabs become U+001F, so free text cannot break the tab
            // and CRLF layout. Here both CRLF and bare LF are replaced; the form answer and
            // requisites below replace only CRLF.
            builder.append(cursor.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace((char) 9, (char) 31));
            builder.append('\t');
            builder.append(cursor.getString(7));
            builder.append('\t');
            builder.append(cursor.getInt(8));
            builder.append('\t');
            builder.append(cursor.getDouble(9));
            builder.append('\t');
            builder.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(10))));
            builder.append('\t');
            builder.append(cursor.getString(11));
            builder.append('\t');
            builder.append(cursor.getString(12));
            builder.append('\t');
            builder.append(cursor.getString(13).replace("\r\n", "\u001E").replace((char) 9, (char) 31));
            builder.append('\t');
            builder.append(Formatter.DateTimeToServerString(new Date(cursor.getLong(14))));
            builder.append('\t');
            builder.append(cursor.getString(15).replace("\r\n", "\u001E").replace((char) 9, (char) 31));
            builder.append("\r\n");
        }
        cursor.close();

        sql = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        // Tabs go only between ids, and a document without categories still gets an empty line.
        boolean isFirst = true;
        while (cursor.moveToNext()) {
            if (!isFirst) {
                builder.append((char) 9);
            }
            builder.append(cursor.getString(0));
            isFirst = false;
        }
        cursor.close();
        builder.append("\r\n");

        // The join with Goods orders rows by Goods.Sort, and because it is an inner join, a row
        // whose good is not in Goods is not written.
        sql = "SELECT Good,Count,Unit,Coef,BasePrice,Sum,ClientRest," + this.TableTable.Name + ".Form,FormAnswer,Bonus,Facing  \r\n" +
                "FROM " + this.TableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + this.TableTable.Name + ".Good) \r\n" +
                "WHERE Doc='" + Integer.toString(this.Number) + "' \r\n" +
                "ORDER BY Goods.Sort";
        cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            builder.append(cursor.getString(0));
            builder.append('\t');
            builder.append(cursor.getDouble(1));
            builder.append('\t');
            builder.append(cursor.getString(2));
            builder.append('\t');
            builder.append(cursor.getDouble(3));
            builder.append('\t');
            builder.append(cursor.getDouble(4));
            builder.append('\t');
            builder.append(cursor.getDouble(5));
            builder.append('\t');
            // A null rest or facing becomes an empty field, keeping "not recorded" apart from 0;
            // improveDoc reads an empty field back as null.
            if (!cursor.isNull(6)) {
                builder.append(cursor.getDouble(6));
            }
            builder.append('\t');
            builder.append(cursor.getString(7));
            builder.append('\t');
            builder.append(cursor.getString(8));
            builder.append('\t');
            builder.append(cursor.getDouble(9));
            builder.append('\t');
            if (!cursor.isNull(10)) {
                builder.append(cursor.getDouble(10));
            }
            builder.append("\r\n");
        }
        cursor.close();

        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * Fills the fields from the header row if one exists, then adds the rows and categories. Table
     * and Categories are added to, not cleared, so loading into an already filled object merges
     * the data.
     */
    @Override
    public void Load(int docNumber) {
        super.Load(docNumber);
        String sql = "SELECT Date,Firm,Client,Contract,Sum,SelfDeliv,Comment,Sent,Printed,PriceType," +
                "Passable,Delivery,Discount,Form,FormAnswer,Requisites,DateFirstSave FROM " + this.HeaderTable.Name + " WHERE ID=" + Integer.toString(docNumber);
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            this.Number = docNumber;
            this.Date = new Date(cursor.getLong(0));
            this.documentFirm = Firm.Load(cursor.getString(1));
            this.documentClient = Client.Load(cursor.getString(2));
            // The contract is looked up by the client id (column 2) together with the contract id.
            this.documentContract = Contract.Load(cursor.getString(2), cursor.getString(3));
            this.SelfDeliver = cursor.getInt(5) > 0;
            this.Comment = cursor.getString(6);
            this.Sent = cursor.getInt(7) > 0;
            this.Printed = cursor.getInt(8) > 0;
            this.documentPriceType = PriceType.Load(cursor.getString(9));
            this.Passable = cursor.getInt(10) > 0;
            this.Delivery = new Date(cursor.getLong(11));
            this.documentDiscount = Discount.Load(cursor.getString(12));
            this.ClientAnketaForm = cursor.getString(13);
            this.FormAnswer = cursor.getString(14);
            this.Requisites = cursor.getString(15);
            this.LastChangeTime = new Date(cursor.getLong(16));
        }
        cursor.close();
        sql = "SELECT Good,Count,Unit,BasePrice,Sum,ClientRest,Form,FormAnswer,Bonus,Facing FROM " + this.TableTable.Name + " WHERE Doc=" + Integer.toString(docNumber);
        cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // The good id in the Good column becomes the row key, and the unit is looked up by
            // good and unit id, so its Coef comes from Unit.Load rather than the stored Coef
            // column.
            OrderRow row = OrderRow.New();
            row.Row.Id = cursor.getString(0);
            row.setGood(Good.Load(row.Row.Id));
            row.setCount(cursor.getDouble(1));
            row.setUnit(Unit.Load(row.Row.Id, cursor.getString(2)));
            row.setPrice(cursor.getDouble(3));
            row.setBonus(cursor.getDouble(8));
            // A NULL rest or facing stays null, so a recorded zero survives a save-and-load round
            // trip as 0.
            if(cursor.isNull(5)) {
                row.setClientRest(null);
            } else {
                row.setClientRest(cursor.getDouble(5));
            }

            if (cursor.isNull(9)) {
                row.setClientFacing(null);
            }
            else {
                row.setClientFacing(cursor.getDouble(9));
            }

            this.Table.put(row.Row.Id, row);
        }
        cursor.close();

        sql = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            this.Categories.add(cursor.getString(0));
        }
        cursor.close();
    }

    /**
     * The response is split on tabs. With two or more fields the second is the error text thrown,
     * e.g. "ERR\tblocked" throws "blocked"; a single field such as "OK" sets Sent=1 on the stored
     * header.
     */
    @Override
    public void onDocumentSent(String response) throws MessageException {
        super.onDocumentSent(response);
        String[] header = response.split("\t");
        if (header.length > 1) {
            throw new MessageException(header[1]);
        } else {
            String sql = "UPDATE " + this.HeaderTable.Name + " SET Sent=1 WHERE ID=" + Integer.toString(this.Number);
            Globals.CurrentDatabase.Database.execSQL(sql);
        }
    }

    /**
     * Replaces the header references and rows from text laid out like Serialize's header and row
     * lines, with the first line as the header and every later line as a row. Empty text leaves
     * the document unchanged.
     */
    @Override
    void improveDoc(Activity activity, String lines) throws MessageException {
        super.improveDoc(activity, lines);
        try {
            // The empty check comes first because "".split returns one empty element. Text made
            // only of CRLFs splits to zero elements and is caught next.
            if (lines.length() == 0) {
                return;
            }
            String[] rows = lines.split("\r\n");
            if (rows.length == 0) {
                return;
            }
            // Limit 17 keeps trailing empty fields, so the array has the full 17 entries. Indices
            // 3, 4, 5, 6, 8, 9 and 12 match firm, client, contract, self-delivery, price type,
            // passable and discount in Serialize's header order.
            String[] headerValues = rows[0].split("\t", 17);
            documentFirm = Firm.Load(headerValues[3]);
            documentClient = Client.Load(headerValues[4]);
            documentContract = Contract.Load(documentClient.Id, headerValues[5]);
            SelfDeliver = headerValues[6].equals("1");
            documentPriceType = PriceType.Load(headerValues[8]);
            Passable = headerValues[9].equals("1");
            documentDiscount = Discount.Load(headerValues[12]);

            // The header fields are already replaced before rows are parsed, so a failing row
            // leaves the new header and a partly refilled Table.
            Table.clear();
            for (int i = 1; i < rows.length; i++) {
                // Limit 11 keeps an empty trailing facing field, so columns[10] is "" rather than
                // missing. Column 4 is the base price and column 9 the bonus.
                String[] columns = rows[i].split("\t", 11);
                Good good = Good.Load(columns[0]);
                // An unknown good or unit aborts with a message; any other parse error is logged
                // and reported as a message as well.
                if (good == null) {
                    throw new MessageException("Неверно указан код товара");
                }
                OrderRow row = OrderRow.New();
                row.Row.Id = good.Id;
                row.setGood(good);
                row.setCount(Double.parseDouble(columns[1]));
                Unit unit = Unit.Load(row.Row.Id, columns[2]);
                if (unit == null) {
                    throw new MessageException("Неверно указан код единицы");
                }
                row.setUnit(unit);
                row.setPrice(Double.parseDouble(columns[4]));
                row.setBonus(Double.parseDouble(columns[9]));
                if (columns[6].length() == 0) {
                    row.setClientRest(null);
                } else {
                    row.setClientRest(Double.parseDouble(columns[6]));
                }

                if (columns[10].length() == 0) {
                    row.setClientFacing(null);
                } else {
                    row.setClientFacing(Double.parseDouble(columns[10]));
                }

                Table.put(row.Row.Id, row);
            }
            ((SaleOrderActivity) activity).prepareControls(false);
            ((SaleOrderActivity) activity).setModified(true);
            ((SaleOrderActivity) activity).updateTitle();
        } catch (MessageException exc) {
            // A MessageException is rethrown as is so its user text is kept; any other exception,
            // such as a NumberFormatException, is logged and wrapped.
            throw exc;
        } catch (Exception exc) {
            Assert.logError(exc);
            throw new MessageException(exc);
        }
    }

    /**
     * The copy gets a fresh delivery date one day after now rather than the original's.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        SaleOrderDocument doc = (SaleOrderDocument) super.clone();
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        doc.Delivery = calendar.getTime();
        return doc;
    }
}
