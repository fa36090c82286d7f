/*
 * Writes driver output to files and can then open or share the last one through another app.
 * getStream closes any earlier stream, opens the file for stream n and records each distinct file.
 * onPagePrinted closes the stream and forgets the recorded files. When startExternalApplication is
 * set, it also starts a chooser with action for a content URI of the last file. save writes the
 * action, path and multi-page flag to preferences.
 */
package ru.drarilix.print.io

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.resources.R

/**
 * The default file a file printer writes to: "document.<ext>" in the app's external files folder
 * (its internal files folder when there is no external storage).
 */
fun getDefaultFilePrinterFilePath(context: Context, ext: String): String {
    // getExternalFilesDir returns null when external storage is unavailable, hence the fallback.
    val dir = context.getExternalFilesDir(null) ?: context.filesDir
    return File(dir, "document.$ext").absolutePath
}

/**
 * A "printer" that writes the driver's output to a file. With [multiPageMode] every stream (page)
 * goes to its own file, numbered after the name ("document_2.pdf"). Once a page is printed and
 * [startExternalApplication] is set, the file is handed to another app with [action]
 * (for example android.intent.action.VIEW or SEND).
 */
open class FileInterface(context: Context) : PrinterInterface(context) {
    open var filePath: String = getDefaultFilePrinterFilePath(context, "pdf")
    open var action: String = Intent.ACTION_VIEW
    open var multiPageMode: Boolean = false
    open var startExternalApplication: Boolean = true

    private val files = mutableListOf<File>()
    private var stream: OutputStream? = null

    protected fun getPageFile(n: Int): File {
        // Stream 0, and every stream outside multi-page mode, uses filePath unchanged, so each
        // such stream overwrites the same file.
        if (!multiPageMode || n <= 0) return File(filePath)
        val file = File(filePath)
        val name = file.name
        val dot = name.lastIndexOf('.')
        // Example: 'document.pdf' with n = 1 gives 'document_2.pdf', and 'doc' gives 'doc_2'. A
        // name whose only dot comes first, such as '.pdf', counts as having no extension and gives
        // '.pdf_2'.
        val pageName = if (dot > 0) "${name.substring(0, dot)}_${n + 1}${name.substring(dot)}" else "${name}_${n + 1}"
        return File(file.parentFile, pageName)
    }

    @Throws(MessageException::class)
    override fun getStream(n: Int): OutputStream {
        try {
            // Only one file is open at a time; the previous page is closed before the next is
            // opened.
            stream?.let { runCatching { it.close() } }
            val file = getPageFile(n)
            file.parentFile?.mkdirs()
            // Each file is recorded once, even when several streams map to it.
            if (!files.contains(file)) files.add(file)
            return FileOutputStream(file).also { stream = it }
        } catch (e: Exception) {
            throw MessageException(e.message, e)
        }
    }

    override fun close(context: Context) {
        stream?.let { runCatching { it.close() } }
        stream = null
    }

    override fun onPagePrinted(activity: CommonMaterialActivity) {
        close(activity)
        if (!startExternalApplication) {
            files.clear()
            return
        }
        // With no recorded file, filePath itself is offered.
        val file = files.lastOrNull() ?: File(filePath)
        files.clear()
        val uri: Uri = try {
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        } catch (e: IllegalArgumentException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.logError(e)
                Log.alertError(activity, e)
                return
            }
            Uri.fromFile(file)
        }
        val ext = file.extension.lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (ext == "png") "image/png" else "application/pdf"
        val intent = Intent(action)
        // SEND carries the file in EXTRA_STREAM, while VIEW and other actions take it as the
        // intent's data.
        if (action == Intent.ACTION_SEND) {
            intent.type = mime
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.setDataAndType(uri, mime)
        }
        // The receiving app needs this grant to read a content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name_main)))
        } catch (e: ActivityNotFoundException) {
            Log.logError(e)
            Log.alertError(activity, e)
        }
    }

    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.printerInterface = this
        appPrefs.filePrinterAction = action
        appPrefs.filePrinterFilePath = filePath
        appPrefs.filePrinterMultiPageMode = multiPageMode
    }

    override fun toString(): String = context.getString(R.string.filePrinterInterface)
}
