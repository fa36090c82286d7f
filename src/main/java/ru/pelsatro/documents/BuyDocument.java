/*
 * Holds a purchase-receipt document: a header in the ReceiptInvoices table, goods rows in
 * ReceiptInvoiceTables and category links in Properties. New fills the header with defaults, and
 * doLoad reads all three tables into the public fields and the Table map. doSave checks the data
 * and writes everything back in one transaction, moving the goods' Acts column when van selling is
 * on. doSerialize writes the stored document as tab-separated lines, and doImproveDoc parses such
 * text back into the in-memory fields. Each public override calls the superclass first and then
 * its do* method, so the base bookkeeping always runs before this class's own work.
 */
package ru.pelsatro.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Metadata;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Contract;
import ru.drarilix.multiversion.dbobjects.Discount;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.pelsatro.R;

public class BuyDocument extends DrariLixDocument {

    public Firm Firm = null;
    public Client Client = null;
    public Contract Contract = null;
    public PriceType PriceType = null;
    public Discount Discount = null;
    public boolean Passable = true;
    public String ClientAnketaForm = "";
    public String FormAnswer = "";
    /**
     * Rows are keyed by good ID, so a document holds at most one row per good, and putting a
     * second row for the same good replaces the first.
     */
    public HashMap<String, GoodRow> Table = new HashMap<String, GoodRow>();

    public BuyDocument(DrariLixContext context) {
        super(context);
    }

    @Override
    public Metadata.Table getHeaderTable() {
        return Globals.CurrentDatabase.getMetadata().Tables.get("ReceiptInvoices");
    }

    @Override
    public Metadata.Table getTableTable() {
        return Globals.CurrentDatabase.getMetadata().Tables.get("ReceiptInvoiceTables");
    }

    @Override
    public DocInfo getDocInfo() {
        return new DocInfoFactory().fromClass(drarilixContext.getDbParams(), BuyDocument.class);
    }

    @Override
    public Client getDocClient() {
        return Client;
    }

    /**
     * Returns the largest row index, or 0 for an empty table. Loaded rows are numbered from 0, so
     * a table with one loaded row also gives 0.
     */
    public int getMaxRowIndex() {
        int max = 0;
        for (GoodRow row : Table.values()) {
            max = Math.max(max, row.getIndex());
        }
        return max;
    }

    @Override
    public void New() {
        super.New();
        // The client comes from the user's default-client setting when one is set, otherwise an
        // empty client, so the field is never left null by New.
        String client_id = UserSettings.INSTANCE.getDefaultClient(drarilixContext.getDb());
        if (client_id != null) {
            Client = Client.Companion.load(drarilixContext, client_id);
        } else {
            Client = Client.Companion.getEmpty(drarilixContext);
        }
        Firm = Firm.getDefault(drarilixContext.getDbParams(), drarilixContext.getDb());
        // The contract starts blank and is only linked to the default firm when such a firm
        // exists.
        Contract = new Contract(drarilixContext.getDbParams(), drarilixContext.getDb());
        if (Firm != null) {
            Contract.setFirmId(Firm.Id);
        }
        PriceType = PriceType.Companion.getDefault(drarilixContext.getDbParams(), drarilixContext.getDb());
        Discount = Discount.Companion.getDefault(drarilixContext.getDbParams(), drarilixContext.getDb());
        Table = new HashMap<String, GoodRow>();
    }

    /**
     * Starts BuyActivity with action "Open", DocType "Sale" and the document ID as extras. Loading
     * the document is left to that activity.
     */
    public void doOpen(Activity activity, int ID) {
        Intent intent = new Intent();
        intent.setClass(Globals.context, BuyActivity.class);
        intent.setAction("Open");
        intent.putExtra("DocType", "Sale");
        intent.putExtra("ID", ID);
        activity.startActivity(intent);
    }

    @Override
    public void Open(Activity activity, int ID) throws MessageException {
        super.Open(activity, ID);
        doOpen(activity, ID);
    }

