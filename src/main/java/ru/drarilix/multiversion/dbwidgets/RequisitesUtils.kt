/*
 * Keeps a record's requisite values as a map from Requisite to RequisiteValue, stored as text by
 * serialize and read back by deserialize. Defaults are ReqValues rows flagged DefaultValue=1 for a
 * requisite and for the id held in the record field that requisite links to. updateDefaultValues
 * drops values whose link no longer matches and fills gaps with defaults, while
 * checkRequiredFields and removeInfo inspect or filter a map. Several methods read
 * Globals.CurrentDatabase, so it must be set before they are called.
 */
package ru.drarilix.multiversion.dbwidgets

import android.database.sqlite.SQLiteDatabase

import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.dbobjects.DbObject
import ru.drarilix.multiversion.dbobjects.Requisite
import ru.drarilix.multiversion.dbobjects.RequisiteValue
import ru.drarilix.multiversion.documents.DocUtil
import ru.drarilix.multiversion.documents.DrariLixContext

class RequisitesUtils {
    companion object {

        /**
         * Returns the first default ReqValues row for this requisite and linked id, or null if
         * none; the result records requisite.fieldId and fieldValue as its link, which
         * updateDefaultValues later compares with the record.
         */
        fun getDefaultValue(dbParams: DatabaseParams, requisite: Requisite, fieldValue: String): RequisiteValue? {
            var value: RequisiteValue? = null
            // Schemas below version 30 are treated as having no defaults, and no query is run.
            if (dbParams.versionCode < 30) return null
            Globals.CurrentDatabase!!.Database.rawQuery("""
                SELECT ID, Descr
                FROM ReqValues
                WHERE Requisite=?1 AND Link=?2 AND DefaultValue=1
            """, arrayOf(requisite.Id, fieldValue)).use { cursor ->
                if (cursor.moveToNext())
                    value = RequisiteValue(cursor.getString(0), cursor.getString(1), requisite.fieldId, fieldValue)
            }
            return value
        }

        /**
         * Gives the Id only when the named field holds a DbObject; a missing, null or other-typed
         * field gives null.
         */
        fun getFieldValueId(obj: Any, name: String): String? {
            val value = DocUtil.getDocumentField(obj, name)
            if (value == null) return null
            if (value !is DbObject) return null
            return value.Id
        }

        /**
         * Builds the serialized default set for a record of the table: each requisite of tableID
         * with a default for the record's current linked id gets an entry, and the rest are left
         * out. linkedObject and every FieldID must be non-null whenever the table has requisites,
         * or the non-null assertions throw.
         */
        fun getDefaultValue(dbParams: DatabaseParams, db: SQLiteDatabase, tableID: Int, linkedObject: Any?): String {
            val requisites: HashMap<Requisite, RequisiteValue> = HashMap()
            db.rawQuery("""
                SELECT ID, DESCR, FieldID
                FROM Requisites
                WHERE TableID=$tableID""", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val requisite = Requisite(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, cursor.getString(0), cursor.getString(1))
                    val linkedValue: String =  getFieldValueId(linkedObject!!, cursor.getString(2)!!) ?: ""
                    getDefaultValue(dbParams, requisite, linkedValue)?.let { value ->
                        requisites[requisite] = value
                    }
                }
            }
            return serialize(requisites)
        }

        /**
         * Works on a copy of values in two passes: first it drops values whose stored link no
         * longer matches the record, then every requisite of the table lacking a value, or holding
         * an empty id, gets its default. Example: a value saved with linkedValue A whose linked
         * field now holds B is removed, and the default for B, if any, replaces it.
         */
        fun updateDefaultValues(dbParams: DatabaseParams, db: SQLiteDatabase, values: HashMap<Requisite, RequisiteValue>, obj: Any?, tableID: Int):HashMap<Requisite, RequisiteValue> {
            val requisites = HashMap<Requisite, RequisiteValue>(values)
            val removals = ArrayList<Requisite>()
            for (item in requisites) {
                val requisite = item.key
                val value = item.value
                // Values with no linked field do not depend on the record and are always kept.
                if (value.linkedField.isNullOrEmpty()) continue
                var linkedId: String? = null
                // With no record, linkedId stays null, so any value that has a linkedValue is
                // removed.
                if (obj != null)  linkedId = getFieldValueId(obj, value.linkedField!!)
                if (value.linkedValue != linkedId) removals.add(requisite)
            }
            // Removal waits until after the loop because changing a HashMap while iterating it
            // throws ConcurrentModificationException.
            for(requisite in removals) requisites.remove(requisite)
            db.rawQuery("""
                 SELECT ID, DESCR, FieldID
                 FROM Requisites
                 WHERE TableID=$tableID""", null).use { cursor ->
                while(cursor.moveToNext()) {
                    val requisite = Requisite(dbParams, db, cursor.getString(0), cursor.getString(1))
                    val requisiteValue = requisites[requisite]
                    if (requisiteValue == null || requisiteValue.id.isEmpty()) {
                        val fieldName = cursor.getString(2)!!
                        // An empty FieldID means no link; a null record or a field that is not a
                        // DbObject also falls back to an empty link.
                        val linkedValue: String = when {
                            fieldName.isEmpty() -> ""
                            obj == null -> null
                            else -> getFieldValueId(obj, fieldName)
                        } ?: ""
                        getDefaultValue(dbParams, requisite, linkedValue)?.let { defaultValue ->
                            requisites[requisite] = defaultValue
                        }
                    }
                }
            }
            return requisites
        }

