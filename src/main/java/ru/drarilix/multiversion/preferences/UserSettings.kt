/*
 * Reads application settings stored as text rows in the Settings table, keyed by ID, and turns
 * them into typed values for the rest of the app. Nearly every accessor goes through getRight,
 * which runs one parameterized query per call with no caching, so each call reflects the
 * database's current contents. Most flags treat only the exact string "1" as true, and each
 * setting has its own rule for a missing or empty value. Other accessors parse numbers, times of
 * day, a three-part protocol version and a currency code, and fall back to fixed defaults when
 * parsing fails. The object keeps no state between calls; the only objects created are the
 * ProtocolVersion and Calendar values returned to callers.
 */
package ru.drarilix.multiversion.preferences

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.util.Calendar
import java.util.Currency

import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.resources.R

/**
 * Holds no fields; every function receives the database to read, so the caller decides which
 * connection and thread the query runs on.
 */
object UserSettings {

    /**
     * Comparable version triple. The fields are mutable, so changing a value after it has been
     * compared or stored in a sorted collection changes its ordering.
     */
    class ProtocolVersion(var major : Int, var minor : Int, var versionCode : Int) : Comparable<ProtocolVersion> {

        /**
         * Packs the triple into one number for ordering: 5.5.0 gives 5*1000000 + 5*10000 + 0 =
         * 5050000. The packing orders correctly only while minor stays below 100 and versionCode
         * below 10000; larger parts spill into the next field.
         */
        fun toInt(): Int {
            return major * 1000000 + minor * 10000 + versionCode
        }

        /**
         * Subtracts the packed values, giving a negative, zero or positive result as compareTo
         * requires. For example, 6.0.0 against 5.5.0 gives 6000000 - 5050000 = 950000.
         */
        override fun compareTo(other: ProtocolVersion): Int {
            return this.toInt() - other.toInt()
        }
    }

    /** Разбирает части версии по очереди: 0 - major, 1 - minor, 2 - versionCode */
    private tailrec fun parseProtocolSubversion(version : ProtocolVersion, versionStrings : List<String>, index : Int) : ProtocolVersion {

        // Always reads the head of the list, and the recursive call below passes the tail, so
        // index tells which field the head belongs to. A part that is not an integer becomes 0.
        val versionPart = versionStrings[0].toIntOrNull()
        var newVersion = when (index) {
            0 -> ProtocolVersion(versionPart ?: 0, version.minor, version.versionCode)
            1 -> ProtocolVersion(version.major, versionPart ?: 0, version.versionCode)
            2 -> ProtocolVersion(version.major, version.minor, versionPart ?: 0)
            else -> version
        }

        // Stops after the third part. The caller guarantees exactly three parts, so subList never
        // runs past the end. For example, "6.2.17" yields 6, then 2, then 17, which packs to
        // 6020017.
        if (index >= 2) return newVersion

        return parseProtocolSubversion(newVersion, versionStrings.subList(1, versionStrings.size), index + 1)
    }

    fun parseProtocolVersion(str: String) : ProtocolVersion {

        var protocolVer = ProtocolVersion(5, 5, 0)

        val versionStrings = str.split(".")
        if (versionStrings.size != 3) return protocolVer

        return parseProtocolSubversion(protocolVer, versionStrings, 0)
    }

    /**
     * Версия протокола, хранящаяся в настройках
     */
    fun getProtocolVersion(db : SQLiteDatabase): ProtocolVersion {

        // A missing setting gives the same 5.5.0 default that parseProtocolVersion uses for
        // malformed text.
        val defaultProtocolVer = ProtocolVersion(5, 5, 0)
        val protocolVersionStr = getRight(db, "ВерсияПротокола", null) ?: return defaultProtocolVer

        return parseProtocolVersion(protocolVersionStr)
    }

