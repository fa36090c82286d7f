package ru.drarilix.common

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.util.logging.Level
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/**
 * Журнал приложения и вывод сообщений пользователю.
 * Записи журнала пишутся в базу SQLite "Log" (её отправляют в поддержку) и в logcat.
 * Уровень записи задаётся правом "ЛогФайл" текущей базы (уровни java.util.logging).
 */
object Log {

    private const val TAG = "DrariLix"
    private const val LOG_DATABASE = "Log"
    private const val MAX_RECORDS = 10000

    private val lock = Any()

    /** Признак чтения уровня журнала: ошибки при его чтении не должны снова читать уровень */
    private val readingLevel = ThreadLocal<Boolean>()

    /** Уровень, с которого сообщения пишутся в журнал */
    private fun getLogLevel(): Int {
        if (readingLevel.get() == true) return 0
        readingLevel.set(true)
        return try {
            Globals.CurrentDatabase?.Database?.let { UserSettings.getLogLevel(it) } ?: 0
        } catch (e: Exception) {
            0
        } finally {
            readingLevel.set(false)
        }
    }

    private fun write(level: Level, type: String, message: String) {
        when {
            level.intValue() >= Level.SEVERE.intValue() -> android.util.Log.e(TAG, message)
            level.intValue() >= Level.INFO.intValue() -> android.util.Log.i(TAG, message)
            else -> android.util.Log.d(TAG, message)
        }
        if (level.intValue() < getLogLevel()) return
        try {
            synchronized(lock) {
                val file = Globals.context.getDatabasePath(LOG_DATABASE)
                file.parentFile?.mkdirs()
                val db = SQLiteDatabase.openOrCreateDatabase(file, null)
                try {
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS Log(Date INTEGER, Level INTEGER, Type TEXT, " +
                            "DatabaseName TEXT, Message TEXT)"
                    )
                    val values = ContentValues()
                    values.put("Date", System.currentTimeMillis())
                    values.put("Level", level.intValue())
                    values.put("Type", type)
                    values.put("DatabaseName", Globals.CurrentDatabase?.name ?: "")
                    values.put("Message", message)
                    db.insert("Log", null, values)
                    db.execSQL(
                        "DELETE FROM Log WHERE rowid <= (SELECT MAX(rowid) FROM Log) - ?",
                        arrayOf<Any>(MAX_RECORDS)
                    )
                } finally {
                    db.close()
                }
            }
        } catch (e: Throwable) {
            android.util.Log.e(TAG, "Ошибка записи журнала", e)
        }
    }

    private fun stackTrace(e: Throwable?): String = e?.let { android.util.Log.getStackTraceString(it) } ?: ""

    /** Записать ошибку */
    @JvmStatic
    fun logError(e: Throwable?) {
        write(Level.SEVERE, "Error", stackTrace(e).ifEmpty { e?.toString() ?: "" })
    }

    /** Записать ошибку */
    @JvmStatic
    fun logError(message: String?) {
        write(Level.SEVERE, "Error", message ?: "")
    }

    /** Записать ошибку с исключением */
    @JvmStatic
    fun logError(message: String?, e: Throwable?) {
        val trace = stackTrace(e)
        write(Level.SEVERE, "Error", if (trace.isEmpty()) message ?: "" else "$message\n$trace")
    }

    /** Записать системное событие */
    @JvmStatic
    fun logSystemEvent(message: String) {
        write(Level.INFO, "System", message)
    }

    /** Записать действие пользователя */
    @JvmStatic
    fun logUserAction(message: String) {
        write(Level.FINE, "User", message)
    }

    /** Записать отладочное сообщение */
    @JvmStatic
    fun logDebug(message: String) {
        write(Level.FINEST, "Debug", message)
    }

    /** Трассировка исключения */
    @JvmStatic
    fun trace(e: Throwable?) {
        write(Level.FINER, "Trace", stackTrace(e))
    }

    /** Трассировка сообщения */
    @JvmStatic
    fun trace(message: String?) {
        write(Level.FINER, "Trace", message ?: "")
    }

    /** Проверка условия: при нарушении записывает ошибку с сообщением */
    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) {
        if (!condition) logError("Assertion failed: $message", AssertionError(message))
    }

    private fun showDialog(context: Context, title: String?, message: String?, helpUri: Uri?) {
        val show = Runnable {
            if (context is Activity && (context.isFinishing || context.isDestroyed)) return@Runnable
            val builder = AlertDialogBuilder(context)
            if (title != null) builder.setTitle(title)
            builder.setMessage(message ?: "")
            builder.setPositiveButton(R.string.ok, null)
            if (helpUri != null) {
                builder.setNeutralButton(R.string.help) { _, _ ->
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, helpUri))
                    } catch (e: Exception) {
                        logError(e)
                    }
                }
            }
            builder.show()
        }
        if (context is Activity) context.runOnUiThread(show) else show.run()
    }

    /** Показать ошибку (и записать её в журнал) */
    @JvmStatic
    fun alertError(context: Context, e: Throwable?) {
        logError(e)
        val message = e?.message ?: e?.toString()
        showDialog(context, context.getString(R.string.error), message, null)
    }

    /** Показать ошибку */
    @JvmStatic
    fun alertError(context: Context, messageId: Int) {
        alertError(context, context.getString(messageId))
    }

    /** Показать ошибку */
    @JvmStatic
    fun alertError(context: Context, message: String?) {
        logError(message)
        showDialog(context, context.getString(R.string.error), message, null)
    }

    /** Показать ошибку со ссылкой на справку */
    @JvmStatic
    fun alertError(context: Context, message: String?, helpUri: Uri?) {
        logError(message)
        showDialog(context, context.getString(R.string.error), message, helpUri)
    }

    /** Показать ошибку с адресом, к которому она относится, и ссылкой на справку */
    @JvmStatic
    fun alertError(context: Context, message: String?, uri: String?, helpUri: Uri?) {
        val text = if (uri.isNullOrEmpty()) message else "$message\n$uri"
        logError(text)
        showDialog(context, context.getString(R.string.error), text, helpUri)
    }

    /** Показать сообщение */
    @JvmStatic
    fun alertMessage(context: Context, title: String?, message: String?) {
        showDialog(context, if (title.isNullOrEmpty()) null else title, message, null)
    }

    /** Показать сообщение */
    @JvmStatic
    fun alertMessage(context: Context, titleId: Int, messageId: Int) {
        showDialog(context, context.getString(titleId), context.getString(messageId), null)
    }
}