    public void doLoad(int ID) {
        // The table is reset before the query, so if no header row matches, the document keeps its
        // other fields and ends up with no rows.
        Table = new HashMap<String, GoodRow>();
        String SQL = "SELECT Date,Firm,Client,Contract,Sum,Comment,Sent,Printed,PriceType,Passable,Discount,Form,FormAnswer,Requisites,CreateDate,BackgroundSend,SentMessage,Task, ExtId, ReceivedNumber,WorkTime, PrintedCheck FROM " + getHeaderTable().Name + " WHERE ID=" + Integer.toString(ID);
        Cursor cursor = drarilixContext.getDb().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            Number = ID;
            Date = new Date(cursor.getLong(0));
            Firm = ru.drarilix.multiversion.dbobjects.Firm.Companion.load(drarilixContext, cursor.getString(1));
            Client = ru.drarilix.multiversion.dbobjects.Client.Companion.load(drarilixContext, cursor.getString(2));
            // The contract lookup takes the client ID (column 2), the contract ID (column 3) and
            // the firm ID (column 1) together.
            Contract = ru.drarilix.multiversion.dbobjects.Contract.Companion.load(drarilixContext, cursor.getString(2), cursor.getString(3), cursor.getString(1));
            Comment = cursor.getString(5);
            Sent = cursor.getInt(6) > 0;
            Printed = cursor.getInt(7) > 0;
            PriceType = ru.drarilix.multiversion.dbobjects.PriceType.Companion.load(drarilixContext, cursor.getString(8));
            Passable = cursor.getInt(9) > 0;
            Discount = ru.drarilix.multiversion.dbobjects.Discount.Companion.load(drarilixContext, cursor.getString(10));
            ClientAnketaForm = cursor.getString(11);
            FormAnswer = cursor.getString(12);
            Requisites = cursor.getString(13);
            createDate = new Date(cursor.getLong(14));
            backgroundSend = cursor.getInt(15) > 0;
            sentMessage = cursor.getString(16);
            TaskId = cursor.getString(17);
            ExtId = cursor.getString(18);
            ReceivedNumber = cursor.getString(19);
            workTimeCounter = cursor.getInt(20);
            PrintedCheck = cursor.getString(21);
        }
        cursor.close();

        SQL = "SELECT Good,Count,Unit,BasePrice,Sum,Form,FormAnswer,Bonus,Requisites FROM " + getTableTable().Name + " WHERE Doc=" + Integer.toString(ID);
        cursor = drarilixContext.getDb().rawQuery(SQL, null);
        // Indices follow cursor order from 0. The query has no ORDER BY, so the order is whatever
        // the database returns. The Sum, Form and FormAnswer columns are selected but not read.
        int index = 0;
        while (cursor.moveToNext()) {
            GoodRow row = new GoodRow(drarilixContext.getDbParams(), drarilixContext.getDb(), index);
            row.setGood(ru.drarilix.multiversion.dbobjects.Good.Companion.load(drarilixContext, cursor.getString(0)));
            row.setCount(cursor.getDouble(1));
            row.setUnit(ru.drarilix.multiversion.dbobjects.GoodUnit.Companion.load(drarilixContext, row.getGood().Id, cursor.getString(2)));
            row.setPrice(cursor.getDouble(3));
            row.setBonus(cursor.getDouble(7));
            row.setRequisites(cursor.getString(8));
            Table.put(row.getGood().Id, row);
            index += 1;
        }
        cursor.close();

        // Uses Number, which only changes when the header was found. Found categories are appended
        // to the existing Categories collection.
        SQL = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(getHeaderTable().Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        cursor = drarilixContext.getDb().rawQuery(SQL, null);
        while (cursor.moveToNext()) {
            Categories.add(cursor.getString(0));
        }
        cursor.close();
    }

    @Override
    public void Load(int ID){
        super.Load(ID);
        doLoad(ID);
    }

