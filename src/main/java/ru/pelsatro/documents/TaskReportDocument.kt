/*
 * Keeps a task report in the TaskReports table and its photo list in TaskReportPhotos, on top of
 * the DrariLixDocument base that holds the common header fields. Load reads one header row into
 * the fields and reloads the task and client from their ids. Save checks the report, replaces the
 * header row and rewrites the photo rows. Serialize queries the saved header row by number, so it
 * reflects only what the last Save wrote. The status lives in memory as text from
 * task_report_statuses and in the database as a 1/0 flag, so all three depend on that array's
 * first entry.
 */
package ru.pelsatro.documents

import android.content.ContentValues
import java.util.Date
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Task
import ru.drarilix.multiversion.documents.BackgroundSend
import ru.drarilix.multiversion.documents.DocInfo
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.resources.R

/**
 * Report on a task (TaskReports): the task and its client, the status (the first entry of
 * task_report_statuses, "done", is stored as Status=1, anything else as 0), the report text and the
 * photos taken for it (listed in TaskReportPhotos).
 */
open class TaskReportDocument(drarilixContext: DrariLixContext) : DrariLixDocument(
    drarilixContext, Date(), 0, "", "", "", false, BackgroundSend.None, false, "",
    Date(), HashSet(), "", "", "", "", 0, null, null, null
) {
    /** The task reported on (Java callers use the field). */
    @JvmField
    var Task_2: Task? = null

    /**
     * Client of the report, also returned by docClient; when it is null, Save stores the task's
     * client instead.
     */
    @JvmField
    var Client_2: Client? = null

    /**
     * Holds one of the task_report_statuses texts; Save only checks whether it equals the first
     * entry, so any other text is stored as 0.
     */
    @JvmField
    var Status: String = ""

    /**
     * Nullable, but Load and Save both turn null into an empty string.
     */
    @JvmField
    var Report: String? = ""

    /**
     * Copied from the task on Load; Save does not write it.
     */
    var EndDate: Date = Date()

    // Цвет задания (не сохраняется)
    var Color: Int = 0

    /**
     * Wrapper over Task_2, so Kotlin property access and the Java field share one storage.
     */
    var Task: Task?
        get() = Task_2
        set(value) {
            Task_2 = value
        }

    var Client: Client?
        get() = Client_2
        set(value) {
            Client_2 = value
        }

    /**
     * Throws when the metadata is not loaded or has no TaskReports table.
     */
    override val headerTable: Metadata.Table
        get() = drarilixContext.dbParams.metadata!!.Tables["TaskReports"]!!

    /**
     * Nullable: without a TaskReportPhotos table, Save writes the header row and skips the photo
     * rows.
     */
    override val tableTable: Metadata.Table?
        get() = drarilixContext.dbParams.metadata!!.Tables["TaskReportPhotos"]

    /**
     * The !! throws if the factory finds no info for this class.
     */
    override val docInfo: DocInfo
        get() = DocInfoFactory().fromClass(drarilixContext.dbParams, TaskReportDocument::class.java)!!

    override val docClient: Client?
        get() = Client_2

    /**
     * Read from resources on each access. Load picks entry 1 for a not-done report, so the array
     * needs at least two entries.
     */
    private val statuses: Array<String>
        get() = drarilixContext.context.resources.getStringArray(R.array.task_report_statuses)

    /**
     * Compared by text, so a status that does not exactly match the first array entry counts as
     * not completed.
     */
    private val isCompleted: Boolean
        get() = Status == statuses[0]

    /** A report can be changed until it is sent. */
    override fun Editable(): Boolean = !sent

    /** A new report is made now and is "done". */
    override fun New() {
        // The base fields are set up first; then the status and text of a fresh report are set.
        super.New()
        Status = statuses[0]
        Report = ""
    }

    /**
     * When no row has this id, the fields keep the values they had before the query.
     */
    public override fun Load(id: Int) {
        super.Load(id)
        drarilixContext.db.rawQuery(
            "SELECT Date,Task,Client,Status,Report,Sent,CreateDate,BackgroundSend,SentMessage,ExtId," +
                    "CreateDateTime,CreateLatitude,CreateLongitude FROM " + headerTable.Name + " WHERE ID=?",
            arrayOf(id.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                date = Date(c.getLong(0))
                // The task is loaded for the document's date as a server string, so date must be
                // read (the line above) before this call.
                Task_2 = ru.drarilix.multiversion.dbobjects.Task.load(drarilixContext, c.getString(1), Formatter.DateToServerString(date))
                Client_2 = ru.drarilix.multiversion.dbobjects.Client.load(drarilixContext, c.getString(2))
                // The !! throws when the referenced task cannot be loaded.
                EndDate = Task_2!!.endDate
                Color = Task_2!!.color
                // Only a stored 1 means done; 0 or any other value maps to the second status text.
                Status = if (c.getInt(3) == 1) statuses[0] else statuses[1]
                Report = c.getString(4) ?: ""
                sent = c.getInt(5) > 0
                createDate = Date(c.getLong(6))
                backgroundSend = BackgroundSend.fromInt(c.getInt(7))
                sentMessage = c.getString(8) ?: ""
                extId = c.getString(9) ?: ""
                // Columns 10 to 12, creation time and coordinates, go to the base class, which
                // supplies them again as baseValues on Save.
                setBaseValues(c.getLong(10), c.getDouble(11), c.getDouble(12))
            }
        }
    }

    /**
     * Both factories pass a fresh instance through the base initNew/initLoaded helpers, so callers
     * get a fully prepared document.
     */
    companion object {
        @JvmStatic
        fun New(drarilixContext: DrariLixContext): TaskReportDocument = initNew(TaskReportDocument(drarilixContext))

        @JvmStatic
        fun Load(drarilixContext: DrariLixContext, number: Int): TaskReportDocument =
            initLoaded(TaskReportDocument(drarilixContext), number)
    }

    /**
     * The report needs its text (except for photo tasks, type 35) and, for a task that asks for
     * one, a photo. backup=true (automatic reports, autosave) writes without these checks.
     */
    @Throws(MessageException::class)
    override fun Save(backup: Boolean) {
        // The base save runs before this class's checks, so a failed check below is thrown after
        // it.
        super.Save(backup)
        // A missing task fails even with backup=true, since the header row needs the task id.
        val task = Task_2 ?: throw MessageException("Не указано задание")
        if (!backup) {
            // A report that is null, empty or only whitespace is rejected, unless the task type is
            // 35.
            if (task.type != 35 && Report.isNullOrBlank()) throw MessageException("Не заполнено поле Отчёт")
            if (task.photoRequired && photos.isEmpty())
                throw MessageException("Отчёт для этого задания должен содержать фотографию")
        }
        val db = drarilixContext.db
        val values = ContentValues()
        values.put("ID", number)
        values.put("Date", date.time)
        values.put("Task", task.Id)
        // Example: with Client_2 null and a task whose client has id "42", the row stores "42".
        values.put("Client", Client_2?.Id ?: task.client.Id)
        // The Boolean goes in as 1 or 0, which Load reads back with getInt(3) == 1.
        values.put("Status", isCompleted)
        values.put("Report", Report ?: "")
        values.put("Sent", sent)
        values.put("DateFirstSave", createDate.time)
        // DateFirstSave and CreateDate both receive the creation time.
        values.put("CreateDate", createDate.time)
        values.put("BackgroundSend", backgroundSend.toInt())
        // Each save clears the stored send message.
        values.put("SentMessage", "")
        values.put("ExtId", extId ?: "")
        values.putAll(baseValues)
        // replace deletes any row with the same ID and inserts this one; -1 means the insert
        // failed, and the save stops with an error.
        if (db.replace(headerTable.Name, null, values) == -1L) {
            Log.logError(drarilixContext.getString(R.string.msgErrorSavingDocument))
            throw MessageException(drarilixContext.getString(R.string.msgErrorSavingDocument))
        }

        // Список фото отчёта
        val photosTable = tableTable ?: return
        // Old photo rows are deleted and every current photo is inserted again with Sent=0, so
        // removed photos vanish. A failed insert is only logged, and the loop continues.
        db.execSQL("DELETE FROM " + photosTable.Name + " WHERE Doc=?", arrayOf<Any>(number))
        for (photo in photos) {
            val row = ContentValues()
            row.put("Doc", number)
            row.put("Photo", photo)
            row.put("Sent", 0)
            if (db.insert(photosTable.Name, null, row) == -1L)
                Log.logError(drarilixContext.getString(R.string.msgErrorSavingDocument))
        }
    }

    /**
     * Date, number, document number, task, status (1 done), report (tabs and line breaks made
     * spaces), photos joined by commas, first save time, then creation time and place.
     */
    @Throws(MessageException::class)
    override fun Serialize(): String {
        // The base call runs first; the line is then rebuilt from the saved row, not from the
        // fields in memory.
        super.Serialize()
        val result = StringBuilder()
        drarilixContext.db.rawQuery(
            "SELECT Date,ID,Task,Status,Report,CreateDate,CreateDateTime,CreateLatitude,CreateLongitude FROM " +
                    headerTable.Name + " WHERE ID=?",
            arrayOf(number.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                appendHeaderStart(result, c)
                // Column 2 is the task id as stored text.
                result.append(c.getString(2)).append('\t')
                // Status comes out as the stored 1 or 0.
                result.append(c.getInt(3)).append('\t')
                // Tabs and line breaks would split the tab-separated line, so they become spaces:
                // "a\tb\nc" becomes "a b c"; a null report gives an empty field.
                result.append((c.getString(4) ?: "").replace(Regex("[\t\r\n]"), " ")).append('\t')
                result.append(photos.joinToString(",")).append('\t')
                // Column 5, the creation date, in server date-time form; the creation time and
                // place follow.
                result.append(Formatter.DateTimeToServerString(Date(c.getLong(5))))
                result.append(serializeCreateAndSendLocations(c.getLong(6), c.getDouble(7), c.getDouble(8)))
            }
        }
        // CRLF ends every result, so a number with no saved row yields only "\r\n".
        result.append("\r\n")
        return result.toString()
    }

    /** The screen that opens the report. */
    override val activityClass: Class<*>
        get() = TaskReportActivity::class.java
}
