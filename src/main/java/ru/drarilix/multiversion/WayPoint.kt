package ru.drarilix.multiversion

import android.database.sqlite.SQLiteDatabase
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.DbObject
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.resources.R

/**
 * Точка маршрута: клиент (ID и наименование из таблицы Clients) с его координатами, или текущее
 * положение агента (без ID). Пустая точка (ID "") - точка не выбрана.
 */
class WayPoint(dbParams: DatabaseParams, db: SQLiteDatabase, Id: String, Descr: String) :
    DbObject(dbParams, db, Id, Descr, Client.TABLE_ID) {

    @JvmField
    var latitude: Double = 0.0

    @JvmField
    var longitude: Double = 0.0

    companion object {
        /** Пустая точка (не выбрана) */
        @JvmStatic
        fun getEmpty(dbParams: DatabaseParams, db: SQLiteDatabase): WayPoint = WayPoint(dbParams, db, "", "")

        /** Точка клиента с кодом [id]; пустая, если клиента нет */
        @JvmStatic
        fun load(dbParams: DatabaseParams, db: SQLiteDatabase, id: String?): WayPoint {
            val client = Client.load(dbParams, db, id)
            val point = WayPoint(dbParams, db, client.Id, client.Descr)
            point.latitude = client.latitude
            point.longitude = client.longitude
            return point
        }

        /** Текущее положение агента по последним данным GPS */
        @JvmStatic
        fun getCurrentLocation(context: DrariLixContext): WayPoint {
            val point = WayPoint(context.dbParams, context.db, "", context.getString(R.string.iAmHere))
            GPSService.getLocationLastUsed()?.let {
                point.latitude = it.latitude
                point.longitude = it.longitude
            }
            return point
        }
    }
}