    public void doSave(boolean cancel) throws MessageException {
        // A cancel writes the document under the negated ID. For example, document 15 is stored as
        // -15, which leaves the rows under 15 in place. The client check is skipped in that case.
        int doc_id = Number;
        if (cancel) {
            doc_id = -doc_id;
        } else {
            if (Client == null || Client.Id.length() == 0) {
                throw new MessageException(Globals.context, R.string.msgClientEmpty);
            }
        }

        // A null sum means no row has a count, bonus or requisites. A normal save then fails with
        // msgDocumentEmpty, while a cancel stores a zero sum.
        Double docSum = getDocSumInt();
        boolean has_sum = docSum != null;
        if (docSum == null) {
            docSum = 0d;
        }

        if (!cancel && !has_sum) {
            throw new MessageException(Globals.context, R.string.msgDocumentEmpty);
        }
        drarilixContext.getDb().beginTransaction();
        try {
            if (!cancel) {
                // Runs before the rows are replaced, so it reads the previously saved rows under
                // Number and adds their quantities back. makeActs(false) later subtracts the new
                // quantities. For example, an old count of 5 and a new count of 8 at coefficient 1
                // give Acts +5 then -8, a net change of -3.
                makeActs(true);
            }
            ContentValues values = new ContentValues();
            values.put("ID", doc_id);
            values.put("Date", Date.getTime());
            values.put("ExtId", ExtId);
            values.put("Firm", Firm == null ? "" : Firm.Id);
            values.put("Client", Client == null ? "" : Client.Id);
            values.put("Contract", Contract == null ? "" : Contract.Id);
            values.put("PriceType", PriceType == null ? "" : PriceType.Id);
            values.put("Sum", docSum);
            values.put("Sent", Sent);
            values.put("Printed", Printed);
            values.put("PrintedCheck", PrintedCheck);
            values.put("Comment", Comment);
            values.put("Passable", Passable);
            values.put("Discount", Discount == null ? "" : Discount.Id);
            values.put("Form", ClientAnketaForm);
            values.put("FormAnswer", FormAnswer);
            values.put("Requisites", Requisites);
            values.put("CreateDate", createDate.getTime());
            values.put("WorkTime", workTimeCounter);
            values.put("BackgroundSend", backgroundSend);
            values.put("SentMessage", "");
            values.put("Task", TaskId);
            values.put("ReceivedNumber", ReceivedNumber);

            // replace inserts or overwrites the header row with this ID. A -1 result is only
            // logged, and the save goes on to write the rows.
            long result = drarilixContext.getDb().replace(getHeaderTable().Name, null, values);
            if (result == -1) {
                Assert.logError(Globals.context.getString(R.string.msgErrorSavingDocument));
            }

            // All rows of the document are deleted and reinserted, so rows removed from Table
            // disappear from the database.
            drarilixContext.getDb().execSQL("DELETE FROM " + getTableTable().Name + " WHERE Doc=" + Integer.toString(doc_id));
            for (GoodRow row : Table.values()) {
                values = new ContentValues();
                values.put("Doc", doc_id);
                values.put("[Index]", row.getIndex());
                values.put("Good", row.getGood().Id);
                values.put("Count", row.getCount());
                values.put("Unit", row.getUnit().Id);
                values.put("Coef", row.getUnit().getCoef());
                values.put("BasePrice", row.getPrice());
                // The row sum is the raw price times the count, with no rounding and no discount.
                // The header Sum comes from getDocSumInt, which does both.
                values.put("Sum", row.getPrice() * row.getCount());
                values.put("Form", "");
                values.put("FormAnswer", "");
                values.put("Bonus", row.getBonus());
                values.put("Requisites", row.getRequisites());
                drarilixContext.getDb().insertOrThrow(getTableTable().Name, null, values);
            }

            // Category links are rewritten the same way: all links for this object are deleted,
            // then one link is inserted per entry in Categories.
            drarilixContext.getDb().execSQL("DELETE FROM Properties WHERE ObjectID='" + Integer.toString(doc_id) + "' AND TableID=" + Integer.toString(getHeaderTable().Id));
            for (String category : Categories) {
                values = new ContentValues();
                values.put("PropertyID", category);
                values.put("TableID", getHeaderTable().Id);
                values.put("ObjectID", Integer.toString(doc_id));
                values.put("Value", "");
                drarilixContext.getDb().insertOrThrow("Properties", null, values);
            }

            // This runs after the rows are reinserted, so it reads the new quantities. It uses
            // Number, not doc_id, and is skipped on a cancel, since the rows under the positive
            // ID were not reversed and their stock effect stays as it is.
            if (!cancel) {
                makeActs(false);
            }

            // A document number is assigned only once. formatDocNumber's result is stored in both
            // the field and the header row, using bound parameters.
            if (ReceivedNumber.length() == 0) {
                ReceivedNumber = formatDocNumber(false);
                if (ReceivedNumber.length() > 0) {
                    drarilixContext.getDb().execSQL("UPDATE " + getHeaderTable().Name + " SET ReceivedNumber=?1 WHERE ID=?2", new Object[]{ReceivedNumber, doc_id});
                }
            }

            drarilixContext.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure inside the block, including the insertOrThrow calls, becomes a
            // MessageException. setTransactionSuccessful is never reached, so endTransaction rolls
            // back the header, rows, links and Acts changes together.
            throw new MessageException(e);
        } finally {
            drarilixContext.getDb().endTransaction();
        }
    }

