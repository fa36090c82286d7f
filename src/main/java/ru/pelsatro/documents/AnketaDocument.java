/*
 * Keeps a questionnaire document in memory as header fields plus the Table of goods rows. It reads
 * them from the header table, the goods table and the Properties rows, and writes all three back
 * in one transaction. Load always runs after New, so any field the database does not fill keeps
 * its New value. Serialize reads from the database under getNumber(), not from the fields, so it
 * shows only what was last saved under the real number.
 */
package ru.pelsatro.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.Metadata;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.documents.BackgroundSend;
import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.DrariLixDocument;
import ru.drarilix.multiversion.documents.GoodRow;
import ru.drarilix.resources.R;

/**
 * Questionnaire (Анкета) about a client: the answers to the client's form (FormAnswer) and, per
 * good, the answers to the goods form (AnketaTables, rows keyed by good id). An autosave is kept
 * under the negated number.
 */
public class AnketaDocument extends DrariLixDocument {

    /**
     * Set to the empty firm in the constructor, to the default firm in New and to the stored firm
     * in Load; doSave writes "" when it is null.
     */
    public Firm Firm_2;
    /**
     * Stays null until New or Load runs; doSave and Serialize both check for null before reading
     * its Id.
     */
    public Client Client_2;
    /** Вид анкеты клиента */
    public String ClientAnketaForm = "";
    /** Сериализованные ответы на анкету клиента */
    public String FormAnswer = "";
    /** Строки по товарам: ответы на анкету товара */
    public HashMap<String, GoodRow> Table = new HashMap<>();

    /**
     * The base class gets neutral defaults; only New fills the client, which is why both static
     * factories call New.
     */
    public AnketaDocument(DrariLixContext drarilixContext) {
        super(drarilixContext, new Date(), 0, "", "", "", false, BackgroundSend.None, false, "",
                new Date(), new HashSet<>(), "", "", "", "", 0, null, null, null);
        Firm_2 = Firm.Companion.getEmpty(drarilixContext);
    }

    @Override
    public Metadata.Table getHeaderTable() {
        // Looked up by name in the metadata; Load, doSave and Serialize take the SQL table Name
        // and the numeric Id from this object.
        return getDrarilixContext().getDbParams().getMetadata().Tables.get("Ankets");
    }

    @Override
    public Metadata.Table getTableTable() {
        return getDrarilixContext().getDbParams().getMetadata().Tables.get("AnketaTables");
    }

    @Override
    public DocInfo getDocInfo() {
        // Built on each call, so no description is cached in the document.
        return new DocInfoFactory().fromClass(getDrarilixContext().getDbParams(), AnketaDocument.class);
    }

    @Override
    public Client getDocClient() {
        // May return null on a document that has not yet had New called.
        return Client_2;
    }

    /** 0 when the table is empty, so the first new row gets index 1. */
    public int getMaxRowIndex() {
        int max = 0;
        // Takes the largest stored index, not the row count; rows with indices 1, 4 and 2 give 4.
        for (GoodRow row : Table.values()) max = Math.max(max, row.getIndex());
        return max;
    }

    public static AnketaDocument New(DrariLixContext drarilixContext) {
        AnketaDocument doc = new AnketaDocument(drarilixContext);
        doc.New();
        return doc;
    }

    /**
     * New runs first, so if no header row has this id the document still has the default firm and
     * an empty client.
     */
    public static AnketaDocument Load(DrariLixContext drarilixContext, int number) {
        AnketaDocument doc = new AnketaDocument(drarilixContext);
        doc.New();
        doc.Load(number);
        return doc;
    }

    @Override
    public void New() {
        // The base reset runs before this class resets its own fields.
        super.New();
        DrariLixContext context = getDrarilixContext();
        Firm_2 = Firm.Companion.getDefault(context.getDbParams(), context.getDb());
        Client_2 = Client.Companion.getEmpty(context);
        ClientAnketaForm = "";
        FormAnswer = "";
        // A new map is assigned instead of clearing, so any reference to the old map keeps the old
        // rows.
        Table = new HashMap<>();
    }

