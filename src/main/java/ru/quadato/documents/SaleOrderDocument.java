/*
 * Holds a sale or order document as header fields plus a map of order rows keyed by good Id. It
 * moves that document between memory, the local tables named by HeaderTable and TableTable, the
 * Properties table and a tab-separated text form. New fills in defaults and Load reads a saved
 * document back. Save validates, then rewrites header, rows and categories in one transaction.
 * Serialize builds the outgoing text, improveDoc parses incoming text into the open document, and
 * onDocumentSent records the result of a send. When van selling is on and the object is a
 * SaleDocument, Save and Delete also move Goods.Acts by each row's (Count+Bonus)*Coef.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.Discount;
import ru.quadato.dbobjects.Firm;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.PriceType;
import ru.quadato.dbobjects.Unit;

/**
 * Adds to DrariLixDocument the sale-specific header (firm, client, contract, price type, discount,
 * delivery) and the row table. Number, Date, Categories, HeaderTable and TableTable come from the
 * base class and select which rows in the database belong to this document.
 */
abstract class SaleOrderDocument extends DrariLixDocument
{
    public Firm Firm_2 = null;
    public Client Client_2 = null;
    public PriceType PriceType_2 = null;
    public Contract Contract_2 = null;
    public boolean SelfDeliver = false;
    public boolean Passable = true;
    public Date Delivery = new Date();
    /**
     * Its getDiscount() is read as a percentage in Save: the row amount is reduced by value/100.
     * It stays null until a document is loaded or parsed, and Save then applies no discount.
     */
    public Discount Discount_2;

    //Анкетирование
    public String ClientAnketaForm = ""; //имя анкеты в каталоге шаблонов
    public String FormAnswer = ""; //ответ на анкету


    // таблица строк заказа
    public HashMap<String, OrderRow> Table = new HashMap<String, OrderRow>();

    @Override
    public void New() {
        super.New();
        // Contract_2 gets the default firm's Id only when a default firm exists; otherwise its
        // FirmId is left as the new Contract sets it.
        Firm_2 = Firm.getDefault();
        Client_2 = new Client();
        Contract_2 = new Contract();
        if (Firm_2 != null) {
            Contract_2.FirmId = Firm_2.Id;
        }

        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so a document created at 23:30 on 31
        // January gets a delivery of 1 February at 23:30.
        c.add(Calendar.DAY_OF_MONTH, 1); // ближайшая возможная дата поставки - на завтра
        Delivery = c.getTime();
        PriceType_2 = PriceType.getDefault();
    }

    @Override
    public void Save() throws MessageException {
        super.Save();
        boolean RestTaken = false;
        boolean HasRow = false;

        // A client whose Id is empty counts as not chosen, the same as a null client.
        if (Client_2 == null || Client_2.Id.length() == 0) {
            throw (new MessageException("Не указан клиент"));
        }
        //если не самовывоз, а дата доставки меньше даты документа, то покажем ошибку
        if (!SelfDeliver && Delivery.getTime() < Date.getTime()) {
            throw (new MessageException("Дата доставки меньше даты документа"));
        }

        double Sum = 0, SumSubsum = 0;

        double FinalDiscount = (Discount_2 != null) ? Discount_2.getDiscount() : 0;

        for (OrderRow orderRow : Table.values()) {
            // Each row amount is rounded to kopecks first, then rounded again after the discount,
            // and only those rounded values are summed. For price 12.5, count 3 and discount 10,
            // the row gives 37.5, then 37.5 - 3.75 = 33.75.
            SumSubsum = Math.round(orderRow.getPrice() * orderRow.getCount() * 100) / 100.0;
            Sum += Math.round(
                    (SumSubsum - SumSubsum * FinalDiscount / 100) * 100
            ) / 100.0;

            // A row counts as filled if it has a quantity or bonus, a recorded client rest or
            // facing, or non-empty requisites. A document whose rows are all blank cannot be
            // saved.
            if (orderRow.getCount() > 0 || orderRow.getBonus() > 0 || orderRow.getClientFacing() != null || orderRow.getClientRest() != null || orderRow.getRequisites().length() > 0)
                HasRow = true;

            if (orderRow.getClientRest() != null)
                RestTaken = true;
        }
        if(!HasRow){
            throw (new MessageException("Нельзя сохранять пустой документ"));
        } else if (UserSettings.INSTANCE.isRestsMustBeTaken(Globals.CurrentDatabase.Database) && !RestTaken) { // запрещено продавать, если нет отметки на остатке
            throw (new MessageException("Не сняты остатки товара в торговой точке"));
        }

        // Everything from here to setTransactionSuccessful either commits together or is rolled
        // back by endTransaction in the finally block. Any exception inside is rethrown as a
        // MessageException.
        Globals.CurrentDatabase.Database.beginTransaction();
        try {
            // возвращаем количества, ранее учтённые по сохранённым строкам документа
            if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
                Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
                        "SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number),
                        null
                );
                while (cur.moveToNext()) {
                    Globals.CurrentDatabase.Database.execSQL(
                            "UPDATE Goods SET Acts=Acts+" + Double.toString(cur.getDouble(1) * cur.getDouble(2)) +
                                    " WHERE ID='" + cur.getString(0) + "'"
                    );
                }
                cur.close();
            }

