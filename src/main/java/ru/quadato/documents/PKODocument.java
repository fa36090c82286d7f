/*
 * Keeps one document header in the PKOs table, with no line table, plus its category rows in
 * Properties. New fills defaults, Load reads the header and categories by ID, and Save validates
 * and rewrites both. Serialize builds tab-separated text for sending, and onDocumentSent reads the
 * reply and marks the row sent. Serialize and onDocumentSent read the stored row by Number rather
 * than the fields, so the document must be saved first for them to reflect current values.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.Date;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.DocReason;
import ru.quadato.dbobjects.Firm;

public class PKODocument extends DrariLixDocument {

    public PKODocument() {
        HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("PKOs");
        TableTable = null;
    }

    public Firm Firm;
    public Client Client;
    public Contract Contract;
    public DocReason DocReason;
    public double Sum;
    /**
     * Starts true for new documents; Load overwrites it from the stored Passable column.
     */
    public boolean Passable = true;

    /**
     * A sent document is never editable. A printed one is locked only when the user setting for
     * printed documents is on for the current database.
     */
    public boolean Editable() {
        if (Sent)
            return false;
        if (UserSettings.INSTANCE.isPrintedDocsNotEditable(Globals.CurrentDatabase.Database)
                && Printed) {
            return false;
        }
        return true;
    }

    public void New() {
        super.New();
        Firm = ru.quadato.dbobjects.Firm.getDefault();
        Contract = new Contract();
        Client = new Client();
        // The contract is tied to the default firm only when one exists; otherwise FirmId keeps
        // whatever the Contract constructor set.
        if (Firm != null)
            Contract.FirmId = Firm.Id;
        DocReason = new DocReason();
    }

    public void Load(int Id) {
        super.Load(Id);
        String q;

        q = "SELECT Date,Firm,Client,Contract,DocReason,Sum,Comment,Sent,Printed,Passable,Requisites,DateFirstSave,BackgroundSend,SentMessage" +
                " FROM " + HeaderTable.Name + " WHERE ID=" + Integer.toString(Id);

        Cursor c;
        c = Globals.CurrentDatabase.Database.rawQuery(q, null);
        // If no row has this ID, every field keeps its previous value, including Number, which is
        // only assigned here.
        if (c.moveToFirst()) {
            Number = Id;
            Date = new Date(c.getLong(0));
            Firm = ru.quadato.dbobjects.Firm.Load(c.getString(1));
            Client = ru.quadato.dbobjects.Client.Load(c.getString(2));
            // The contract is looked up by the client ID (column 2) together with the contract ID
            // (column 3).
            Contract = ru.quadato.dbobjects.Contract.Load(c.getString(2), c.getString(3));
            DocReason = ru.quadato.dbobjects.DocReason.Load(c.getString(4));
            Sum = c.getDouble(5);
            Comment = c.getString(6);
            // Flags are stored as integers, and any positive value reads as true.
            Sent = (c.getInt(7) > 0);
            Printed = (c.getInt(8) > 0);
            Passable = (c.getInt(9) > 0);
            Requisites = c.getString(10);
            LastChangeTime = new Date(c.getLong(11));
            backgroundSend = (c.getInt(12) > 0);
            sentMessage = c.getString(13);
        }
        c.close();

        // ObjectID is compared as quoted text because Save writes it as a string.
        q = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) + " AND ObjectID='" + Integer.toString(Number) + "'";

        c = Globals.CurrentDatabase.Database.rawQuery(q, null);
        // Categories are appended to the existing list, so loading into a list that already holds
        // entries adds to them.
        while (c.moveToNext())
            Categories.add(c.getString(0));
        c.close();
    }

    public void Save() throws MessageException {
        super.Save();

        // These checks run after the base Save, so a missing client or a sum of zero or less
        // throws before any row is written.
        if (Client == null || Client.Id.length() == 0)
            throw new MessageException("Не указан клиент");

        if (Sum <= 0)
            throw new MessageException("Не указана сумма");
        long res;
        ContentValues newrow = new ContentValues();
        newrow.put("ID", Number);
        newrow.put("Date", Date.getTime());
        newrow.put("Firm", Firm == null ? "" : Firm.Id);
        newrow.put("Client", Client == null ? "" : Client.Id);
        newrow.put("Contract", Contract == null ? "" : Contract.Id);
        newrow.put("DocReason", DocReason == null ? "" : DocReason.Id);
        newrow.put("Sum", Sum);
        newrow.put("Sent", Sent);
        newrow.put("Printed", Printed);
        newrow.put("Comment", Comment);
        newrow.put("Passable", Passable);
        newrow.put("Requisites", Requisites);
        newrow.put("DateFirstSave", getLastChangeDate().getTime());
        newrow.put("BackgroundSend", backgroundSend);
        newrow.put("SentMessage", "");

        // replace inserts the row or overwrites the one with the same ID. A failure (-1) is only
        // logged, and the category rows below are still rewritten.
        res = Globals.CurrentDatabase.Database.replace(HeaderTable.Name, null, newrow);
        if (res == -1)
            Log.logError("Ошибка при сохранении документа");

        // Deleting and then reinserting makes the stored categories match the current list
        // exactly; a category listed twice yields two rows.
        Globals.CurrentDatabase.Database.execSQL("DELETE FROM Properties WHERE ObjectID='" + Integer.toString(Number) +
                "' AND TableID=" + Integer.toString(HeaderTable.Id));
        for (String cn : Categories) {
            newrow = new ContentValues();
            newrow.put("PropertyID", cn);
            newrow.put("TableID", HeaderTable.Id);
            newrow.put("ObjectID", Integer.toString(Number));
            newrow.put("Value", "");
            Globals.CurrentDatabase.Database.insert("Properties", null, newrow);
        }


    }

    public void Open(Activity activity, int Id) throws MessageException {
        super.Open(activity, Id);
        Intent i = new Intent();
        i.setClass(Globals.context, PKOActivity.class);
        i.setAction("Open");
        i.putExtra("ID", Id);
        activity.startActivity(i);
    }

    public String Serialize() throws MessageException {
        super.Serialize();

        // Client IDs with the NC_ prefix block serialization, and the message ties this to the
        // client not yet being exported.
        if (Client.Id.startsWith("NC_"))
            throw new MessageException("Документ не может быть выгружен пока не выгружен клиент");

        boolean first = true;
        StringBuilder res = new StringBuilder();

        String q = "SELECT Date,ID,Firm,Client,Contract,DocReason,Comment,Passable,Sum,DateFirstSave,Requisites\n" +
                "FROM " + HeaderTable.Name + "\n" +
                "WHERE ID='" + Integer.toString(Number) + "'";

        Cursor c = Globals.CurrentDatabase.Database.rawQuery(q, null);

        // With no stored row, the output holds only the category line.
        if (c.moveToNext()) {
            res.append(Formatter.DateTimeToServerString(new Date(c.getLong(0))));
            res.append("\t");
            res.append(c.getInt(1));//Id
            res.append("\t");
            res.append(formatDocNumber());//Номер в читабельном формате
            res.append("\t");
            res.append(c.getString(2));//FirmID
            res.append("\t");
            res.append(c.getString(3));//ClientID
            res.append("\t");
            res.append(c.getString(4));//ContractID
            res.append("\t");
            res.append(c.getString(5));//DocReasonID
            res.append("\t");
            res.append(c.getString(6).replace("\r\n", "\u001E").replace('\n', '\u001E').replace('\t', '\u001F'));//Comment
            res.append("\t");
            res.append(c.getInt(7));//Passable
            res.append("\t");
            res.append(c.getDouble(8));//Sum
            res.append("\t");
            res.append(Formatter.DateTimeToServerString(new Date(c.getLong(9))));//DateFirstSave
            res.append("\t");
            String r = c.getString(10);
            // The octal escapes \036 and \037 are the same separators used for Comment.
            r = r.replace("\r\n", "\036");
            r = r.replace('\t', '\037');
            res.append(r); //Requisites
            res.append("\r\n");
        }
        c.close();

        q = "SELECT PropertyID FROM Properties WHERE TableID=" + Integer.toString(HeaderTable.Id) +
                " AND ObjectID='" + Integer.toString(Number) + "'";

        c = Globals.CurrentDatabase.Database.rawQuery(q, null);
        // Categories form a second line joined by tabs, e.g. A and B give "A\tB\r\n"; with none,
        // only "\r\n" is added.
        while (c.moveToNext()) {
            if (!first)
                res.append('\t');
            first = false;
            res.append(c.getString(0));//Category
        }
        c.close();

        res.append("\r\n");
        return res.toString();
    }

    @Override
    public void onDocumentSent(String result) throws MessageException {
        super.onDocumentSent(result);

        // A reply with more than one tab-separated field is an error whose second field becomes
        // the exception text, e.g. "x\tbad" throws "bad". A single-field reply marks the row sent
        // and clears BackgroundSend.
        String[] fields = result.split("\t");
        if (fields.length > 1)
            throw new MessageException(fields[1]);

        String q =
                "UPDATE " + HeaderTable.Name + " SET Sent=1, BackgroundSend=0 WHERE ID=" + Integer.toString(Number);
        Globals.CurrentDatabase.Database.execSQL(q);
    }
}
