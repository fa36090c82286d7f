package ru.drarilix.multiversion.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import ru.drarilix.common.MessageException

/**
 * Files addressed by Uri: plain file:// paths and folders the user granted through the storage
 * access framework (tree Uris), handled alike.
 */
object FileUtils {

    private fun isFile(uri: Uri) = uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE

    private fun documentId(uri: Uri): String =
        if (uri.pathSegments.contains("document"))
            DocumentsContract.getDocumentId(uri)
        else
            DocumentsContract.getTreeDocumentId(uri)

    /** Uri of path (may hold several "/"-separated parts) below uri. */
    @JvmStatic
    fun appendPath(uri: Uri, path: String): Uri {
        val relative = path.trim('/')
        if (relative.isEmpty())
            return uri
        if (isFile(uri))
            return Uri.fromFile(File(uri.path ?: "", relative))
        val base = documentId(uri).trimEnd('/')
        return DocumentsContract.buildDocumentUriUsingTree(uri, "$base/$relative")
    }

    /** The folder that holds uri, or null at the top. */
    @JvmStatic
    fun getParent(uri: Uri): Uri? {
        if (isFile(uri))
            return File(uri.path ?: return null).parentFile?.let { Uri.fromFile(it) }
        val id = documentId(uri)
        val pos = id.lastIndexOf('/')
        if (pos <= 0 || id == DocumentsContract.getTreeDocumentId(uri))
            return null
        return DocumentsContract.buildDocumentUriUsingTree(uri, id.substring(0, pos))
    }

    /** The file (or folder) at uri; it need not exist yet. */
    @JvmStatic
    fun getSingleDocumentFile(context: Context, uri: Uri): DocumentFile? =
        if (isFile(uri)) uri.path?.let { DocumentFile.fromFile(File(it)) } else DocumentFile.fromSingleUri(context, uri)

    @JvmStatic
    fun getSingleDocumentFile(context: Context, root: Uri, path: String): DocumentFile? =
        getSingleDocumentFile(context, appendPath(root, path))

    /** The folder at uri, whose files can be listed and created. */
    @JvmStatic
    fun getDirDocumentFile(context: Context, uri: Uri): DocumentFile? =
        if (isFile(uri)) uri.path?.let { DocumentFile.fromFile(File(it)) } else DocumentFile.fromTreeUri(context, uri)

    /** The folder at path under root. */
    @JvmStatic
    fun getDirDocumentFile(context: Context, root: Uri, path: String): DocumentFile? =
        getDirDocumentFile(context, appendPath(root, path))

    /** Creates the folder at uri and every missing folder above it inside the granted tree. */
    @JvmStatic
    fun createSubdirs(context: Context, uri: Uri): Boolean {
        if (isFile(uri)) {
            val dir = File(uri.path ?: return false)
            return dir.isDirectory || dir.mkdirs()
        }
        val treeId = DocumentsContract.getTreeDocumentId(uri)
        val targetId = documentId(uri)
        var dir = DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(uri, treeId)) ?: return false
        val relative = targetId.removePrefix(treeId).trim('/')
        if (relative.isEmpty())
            return true
        for (part in relative.split('/')) {
            dir = dir.findFile(part)?.takeIf { it.isDirectory } ?: dir.createDirectory(part) ?: return false
        }
        return true
    }

    @JvmStatic
    fun createSubdirs(context: Context, root: Uri, subdirs: String): Boolean = createSubdirs(context, appendPath(root, subdirs))

    /**
     * Moves file to path below root (folders are created as needed).
     *
     * @return false when the file could not be moved; it then stays where it was
     */
    @JvmStatic
    fun move(context: Context, file: DocumentFile, root: Uri, path: String): Boolean {
        return try {
            val target = appendPath(root, path)
            val parent = getParent(target) ?: return false
            if (!createSubdirs(context, parent))
                return false
            if (isFile(file.uri) && isFile(target)) {
                val dest = File(target.path!!)
                dest.delete()
                return File(file.uri.path!!).renameTo(dest)
            }
            val dir = getDirDocumentFile(context, parent) ?: return false
            val name = path.substringAfterLast('/')
            dir.findFile(name)?.delete()
            val dest = dir.createFile(file.type ?: "application/octet-stream", name) ?: return false
            val resolver = context.contentResolver
            resolver.openInputStream(file.uri).use { input ->
                resolver.openOutputStream(dest.uri).use { output ->
                    if (input == null || output == null) {
                        dest.delete()
                        return false
                    }
                    input.copyTo(output)
                }
            }
            file.delete()
            true
        } catch (e: Exception) {
            ru.drarilix.common.Log.logError(e)
            false
        }
    }

    /** A content Uri through which other applications may read file (the app's file provider). */
    @JvmStatic
    @Throws(MessageException::class)
    fun getFileUri(context: Context, file: File): Uri {
        try {
            return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } catch (e: IllegalArgumentException) {
            throw MessageException(e.message, e)
        }
    }
}
