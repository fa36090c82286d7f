package ru.drarilix.multiversion

import android.net.Uri
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.DbObject
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodWithBarcodePhotoOwner
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.documents.DrariLixDocument
import ru.drarilix.multiversion.utils.FileUtils

/**
 * Объект, к которому прикрепляются фотографии (товар, клиент, новый клиент). Снятые фото
 * хранятся в таблице Photos (ObjectId, ObjectType, Path), где ObjectType - номер таблицы объекта.
 */
interface PhotoOwner {
    val idPhotoOwner: String
    val descrPhotoOwner: String

    /** Клиент, рядом с которым должен делаться снимок (проверка местоположения); null - без проверки. */
    val clientIdForLocationCheck: String?
        get() = null

    /** Подкаталог каталога фото для новых снимков объекта: номер его таблицы. */
    val directory: String?
        get() = (this as? DbObject)?.tableId?.toString()

    /** Состояние фото в виджете. Порядок значений сохраняется (ordinal) в состоянии виджета. */
    enum class PhotoState {
        /** Снято, ещё не записано в Photos */
        New,
        /** Записано в Photos */
        Old,
        /** Загружено с сервера (поле Picture), удалить нельзя */
        Static,
        /** Помечено к удалению */
        Deleted
    }

    /** Фото: путь относительно каталога фото, его Uri и состояние. */
    class PhotoInfo(val path: String, val uri: Uri, var state: PhotoState)

    object Util {
        private const val NEW_CLIENT_PREFIX = "NC_"

        @JvmStatic
        fun getOwnerId(owner: PhotoOwner?): String = owner?.idPhotoOwner ?: ""

        /**
         * Номер таблицы объекта (ObjectType в Photos): у нового клиента ("NC_...") - таблицы
         * NewClients, у документа - таблицы его шапки, иначе таблицы справочника объекта; 0, если
         * не известен.
         */
        @JvmStatic
        fun getOwnerTable(contextDrariLix: DrariLixContext, owner: PhotoOwner?): Int {
            if (owner == null) return 0
            if (owner.idPhotoOwner.startsWith(NEW_CLIENT_PREFIX)) {
                return contextDrariLix.dbParams.metadata?.Tables?.get("NewClients")?.Id ?: 0
            }
            return when (owner) {
                is GoodWithBarcodePhotoOwner -> owner.good.tableId
                is DbObject -> owner.tableId
                is DrariLixDocument -> owner.headerTable.Id
                else -> 0
            }
        }

        /**
         * Фотографии объекта: картинка справочника (Static), если она есть, затем снятые фото
         * из таблицы Photos (Old).
         */
        @JvmStatic
        fun retrievePhotos(contextDrariLix: DrariLixContext, owner: PhotoOwner, uriPhotoRoot: Uri): List<PhotoInfo> {
            val result = ArrayList<PhotoInfo>()
            val staticPath = when (owner) {
                is GoodWithBarcodePhotoOwner -> staticPath(Good.staticPhotoSubdirectory, owner.good.picture)
                is Good -> staticPath(Good.staticPhotoSubdirectory, owner.picture)
                is Client -> staticPath(Client.staticPhotoSubdirectory, owner.picture)
                else -> null
            }
            if (staticPath != null) {
                result.add(PhotoInfo(staticPath, FileUtils.appendPath(uriPhotoRoot, staticPath), PhotoState.Static))
            }
            val objectType = getOwnerTable(contextDrariLix, owner).toString()
            contextDrariLix.db.rawQuery(
                "SELECT Path FROM Photos WHERE ObjectId=? AND ObjectType=? ORDER BY Path",
                arrayOf(owner.idPhotoOwner, objectType)
            ).use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(0) ?: continue
                    if (path.isEmpty() || path == staticPath) continue
                    result.add(PhotoInfo(path, FileUtils.appendPath(uriPhotoRoot, path), PhotoState.Old))
                }
            }
            return result
        }

        /** Uri фотографий, кроме помеченных к удалению. */
        @JvmStatic
        fun retrieveUris(photos: Collection<PhotoInfo>): List<Uri> =
            photos.filter { it.state != PhotoState.Deleted }.map { it.uri }

        private fun staticPath(subdirectory: String, picture: String): String? =
            picture.trim().takeIf { it.isNotEmpty() }?.let { "$subdirectory/$it" }
    }
}
