/*
 * Stores, exports and imports a sales order document whose lines are kept in a map from good ID to
 * OrderRow. New fills in defaults. Save checks the header and rows, then rewrites the header row,
 * its line rows and its category properties in one transaction. Load reads all of these back into
 * the fields. Serialize turns the stored rows into tab-separated lines for sending, and
 * onDocumentSent marks the header as sent when the reply carries no error. improveDoc fills the
 * fields and Table from text laid out like Serialize output, and in van-selling mode Save and
 * Delete adjust Goods.Acts for sale documents.
 */
package ru.rendafen.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.dbobjects.Contract;
import ru.rendafen.dbobjects.Discount;
import ru.rendafen.dbobjects.Firm;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.PriceType;
import ru.rendafen.dbobjects.Unit;

/**
 * Base for order-type documents; its public fields mirror the header columns that Save writes and
 * Load reads back.
 */
abstract
class SaleOrderDocument extends DrariLixDocument
{
    public Firm firm = null;
    public Client client = null;
    public Contract contract = null;
    public PriceType priceType = null;
    /**
     * When true, Save skips the check that delivery is not before the document date.
     */
    public boolean SelfDeliver = false;
    public boolean Passable = true;
    /**
     * Kept as epoch milliseconds in the Delivery column; New and clone both reset it to one day
     * from now.
     */
    public Date Delivery = new Date();
    /**
     * May be null, in which case Save uses a discount value of 0 and stores an empty Discount ID.
     */
    public Discount discount;
    /**
     * Header-level form code and answers; Serialize escapes the line breaks and tabs in the
     * answers, and improveDoc restores them.
     */
    public String ClientAnketaForm = "", FormAnswer = "";
    /**
     * Keyed by good ID, so each good has at most one row; putting a second row for the same good
     * replaces the first.
     */
    public java.util.HashMap<String, OrderRow> Table = new HashMap<>();

    @Override
    public void New(){
        super.New();
        firm = Firm.getDefault();
        client = new Client();
        contract = new Contract();
        // The new contract is tied to the default firm only when a default exists.
        if (firm != null)
            contract.FirmId = firm.Id;
        // Delivery defaults to the same time tomorrow, e.g. a document created at 15:00 gets
        // delivery at 15:00 the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        Delivery = calendar.getTime();
        priceType = PriceType.getDefault();
    }

