package ru.drarilix.multiversion.database

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.drarilix.multiversion.Globals
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DatabaseParamsTest {

    private fun columns(db: SQLiteDatabase, table: String): Set<String> =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val names = HashSet<String>()
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")))
            names
        }

    /**
     * Restricting to type='table' leaves out indexes, views and triggers.
     */
    private fun tables(db: SQLiteDatabase): Set<String> =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            val names = HashSet<String>()
            while (c.moveToNext()) names.add(c.getString(0))
            names
        }

    @Test
    fun aNewDatabaseGetsTheTablesOfItsVersion() {
        // A random suffix gives each run names that no earlier registration has used.
        val name54 = "База 5.4 " + UUID.randomUUID()
        val name55 = "База 5.5 " + UUID.randomUUID()
        assertEquals("5.4", DatabaseParams.RegisterNewDatabase(name54, true).version)
        assertEquals("5.5", DatabaseParams.RegisterNewDatabase(name55, false).version)

        assertTrue(Globals.selectDatabase(name54))
        val db54 = Globals.CurrentDatabase!!.Database!!
        val goods54 = columns(db54, "Goods")
        assertTrue(goods54.toString(), goods54.containsAll(listOf("ID", "DESCR", "PARENT", "Rest", "Acts")))
        // IsMarkable belongs only to the 5.5 Goods table.
        assertFalse(goods54.contains("IsMarkable"))
        val tables54 = tables(db54)
        assertTrue(tables54.containsAll(listOf("Orders", "OrderTables", "PKOs", "ReceiptInvoices", "Settings", "Properties")))
        assertFalse(tables54.contains("DocReasons67"))
        assertTrue(columns(db54, "Orders").containsAll(listOf("ReceivedNumber", "BackgroundSend", "SentMessage", "UniqueId")))

        assertTrue(Globals.selectDatabase(name55))
        val db55 = Globals.CurrentDatabase!!.Database!!
        val goods55 = columns(db55, "Goods")
        assertTrue(goods55.toString(), goods55.containsAll(listOf("ID", "DESCR", "IsMarkable", "IsAvailableForSale")))
        // PARENT is only in the 5.4 Goods table.
        assertFalse(goods55.contains("PARENT"))
        assertTrue(tables(db55).containsAll(listOf("GoodGroupAssign", "ClientPrices", "DocReasons67")))
    }

    @Test
    fun aDatabaseIsSelectedByItsName() {
        val first = "Первая " + UUID.randomUUID()
        val second = "Вторая " + UUID.randomUUID()
        DatabaseParams.RegisterNewDatabase(first, true)
        DatabaseParams.RegisterNewDatabase(second, false)
        // Registering a name again keeps the database as it was
        assertEquals("5.4", DatabaseParams.RegisterNewDatabase(first, false).version)
        val names = DatabaseParams.getAllDatabasePreferences().map { it.name }
        // The filter ignores any other registered databases, so only the order of these two is
        // checked.
        assertEquals(listOf(first, second), names.filter { it == first || it == second })

        assertTrue(Globals.selectDatabase(first))
        val firstParams = Globals.CurrentDatabase!!
        // Selection makes the registered params object current itself, not a copy.
        assertSame(DatabaseParams.getParamsByName(first), firstParams)
        assertTrue(firstParams.Database!!.isOpen)

        assertTrue(Globals.selectDatabase(second))
        assertEquals(second, Globals.CurrentDatabase!!.name)
        assertEquals("5.5", Globals.CurrentDatabase!!.version)
        // The database left is closed
        assertNull(firstParams.Database)

        // An unknown name is refused and the current database stays selected.
        assertFalse(Globals.selectDatabase("Нет такой " + UUID.randomUUID()))
        assertEquals(second, Globals.CurrentDatabase!!.name)
        // getParamsByName gives null for a name that was never registered.
        assertNull(DatabaseParams.getParamsByName("Нет такой"))
    }
}