    @Override
    protected void Load(int id) {
        super.Load(id);
        DrariLixContext context = getDrarilixContext();
        SQLiteDatabase db = context.getDb();
        // The column order here fixes the getter indexes 0 to 17 used below.
        Cursor cur = db.rawQuery("SELECT Date,Firm,Client,Comment,Sent,Form,FormAnswer,Requisites,CreateDate," +
                        "BackgroundSend,SentMessage,ExtId,WorkTime,Task,ReceivedNumber,CreateDateTime,CreateLatitude,CreateLongitude" +
                        " FROM " + getHeaderTable().Name + " WHERE ID=?",
                new String[]{Integer.toString(id)});
        try {
            // With no matching row, the header fields keep the values New gave them.
            if (cur.moveToFirst()) {
                setDate(new Date(cur.getLong(0)));
                Firm_2 = Firm.Companion.load(context, nonNull(cur.getString(1)));
                // Unlike the firm id, the client id is passed to load without replacing null.
                Client_2 = Client.Companion.load(context, cur.getString(2));
                setComment(nonNull(cur.getString(3)));
                setSent(cur.getInt(4) > 0);
                ClientAnketaForm = nonNull(cur.getString(5));
                FormAnswer = nonNull(cur.getString(6));
                setRequisites(nonNull(cur.getString(7)));
                setCreateDate(new Date(cur.getLong(8)));
                setBackgroundSend(BackgroundSend.Companion.fromInt(cur.getInt(9)));
                setSentMessage(nonNull(cur.getString(10)));
                setExtId(nonNull(cur.getString(11)));
                setWorkTimeCounter(cur.getInt(12));
                setTaskId(nonNull(cur.getString(13)));
                setReceivedNumber(nonNull(cur.getString(14)));
                // Columns 15 to 17 are the creation time, latitude and longitude.
                setBaseValues(cur.getLong(15), cur.getDouble(16), cur.getDouble(17));
            }
        } finally {
            cur.close();
        }

        Table = new HashMap<>();
        // Rows come in Index order, but Table is a HashMap and does not keep that order; getIndex
        // keeps it instead.
        cur = db.rawQuery("SELECT [Index],Good,FormAnswer FROM " + getTableTable().Name + " WHERE Doc=? ORDER BY [Index]",
                new String[]{Integer.toString(id)});
        try {
            while (cur.moveToNext()) {
                GoodRow row = new GoodRow(context.getDbParams(), db, cur.getInt(0));
                row.setGood(Good.Companion.load(context, cur.getString(1), ""));
                row.setFormAnswer(nonNull(cur.getString(2)));
                // Keyed by good id, so if two rows share a good, the one with the higher Index
                // replaces the earlier one.
                Table.put(row.getGood().Id, row);
            }
        } finally {
            cur.close();
        }

        // The categories are replaced by the PropertyID rows stored for this header table id and
        // document id.
        getCategories().clear();
        cur = db.rawQuery("SELECT PropertyID FROM Properties WHERE TableID=? AND ObjectID=?",
                new String[]{Integer.toString(getHeaderTable().Id), Integer.toString(id)});
        try {
            while (cur.moveToNext()) getCategories().add(cur.getString(0));
        } finally {
            cur.close();
        }
    }