    @Override
    public void Save(boolean DeleteMode) throws MessageException
    {
        super.Save(DeleteMode);
        // A deletion is written under the negated number, e.g. number 17 becomes ID -17, and all
        // the validation below is skipped for it.
        int currentNumber = Number;
        if (DeleteMode)
            currentNumber = -currentNumber;
        else {
            if (client == null || client.Id.length() == 0)
                throw new MessageException("Не указан клиент");
            if(!SelfDeliver) {
                // Date here is the inherited document date field, not the class. A delivery
                // earlier than it is rejected only when the order is not self-delivered.
                if(Delivery.getTime() < Date.getTime())
                    throw new MessageException("Дата доставки меньше даты документа");
            }
        }

        double HeaderSum = 0;
        double discountValue = discount != null ? discount.getDiscount() : 0;
        double rowDiscount;
        boolean AnyRowExists = false;
        boolean RestsPresent = false;
        for (OrderRow row: Table.values()){
            // The header Sum adds each row's price times count after applying the header discount,
            // while the row Sum column keeps the undiscounted product. For example, price 50 and
            // count 3 store a row Sum of 150 and add applyDiscount(150, discountValue) to the
            // header.
            rowDiscount = MoneyUtils.Companion.applyDiscount(row.getPrice() * row.getCount(), discountValue);
            HeaderSum += rowDiscount;
            // A row counts as filled if it has any quantity, bonus, facing, stock remainder or
            // requisites text. A table with no such row fails validation.
            if (row.getCount() > 0 || row.getBonus() > 0 || row.getClientFacing() != null || row.getClientRest() != null || row.getRequisites().length() > 0)
                AnyRowExists = true;
            if (row.getClientRest() != null)
                RestsPresent = true;
        }

        if (!DeleteMode)
        {
            if (!AnyRowExists)
                throw new MessageException("Нельзя сохранять пустой документ");
            // When the settings require stock remainders, at least one row must carry a non-null
            // ClientRest.
            if (UserSettings.INSTANCE.isRestsMustBeTaken(Globals.CurrentDatabase.Database)){
                if (!RestsPresent)
                    throw new MessageException("Не сняты остатки товара в торговой точке");
            }
        }
        // Everything below runs in one transaction. Any exception, including a MessageException,
        // is wrapped and rethrown, and endTransaction in finally rolls back unless
        // setTransactionSuccessful was reached.
        Globals.CurrentDatabase.Database.beginTransaction();
        try {
            // In van selling, the quantities of the rows saved before (count plus bonus, times the
            // unit coefficient) are added back to Goods.Acts here, and the new rows are subtracted
            // after insertion. Take an old row with count 2, bonus 1 and coef 10, and a new row
            // with count 4 and coef 10. Acts gains 30 and then loses 40, a net change of -10.
            if(UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument && !DeleteMode){
                Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(currentNumber), null);
                while (c.moveToNext()){
                    Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts+" + Double.toString(c.getDouble(1) * c.getDouble(2)) + " WHERE ID='" + c.getString(0) + "'");
                }
                c.close();
            }

            ContentValues cv = new ContentValues();
            cv.put("ID", currentNumber);
            cv.put("Date", Date.getTime());
            cv.put("Firm", firm == null ? "" : firm.Id);
            cv.put("Client", client == null ? "" : client.Id);
            cv.put("Contract", contract == null ? "" : contract.Id);
            cv.put("PriceType", priceType == null ? "" : priceType.Id);
            cv.put("Sum", HeaderSum);
            cv.put("SelfDeliv", SelfDeliver);
            cv.put("Sent", Sent);
            cv.put("Printed", Printed);
            cv.put("Comment", Comment);
            cv.put("Passable", Passable);
            cv.put("Delivery", Delivery.getTime());
            cv.put("Discount", discount == null ? "" : discount.Id);
            cv.put("Form", ClientAnketaForm);
            cv.put("FormAnswer", FormAnswer);
            cv.put("Requisites", Requisites);
            // DateFirstSave is filled from getLastChangeDate, and SentMessage is cleared on every
            // save.
            cv.put("DateFirstSave", getLastChangeDate().getTime());
            cv.put("BackgroundSend", backgroundSend);
            cv.put("SentMessage", "");
            // replace() overwrites an existing header with the same ID. A failure here is logged
            // and aborts the transaction.
            if (Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, cv) == -1) {
                Log.logError("Ошибка при сохранении документа");
                throw new MessageException("Ошибка при сохранении документа");
            }
            // Old rows are deleted first so that goods removed from Table do not survive, and each
            // Table entry is then inserted anew under the same document ID.
            Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(currentNumber));
            for (OrderRow row: Table.values())
            {
                cv = new ContentValues();
                cv.put("Doc", currentNumber);
                cv.put("Good", row.getGood().Id);
                cv.put("Count", row.getCount());
                cv.put("Unit", row.getUnit().Id);
                cv.put("Coef", row.getUnit().Coef);
                cv.put("BasePrice", row.getPrice());
                cv.put("Sum", row.getPrice() * row.getCount());
                cv.put("ClientRest", row.getClientRest());
                cv.put("Form", "");
                cv.put("FormAnswer", "");
                cv.put("Bonus", row.getBonus());
                cv.put("Facing", row.getClientFacing());
                cv.put("Requisites", row.getRequisites());
                Globals.CurrentDatabase.Database.insert(TableTable.Name, null, cv);
            }

            // Category links are replaced the same way. Rows matching this ObjectID and header
            // table ID are deleted, then one row is inserted per entry in Categories, with an
            // empty Value.
            Globals.CurrentDatabase.Database.execSQL("DELETE FROM Properties WHERE ObjectID='" + Integer.toString(currentNumber) + "' AND TableID=" + Integer.toString(HeaderTable.Id));
            for (String ID : Categories)
            {
                cv = new ContentValues();
                cv.put("PropertyID", ID);
                cv.put("TableID", HeaderTable.Id);
                cv.put("ObjectID", Integer.toString(currentNumber));
                cv.put("Value", "");
                Globals.CurrentDatabase.Database.insert("Properties", null, cv);
            }
            // Subtracts the quantities of the rows just inserted. It must run after the inserts
            // above so the query reads the new rows.
            if(UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument && !DeleteMode){
                Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(currentNumber), null);
                while (c.moveToNext()){
                    Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts-" + Double.toString(c.getDouble(1) * c.getDouble(2)) + " WHERE ID='" + c.getString(0) + "'");
                }
                c.close();
            }

            Globals.CurrentDatabase.Database.setTransactionSuccessful();
        }
        catch (Exception e){
            throw new MessageException(e);
        }
        finally {
            Globals.CurrentDatabase.Database.endTransaction();
        }
    }

    @Override
    public void Delete() throws MessageException
    {
        // Sent documents can never be deleted. Printed ones can be deleted only while the
        // printed-docs-not-editable setting is off.
        if (Sent)
            throw new MessageException("Нельзя удалять выгруженный документ");
        if(Printed && UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database))
            throw new MessageException("Нельзя удалять распечатанный документ");

        // In van selling, the saved rows' quantities (count plus bonus, times coef) are returned
        // to Goods.Acts before the base deletion runs.
        if(UserSettings.INSTANCE.isVanSelling(Globals.CurrentDatabase.Database) && this instanceof SaleDocument){
            Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT Good,Count+Bonus,Coef FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number), null);
            while (c.moveToNext()){
                Globals.CurrentDatabase.Database.execSQL("UPDATE Goods SET Acts=Acts+" + Double.toString(c.getDouble(1) * c.getDouble(2)) + " WHERE ID='" + c.getString(0) + "'");
            }
            c.close();
        }
        super.Delete();
    }

    @Override
    public String Serialize() throws MessageException
    {
        StringBuilder buffer = new StringBuilder();

        super.Serialize();
        // A client whose ID starts with NC_ blocks export with a message.
        if(client.Id.startsWith("NC_"))
            throw new MessageException("Документ не может быть выгружен пока не выгружен клиент");

        // The first output line holds 17 tab-separated header fields in this order. In the
        // comment, form answers and requisites, CRLF becomes U+001E and tabs become U+001F, so
        // their text cannot break the line or the field layout. If no header row exists, this line
        // is left out.
        String s = "SELECT Date,ID,Firm,Client,Contract,SelfDeliv,Comment,PriceType,Passable,PKOSum,Delivery,Discount,Form,FormAnswer,DateFirstSave,Requisites\n" +
                "FROM " + HeaderTable.Name + "\n" +
                "WHERE ID='" + Integer.toString(Number) + "'";
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        if (c.moveToNext())
        {
            buffer.append(Formatter.DateTimeToServerString(new Date(c.getLong(0))));  // Дата
            buffer.append("\t");
            buffer.append(c.getInt(1));  // ID
            buffer.append("\t");
            buffer.append(formatDocNumber());  // Номер
            buffer.append("\t");
            buffer.append(c.getString(2));   // Фирма
            buffer.append("\t");
            buffer.append(c.getString(3));   // Клиент
            buffer.append("\t");
            buffer.append(c.getString(4));   // Договор
            buffer.append("\t");
            buffer.append(c.getInt(5));   // Самовывоз
            buffer.append("\t");
            // The comment alone also maps a lone LF to U+001E.
            buffer.append(c.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));   // Комментарий
            buffer.append("\t");
            buffer.append(c.getString(7));   // Тип цены
            buffer.append("\t");
            buffer.append(c.getInt(8));   // Проходной
            buffer.append("\t");
            buffer.append(c.getDouble(9));  // Сумма ПКО
            buffer.append("\t");
            buffer.append(Formatter.DateTimeToServerString(new Date(c.getLong(10))));  // Дата доставки
            buffer.append("\t");
            buffer.append(c.getString(11));  // Скидка
            buffer.append("\t");
            buffer.append(c.getString(12));  // Код анкеты клиента
            buffer.append("\t");
            buffer.append(c.getString(13).replace("\r\n", "\u001E").replace('\t', '\u001F'));  // Ответы клиенту на анкету
            buffer.append("\t");
            buffer.append(Formatter.DateTimeToServerString(new Date(c.getLong(14))));  // Дата создания документа
            buffer.append("\t");
            buffer.append(c.getString(15).replace("\r\n", "\u001E").replace('\t', '\u001F'));   // Реквизиты
            buffer.append("\r\n");
        }
        c.close();
        // The second line lists the category IDs joined by tabs, and it may be empty.
        s = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        boolean first = true;
        while (c.moveToNext())
        {
            if (!first)
                buffer.append('\t');
            buffer.append(c.getString(0));
            first = false;
        }
        c.close();
        buffer.append("\r\n");

        // Then comes one line per row, ordered by Goods.Sort through the join, with 12 fields. A
        // null ClientRest or Facing becomes an empty field, and a final empty line ends the block.
        s = "SELECT Good,Count,Unit,Coef,BasePrice,Sum,ClientRest," + TableTable.Name + ".Form,FormAnswer,Bonus,Facing,Requisites  \r\n" +
                "FROM " + TableTable.Name + " INNER JOIN Goods  ON (Goods.ID=" + TableTable.Name + ".Good) \r\n" +
                "WHERE Doc='" + Integer.toString(Number) + "' \r\n" +
                "ORDER BY Goods.Sort";
        c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        while (c.moveToNext())
        {
            buffer.append(c.getString(0));
            buffer.append("\t");
            buffer.append(c.getDouble(1));
            buffer.append("\t");
            buffer.append(c.getString(2));
            buffer.append("\t");
            buffer.append(c.getDouble(3));
            buffer.append("\t");
            buffer.append(c.getDouble(4));
            buffer.append("\t");
            buffer.append(c.getDouble(5));
            buffer.append("\t");
            if (!(c.isNull(6)))
                buffer.append(c.getDouble(6));
            buffer.append("\t");
            buffer.append(c.getString(7));           // Анкета
            buffer.append("\t");
            buffer.append(c.getString(8));           // Ответы на вопросы
            buffer.append("\t");
            buffer.append(c.getDouble(9));    // Бонус
            buffer.append("\t");
            if (!(c.isNull(10)))
                buffer.append(c.getDouble(10));      // Фейсинг
            buffer.append("\t");
            buffer.append(c.getString(11).replace("\r\n", "\u001E").replace('\t', '\u001F'));   // Реквизиты
            buffer.append("\r\n");
        }
        c.close();
        buffer.append("\r\n");
        return buffer.toString();
    }

    @Override
    public void Load(int DocID)
    {
        super.Load(DocID);
        String s = "SELECT Date,Firm,Client,Contract,Sum,SelfDeliv,Comment,Sent,Printed,PriceType,Passable,Delivery,Discount,Form,FormAnswer,Requisites,DateFirstSave,BackgroundSend,SentMessage " +
                "FROM " + HeaderTable.Name + " WHERE ID=" + Integer.toString(DocID);
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        if (c.moveToFirst())
        {
            // Number is kept positive even when the negated ID of a deleted copy is loaded, e.g.
            // DocID -17 gives Number 17.
            Number = Math.abs(DocID);
            Date = new Date(c.getLong(0));
            firm = Firm.Load(c.getString(1));
            client = Client.Load(c.getString(2));
            // The contract is looked up by the client ID from column 2 together with the contract
            // ID.
            contract = Contract.Load(c.getString(2), c.getString(3));
            SelfDeliver = c.getInt(5) > 0;
            Comment = c.getString(6);
            Sent = c.getInt(7) > 0;
            Printed = c.getInt(8) > 0;
            priceType = PriceType.Load(c.getString(9));
            Passable = c.getInt(10) > 0;
            Delivery = new Date(c.getLong(11));
            discount = Discount.Load(c.getString(12));
            ClientAnketaForm = c.getString(13);
            FormAnswer = c.getString(14);
            Requisites = c.getString(15);
            LastChangeTime = new Date(c.getLong(16));
            backgroundSend = c.getInt(17) > 0;
            sentMessage = c.getString(18);
        }
        c.close();

        // Rows go into Table keyed by good ID, and each Unit is resolved for its own good. A NULL
        // rest or facing stays null rather than becoming 0.
        s = "SELECT Good,Count,Unit,BasePrice,Sum,ClientRest,Form,FormAnswer,Bonus,Facing,Requisites FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(DocID);
        c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        while (c.moveToNext())
        {
            OrderRow row = new OrderRow();

            String GoodID = c.getString(0);
            row.setGood(Good.Load(GoodID));
            row.setCount(c.getDouble(1));
            row.setUnit(Unit.Load(GoodID, c.getString(2)));
            row.setPrice(c.getDouble(3));
            row.setBonus(c.getDouble(8));
            if (c.isNull(5))
                row.setClientRest(null);
            else
                row.setClientRest(c.getDouble(5));
            if (c.isNull(9))
                row.setClientFacing(null);
            else
                row.setClientFacing(c.getDouble(9));

            row.setRequisites(c.getString(10));

            Table.put(GoodID, row);
        }
        c.close();

        // Category IDs are appended to Categories. The query uses Number, which is the absolute
        // value of DocID.
        s = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        c = Globals.CurrentDatabase.Database.rawQuery(s, null);
        while (c.moveToNext())
        {
            Categories.add(c.getString(0));
        }
        c.close();
    }

    @Override
    public void onDocumentSent(String ER) throws MessageException {
        super.onDocumentSent(ER);
        // The reply is split on tabs, and any second field is thrown as an error text, e.g. a
        // reply of a, tab, b throws b and leaves the header unsent. Otherwise Sent is set and
        // BackgroundSend is cleared.
        String[] ATable = ER.split("\t");

        if (ATable.length > 1) throw new MessageException(ATable[1]);
        final String s = "UPDATE " + HeaderTable.Name + " SET Sent=1, BackgroundSend=0 WHERE ID=" + Integer.toString(Number);
        Globals.CurrentDatabase.Database.execSQL(s);
    }

    @Override
    void improveDoc(Activity activity, String s) throws MessageException {
        super.improveDoc(activity, s);
        try{
            // Empty input leaves the document as it was after the base call.
            if (s.length() == 0) return;

            String[] sTable = s.split("\r\n");
            if (sTable.length == 0) return;

            // Header fields are read at the positions Serialize writes: 3 firm, 4 client, 5
            // contract, 6 self-delivery, 8 price type, 9 passable, 12 discount, 13 form, 14
            // answers, 16 requisites. The limit of 17 keeps any extra tabs inside the last field.
            String[] sHead = sTable[0].split("\t", 17);
            firm = Firm.Load(sHead[3]);
            client = Client.Load(sHead[4]);
            // The contract is looked up with the ID of the client loaded just above.
            contract = Contract.Load(client.Id, sHead[5]);
            SelfDeliver = sHead[6].equals("1");
            priceType = PriceType.Load(sHead[8]);
            Passable = sHead[9].equals("1");
            discount = Discount.Load(sHead[12]);
            ClientAnketaForm = sHead[13];
            // Reverses Serialize's escaping, turning U+001E back into CRLF and U+001F back into
            // tabs.
            FormAnswer = sHead[14].replace("\u001E", "\r\n").replace('\u001F', '\t');
            Requisites = sHead[16].replace("\u001E", "\r\n").replace('\u001F', '\t');

            // Existing rows are dropped before the import. Each later line is split into at most
            // 12 fields at these positions: 0 good, 1 count, 2 unit, 4 price, 6 rest, 9 bonus, 10
            // facing, 11 requisites.
            Table.clear();
            for (int i = 1; i < sTable.length; i++) {
                String[] sRow = sTable[i].split("\t", 12);

                Good good = Good.Load(sRow[0]);
                // Unknown good or unit codes abort the import with a message. Other parse errors,
                // such as a bad number or too few fields, are logged and reported as a message too.
                if (good == null) throw new MessageException("Неверно указан код товара");

                OrderRow orderRow = new OrderRow();
                orderRow.setGood(good);

                orderRow.setCount(Double.parseDouble(sRow[1]));

                Unit unit = Unit.Load(good.Id, sRow[2]);
                if (unit == null) throw new MessageException("Неверно указан код единицы");
                orderRow.setUnit(unit);

                orderRow.setPrice(Double.parseDouble(sRow[4]));
                orderRow.setBonus(Double.parseDouble(sRow[9]));
                // An empty rest or facing field means null, which matches how Serialize writes a
                // null value.
                if (sRow[6].length() == 0) orderRow.setClientRest(null);
                else orderRow.setClientRest(Double.parseDouble(sRow[6]));
                if (sRow[10].length() == 0) orderRow.setClientFacing(null);
                else orderRow.setClientFacing(Double.parseDouble(sRow[10]));

                orderRow.setRequisites(sRow[11].replace("\u001E", "\r\n").replace('\u001F', '\t'));

                Table.put(good.Id, orderRow);
            }
            ((SaleOrderActivity)activity).prepareControls(false);
            ((SaleOrderActivity)activity).setModified(true);
            ((SaleOrderActivity)activity).updateTitle();
        }
        catch (MessageException ex)
        {
            // Rethrown as is, so that it is not logged and wrapped again by the handler below.
            throw ex;
        }
        catch (Exception ex){
            Log.logError(ex);
            throw new MessageException(ex);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy gets a fresh delivery date one day from now instead of the source's date; the
        // other fields come from super.clone.
        SaleOrderDocument clone = (SaleOrderDocument) super.clone();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        clone.Delivery = calendar.getTime();
        return clone;
    }
}