        fun updateDefaultValues(dbParams: DatabaseParams, db: SQLiteDatabase, src: String, obj: Any, tableID: Int): String {
            val values: HashMap<Requisite, RequisiteValue> = deserialize(dbParams, db, src)
            return serialize(updateDefaultValues(dbParams, db, values, obj, tableID))
        }

        /**
         * Returns the first required requisite of the table with no key in values, or null when
         * all are present; with no ORDER BY, which one is first follows the query's row order.
         */
        fun checkRequiredFields(tableId: Int, values: Map<Requisite, RequisiteValue>): Requisite? {
            val sql = "SELECT ID, DESCR FROM Requisites WHERE TableID=$tableId AND Required>0"
            var requisite:Requisite? = null
            Globals.CurrentDatabase!!.Database.rawQuery(sql, null).let { cursor ->
                while (cursor.moveToNext()) {
                    val current = Requisite(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, cursor.getString(0), cursor.getString(1))
                    if (!values.containsKey(current)) {
                        requisite = current
                        break
                    }
                }
                cursor.close()
            }
            return requisite
        }

        /**
         * Re-serializes the requisites text without the entries whose requisite has dataType 9.
         */
        fun removeInfo(contextDrariLix: DrariLixContext, requisites: String): String {
            val items = deserialize(contextDrariLix.dbParams, contextDrariLix.db, requisites)
            val _items = mutableMapOf<Requisite, RequisiteValue>()
            for(item in items) {
                if (item.key.dataType != 9) _items[item.key] = item.value
            }
            return serialize(_items.toMap())
        }

        // One "requisiteId<TAB>valueId" line per entry, lines separated by CRLF
        fun serialize(values: Map<Requisite, RequisiteValue>): String {
            val sb = StringBuilder()

            for ((req, reqValue) in values) {
                if (reqValue == null)
                    continue
                sb.append(req.Id.replace("".toRegex(), ""))
                sb.append("\t")
                sb.append(reqValue.id.replace("".toRegex(), ""))
                sb.append("\r\n")
            }

            return sb.toString()
        }

        /**
         * Each row is checked against ReqValues joined with Requisites: a match gives a full
         * requisite plus a value with description, linked field and link, while an unmatched pair
         * is still kept, with its ids as descriptions and no link, so a later serialize writes it
         * back.
         */
        fun deserialize(dbParams: DatabaseParams, db: SQLiteDatabase,src: String): HashMap<Requisite, RequisiteValue> {

            val values = HashMap<Requisite, RequisiteValue>()

            // Example: R1 TAB V1 CRLF R2 TAB V2 CRLF splits into two rows and a trailing empty
            // string, which dropLastWhile removes.
            for (row in src.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }) {
                val items = row.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A row like R1 followed by a tab loses its empty last part and is skipped, as is
                // any row that still has other than two parts.
                if (items.size != 2)
                    continue

                db.rawQuery(
                    """
                SELECT
                    Requisites.ID,
                    Requisites.DESCR,
                    Requisites.TableID,
                    Requisites.FieldID,
                    Requisites.DataType,
                    Requisites.Required,
                    ReqValues.DESCR,
                    ReqValues.Link
                FROM ReqValues
                    INNER JOIN Requisites ON Requisites.ID=ReqValues.Requisite
                WHERE ReqValues.ID=?2 AND ReqValues.Requisite=?1
            """, arrayOf(items[0], items[1])
                ).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        val requisite = Requisite(dbParams, db, items[0], items[0])
                        val value = RequisiteValue(items[1], items[1], null, null)
                        values[requisite] = value
                    } else {
                        val requisite = Requisite(
                            dbParams = dbParams,
                            db = db,
                            Id = cursor.getString(0),
                            Descr = cursor.getString(1),
                            tableId = cursor.getInt(2),
                            fieldId = cursor.getString(3),
                            dataType = cursor.getInt(4),
                            required = cursor.getInt(5) > 0
                        )
                        values[requisite] = RequisiteValue(
                            Id = items[1],
                            Descr = cursor.getString(6),
                            linkedField = requisite.fieldId,
                            linkedValue = cursor.getString(7)
                        )
                    }
                }
            }

            return values
        }
    }
}
