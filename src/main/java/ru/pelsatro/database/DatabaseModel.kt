package ru.pelsatro.database

import android.database.sqlite.SQLiteDatabase
import ru.drarilix.common.Log

/**
 * Запросы к базе для обмена фотографиями: имена файлов фотографий, на которые ссылаются
 * справочники (поле Picture товаров, клиентов и задач).
 */
class DatabaseModel(private val db: SQLiteDatabase) {

    /** Фотографии товаров (Goods.Picture). */
    val goodsStaticPhotos: List<String>
        get() = pictures("Goods")

    /** Фотографии клиентов (Clients.Picture). */
    val clientsStaticPhotos: List<String>
        get() = pictures("Clients")

    /** Фотографии задач (Tasks.Picture). */
    val tasksStaticPhotos: List<String>
        get() = pictures("Tasks")

    /** Непустые различные значения Picture таблицы; если колонки нет - пустой список. */
    private fun pictures(table: String): List<String> {
        val result = ArrayList<String>()
        try {
            db.rawQuery("SELECT DISTINCT Picture FROM [$table] WHERE COALESCE(Picture, '')<>''", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0)?.trim() ?: ""
                    if (name.isNotEmpty()) result.add(name)
                }
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
        return result
    }
}