    /**
     * Central lookup: one query on Settings by ID, returning the first row's Value, or defVal when
     * no row matches. Any exception is logged and also yields defVal, so a caller cannot tell a
     * failed query from an absent setting.
     */
    fun getRight(db: SQLiteDatabase, rightId: String, defVal: String?): String? {
        var value = defVal
        var cursor: Cursor? = null
        try {
            // The ID is bound as a query parameter rather than spliced into the SQL, so setting
            // names containing quotes or Cyrillic text need no escaping.
            cursor = db.rawQuery("SELECT Value FROM Settings WHERE ID=?", arrayOf(rightId))
            if (cursor.moveToNext()) {
                value = cursor.getString(0)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.logError(e)
            return value
        } finally {
            // Runs on every path, including the early return from the catch block.
            cursor?.close()
        }
        return value
    }

    /**
     * Turns an absent setting into "" instead of null, which lets the flag functions compare with
     * == "1" or call isEmpty() directly.
     */
    private fun getRight(db: SQLiteDatabase, id: String): String {
        return getRight(db, id, "") !!
    }

    /** Получить текущую метку нумератора по виду документа */
    fun getNumerator(db: SQLiteDatabase, docName: String): String? {
        // The key is the prefix plus the document name, so docName "X" reads "Нумератор_X".
        // Returns null when the setting is unset.
        return getRight(db, "Нумератор_$docName", null)
    }

    /** Получить начальный номер нумератора по виду документа */
    fun getStartNumber(db: SQLiteDatabase, docName: String): Int {
        return try {
            // The "1" default covers an absent row. A stored value that is not an integer, such as
            // "abc", throws in toInt; the error is logged and the result is still 1.
            getRight(db, "НачНомер_$docName", "1") !!.toInt()
        }
        catch(e: Exception) {
            Log.logError(e)
            1
        }
    }

    /**
     * Что можно включить и выключить настройками
     */

    fun isOrderEnabled(db: SQLiteDatabase): Boolean {
        // Flags of this form are true only for the exact string "1". An absent row reads as "" and
        // means false, and so do values like "true" or " 1".
        return getRight(db, "ИспользоватьДокументЗаявка") == "1"
    }

    fun isSaleEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьДокументПродажа") == "1"
    }

    fun isInventoryEnabled(db: SQLiteDatabase) : Boolean {
        return getRight(db, "ИспользоватьДокументИнвентаризация") == "1"
    }

    fun isMovementEnabled(db: SQLiteDatabase) : Boolean {
        return getRight(db, "ИспользоватьДокументПеремещение") == "1"
    }

