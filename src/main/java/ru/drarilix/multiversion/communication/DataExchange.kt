package ru.drarilix.multiversion.communication

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ProtocolException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.communication.Communication
import ru.drarilix.communication.CommunicationException
import ru.drarilix.multiversion.ExceptionListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.utils.FileUtils
import ru.drarilix.resources.R

/**
 * Client side of the exchange protocol shared by every version: connecting and the handshake
 * (through [Communication]), requests with a status answer, importing tab-separated tables and the
 * service requests (application update, error log, GPS track, push token).
 *
 * A request is one compressed stream; the server answers with a status line, "OK" or an error
 * text, followed by the data of the request in the same reply stream.
 */
open class DataExchange(
    @JvmField val drarilixContext: DrariLixContext,
    @JvmField var Activity: IDataExchangeActivity?
) {
    @JvmField
    var comm: Communication? = null

    /** Set by [stop]: loops waiting for the server give up. */
    @Volatile
    @JvmField
    var stop = false

    private val context: Context get() = drarilixContext.context

    // ---------------------------------------------------------------- connection

    private fun messageReceiver() = Communication.MessageReceiver { message ->
        Activity?.AppendText(message)
    }

    private fun firmIds(): String = runCatching {
        drarilixContext.db.rawQuery("SELECT ID FROM Firms", null).use { c ->
            val ids = ArrayList<String>()
            while (c.moveToNext()) ids.add(c.getString(0))
            ids.joinToString(",")
        }
    }.getOrDefault("")

    private fun activationData(): String {
        val json = JSONObject()
        json.put("agentCode", drarilixContext.dbParams.agentCode ?: "")
        json.put("database", drarilixContext.dbParams.name ?: "")
        json.put("appVersion", Globals.getPackageVersion())
        json.put("firms", firmIds())
        return json.toString()
    }

    /**
     * Opens a session in the given mode. The relay is used when the database is set up for it
     * (accounting-system code and password); the server chosen in the settings is the direct
     * fallback.
     *
     * @param timeout read timeout in seconds once the session runs
     */
    @Throws(IOException::class, MessageException::class)
    fun startConnect(timeout: Int, mode: Communication.DataExchangeModeEnum) {
        stop = false
        disconnect()
        val params = drarilixContext.dbParams
        val server = params.getDefaultServer()
        val accSystemCode = params.accSystemCode?.takeIf { it.isNotEmpty() }
        val connectionPassword = params.connectionPassword?.takeIf { it.isNotEmpty() } ?: params.accSystemPassword
        val communication = Communication(context, PROTOCOL_VERSION, timeout)
        comm = communication
        try {
            communication.Connect(
                accSystemCode, connectionPassword, params.useSkyServer, params.skyServerProxy,
                server, mode, params.agentCode ?: "", params.accSystemPassword, activationData(), messageReceiver()
            )
            Activity?.AppendText(context.getString(R.string.ok) + "\n")
        } catch (e: ProtocolException) {
            comm = null
            runCatching { communication.Disconnect() }
            if (e.message == context.getString(R.string.msgInvalidServerAnswerPassword))
                throw InvalidCredentialsException(e.message)
            throw MessageException(e.message, e)
        } catch (e: CommunicationException) {
            comm = null
            runCatching { communication.Disconnect() }
            throw MessageException(e.message, e)
        } catch (e: IOException) {
            comm = null
            runCatching { communication.Disconnect() }
            throw e
        }
    }

    /**
     * Opens a text-mode session and runs onSuccess on this thread; failures go to onError. A
     * refused connection password is asked for again when there is a screen to ask on.
     */
    fun startConnect(timeout: Int, onSuccess: Runnable, onError: ExceptionListener) {
        try {
            startConnect(timeout, Communication.DataExchangeModeEnum.StringData)
        } catch (e: InvalidCredentialsException) {
            val activity = Activity
            if (activity != null) {
                activity.requestConnectionPassword({ startConnect(timeout, onSuccess, onError) }, { onError.accept(e) })
            } else {
                onError.accept(e)
            }
            return
        } catch (e: Exception) {
            onError.accept(e)
            return
        }
        onSuccess.run()
    }

    /** Closes the session; a failure to close is only logged. */
    fun disconnect() {
        val c = comm ?: return
        comm = null
        try {
            c.Disconnect()
        } catch (e: Exception) {
            Log.logError(e)
        }
    }

    /** Interrupts the session from another thread (the Stop button). */
    fun stop() {
        stop = true
        comm?.stop()
    }

    // ---------------------------------------------------------------- requests

    /**
     * Sends a request and reads its status line. Anything other than "OK" is the server's error
     * text and is thrown as [MessageException].
     *
     * @param background the request runs without a screen; errors are not shown, only thrown
     */
    @Throws(IOException::class, MessageException::class)
    fun sendRequestCheckAnswer(request: String, background: Boolean) {
        val c = comm ?: throw IOException(context.getString(R.string.msgConnectionLost))
        c.SendString(request)
        c.SendFinish()
        val status = c.ReceiveString() ?: throw IOException(context.getString(R.string.msgConnectionLost))
        if (status != "OK") {
            if (!background)
                Log.logError(request.lineSequence().firstOrNull() + ": " + status, null)
            throw MessageException(status)
        }
    }

    /** As [sendRequestCheckAnswer]; onSuccess reads the answer, failures go to onError. */
    fun sendRequestCheckAnswer(request: String, background: Boolean, onSuccess: Runnable, onError: ExceptionListener) {
        try {
            sendRequestCheckAnswer(request, background)
        } catch (e: Exception) {
            onError.accept(e)
            return
        }
        onSuccess.run()
    }

    /** As [sendRequestCheckAnswer], with the outcome as a Result. */
    suspend fun sendRequestCheckAnswerResult(request: String, background: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching { sendRequestCheckAnswer(request, background) }
        }

    // ---------------------------------------------------------------- tables

    private fun unescape(value: String): String = value.replace("\u001E", "\r\n").replace("\u001F", "\t")

    /**
     * Reads rows up to the empty line that ends a table and writes them into table with the
     * given columns; replace = INSERT OR REPLACE. Returns the number of rows.
     */
    @Throws(IOException::class)
    private fun readTable(table: String, columns: String, replace: Boolean): Int {
        val c = comm ?: throw IOException(context.getString(R.string.msgConnectionLost))
        val db: SQLiteDatabase = drarilixContext.db
        val cols = columns.split(",").map { it.trim() }
        val sql = (if (replace) "INSERT OR REPLACE INTO " else "INSERT INTO ") + table +
                " (" + cols.joinToString(",") + ") VALUES (" + cols.joinToString(",") { "?" } + ")"
        var count = 0
        db.compileStatement(sql).use { st ->
            while (c.DataPresent()) {
                if (stop)
                    throw IOException(context.getString(R.string.msgDeInterruptedByUser))
                val line = c.ReceiveString() ?: break
                if (line.isEmpty())
                    break
                val values = line.split("\t")
                st.clearBindings()
                for (i in cols.indices) {
                    if (i < values.size)
                        st.bindString(i + 1, unescape(values[i]))
                    else
                        st.bindNull(i + 1)
                }
                st.executeInsert()
                count++
                if (count % 500 == 0)
                    Activity?.UpdateLastLine("$count...")
            }
        }
        return count
    }

    /** Replaces the whole table with the rows that follow. */
    @Throws(IOException::class)
    fun importTable(label: String, table: String, columns: String) {
        Activity?.AppendText(label)
        val db = drarilixContext.db
        db.beginTransaction()
        val count = try {
            db.execSQL("DELETE FROM $table")
            val n = readTable(table, columns, false)
            db.setTransactionSuccessful()
            n
        } finally {
            db.endTransaction()
        }
        Activity?.AppendText(" $count " + context.getString(R.string.recordsCompleted) + "\n")
    }

    /**
     * Inserts or replaces the rows that follow.
     *
     * @param useTransaction false when the caller already runs a transaction
     */
    @Throws(IOException::class)
    fun updateTable(label: String, table: String, columns: String, useTransaction: Boolean) {
        Activity?.AppendText(label)
        val db = drarilixContext.db
        val count: Int
        if (useTransaction) {
            db.beginTransaction()
            try {
                count = readTable(table, columns, true)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } else {
            count = readTable(table, columns, true)
        }
        Activity?.AppendText(" $count " + context.getString(R.string.recordsCompleted) + "\n")
    }

    /** Reads past the rows of a table this version does not know. */
    @Throws(IOException::class)
    fun skipUnknownTable(tableName: String) {
        val c = comm ?: return
        Activity?.AppendText(context.getString(R.string.msgSkipUnknownTable, tableName) + "\n")
        while (c.DataPresent()) {
            val line = c.ReceiveString() ?: break
            if (line.isEmpty())
                break
        }
    }

    // ---------------------------------------------------------------- service requests

    /**
     * Asks the server for a newer application package: "Application\t<package>\t<version code>".
     * The answer is its byte count (0 = no update) followed by the package bytes, which are
     * saved in the temp folder and handed to the installer.
     *
     * @param reportNoUpdate tell the user when there is no update (the explicit update command)
     */
    suspend fun updateApplicationSuspend(reportNoUpdate: Boolean) = withContext(Dispatchers.IO) {
        val c = comm ?: throw IOException(context.getString(R.string.msgConnectionLost))
        sendRequestCheckAnswer("Application\t" + context.packageName + "\t" + Globals.getPackageVersionCode() + "\r\n", !reportNoUpdate)
        var size = (c.ReceiveString() ?: "0").trim().ifEmpty { "0" }.toLong()
        if (size <= 0) {
            if (reportNoUpdate)
                Activity?.AppendText(context.getString(R.string.msgNoApplicationUpdate) + "\n")
            return@withContext
        }
        Activity?.AppendText(context.getString(R.string.updateApplication) + "...")
        val apk = File(Globals.getTempDir(), "update.apk")
        apk.delete()
        val buffer = ByteArray(16384)
        FileOutputStream(apk).use { out ->
            while (size > 0) {
                val n = c.ReceiveData(buffer, minOf(size, buffer.size.toLong()).toInt())
                if (n < 0)
                    throw IOException(context.getString(R.string.msgConnectionLost))
                out.write(buffer, 0, n)
                size -= n
            }
        }
        Activity?.AppendText(context.getString(R.string.ok) + "\n")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileUtils.getFileUri(context, apk), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Sends the application's error log (the "Log" database file): "ErrorLog\t<size>" as a
     * command, then the file bytes as one stream, then the status line.
     */
    @Throws(IOException::class, MessageException::class)
    fun sendErrorLog() {
        val c = comm ?: throw IOException(context.getString(R.string.msgConnectionLost))
        val file = context.getDatabasePath("Log")
        if (!file.exists() || file.length() == 0L)
            return
        Activity?.AppendText(context.getString(R.string.sendLog) + "...")
        c.SendString("ErrorLog\t" + file.length() + "\r\n")
        c.SendFinish()
        val buffer = ByteArray(16384)
        FileInputStream(file).use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                c.SendData(buffer, n)
            }
        }
        c.Flush()
        val status = c.ReceiveString()
        if (status != "OK")
            throw MessageException(status)
        Activity?.AppendText(context.getString(R.string.ok) + "\n")
    }

    fun sendErrorLogResult(): Result<Unit> = runCatching { sendErrorLog() }

    /**
     * Sends the agent's GPS track kept in the "gps" database (table Track) and removes what the
     * server accepted. Nothing is sent when there is no track.
     */
    @Throws(IOException::class, MessageException::class)
    fun sendAgentTrack(background: Boolean) {
        val file = context.getDatabasePath("gps")
        if (!file.exists())
            return
        val gps = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            val rows = StringBuilder()
            var maxRowId = -1L
            try {
                gps.rawQuery("SELECT rowid, Time, Latitude, Longitude, Accuracy, Speed, Provider, Activity, Traffic FROM Points ORDER BY rowid", null).use { cur ->
                    while (cur.moveToNext()) {
                        maxRowId = cur.getLong(0)
                        rows.append((1 until cur.columnCount).joinToString("\t") { cur.getString(it) ?: "" }).append("\r\n")
                    }
                }
            } catch (e: Exception) {
                // no Points table yet (GPSService has not written a fix)
                return
            }
            if (maxRowId < 0)
                return
            if (!background)
                Activity?.AppendText(context.getString(R.string.msgSendAgentTrack) + "...")
            sendRequestCheckAnswer("AgentTrack\r\n" + rows + "\r\n", background)
            gps.execSQL("DELETE FROM Points WHERE rowid <= ?", arrayOf<Any>(maxRowId))
            if (!background)
                Activity?.AppendText(context.getString(R.string.ok) + "\n")
        } finally {
            gps.close()
        }
    }

    /** Sends the push token of this device on the open session; completes with the status line. */
    fun sendPushTokenAsync(token: String): CompletableFuture<String?> = CompletableFuture.supplyAsync {
        sendRequestCheckAnswer("PushToken\r\n" + token + "\r\n", true)
        "OK"
    }

    /** Sends the documents marked for background sending; the versions implement it. */
    open fun sendDocsBackground() {
    }

    companion object {
        /** Protocol generation this client speaks: UTF-8 texts, host ids. */
        const val PROTOCOL_VERSION = 20

        private fun safe(part: String?): String = (part ?: "").replace(Regex("[^A-Za-z0-9._-]"), "_")

        /** Name of the local file a loaded report is kept in: one file per report and parameters. */
        @JvmStatic
        fun getReportFilename(reportId: String?, part1: String?, part2: String?, part3: String?): String =
            "R" + safe(reportId) + "_" + safe(part1) + "_" + safe(part2) + "_" + safe(part3) + ".htm"

        /**
         * Checks that an exchange can be tried now: a network is up and a server or the relay is
         * set. The reasons it cannot are added to warnings.
         *
         * @param attempts how many times the caller will try; only shown in the warning
         */
        @JvmStatic
        fun canConnect(context: Context, dbParams: DatabaseParams, attempts: Int, warnings: MutableList<String>): Boolean {
            var result = true
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val online = if (cm == null) false else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnected == true
            }
            if (!online) {
                warnings.add(context.getString(R.string.msgNoNetworkConnection))
                result = false
            }
            if (dbParams.getDefaultServer() == null && !dbParams.useSkyServer) {
                warnings.add(context.getString(R.string.msgNoExchangeServer))
                result = false
            }
            return result
        }
    }
}
