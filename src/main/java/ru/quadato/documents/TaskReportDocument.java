/*
 * Stores a task report as one row in a header table plus one row per photo in a second table keyed
 * by Doc. Load fills the fields from both tables, Save checks them and then writes both tables,
 * and Serialize reads the saved rows back into one tab-separated line for the server. Number is
 * the row ID that all these methods share. Serialize and onDocumentSent work only on what is
 * already in the database, so Save must run first.
 */
package ru.quadato.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Task;

/**
 * Класс документа ОтчетПоЗаданию
 *
 */
public class TaskReportDocument extends DrariLixDocument {

    /**
     * Left null by the initializer; Save reads its Type and PhotoRequired, so it must be assigned
     * before saving.
     */
    public Task task;
    public String Report = "";
    /**
     * Stored as a flag: only the text "Выполнено" saves as true, and any other text comes back
     * from Load as "Невозможно выполнить".
     */
    public String Status = "";
    public Date EndDate = new Date();
    public int Color = 0;   // В настоящий момент не используется
    public Client client = new Client();
    /**
     * Each string becomes one row in the photo table.
     */
    public ArrayList<String> Photos = new ArrayList<>();

    public TaskReportDocument() {
        // Both table descriptions come from the current database's metadata, so a database must
        // already be open when the document is built.
        HeaderTable = Globals.CurrentDatabase.getMetadata().Tables.get("TaskReports");
        TableTable = Globals.CurrentDatabase.getMetadata().Tables.get("TaskReportPhotos");
    }

    @Override
    public boolean Editable() {
        // Sent is set by Load and written as 1 by onDocumentSent, after which the report can no
        // longer be edited.
        return !Sent;
    }

    @Override
    public void New() {
        super.New();
        Date = Calendar.getInstance().getTime();
        Status = "Выполнено";
    }

    @Override
    public void Load(int ID) {
        super.Load(ID);
        String SQLString =
                "SELECT Date,Task,Client,Status,Report,Sent,DateFirstSave,BackgroundSend,SentMessage\n" +
                "FROM " + HeaderTable.Name + " " +
                "WHERE ID=" + Integer.toString(ID);
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(SQLString, null);
        // If no header row has this ID, the fields keep their values and Number is not set here,
        // yet the photo query below still runs with Number.
        if (c.moveToFirst()) {
            Number = ID;
            Date = new Date(c.getLong(0));
            // The task is looked up with the report's own date.
            task = Task.Load(c.getString(1),Date);
            client = Client.Load(c.getString(2));
            Status = c.getInt(3) == 1 ? "Выполнено" : "Невозможно выполнить";
            Report = c.getString(4);
            Sent = c.getInt(5) > 0;
            LastChangeTime = new Date(c.getLong(6));
            backgroundSend = c.getInt(7) > 0;
            sentMessage = c.getString(8);
        }
        c.close();
        SQLString = "SELECT Photo FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number);
        c = Globals.CurrentDatabase.Database.rawQuery(SQLString, null);
        // Rows are appended to Photos without clearing it first, in whatever order the query
        // returns.
        while (c.moveToNext()) {
            Photos.add(c.getString(0));
        }
        c.close();
    }