            ContentValues values = new ContentValues();
            values.put("ID", Number);
            values.put("Date", Date.getTime());
            values.put("Firm", (Firm_2 == null) ? "" : Firm_2.Id);
            values.put("Client", (Client_2 == null) ? "" : Client_2.Id);
            values.put("Contract", (Contract_2 == null) ? "" : Contract_2.Id);
            values.put("PriceType", (PriceType_2 == null) ? "" : PriceType_2.Id);
            values.put("Sum", Sum);
            values.put("SelfDeliv", SelfDeliver);
            values.put("Sent", Sent);
            values.put("Printed", Printed);
            values.put("Comment", Comment);
            values.put("Passable", Passable);
            values.put("Delivery", Delivery.getTime());
            values.put("Discount", (Discount_2 == null) ? "" : Discount_2.Id);
            values.put("Form", ClientAnketaForm);
            values.put("FormAnswer", FormAnswer);
            values.put("Requisites", Requisites);
            values.put("DateFirstSave", getLastChangeDate().getTime());
            values.put("BackgroundSend", backgroundSend);
            values.put("SentMessage", "");

            // replace inserts or overwrites the header row with this ID, so the same call serves
            // first and later saves. -1 means the write failed.
            long result = Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, values);

            // A failed header write is logged and aborts the transaction, so no rows are written.
            if (result == -1) {
                Log.logError("Ошибка при сохранении документа");
                throw (new MessageException("Ошибка при сохранении документа"));
            }

            // Old rows are deleted before the current table is inserted, so rows removed in memory
            // also disappear from the database.
            Globals.CurrentDatabase.Database.execSQL(
                    "DELETE FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number)
            );
            for (OrderRow row : Table.values()) {
                values = new ContentValues();
                values.put("Doc", Number);
                values.put("Good", row.getGood().Id);
                values.put("Count", row.getCount());
                values.put("Unit", row.getUnit().Id);
                values.put("Coef", row.getUnit().Coef);
                values.put("BasePrice", row.getPrice());
                // The stored row Sum is price times count without rounding or discount. Only the
                // header Sum carries the discounted, rounded total.
                values.put("Sum", row.getPrice() * row.getCount());
                values.put("ClientRest", row.getClientRest());
                values.put("Form", "");
                values.put("FormAnswer", "");
                values.put("Bonus", row.getBonus());
                values.put("Facing", row.getClientFacing());
                values.put("Requisites", row.getRequisites());
                Globals.CurrentDatabase.Database.insert(TableTable.Name, null, values);
            }

            // Categories are rewritten the same way: all property links for this header are
            // deleted, then one empty-valued entry is inserted per category.
            Globals.CurrentDatabase.Database.execSQL(
                    "DELETE FROM Properties WHERE ObjectID='" +
                            Integer.toString(Number) + "' AND TableID=" + Integer.toString(HeaderTable.Id)
            );
            for (String category : Categories) {
                values = new ContentValues();
                values.put("PropertyID", category);
                values.put("TableID", HeaderTable.Id);
                values.put("ObjectID", Integer.toString(Number));
                values.put("Value", "");
                Globals.CurrentDatabase.Database.insert("Properties", null, values);
            }
            // вносим ожидаемые количества только для продаж, для заказов актов нет
            if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
                Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
                        "SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number),
                        null
                );
                while (cur.moveToNext()) {
                    Globals.CurrentDatabase.Database.execSQL(
                            "UPDATE Goods SET Acts=Acts-" + Double.toString(cur.getDouble(1) * cur.getDouble(2)) + " WHERE ID='" + cur.getString(0) + "'"
                    );
                }
                cur.close();
            }

            Globals.CurrentDatabase.Database.setTransactionSuccessful();
        } catch (Exception e) {
            throw (new MessageException(e));
        } finally {
            Globals.CurrentDatabase.Database.endTransaction();
        }
    }

    @Override
    public void Delete() throws MessageException {
        // A sent document can never be deleted. A printed one can be deleted only while the
        // printed-docs setting allows editing.
        if (Sent) {
            throw (new MessageException("Нельзя удалять выгруженный документ"));
        } else if (Printed && UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database)) {
            throw (new MessageException("Нельзя удалять распечатанный документ"));
        } else {
            // Before the rows go, their base-unit quantities are returned to Goods.Acts, mirroring
            // the subtraction done in Save.
            if (UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument) {
                Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
                        "SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number),
                        null
                );
                while (cur.moveToNext()) {
                    Globals.CurrentDatabase.Database.execSQL(
                            "UPDATE Goods SET Acts=Acts+" + Double.toString(cur.getDouble(1) * cur.getDouble(2)) +
                                    " WHERE ID='" + cur.getString(0) + "'"
                    );
                }
                cur.close();
            }
            super.Delete();

        }
    }

    @Override
    public String Serialize() throws MessageException {
        super.Serialize();
        // Clients created on the device carry an Id starting with NC_. A document for such a
        // client is refused until the client itself has been sent and has a server Id.
        if (Client_2.Id.startsWith("NC_")) {
            throw (new MessageException("Документ не может быть выгружен пока не выгружен клиент"));
        }

        // The text has a header line, a line of category Ids, one line per row, then an empty
        // line. Fields are separated by tabs and lines end with CR LF.
        StringBuilder result = new StringBuilder();
        String sql =
                "SELECT Date,ID,Firm,Client,Contract,SelfDeliv,Comment,PriceType," +
                        "Passable,PKOSum,Delivery,Discount,Form,FormAnswer,DateFirstSave,Requisites\n" +
                        "FROM " + HeaderTable.Name + "\n" +
                        "WHERE ID='" + Integer.toString(Number) + "'";
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        // If the header row is missing, no header line is written, but the category and row
        // sections still follow.
        if (c.moveToNext()) {
            result.append(Formatter.DateTimeToServerString(new Date(c.getLong(0))));
            result.append("\t");
            // The stored numeric ID is sent, followed by the formatted number from
            // formatDocNumber(), so the header carries the number twice.
            result.append(c.getInt(1));
            result.append("\t"); // принудительно шлем сформированный номер документа
            result.append(formatDocNumber());
            result.append("\t");
            result.append(c.getString(2));
            result.append("\t");
            result.append(c.getString(3));
            result.append("\t");
            result.append(c.getString(4));
            result.append("\t");
            result.append(c.getInt(5));
            result.append("\t");
            // Line breaks and tabs inside the comment are replaced by the control characters \36
            // and \37, so free text cannot break the tab and CR LF layout. improveDoc reverses
            // this mapping.
            result.append(c.getString(6).replace("\r\n", "\36").replace('\n', '\36').replace('\t', '\37'));
            result.append("\t");
            result.append(c.getString(7));
            result.append("\t");
            result.append(c.getInt(8));
            result.append("\t");
            result.append(c.getDouble(9));
            result.append("\t");
            result.append(Formatter.DateTimeToServerString(new Date(c.getLong(10))));
            result.append("\t");
            result.append(c.getString(11));
            result.append("\t");
            result.append(c.getString(12));
            result.append("\t");
            result.append(c.getString(13).replace("\r\n", "\36").replace('\t', '\37'));
            result.append("\t");
            result.append(Formatter.DateTimeToServerString(new Date(c.getLong(14))));
            result.append("\t");
            result.append(c.getString(15).replace("\r\n", "\36").replace('\t', '\37'));
            result.append("\r\n");
        }
        c.close();

        //Добавим свойства документа, заголовок не нужен... 
        //заголовок общий для всех свойств документа...
        sql =
                "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        boolean first_cat = true;
        // Category Ids are joined with tabs on a single line. A document without categories still
        // gets that line, but it is empty.
        while (c.moveToNext()) {
            if (first_cat) {
                first_cat = false;
            } else {
                result.append('\t');
            }
            result.append(c.getString(0));
        }
        c.close();
        result.append("\r\n");

        sql =
                "SELECT Good,Count,Unit,Coef,BasePrice,Sum,ClientRest," + TableTable.Name + ".Form,FormAnswer,Bonus,Facing,Requisites  \r\n" +
                        "FROM " + TableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + TableTable.Name + ".Good) \r\n" +
                        "WHERE Doc='" + Integer.toString(Number) + "' \r\n" +
                        "ORDER BY Goods.Sort";
        c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        while (c.moveToNext()) {
            result.append(c.getString(0));
            result.append("\t");
            result.append(c.getDouble(1));
            result.append("\t");
            result.append(c.getString(2));
            result.append("\t");
            result.append(c.getDouble(3));
            result.append("\t");
            result.append(c.getDouble(4));
            result.append("\t");
            result.append(c.getDouble(5));
            result.append("\t");
            // A null client rest or facing leaves its field empty. This keeps "not recorded" apart
            // from zero, and improveDoc reads an empty field back as null.
            if (!c.isNull(6)) {
                result.append(c.getDouble(6));
            }
            result.append("\t");
            result.append(c.getString(7));
            result.append("\t");
            result.append(c.getString(8));
            result.append("\t");
            result.append(c.getDouble(9));
            result.append("\t");
            if (!c.isNull(10)) {
                result.append(c.getDouble(10));
            }
            result.append("\t");
            result.append(c.getString(11).replace("\r\n", "\36").replace('\t', '\37'));
            result.append("\r\n");

        }
        c.close();
        result.append("\r\n");

        return result.toString();
    }

    @Override
    public void Load(int ID) {
        super.Load(ID);

        String sql = "SELECT Date,Firm,Client,Contract,Sum,SelfDeliv,Comment,Sent," +
                "Printed,PriceType,Passable,Delivery,Discount,Form,FormAnswer,Requisites,DateFirstSave,BackgroundSend," +
                "SentMessage " +
                "FROM " + HeaderTable.Name + " WHERE ID=" + Integer.toString(ID);
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
        // moveToFirst inside while with an unconditional break reads at most one header row. If
        // the ID is not found, the fields keep the values they had before.
        while (c.moveToFirst()) {
            this.Number = ID;
            Date = new Date(c.getLong(0));
            Firm_2 = Firm.Load(c.getString(1));
            Client_2 = Client.Load(c.getString(2));
            // The contract is looked up by the client Id (column 2) together with the contract Id,
            // not by the contract Id alone.
            Contract_2 = Contract.Load(c.getString(2), c.getString(3));
            SelfDeliver = (c.getInt(5) > 0);
            Comment = c.getString(6);
            Sent = (c.getInt(7) > 0);
            Printed = (c.getInt(8) > 0);
            PriceType_2 = PriceType.Load(c.getString(9));
            Passable = (c.getInt(10) > 0);
            Delivery = new Date(c.getLong(11));
            Discount_2 = Discount.Load(c.getString(12));
            ClientAnketaForm = c.getString(13);
            FormAnswer = c.getString(14);
            Requisites = c.getString(15);
            LastChangeTime = new Date(c.getLong(16));
            backgroundSend = (c.getInt(17) > 0);
            sentMessage = c.getString(18);
            break;
        }
        c.close();

    sql =
        "SELECT Good,Count,Unit,BasePrice,Sum,ClientRest,Form,FormAnswer,Bonus,Facing,Requisites FROM " +
            TableTable.Name + " WHERE Doc=" + Integer.toString(ID);
    c = Globals.CurrentDatabase.Database.rawQuery(sql, null);

    // Rows are keyed by good Id, so duplicate goods in the table collapse into one entry. The unit
    // is resolved per good rather than from the stored Coef.
    while(c.moveToNext()){
      OrderRow row = new OrderRow();
      String g_id = c.getString(0);
      row.setGood(Good.Load(g_id));
      row.setCount(c.getDouble(1));
      row.setUnit(Unit.Load(g_id, c.getString(2)));
      row.setPrice(c.getDouble(3));
      row.setBonus(c.getDouble(8));
      // Nulls in ClientRest and Facing are carried over as null rather than 0, so Save's
      // filled-row and rest checks see them as absent.
      if (c.isNull(5)) {
        row.setClientRest(null);
      } else {
        row.setClientRest(c.getDouble(5));
      }

      if (c.isNull(9)) {
        row.setClientFacing(null);
      } else {
        row.setClientFacing(c.getDouble(9));
      }

      row.setRequisites(c.getString(10));

      Table.put(g_id, row);
    }
    c.close();

    // подгрузим свойства документа
    sql =
        "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
    c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
    // Category Ids are appended to Categories without clearing it first.
    while (c.moveToNext()) {
      Categories.add(c.getString(0));
    }
    c.close();
  }

    @Override
    public void onDocumentSent(String errorMessage) throws MessageException {
        super.onDocumentSent(errorMessage);
        // A reply with a second tab-separated field is treated as a server error. That field
        // becomes the message, and the document stays unsent.
        String[] field = errorMessage.split("\t");
        if (field.length > 1) {
            throw (new MessageException(field[1]));
        }

        // Only a reply without an error field marks the document sent and clears the
        // background-send flag.
        String sql = "UPDATE " + HeaderTable.Name + " SET Sent=1, BackgroundSend=" + 0 + " WHERE ID=" + Integer.toString(Number);
        Globals.CurrentDatabase.Database.execSQL(sql);
    }

    @Override
    void improveDoc(Activity activity, String text) throws MessageException {
        super.improveDoc(activity, text);
        try {
            int pos;
            if (text.length() == 0)
                return;

            // split drops trailing empty strings, so text made only of CR LF pairs gives no rows
            // and the method returns with the document unchanged.
            String[] rows = text.split("\r\n");
            if (rows.length == 0)
                return;

            // The limit of 17 keeps trailing empty fields, so header[16] exists even when
            // requisites are empty. Field positions match the header line Serialize writes: 3
            // firm, 4 client, 5 contract, 8 price type, 12 discount, 16 requisites. Date, comment
            // and delivery are not taken from the text.
            String[] header = rows[0].split("\t", 17);
            Firm_2 = Firm.Load(header[3]);
            Client_2 = Client.Load(header[4]);
            // The contract is resolved against the client just loaded, so the client must come
            // first.
            Contract_2 = Contract.Load(Client_2.Id, header[5]);
            SelfDeliver = header[6].equals("1");
            PriceType_2 = PriceType.Load(header[8]);
            Passable = header[9].equals("1");
            Discount_2 = Discount.Load(header[12]);
            ClientAnketaForm = header[13];
            FormAnswer = header[14].replace("\36", "\r\n").replace('\37', '\t');
            Requisites = header[16].replace("\36", "\r\n").replace('\37', '\t');
            // Existing rows are dropped, so the parsed lines replace the whole table. Categories
            // are left as they were.
            Table.clear();

            for (pos = 1; pos < rows.length; pos++) {
                // Every line after the first is read as a row, using the same column positions as
                // Serialize's row lines. A line with fewer than 12 fields fails on indexing and
                // ends up in the generic catch below.
                String[] line = rows[pos].split("\t", 12);
                Good good;
                good = Good.Load(line[0]);
                if (good == null)
                    throw (new MessageException("Неверно указан код товара"));

                OrderRow row = new OrderRow();
                row.setGood(good);
                row.setCount(Double.parseDouble(line[1]));
                Unit unit = Unit.Load(good.Id, line[2]);
                if (unit == null)
                    throw (new MessageException("Неверно указан код единицы"));

                row.setUnit(unit);
                row.setPrice(Double.parseDouble(line[4]));
                row.setBonus(Double.parseDouble(line[9]));

                // As in Serialize, an empty rest or facing field means null, not zero.
                if (line[6].length() == 0) {
                    row.setClientRest(null);
                } else {
                    row.setClientRest(Double.parseDouble(line[6]));
                }

                if (line[10].length() == 0) {
                    row.setClientFacing(null);
                } else {
                    row.setClientFacing(Double.parseDouble(line[10]));
                }

                row.setRequisites(line[11].replace("\36", "\r\n").replace('\37', '\t'));

                Table.put(good.Id, row);
            }
            ((SaleOrderActivity) activity).prepareControls(false);
            ((SaleOrderActivity) activity).setModified(true);
            ((SaleOrderActivity) activity).updateTitle();
        } catch (MessageException e) {
            // Validation messages reach the user. Other parse errors, such as a short line or a
            // bad number, are logged and passed on to the user as well.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unparsable number, a short line or an activity that is
            // not a SaleOrderActivity, is logged and rethrown as a MessageException. Rows parsed
            // before the failure stay in Table.
            Log.logError(e);
            throw (new MessageException(e));
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        SaleOrderDocument clone = (SaleOrderDocument) super.clone();
        // The clone gets its own map and new OrderRow objects, so editing its rows leaves the
        // original untouched. The Good and Unit objects are still shared between both.
        clone.Table = new HashMap<String, OrderRow>();
        for (Map.Entry<String, OrderRow> entry : Table.entrySet()) {
            OrderRow src = entry.getValue();
            OrderRow row = new OrderRow();
            row.setGood(src.getGood());
            row.setCount(src.getCount());
            row.setUnit(src.getUnit());
            row.setPrice(src.getPrice());
            row.setBonus(src.getBonus());
            row.setClientRest(src.getClientRest());
            row.setClientFacing(src.getClientFacing());
            row.setRequisites(src.getRequisites());
            row.setRest(src.getRest());
            row.setColor(src.getColor());
            clone.Table.put(entry.getKey(), row);
        }

        // дата поставки клона - на завтра
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        clone.Delivery = c.getTime();
        return clone;
    }
}