    /**
     * Turns a NULL column into an empty string so the string fields never hold null.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void Save(boolean backup) throws MessageException {
        // The base save runs first; if it throws, doSave is not reached.
        super.Save(backup);
        doSave(backup);
    }

    /**
     * Writes the header, the goods answers and the categories; a real save needs a client.
     *
     * @param backup true writes the autosave under the negated number
     */
    public void doSave(boolean backup) throws MessageException {
        // The client check applies only to a real save, so an autosave can store a document that
        // has no client yet.
        if (!backup && (Client_2 == null || Client_2.Id.isEmpty()))
            throw new MessageException(Globals.context, R.string.msgClientEmpty);
        // For example, number 15 is stored as ID 15, or as ID -15 for the autosave.
        int num = backup ? -getNumber() : getNumber();
        SQLiteDatabase db = getDrarilixContext().getDb();
        // All the writes below share one transaction; an exception skips setTransactionSuccessful,
        // so endTransaction rolls back the header, the rows and the categories together.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("ID", num);
            cv.put("Date", getDate().getTime());
            cv.put("Firm", Firm_2 == null ? "" : Firm_2.Id);
            cv.put("Client", Client_2 == null ? "" : Client_2.Id);
            // This document has no contract, so the column is always saved empty.
            cv.put("Contract", "");
            cv.put("Comment", getComment());
            cv.put("Sent", getSent());
            cv.put("Form", ClientAnketaForm);
            cv.put("FormAnswer", FormAnswer);
            cv.put("Requisites", getRequisites());
            // The 5.5 schema has no DateFirstSave: it is written only where the table has it.
            if (getHeaderTable().Fields.containsKey("DateFirstSave"))
                cv.put("DateFirstSave", getCreateDate().getTime());
            cv.put("CreateDate", getCreateDate().getTime());
            cv.put("BackgroundSend", getBackgroundSend().toInt());
            // The sent message is cleared each time the document is saved.
            cv.put("SentMessage", "");
            cv.put("ExtId", getExtId() == null ? "" : getExtId());
            cv.put("WorkTime", getWorkTimeCounter());
            cv.put("Task", getTaskId());
            cv.put("ReceivedNumber", getReceivedNumber());
            // The base values are added after the fixed columns, so a key with the same name
            // replaces the value put above.
            cv.putAll(getBaseValues(false));
            // replace overwrites any existing header row with the same ID and returns -1 when it
            // fails.
            if (db.replace(getHeaderTable().Name, null, cv) == -1)
                throw new MessageException(Globals.context, R.string.msgErrorSavingDocument);

            String tableName = getTableTable().Name;
            // The old rows are deleted and then all are inserted again, so a good removed from
            // Table also leaves the database.
            db.execSQL("DELETE FROM " + tableName + " WHERE Doc=?", new Object[]{num});
            // The map iterates in no fixed order; the Index column gives the order back when rows
            // are read.
            for (GoodRow row : Table.values()) {
                ContentValues rv = new ContentValues();
                rv.put("[Index]", row.getIndex());
                rv.put("Doc", num);
                rv.put("Good", row.getGood().Id);
                rv.put("FormAnswer", row.getFormAnswer());
                db.insert(tableName, null, rv);
            }

            // ObjectID holds the document number as text, matching the string that Load queries
            // with.
            db.execSQL("DELETE FROM Properties WHERE ObjectID=? AND TableID=?",
                    new Object[]{Integer.toString(num), getHeaderTable().Id});
            for (String category : getCategories()) {
                ContentValues pv = new ContentValues();
                pv.put("PropertyID", category);
                pv.put("TableID", getHeaderTable().Id);
                pv.put("ObjectID", Integer.toString(num));
                pv.put("Value", "");
                db.insert("Properties", null, pv);
            }
            // Reached only when every step above has finished without an exception.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Header line (date, number, form, empty, client, empty, comment, answers, first save time,
     * requisites, then creation time and place), a line of categories, then one line per good
     * (good, answers) and an empty line. Tabs and line breaks in texts become 0x1F and 0x1E.
     */
    @Override
    public String Serialize() throws MessageException {
        // The base check runs first and can stop serialization before anything is read.
        super.Serialize();
        // A client id that starts with "NC_" stops the export with msgClientNotSent.
        if (Client_2 != null && Client_2.Id.startsWith("NC_"))
            throw new MessageException(Globals.context, R.string.msgClientNotSent);
        SQLiteDatabase db = getDrarilixContext().getDb();
        StringBuilder str = new StringBuilder();
        Cursor cur = db.rawQuery("SELECT Date,ID,Firm,Client,Comment,Form,FormAnswer,CreateDate,Requisites," +
                        "CreateDateTime,CreateLatitude,CreateLongitude FROM " + getHeaderTable().Name + " WHERE ID=?",
                new String[]{Integer.toString(getNumber())});
        try {
            // With no saved header row, no header line is written, but the categories line and the
            // goods lines still are.
            if (cur.moveToNext()) {
                str.append(Formatter.DateTimeToServerString(new Date(cur.getLong(0)))).append('\t')
                        .append(cur.getInt(1)).append('\t')
                        .append(nonNull(cur.getString(5))).append('\t')
                        .append('\t')
                        .append(nonNull(cur.getString(3))).append('\t')
                        .append('\t')
                        .append(escape(cur.getString(4))).append('\t')
                        .append(escape(cur.getString(6))).append('\t')
                        .append(Formatter.DateTimeToServerString(new Date(cur.getLong(7)))).append('\t')
                        .append(escape(cur.getString(8)))
                        .append(serializeCreateAndSendLocations(cur.getLong(9), cur.getDouble(10), cur.getDouble(11)))
                        .append("\r\n");
            }
        } finally {
            cur.close();
        }

        // The categories are joined with tabs; with no categories this is an empty line.
        str.append(String.join("\t", getCategories())).append("\r\n");

        cur = db.rawQuery("SELECT Good,FormAnswer FROM " + getTableTable().Name + " WHERE Doc=? ORDER BY [Index]",
                new String[]{Integer.toString(getNumber())});
        try {
            // The good id is written as it is; only the answers text is escaped.
            while (cur.moveToNext())
                str.append(cur.getString(0)).append('\t').append(escape(cur.getString(1))).append("\r\n");
        } finally {
            cur.close();
        }
        // A final empty line ends the document's block.
        str.append("\r\n");
        return str.toString();
    }

    private static String escape(String s) {
        // "\r\n" is replaced before a lone '\n', so a Windows line break becomes a single 0x1E;
        // for example "a\r\nb\tc" gives a, 0x1E, b, 0x1F, c, and a lone '\r' is kept.
        return nonNull(s).replace('\t', '\u001f').replace("\r\n", "\u001e").replace('\n', '\u001e');
    }

    @Override
    public void startActivity(Activity activity, int id) throws MessageException {
        // After the base call, the document's own activity class is opened with the "Open" action
        // and the id as the "ID" extra.
        super.startActivity(activity, id);
        Intent intent = new Intent();
        intent.setClass(Globals.context, getDocInfo().getActivityClass());
        intent.setAction("Open");
        intent.putExtra("ID", id);
        activity.startActivity(intent);
    }
}