    @Override
    public void Save() throws MessageException {
        super.Save();
        // Type 35 is exempt, and trim makes a report of only spaces count as empty.
        if (task.Type != 35 && Report.trim().equals("")) throw new MessageException("Не заполнено поле Отчёт");
        if (task.PhotoRequired && Photos.size() == 0)
            throw new MessageException("Отчёт для этого задания должен содержать фотографию");
        ContentValues v = new ContentValues();

        v.put("ID", Number);
        v.put("Date", Date.getTime());
        v.put("Task", task.Id);
        v.put("Client", client.Id);
        // The flag is read back by Load as 1 for "Выполнено".
        v.put("Status", "Выполнено".equals(Status));
        v.put("Report", Report);
        v.put("Sent", Sent);
        v.put("DateFirstSave", getLastChangeDate().getTime());
        v.put("BackgroundSend", backgroundSend);
        // Any earlier server message is cleared on every save.
        v.put("SentMessage", "");

        // replace inserts a new row or overwrites the row with the same ID. A failure returns -1,
        // is logged and stops the save before the photos are written.
        long returnCode = Globals.CurrentDatabase.Database.replace(HeaderTable.Name,null,v);
        if (returnCode == -1) {
            Log.logError("Ошибка при сохранении документа");
            throw new MessageException("Ошибка при сохранении документа");
        }

        // All photo rows are deleted and then reinserted, so the table mirrors Photos. A failed
        // insert is only logged, so fewer rows than photos can remain.
        Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + TableTable.Name + " WHERE Doc=" + Integer.toString(Number));
        for (String photo : Photos) {
            ContentValues vv = new ContentValues();
            vv.put("Doc", Number);
            vv.put("Photo",photo);
            vv.put("Sent",0);
            returnCode = Globals.CurrentDatabase.Database.insert(TableTable.Name,null,vv);
            if (returnCode == -1) Log.logError("Ошибка при сохранении документа");
        }
    }

    @Override
    public void Open(Activity activity, int ID) throws MessageException {
        super.Open(activity, ID);
        Intent intent = new Intent();
        // The activity gets the document ID and the action "Open".
        intent.setClass(Globals.context, TaskReportActivity.class);
        intent.setAction("Open");
        intent.putExtra("ID", ID);
        activity.startActivity(intent);
    }

    @Override
    public String Serialize() throws MessageException {
        super.Serialize();
        StringBuilder str = new StringBuilder();
        StringBuilder photos = new StringBuilder();
        String SQLString;
        Cursor c;
        // Photos come from the saved rows, not from the Photos list, so unsaved changes are not
        // sent. They are joined with commas, for example "a.jpg,b.jpg".
        SQLString = "SELECT Photo FROM TaskReportPhotos WHERE Doc=" + Integer.toString(Number);
        c = Globals.CurrentDatabase.Database.rawQuery(SQLString, null);
        while (c.moveToNext()) {
            if (photos.length() != 0) photos.append(',');
            photos.append(c.getString(0));
        }
        c.close();
        SQLString =
                "SELECT Date,ID,Task,Status,Report,DateFirstSave\n" +
                "FROM " + HeaderTable.Name + "\n" +
                "WHERE ID='" + Integer.toString(Number) + "'";
        c = Globals.CurrentDatabase.Database.rawQuery(SQLString, null);
        // With no matching row, the result is just the line ending.
        if (c.moveToNext()) {
            // Field order is date, ID, formatted number, task, status flag, report, photos and
            // first-save date, separated by tabs.
            str.append(Formatter.DateTimeToServerString(new Date(c.getLong(0))));
            str.append("\t");
            str.append(c.getInt(1));
            str.append("\t");
            str.append(formatDocNumber());
            str.append("\t");
            str.append(c.getString(2));
            str.append("\t");
            str.append(c.getInt(3));
            str.append("\t");
            // Tabs and line breaks become spaces so the report stays one field on one line:
            // "a\tb\nc" becomes "a b c".
            str.append(c.getString(4).replaceAll("[\t\r\n]", " "));
            str.append("\t");
            str.append(photos);
            str.append("\t");
            str.append(Formatter.DateTimeToServerString(new Date(c.getLong(5))));
        }
        c.close();
        str.append("\r\n");
        return str.toString();
    }

    @Override
    public void onDocumentSent(String message) throws MessageException {
        super.onDocumentSent(message);
        // Clearing BackgroundSend marks the report as no longer waiting to be sent in the
        // background.
        String SQLString = "UPDATE " + HeaderTable.Name + " SET Sent=1, BackgroundSend=0 WHERE ID=" + Integer.toString(Number);
        Globals.CurrentDatabase.Database.execSQL(SQLString);
    }
}
