/*
 * Supplies every DocInfo for a database, or the DocInfo for one document class, which may be null.
 */
package ru.drarilix.multiversion.documents

import ru.drarilix.multiversion.database.DatabaseParams

interface DocInfoFactory
{
    fun getAll(dbParams: DatabaseParams): Array<DocInfo>

    fun fromClass(dbParams: DatabaseParams, cls: Class<*>): DocInfo?
}