    fun isLoadEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьДокументЗагрузка") == "1"
    }

    fun isUnloadEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьДокументРазгрузка") == "1"
    }

    fun isArchivEnabled(db: SQLiteDatabase): Boolean {
        // Passing "0" as the default gives the same result as the private overload: only "1"
        // enables the archive.
        return getRight(db, "ИспользоватьАрхивДокументов", "0") == "1"
    }

    fun isPrintedDocsNotEditable(db: SQLiteDatabase): Boolean {
        // Inverted flag: the stored setting permits editing, so "0" means printed documents are
        // locked. An empty or absent value, or any other text, leaves editing allowed.
        val value = getRight(db, "РазрешитьРедактированиеДокументов")
        return if (value.isEmpty()) {
            false
        } else {
            value == "0"
        }
    }

    fun isNewClientDocumentsEnabled(db: SQLiteDatabase): Boolean {
        val value = getRight(db, "РазрешитьДокументыДляНовыхКлиентов")
        // Unlike most flags, an absent or empty value enables the feature; any non-empty value
        // other than "1" disables it.
        return if (value == "") true else value == "1"
    }

    fun isRedClientsBlocked(db: SQLiteDatabase): Boolean {
        val value = getRight(db, "ЗапретитьВыбиратьКрасныхКлиентов")
        // Empty means not blocked, so the result is simply value == "1".
        return if (value == "") false else value == "1"
    }

    fun isDisableTaskReordering(db: SQLiteDatabase): Boolean {
        val value = getRight(db, "ЗапретитьНарушатьПорядокВыполненияЗаданий")
        return if (value.isEmpty()) {
            false
        } else {
            value == "1"
        }
    }

    fun isBuyEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьДокументПокупка") == "1"
    }

    fun isGoodsRefEnabled(db: SQLiteDatabase): Boolean {
        // The "1" default applies only when the row is absent; a row holding "" disables the
        // reference.
        return getRight(db, "ИспользоватьСправочникТовары", "1") == "1"
    }

    fun isClientsRefEnabled(db: SQLiteDatabase): Boolean {
        // Enabled for anything except the exact string "0", including an empty row and the
        // absent-row default "1".
        return getRight(db, "ИспользоватьСправочникКлиенты", "1") != "0"
    }

    fun isPKOEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьДокументПКО") == "1"
    }

    fun isAnketaEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьМерчендайзинг") == "1"
    }

    fun isNewClientEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "РазрешитьДобавлениеКлиентов") == "1"
    }

    /**
     * Что проверять и контролировать при эксплуатации приложения
     */

    fun isRestsMustBeTaken(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСборОстатков") == "1"
    }

    fun isAgentMustBeNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументов") == "1"
    }

    fun isSaleNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаПродажа") == "1"
    }

    fun isOrderNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаЗаказ") == "1"
    }

    fun isBuyNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаПокупка") == "1"
    }

    fun isPKONearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаПКО") == "1"
    }

    fun isAnketaNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаАнкета") == "1"
    }

    fun isInventoryNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеДокументаИнвентаризация") == "1"
    }

    fun isPhotoNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьСозданиеФотографий") == "1"
    }

    fun isTaskReportNearClient(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьМестоВыполненияЗаданий") == "1"
    }

    fun sendPhotosWithDocs(db: SQLiteDatabase): Boolean {
        return getRight(db, "ВыгружатьФотоВместеСДокументами") == "1"
    }

    fun isVanSelling(db: SQLiteDatabase): Boolean {
        return getRight(db, "ТорговляСКолес") == "1"
    }

    fun isGetClientCoordinatesEnabled(db: SQLiteDatabase): Boolean {
        return getRight(db, "РазрешитьСниматьКоординатыКлиентов") == "1"
    }

    fun showRestAsUpSht(db: SQLiteDatabase): Boolean {
        // True when the value is empty or anything other than "1"; only "1" switches to the other
        // display mode.
        return getRight(db, "ОтображатьОстатокКакВ1С").let { value -> if (value.isEmpty()) true else value != "1" }
    }

    // В базе хранится запрет работы без GPS; пустое значение считается запретом
    fun isGpsMustBeEnabled(db: SQLiteDatabase): Boolean {
        val gpsCheckEnabled = getRight(db, "ЗапретитьРаботуБезGPS")
        // Any non-empty value other than "1" allows working without GPS.
        return if (gpsCheckEnabled.isEmpty()) true else gpsCheckEnabled == "1"
    }

    fun docGpsEnable(db: SQLiteDatabase) : Boolean {
        return getRight(db, "ВключитьGPSКоординатыДокументов") == "1"
    }
    fun pushEnable(db: SQLiteDatabase) : Boolean {
        return getRight(db, "ВключитьPUSHСообщения") == "1"
    }

    fun isGpsDateIgnored(db: SQLiteDatabase) : Boolean {
        return getRight(db, "ИгнорироватьДатуGPSПриемника") == "1"
    }

    fun isGpsTimeIgnored(db : SQLiteDatabase) : Boolean {
        return getRight(db, "ИгнорироватьВремяGPSПриемника") == "1"
    }


    /**
     * Какие данные получить
     */

    fun getSettingsPassword(db: SQLiteDatabase): String? {

        // An absent setting yields "" here, never null, despite the nullable return type; the
        // label and code getters below behave the same way.
        return getRight(db, "ПарольНастроек")
    }

    /**
     * Ignores db. Takes the current moment and clears the year, month and day fields, the same
     * three fields that getWorkTimeStart and getWorkTimeEnd clear, so a change to one should be
     * made in all three to keep their results comparable.
     */
    fun getCurrentTime(db: SQLiteDatabase): Calendar {
        return Calendar.getInstance().apply {
                clear(Calendar.YEAR)
                clear(Calendar.MONTH)
                clear(Calendar.DAY_OF_MONTH)
            }
    }

    fun getWorkTimeStart(db: SQLiteDatabase): Calendar? {
        try {
            // Expects "H:M" text such as "08:30", which sets hour 8 and minute 30 with seconds and
            // milliseconds cleared. An absent or empty value gives null. A single part like "8"
            // fails on split[1], and a non-number fails in parseInt; both are caught and return
            // null.
            val start = getRight(db, "НачалоРабочегоДня")

            if (start.isNullOrEmpty()) return null

            val split = start.split(":".toRegex()).toTypedArray()

            return Calendar.getInstance().apply {
                    clear(Calendar.YEAR)
                    clear(Calendar.MONTH)
                    clear(Calendar.DAY_OF_MONTH)
                    set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]))
                    set(Calendar.MINUTE, Integer.parseInt(split[1]))
                    clear(Calendar.SECOND)
                    clear(Calendar.MILLISECOND)
                }
        } catch (e: Exception) {
            return null
        }

    }

    fun getWorkTimeEnd(db: SQLiteDatabase): Calendar? {
        try {
            // Uses the same "H:M" parsing as getWorkTimeStart and returns null in the same cases.
            val end = getRight(db, "КонецРабочегоДня")

            if (end.isEmpty()) return null

            val split = end.split(":".toRegex()).toTypedArray()

            return Calendar.getInstance().apply {
                clear(Calendar.YEAR)
                clear(Calendar.MONTH)
                clear(Calendar.DAY_OF_MONTH)
                set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]))
                set(Calendar.MINUTE, Integer.parseInt(split[1]))
                clear(Calendar.SECOND)
                clear(Calendar.MILLISECOND)
            }
        } catch (e: Exception) {
            return null
        }

    }

    fun hasStorageInSaleTable(db: SQLiteDatabase): Boolean {
        return getRight(db, "СкладВТабличнойЧастиРеализации") == "1"
    }

    fun hasStorageInOrderTable(db: SQLiteDatabase): Boolean {
        return getRight(db, "СкладВТабличнойЧастиЗаказа") == "1"
    }

    fun hasStorageInBuyTable(db: SQLiteDatabase): Boolean {
        return getRight(db, "СкладВТабличнойЧастиПокупки") == "1"
    }

    fun denyPrintNotSentDocuments(db: SQLiteDatabase): Boolean {
        return getRight(db, "ЗапретитьПечатьНеВыгруженныхДокументов") == "1"
    }

    fun getFieldBonusLabel(db: SQLiteDatabase): String? {
        return getRight(db, "НаименованиеПоляБонус")
    }

    fun getFieldClientRestLabel(db: SQLiteDatabase): String? {
        return getRight(db, "НаименованиеПоляОстаток")
    }

    fun getFieldClientFacingLabel(db: SQLiteDatabase): String? {
        return getRight(db, "НаименованиеПоляФэйсинг")
    }

    /**
     * Constant: reads no setting, so this always reports no storage column in the movement table.
     */
    fun hasStorageInMovementTable(db: SQLiteDatabase) = false

    fun isGoodsInAnketa(db: SQLiteDatabase): Boolean {
        return getRight(db, "ЕстьТоварыВАнкете") == "1"
    }

    /**
     * Отправлять документы перед загрузкой обновленных данных
     */
    fun isSendDocsBeforeLoad(db: SQLiteDatabase): Boolean {
        // Empty means do not send, so the result is simply isSend == "1".
        val isSend = getRight(db, "ВыгружатьДокументыПередЗагрузкойДанных")
        return if (isSend.isEmpty()) {
            false
        } else {
            isSend == "1"
        }
     }

    fun getDocumentTitle(db: SQLiteDatabase, resId : Int): String {

        // Each known title resource maps to its own setting, with the localized resource string as
        // the default. An absent row falls back to the built-in title, while a row holding ""
        // yields an empty title. Needs Globals.context to be usable.
        return when (resId) {
            R.string.order -> {
                getRight(db, "НаименованиеДокументаЗаказ", Globals.context.resources.getString(resId)) !!
            }
            R.string.sale -> {
                getRight(db, "НаименованиеДокументаПродажа", Globals.context.resources.getString(resId)) !!
            }
            R.string.buy -> {
                getRight(db, "НаименованиеДокументаПокупка", Globals.context.resources.getString(resId)) !!
            }
            R.string.pko -> {
                getRight(db, "НаименованиеДокументаПКО", Globals.context.resources.getString(resId)) !!
            }
            R.string.anketa -> {
                getRight(db, "НаименованиеДокументаАнкета", Globals.context.resources.getString(resId)) !!
            }
            R.string.inventory -> {
                getRight(db, "НаименованиеДокументаИнвентаризация", Globals.context.resources.getString(resId)) !!
            }
            R.string.newClient -> {
                getRight(db, "НаименованиеДокументаНовыйКлиент", Globals.context.resources.getString(resId)) !!
            }
            R.string.movement -> {
                getRight(db, "НаименованиеДокументаПеремещение", Globals.context.resources.getString(resId)) !!
            }
            R.string.load -> {
                getRight(db, "НаименованиеДокументаЗагрузка", Globals.context.resources.getString(resId)) !!
            }
            R.string.unload -> {
                getRight(db, "НаименованиеДокументаРазгрузка", Globals.context.resources.getString(resId)) !!
            }
            else -> {
                // Resources with no matching setting are returned as their built-in text.
                Globals.context.resources.getString(resId)
            }
        }
    }

    /**
     * Анкета по умолчанию для создания на вновьсозданных клиентов
     */
    fun getNewClientDefaultAnketa(db: SQLiteDatabase): String? {
        return getRight(db, "ФормаПоУмолчанию")
    }

    fun getSkyServerCode(db: SQLiteDatabase): String? {
        return getRight(db, "КодОС")
    }

    fun getSkyServerPass(db: SQLiteDatabase): String? {
        return getRight(db, "ПарольОС")
    }

    fun getSkyServerEnabled(db: SQLiteDatabase): Boolean {
            return getRight(db, "ВключитьОС") == "1"
    }

    /**
     * An absent setting reads as "", which fails toInt and returns 0, as does any non-integer.
     * Integers are clamped to -12..14, so "20" gives 14 and "-15" gives -12.
     */
    fun getTimeZone(db: SQLiteDatabase): Int {
        try {
            val timeZone = getRight(db, "ЧасовойПояс") !!.toInt()
            return if (timeZone > 14) {
                14
            } else if (timeZone < -12) {
                -12
            } else {
                timeZone
            }
        } catch (ex: Exception) {
            return 0
        }

    }

    fun getLogLevel(db: SQLiteDatabase): Int {
        try {
            // The "0" default covers an absent row; non-integer text such as "high" is caught and
            // gives 0.
            return getRight(db, "ЛогФайл", "0") !!.toInt()
        } catch (ex: Exception) {
            return 0
        }

    }

    /**
     * Passes null as the default, so callers get null rather than "" when the row is absent.
     */
    fun getDefaultClient(db: SQLiteDatabase): String? {
        return getRight(db, "КлиентПоУмолчанию", null)
    }

    fun getRoznClientId(db: SQLiteDatabase): String? {
        return getRight(db, "РозничныйКлиент", null)
    }

    fun getDefaultStorage(dbParams: DatabaseParams, db: SQLiteDatabase): String? {
        // An explicit non-empty setting wins. Otherwise, only in van-selling mode, falls back to
        // the first storage returned by Storage.getAll. With no storages, or with van selling off,
        // the result is null.
        val defaultStorage = getRight(db, "СкладПоУмолчанию", null)
        if (defaultStorage != null && defaultStorage.isNotEmpty()) {
            return defaultStorage
        }
        if (isVanSelling(db)) {
            val storages = Storage.getAll(dbParams, db)
            if (storages.isNotEmpty()) {
                return storages[0].Id
            }
        }
        return null
    }

    fun isCalenderShow(db: SQLiteDatabase): Boolean {
        // Shown unless the value is exactly "0". The "1" default covers an absent row, and the
        // empty check covers a row holding "".
        return getRight(db, "ИспользоватьКалендарь", "1") !!.let {
            if (it.isEmpty()) {
                true
            } else it != "0"
        }
    }

    fun isRouteShow(db: SQLiteDatabase): Boolean {
        return getRight(db, "ИспользоватьМаршрут", "1") !!.let {
            if (it.isEmpty()) {
                true
            } else it != "0"
        }
    }

    fun isControlGoodPresentsOrder(db: SQLiteDatabase): Boolean {
        // Off unless the value is exactly "1"; absent and empty both mean false.
        return getRight(db, "КонтролироватьОстаткиЗаказ", "0")!!.let {
            if (it.isEmpty()) {
                false
            } else it == "1"
        }
    }

    fun isControlGoodPresentsSale(db: SQLiteDatabase): Boolean {
        return getRight(db, "КонтролироватьОстаткиПродажа", "0") !!.let {
            if (it.isEmpty()) {
                false
            } else it == "1"
        }
    }

    fun isAutoStart(db: SQLiteDatabase): Boolean {
        return getRight(db, "АвтоматическийСтарт", "0") !!.let {
            if (it.isEmpty()) {
                false
            } else it == "1"
        }
    }

    fun getBarcodeWeightTemplate(db: SQLiteDatabase): String? {
        return getRight(db, "ШаблонВесовойШтрихКод", "") !!.let {
            // An empty or absent template becomes null, so callers need only a null check.
            if (it.isEmpty()) null else it
        }
    }

    /**
     * Null for both a missing row and an empty value.
     */
    fun getMRPriceType(db: SQLiteDatabase) = getRight(db, "ЗакупочнаяЦена", null)?.let {
        if (it.isEmpty()) null else it
    }

    /**
     * Hide-field flags default to showing the field: an absent row, an empty value or anything but
     * "1" keeps it visible.
     */
    fun isHideBonusSale(db: SQLiteDatabase) = getRight(db, "СкрытьПолеБонусДокументПродажа", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isHideClientRestSale(db: SQLiteDatabase) = getRight(db, "СкрытьПолеОстатокДокументПродажа", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isHideClientFacingSale(db: SQLiteDatabase) = getRight(db, "СкрытьПолеФэйсингДокументПродажа", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isHideBonusOrder(db: SQLiteDatabase) = getRight(db, "СкрытьПолеБонусДокументЗаказ", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isHideClientRestOrder(db: SQLiteDatabase) = getRight(db, "СкрытьПолеОстатокДокументЗаказ", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isHideClientFacingOrder(db: SQLiteDatabase) = getRight(db, "СкрытьПолеФэйсингДокументЗаказ", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isUseMarks(db: SQLiteDatabase) = getRight(db, "ИспользоватьМаркировкуТовара", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isShowTaskTime(db: SQLiteDatabase) = getRight(db, "ОтображатьВремяЗадания", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    fun isUseFirmInRests(db: SQLiteDatabase) = getRight(db, "УчётОстатковВРазрезеОрганизаций", "0") !!.let {
        if (it.isEmpty()) {
            false
        } else it == "1"
    }

    /**
     * Generalizes the pattern above: the given default applies when the row is absent or empty;
     * otherwise only "1" is true. For example, a stored "0" gives false even when defaultValue is
     * true.
     */
    private fun getBooleanSetting(db: SQLiteDatabase, id : String, defaultValue: Boolean): Boolean {
        return getRight(db, id, "") !!.let {
                                     if (it.isEmpty()) {
                                         defaultValue
                                     } else it == "1"
                                     }
    }

    fun isSalePostedAfterSent(db: SQLiteDatabase) = getBooleanSetting(db, "ПродажаПроводитсяВУчетнойСистеме", false)

    fun isDenyBuyerCheckInSale(db: SQLiteDatabase) = getBooleanSetting(db, "ЗапретПечатиЧекаИзРеализации", false)

    fun isDenyBuyerCheckInOrder(db: SQLiteDatabase) = getBooleanSetting(db, "ЗапретПечатиЧекаИзЗаказа", false)

    fun isDenyBuyerCheckInBuy(db: SQLiteDatabase) = getBooleanSetting(db, "ЗапретПечатиЧекаИзПокупки", false)

    /**
     * Expects an ISO 4217 code such as "EUR". An absent, unknown or malformed code gives null,
     * because every Throwable from Currency.getInstance is caught.
     */
    fun getCurrency(db: SQLiteDatabase): Currency? = getRight(db, "КодВалюты", null)?.let { code ->
        try { Currency.getInstance(code) } catch (_: Throwable) { null }
    }
}
