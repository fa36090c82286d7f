package ru.pelsatro.documents

import android.database.sqlite.SQLiteDatabase
import ru.drarilix.multiversion.database.DatabaseParams

/** Document helpers that need the 5.4 list of documents. */
object DocUtil {

    /** True when no 5.4 document is left unsent and no client location waits to be sent. */
    fun allDocsSent(dbParams: DatabaseParams, db: SQLiteDatabase): Boolean =
        ru.drarilix.multiversion.documents.DocUtil.allDocsSent(dbParams, db, DocInfoFactory().getAll(dbParams))
}