    @Override
    public void Save(boolean cancel) throws MessageException{
        super.Save(cancel);
        doSave(cancel);
    }

    public String doSerialize() throws MessageException {
        // A client whose ID starts with "NC_" blocks serialization with msgClientNotSent.
        if (Client.Id.startsWith("NC_")) throw new MessageException(Globals.context, R.string.msgClientNotSent);

        StringBuilder buffer = new StringBuilder();

        String SQL = "SELECT Date,ID,Firm,Client,Contract,PriceType,Comment,Passable,CreateDate,Discount,Form,FormAnswer,Requisites,Task,WorkTime\n" +
                "FROM " + getHeaderTable().Name + "\n" +
                "WHERE ID='" + Integer.toString(Number) + "'";
        Cursor cursor = drarilixContext.getDb().rawQuery(SQL, null);
        if (cursor.moveToNext()) {
            // The first field combines the document's day with the time of day from CreateDate.
            // The end field is CreateDate plus WorkTime seconds. For example, with CreateDate at
            // 14:30:00 and WorkTime 600, start carries 14:30:00 on the document's day and end is
            // 14:40:00 on the creation day.
            Calendar start = Calendar.getInstance();
            start.setTime(new Date(cursor.getLong(0)));
            Date end = new Date(cursor.getLong(8));
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(end);
            start.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
            start.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
            start.set(Calendar.SECOND, calendar2.get(Calendar.SECOND));
            int workTime = cursor.getInt(14);
            end = new Date(calendar2.getTime().getTime() + workTime * 1000);
            buffer.append(Formatter.DateTimeToServerString(start.getTime()));
            buffer.append("\t");
            // The header line holds 16 tab-separated fields: start, ID, formatted number, firm,
            // client, contract, price type, comment, passable flag, end, discount, form, form
            // answer, requisites, task and the photo list.
            buffer.append(cursor.getInt(1));
            buffer.append("\t");
            buffer.append(formatDocNumber(false));
            buffer.append("\t");
            buffer.append(cursor.getString(2));
            buffer.append("\t");
            buffer.append(cursor.getString(3));
            buffer.append("\t");
            buffer.append(cursor.getString(4));
            buffer.append("\t");
            buffer.append(cursor.getString(5));
            buffer.append("\t");
            buffer.append(cursor.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));
            buffer.append("\t");
            buffer.append(cursor.getInt(7));
            buffer.append("\t");
            buffer.append(Formatter.DateTimeToServerString(end));
            buffer.append("\t");
            buffer.append(cursor.getString(9));
            buffer.append("\t");
            buffer.append(cursor.getString(10));
            buffer.append("\t");
            buffer.append(cursor.getString(11).replace("\r\n", "\u001E").replace('\t', (char) 31));
            buffer.append("\t");
            buffer.append(cursor.getString(12).replace("\r\n", "\u001E").replace('\t', (char) 31));
            buffer.append("\t");
            buffer.append(cursor.getString(13));
            buffer.append("\t");
            buffer.append(TextUtils.join("\u001F", getPhotos()));
            buffer.append("\r\n");
        }
        cursor.close();

        // The second line lists the category IDs separated by tabs. With no categories, it is an
        // empty line.
        SQL = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(getHeaderTable().Id) + " AND ObjectID='" + Integer.toString(Number) + "'";
        cursor = drarilixContext.getDb().rawQuery(SQL, null);
        boolean first = true;
        while (cursor.moveToNext()) {
            if (!first) {
                buffer.append('\t');
            }
            first = false;
            buffer.append(cursor.getString(0));
        }
        cursor.close();
        buffer.append("\r\n");

        // The INNER JOIN drops rows whose good is missing from Goods. Rows are written in [Index]
        // order, as Good, Count, Unit, Coef, BasePrice, Sum and Requisites. Form, FormAnswer and
        // Bonus are selected but not written.
        SQL = "SELECT Good,Count,Unit,Coef,BasePrice,Sum,"
                + getTableTable().Name + ".Form,FormAnswer,Bonus,Requisites  "
                + "\r\nFROM " + getTableTable().Name + " INNER JOIN Goods "
                + " ON (Goods.ID=" + getTableTable().Name + ".Good) "
                + "\r\nWHERE Doc='" + Integer.toString(Number) + "' "
                + "\r\nORDER BY [Index]";
        cursor = drarilixContext.getDb().rawQuery(SQL, null);
        while (cursor.moveToNext()) {
            buffer.append(cursor.getString(0));
            buffer.append("\t");
            buffer.append(Formatter.formatDoubleToServer(cursor.getDouble(1)));
            buffer.append("\t");
            buffer.append(cursor.getString(2));
            buffer.append("\t");
            buffer.append(Formatter.formatDoubleToServer(cursor.getDouble(3)));
            buffer.append("\t");
            buffer.append(Formatter.formatDoubleToServer(cursor.getDouble(4)));
            buffer.append("\t");
            buffer.append(Formatter.formatDoubleToServer(cursor.getDouble(5)));
            buffer.append("\t");
            buffer.append(cursor.getString(9).replace("\r\n", "\u001E").replace('\t', (char) 31));
            buffer.append("\r\n");
        }
        cursor.close();
        // A blank line after the rows ends the document's block.
        buffer.append("\r\n");
        return buffer.toString();
    }

    @Override
    public String Serialize() throws MessageException{
        super.Serialize();
        return doSerialize();
    }

    @Override
    public void Delete(boolean forceIrreversible) throws MessageException {
        // A sent document can never be deleted. A printed one cannot be deleted while the
        // printed-documents-not-editable setting is on.
        if (Sent) {
            throw new MessageException(Globals.context, R.string.msgDeleteSentDocument);
        }
        if (Printed) {
            if (UserSettings.INSTANCE.isPrintedDocsNotEditable(drarilixContext.getDb())) {
                throw new MessageException(Globals.context, R.string.msgDeletePrintedDocument);
            }
        }
        // Adds the stored rows' quantities back to Acts before the base delete runs. This happens
        // only when van selling is on, which makeActs checks itself.
        makeActs(true);
        super.Delete(forceIrreversible);
    }

    /**
     * Changes each good's Acts by (Count + Bonus) × Coef from the rows stored under Number, not
     * from the in-memory Table. For example, count 4, bonus 1 and coef 6 move Acts by 30. add=true
     * adds and false subtracts.
     */
    protected void makeActs(boolean add) {
        if (!UserSettings.INSTANCE.isVanSelling(drarilixContext.getDb())) return;
        Cursor cursor = drarilixContext.getDb().rawQuery("SELECT Good,Count+Bonus,Coef FROM " + getTableTable().Name + " WHERE Doc=" + Integer.toString(Number), null);
        while (cursor.moveToNext()) {
            drarilixContext.getDb().execSQL("UPDATE Goods SET Acts=Acts" + (add ? "+" : "-") + Double.toString(cursor.getDouble(1) * cursor.getDouble(2)) + " WHERE ID='" + cursor.getString(0) + "'");
        }
        cursor.close();
    }

    @Override
    public String getClientIdForLocationCheck() {
        return Client == null ? null : Client.Id;
    }

    protected void doImproveDoc(Activity activity, String doc) throws MessageException {
        try {
            // Empty input leaves the document unchanged.
            if (doc.length() == 0) {
                return;
            }
            String[] docLines = doc.split("\r\n");
            String[] data;
            if (docLines.length == 0) {
                return;
            }
            //  header
            data = docLines[0].split("\t", 17);
            Firm = ru.drarilix.multiversion.dbobjects.Firm.Companion.load(drarilixContext, data[3]);
            Client = ru.drarilix.multiversion.dbobjects.Client.Companion.load(drarilixContext, data[4]);
            // Firm.Id is read here, so a firm that cannot be found fails at this point. That
            // failure lands in the general catch, which logs and reports it.
            Contract = ru.drarilix.multiversion.dbobjects.Contract.Companion.load(drarilixContext, Client.Id, data[5], Firm.Id);
            PriceType = ru.drarilix.multiversion.dbobjects.PriceType.Companion.load(drarilixContext, data[6]);
            // Only the exact text "1" sets the document passable. Any other value clears it.
            Passable = data[8].equals("1");
            Discount = ru.drarilix.multiversion.dbobjects.Discount.Companion.load(drarilixContext, data[11]);
            Requisites = data[14].replace("\u001E", "\r\n").replace((char) 31, '\t');
            //  table
            Table.clear();
            for (int t = 1; t < docLines.length; t++) {
                data = docLines[t].split("\t", 12);
                //  0 - Good
                //  1 - Count
                //  2 - Unit
                //  3 - -
                //  4 - BasePrice
                //  5 - Sum
                //  6 - Requisites
                ru.drarilix.multiversion.dbobjects.Good good = ru.drarilix.multiversion.dbobjects.Good.Companion.load(drarilixContext, data[0]);
                // A good or unit ID that is not found aborts with a message, because
                // MessageException is rethrown. Other parse errors are logged and reported too.
                if (good.isVoid()) throw new MessageException(Globals.context, R.string.msgInvalidGoodId);
                // Rows parsed here are numbered from 1, unlike loaded rows, which start at 0.
                // Bonus is not set from the text.
                GoodRow row = new GoodRow(drarilixContext.getDbParams(), drarilixContext.getDb(), t);
                row.setGood(good);
                // A count or price that is not a number throws NumberFormatException. That
                // exception goes to the general catch and is logged, then wrapped.
                row.setCount(Double.parseDouble(data[1]));
                GoodUnit unit = ru.drarilix.multiversion.dbobjects.GoodUnit.Companion.load(drarilixContext, good.Id, data[2]);
                if (unit.isVoid()) throw new MessageException(Globals.context, R.string.msgInvalidUnitId);
                row.setUnit(unit);
                row.setPrice(Double.parseDouble(data[4]));
                row.setRequisites(data[6].replace("\u001E", "\r\n").replace((char) 31, '\t'));
                // A repeated good ID replaces the earlier row for that good.
                Table.put(good.Id, row);
            }
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            Assert.logError(e);
            throw new MessageException(e);
        }
    }

    @Override
    public void improveDoc(Activity activity, String doc) throws MessageException {
        super.improveDoc(activity, doc);
        doImproveDoc(activity, doc);
    }

    @Override
    protected double getDocSum() {
        Double docSum = getDocSumInt();
        // Reports 0 when no row is valid. doSave instead uses the null result to reject an empty
        // document.
        return docSum != null ? docSum : 0d;
    }

    private Double getDocSumInt() {
        double docSum = 0;
        boolean valid = false;
        double discount = Discount != null ? Discount.getDiscount() : 0;
        for (GoodRow row : Table.values()) {
            double price = row.getPrice();
            // Each row is rounded to cents, then the discount percent is applied and the result is
            // rounded again. For example, price 12.5, count 3 and discount 10 give 37.5, then 37.5
            // − 3.75 = 33.75.
            double sum = Math.round(price * row.getCount() * 100) / 100d;
            sum = Math.round((sum - sum * discount / 100) * 100) / 100d;
            docSum += sum;
            // A single row with a positive count, a positive bonus or non-empty requisites makes
            // the total valid. Rows with a zero count still add 0 to the sum.
            valid |= row.getCount() > 0 || row.getBonus() > 0 || row.getRequisites().length() > 0;
        }
        return valid ? docSum : null;
    }

}
