/*
 * Migrates every registered SQLite database, one version step at a time, from its stored version
 * code up to the installed package version code, and moves printer settings to new class names.
 * updateDatabases compares each DatabaseParams with the target and hands any that differ to
 * updateDatabase. updateDatabase walks each intermediate version and calls the step that starts at
 * that version. Each step opens the database file by path, runs its DDL and data fixes, and closes
 * it. Steps must run in ascending order, since later ones alter tables and columns that earlier
 * ones create. Some steps also rewrite the "Global" shared preferences through
 * updatePrinterDrivers and its name-mapping helpers.
 */
package ru.drarilix.multiversion.database

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.Pair
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.io.PrinterFileInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.printer_driver.PrinterDriver

/** Обновление всех баз - миграция структуры данных. */
fun updateDatabases(context: Context){
    // The target is the installed package version code, and each database is compared with it
    // separately, so databases left at different versions all end at the same target.
    val newVersion = Globals.getPackageVersionCode()
    // The !! throws when the list is null, which ends the whole update before any database is
    // opened.
    val databases = DatabaseParams.getAllDatabasePreferences()!!
    for(db in databases){
        val fromVersion = db.versionCode
        // A database already at the target version is skipped entirely, so calling this on every
        // start costs only one comparison per database once all are current.
        if (newVersion != fromVersion)
            updateDatabase(db, fromVersion, newVersion, context)
    }
}

/** Обновление базы - миграция структуры данных. */
private fun updateDatabase(db: DatabaseParams, fromVersion: Int, toVersion: Int, context: Context){
    Log.logSystemEvent("Начинается обновление базы данных ${db.name}")
    // Each integer in [fromVersion, toVersion) is visited once, and a step runs only when that
    // integer appears in the when below; all other versions do nothing. For example, 88 to 92
    // visits 88, 89, 90 and 91, which runs updateDbTo89, updateDbTo90, updateDbTo91 and
    // updateDbTo92 in that order. When fromVersion is not below toVersion the range is empty and
    // no step runs.
    for (ver in fromVersion until toVersion){
        // The try covers a single step, so an exception that escapes a step is logged and the loop
        // still moves on to the next version.
        try {
            when (ver){
                10-> update10To11(db)
                13 -> updateDb13To14(db)
                15 -> updateDb15To16(db)
                20 -> updateDb20To21(db)
                22 -> updateDb22To23(db)
                24 -> updateDb24To25(db)
                25 -> updateDb25To26(db)
                26 -> updateDb26To27(db)
                27 -> updateDb27To28(db)
                // Version 28 runs updateDb49To50 twice in a row. That step wraps each ALTER in its
                // own empty catch, so the second call changes nothing once the first call has
                // added the columns.
                28 -> { updateDb49To50(db); updateDb49To50(db) }
                31 -> updateDb31To32(db)
                36 -> updateDb36To37(db)
                37 -> updateDb37To38(db)
                44 -> updateDb44To45(db)
                46 -> updateDb46To47(db)
                // Databases that start above 28 reach updateDb49To50 here. Its per-statement
                // catches let it run even when some of the columns already exist.
                49 -> updateDb49To50(db)
                50 -> updateDb50To51(db)
                51 -> updateDb51To52(db)
                // Steps that take the Context also work outside the database file, on printer
                // settings or on storage locations.
                54 -> updateDb54To55(db, context)
                56 -> updateDbTo57(db)
                59 -> updateDbTo60(db)
                64 -> updateDbTo65(db, context)
                65 -> updateDbTo66(db, context)
                67 -> updateDbTo68(db, context)
                69 -> updateDbTo70(db)
                76 -> updateDbTo77(db)
                79 -> updateDbTo80(db)
                85 -> updateDbTo86(db)
                87 -> updateDbTo88(db)
                88 -> updateDbTo89(db)
                89 -> updateDbTo90(db)
                90 -> updateDbTo91(db)
                91 -> updateDbTo92(db)
                100 -> updateDbTo101(db)
                107 -> updateDbTo108(db)
            }
        } catch (e: Exception) {
            Log.logError(e)
        }
    }
    // Both version fields are set to the target after the loop, whatever the steps did, so a step
    // that failed and was logged is not tried again on the next start.
    db.versionCode = toVersion
    db.dataVersionCode = toVersion
    Log.logSystemEvent("Обновление базы данных ${db.name} завершено")
}

/** Обновление структуры базы с версии 10 до версии 11. */
fun update10To11(dbParams: DatabaseParams) {
    // Rebuilds Tasks with EndDate and Color columns and a composite key on (ID, Date), and keeps
    // the old rows under the name Tasks10.
    var stmt: Cursor? = null
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath,  null, SQLiteDatabase.OPEN_READWRITE);
        // The rename comes first so the name Tasks is free for the new schema while the old rows
        // stay readable for the copy below.
        db_old!!.execSQL("ALTER TABLE Tasks RENAME TO Tasks10");
        db_old?.execSQL("CREATE TABLE Tasks(Extra nvarchar(50),EndDate nvarchar(20),Date nvarchar(20),Type int,ID nchar(32),DESCR text,Client nchar(32),Color int, CONSTRAINT PK_IDDate PRIMARY KEY (ID,Date))");
        stmt = db_old?.rawQuery("SELECT ID, Extra, Date, DESCR, Client, Type FROM Tasks10", null);
        val dateFormat = SimpleDateFormat("dd.MM.yyyy");
        // Each old row is read in turn. Rows are copied in cursor order, and any failure ends the
        // copy at that row through the outer catch.
        while (stmt!!.moveToNext()) {
            val d = Date()
            // The old Date column holds an integer, which setDate puts in as the day of the month
            // of the current date. java.util.Date is lenient, so a value past the end of the month
            // rolls into the next month; for example, 35 in a 30-day month becomes the fifth of
            // the following month.
            d.setDate(stmt.getInt(2))
            val s = dateFormat.format(d)
            // The same formatted dd.MM.yyyy string fills both Date and EndDate, and Color starts
            // at 0. A second row with the same (ID, Date) breaks the primary key, and the
            // exception stops the copy there.
            db_old?.execSQL("INSERT INTO Tasks(ID, Extra, Date, DESCR, Client, Type, EndDate, Color) VALUES(?,?,?,?,?,?,?,?)", arrayOf(stmt.getString(0), stmt.getString(1), s, stmt.getString(3), stmt.getString(4), stmt.getInt(5), s , 0));
        }
    }
    catch (e: Exception){
        Log.logError(e)
    }
    finally {
        // The cursor is closed before the database that owns it.
        stmt?.close()
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 13 до версии 14. */
fun updateDb13To14(dbParams: DatabaseParams) {
    // Creates the inventory and storage tables and adds the Requisites, PARENT and LongDescr
    // columns. Each new column is then set to '' so that existing rows hold an empty string
    // instead of NULL.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // The column name database is bracket-quoted because DATABASE is an SQL keyword.
        db_old!!.execSQL("CREATE TABLE Inventories(Storage nchar(32),Sent int,Form nvarchar(50),Date datetime,PriceType nchar(32),Comment nvarchar(100),ID int PRIMARY KEY,DateFirstSave datetime,FormAnswer text,Printed int,Client nchar(32),[database] nchar(32))");
        db_old?.execSQL("CREATE TABLE InventoryTables(Good nchar(32),Doc int,Count decimal(15,5),Form nvarchar(50),Price decimal(15,5),FormAnswer text,Unit nchar(32),Coef decimal(15,5), CONSTRAINT PK_InventoryGood PRIMARY KEY (Doc,Good))");
        db_old?.execSQL("CREATE TABLE Storages(ID nvarchar(32) PRIMARY KEY,Sort int,DESCR nvarchar(50))");
        // All statements share one try, so the first failure, for example a column that already
        // exists, skips every statement after it in this step.
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE ReceiptInvoices SET Requisites=''");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE Ankets SET Requisites=''");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE Orders SET Requisites=''");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE Invoices SET Requisites=''");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE NewClients SET Requisites=''");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN Requisites text");
        db_old?.execSQL("UPDATE Inventories SET Requisites=''");
        db_old?.execSQL("ALTER TABLE GoodGroups ADD COLUMN PARENT nchar(32)");
        db_old?.execSQL("UPDATE GoodGroups SET PARENT=''");
        db_old?.execSQL("ALTER TABLE Goods ADD COLUMN LongDescr text");
        db_old?.execSQL("UPDATE Goods SET LongDescr=''");
        db_old?.execSQL("ALTER TABLE Clients ADD COLUMN LongDescr text");
        db_old?.execSQL("UPDATE Clients SET LongDescr=''");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 15 до версии 16. */
fun updateDb15To16(dbParams: DatabaseParams) {
    // Adds three-character code columns to Units and Goods and sets them to '' for rows that
    // already exist.
    var db_old: SQLiteDatabase? = null
    try {
        val path = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)
        db_old!!.execSQL("ALTER TABLE Units ADD COLUMN Code char(3)");
        db_old?.execSQL("UPDATE Units SET Code=''");
        db_old?.execSQL("ALTER TABLE Goods ADD COLUMN CountryCode char(3)");
        db_old?.execSQL("UPDATE Goods SET CountryCode=''");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 20 до версии 21. */
fun updateDb20To21(dbParams: DatabaseParams) {
    // Adds ReceivedNumber to each document table and sets it to '' in existing rows. Each ALTER
    // has to run before its UPDATE, and one failure skips the rest.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE ReceiptInvoices SET ReceivedNumber=''");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE Ankets SET ReceivedNumber=''");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE Orders SET ReceivedNumber=''");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE PKOs SET ReceivedNumber=''");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE Inventories SET ReceivedNumber=''");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN ReceivedNumber nchar(32)");
        db_old?.execSQL("UPDATE Invoices SET ReceivedNumber=''");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 22 до версии 23. */
fun updateDb22To23(dbParams: DatabaseParams) {
    // INDEX is an SQL keyword, so the column is written as [Index]. Existing line rows get 0.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE OrderTables ADD COLUMN [Index] int");
        db_old?.execSQL("UPDATE OrderTables SET [Index]=0");
        db_old?.execSQL("ALTER TABLE InvoiceTables ADD COLUMN [Index] int");
        db_old?.execSQL("UPDATE InvoiceTables SET [Index]=0");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 24 до версии 25. */
fun updateDb24To25(dbParams: DatabaseParams) {
    // Adds WorkTime, which existing rows leave NULL, and CreateDate, which is filled from
    // DateFirstSave. All ALTERs run before any UPDATE, so a failing ALTER, such as one on a table
    // that is missing, also skips every CreateDate fill.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE Invoices ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN WorkTime int");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN CreateDate datetime");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN CreateDate datetime");
        db_old?.execSQL("UPDATE Invoices SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE Orders SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE ReceiptInvoices SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE PKOs SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE Ankets SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE NewClients SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE Inventories SET CreateDate=DateFirstSave");
        db_old?.execSQL("UPDATE TaskReports SET CreateDate=DateFirstSave");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 25 до версии 26. */
fun updateDb25To26(dbParams: DatabaseParams) {
    // Creates AnketaTables without IF NOT EXISTS, so this step throws and logs when the table is
    // already there.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("CREATE TABLE [AnketaTables]([Good] nchar(32),[FormAnswer] text,[Doc] int,[Index] int);");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 31 до версии 32. */
fun updateDb31To32(dbParams: DatabaseParams) {
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // IF NOT EXISTS lets this step create AnketaTables for databases that do not have it yet,
        // and makes it a no-op for those that do. The statements after it still run.
        db_old!!.execSQL("CREATE TABLE IF NOT EXISTS [AnketaTables]([Good] nchar(32),[FormAnswer] text,[Doc] int,[Index] int);");
        db_old?.execSQL("CREATE TABLE [ClientGoods]([Code] nvarchar(20),[Good] nchar(32),[Client] nchar(32));");
        // The Forms columns get no value, so existing forms read NULL for UseChannel and
        // UseSegment.
        db_old?.execSQL("ALTER TABLE Forms ADD COLUMN UseChannel bit");
        db_old?.execSQL("ALTER TABLE Forms ADD COLUMN UseSegment nchar(32)");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 26 до версии 27. */
fun updateDb26To27(dbParams: DatabaseParams)
{
    // Delegates to updateDb36To37, so version 26 gets the HasItems columns and flags. Because that
    // step tolerates existing columns, running it again at 36 only recomputes the flags.
    updateDb36To37(dbParams)
}

/** Обновление структуры базы с версии 36 до версии 37. */
fun updateDb36To37(dbParams: DatabaseParams) {
    // Adds HasItems to GoodGroups and ClientSegments and sets it to 1 for each group or segment
    // that has at least one member. Groups with no members keep the default 0, or the value they
    // already had when this runs again.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // Each ALTER has its own catch, so a column that an earlier run added does not stop the
        // flag updates below.
        try { db_old!!.execSQL("ALTER TABLE GoodGroups ADD COLUMN HasItems bit DEFAULT 0") }
        catch (e: Exception) { Log.logError(e) }
        try {
            // The index change shares a try with the ClientSegments ALTER, so when that column
            // already exists the new index is not created and CSAClient is not dropped.
            db_old!!.execSQL("ALTER TABLE ClientSegments ADD COLUMN HasItems bit DEFAULT 0");
            db_old?.execSQL("CREATE INDEX CSASegment ON ClientSegmentAssign(Segment,Client)");
            db_old?.execSQL("DROP INDEX CSAClient");
        } catch (e: Exception) { Log.logError(e) }

        // The version string decides which table holds group membership. Neither query clears a
        // flag, it only sets matching groups to 1.
        if (dbParams.version == "5.5")
            db_old!!.execSQL("UPDATE GoodGroups SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM GoodGroupAssign WHERE GoodGroupAssign.GoodGroup = GoodGroups.Id);"); // В 5.5 товары лежат в GoodGroupAssign
        else
            db_old!!.execSQL("UPDATE GoodGroups SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM Goods WHERE Goods.Parent = GoodGroups.Id);");
        // A segment gets 1 when ClientSegmentAssign has at least one row that names it.
        db_old?.execSQL("UPDATE ClientSegments SET HasItems = 1 WHERE EXISTS (SELECT 1 FROM ClientSegmentAssign WHERE ClientSegmentAssign.Segment = ClientSegments.Id);");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 37 до версии 38. */
fun updateDb37To38(dbParams: DatabaseParams) {
    // Renames GoodGroups.HasGoods to HasItems by rebuilding the table from its metadata
    // definition, then runs updateDb36To37 to recompute the flags.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // The UPDATE works as a probe: an SQLException means HasGoods is absent. The return
            // inside it also skips the updateDb36To37 call at the end, while the finally still
            // closes the database.
            db_old!!.execSQL("UPDATE GoodGroups SET HasGoods = 1;");
        } catch (ignored : SQLException) {
            // Колонки HasGoods нет - переносить нечего
            return;
        }

        // The metadata class is loaded by name through reflection. If loading fails, the error is
        // logged and metadataTable stays null, so GoodGroups is left as it is but updateDb36To37
        // still runs.
        var metadataTable: Metadata.Table? = null;
        try {
            val metadataClass = Class.forName("ru.belrorex.database.Metadata");
            val metadata = metadataClass.newInstance() as Metadata;
            metadataTable = metadata.Tables["GoodGroups"];
        } catch (e: Exception) { Log.logError(e) }

        if (metadataTable != null) {
            try {
                // The definition is renamed so that Create builds GoodGroupsTmp while GoodGroups
                // still holds the data. The finally sets the name back so the Metadata object
                // keeps its normal table name.
                metadataTable.Name = "GoodGroupsTmp";
                metadataTable.Create(db_old);
                // HasGoods values carry over as HasItems. Any column not listed takes whatever
                // default the metadata definition gives it.
                db_old?.execSQL("INSERT INTO GoodGroupsTmp (ID, Sort, PARENT, DESCR, HasItems) SELECT ID, Sort, PARENT, DESCR, HasGoods AS HasItems FROM GoodGroups;");
                // The drop and rename run only after the copy succeeds. An SQLException before the
                // DROP leaves the original GoodGroups in place, and the exception is logged.
                db_old?.execSQL("DROP TABLE GoodGroups;");
                db_old?.execSQL("ALTER TABLE GoodGroupsTmp RENAME TO GoodGroups;");
            } catch (e: SQLException) { Log.logError(e) }
            finally { metadataTable.Name = "GoodGroups"; }
        }
    }
    catch (e: Exception) {
        Log.logError(e)
    }
    finally {
        db_old?.close()
    }
    // This runs after close because updateDb36To37 opens its own connection on the same file.
    updateDb36To37(dbParams)
}

/** Обновление структуры базы с версии 44 до версии 45. */
fun updateDb44To45(dbParams: DatabaseParams) {
    // Adds a Goods column with default '' so that rows already in DocReasons read an empty string.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE DocReasons ADD COLUMN Goods TEXT default '';");
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 46 до версии 47. */
fun updateDb46To47(dbParams: DatabaseParams) {
    // Adds Email, UseStorage and InventoryTables.[Index], then creates the movement, load and
    // unload documents with their line tables. These share one column layout, and each line table
    // has a primary key on (Doc, Good). Any failing statement skips all those after it.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE Clients ADD COLUMN Email TEXT default ''");
        db_old?.execSQL("ALTER TABLE Reports ADD COLUMN UseStorage INTEGER");
        db_old?.execSQL("ALTER TABLE InventoryTables ADD COLUMN [Index] INTEGER");
        db_old?.execSQL("CREATE TABLE [Movements]([Comment] TEXT,[Task] TEXT,[Form] TEXT,[BackgroundSend] INTEGER,[Requisites] text,[CreateDate] datetime,[Date] datetime,[FirmSource] TEXT,[WorkTime] int,[Passable] int,[FirmDestination] nchar(32),[StorageDestination] TEXT,[ExtId] TEXT,[Printed] int,[ID] int PRIMARY KEY,[SentMessage] text,[PriceType] text,[ReceivedNumber] text,[StorageSource] text,[Sent] int,[FormAnswer] text)");
        db_old?.execSQL("CREATE TABLE [MovementTables]([Storage] TEXT,[Form] TEXT,[Doc] int,[Index] int,[Sum] real,[Count] real,[Good] TEXT,[Unit] TEXT,[Requisites] text,[Coef] real,[FormAnswer] text, CONSTRAINT PK_MovementGood PRIMARY KEY (Doc,Good))");
        // GoodActions is keyed on the triple (Doc, Good, Storage), so the same good can appear
        // once for each storage in a document.
        db_old?.execSQL("CREATE TABLE [GoodActions]([Storage] TEXT,[Doc] TEXT,[Count] real DEFAULT 0,[Good] TEXT, CONSTRAINT PK_MovementGood PRIMARY KEY (Doc, Good, Storage))");
        db_old?.execSQL("CREATE TABLE [Loads]([Comment] TEXT,[Task] TEXT,[Form] TEXT,[BackgroundSend] INTEGER,[Requisites] text,[CreateDate] datetime,[Date] datetime,[FirmSource] TEXT,[WorkTime] int,[Passable] int,[FirmDestination] nchar(32),[StorageDestination] TEXT,[ExtId] TEXT,[Printed] int,[ID] int PRIMARY KEY,[SentMessage] text,[PriceType] text,[ReceivedNumber] text,[StorageSource] text,[Sent] int,[FormAnswer] text)");
        db_old?.execSQL("CREATE TABLE [LoadTables]([Storage] TEXT,[Form] TEXT,[Doc] int,[Index] int,[Sum] real,[Count] real,[Good] TEXT,[Unit] TEXT,[Requisites] text,[Coef] real,[FormAnswer] text, CONSTRAINT PK_MovementGood PRIMARY KEY (Doc,Good))");
        db_old?.execSQL("CREATE TABLE [Unloads]([Comment] TEXT,[Task] TEXT,[Form] TEXT,[BackgroundSend] INTEGER,[Requisites] text,[CreateDate] datetime,[Date] datetime,[FirmSource] TEXT,[WorkTime] int,[Passable] int,[FirmDestination] nchar(32),[StorageDestination] TEXT,[ExtId] TEXT,[Printed] int,[ID] int PRIMARY KEY,[SentMessage] text,[PriceType] text,[ReceivedNumber] text,[StorageSource] text,[Sent] int,[FormAnswer] text)");
        db_old?.execSQL("CREATE TABLE [UnloadTables]([Storage] TEXT,[Form] TEXT,[Doc] int,[Index] int,[Sum] real,[Count] real,[Good] TEXT,[Unit] TEXT,[Requisites] text,[Coef] real,[FormAnswer] text, CONSTRAINT PK_MovementGood PRIMARY KEY (Doc,Good))");
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }
}

/** Обновление структуры базы с версии 49 до версии 50. */
fun updateDb49To50(dbParams: DatabaseParams) {
    // Each ALTER has its own empty catch, so a column that is already present is skipped quietly
    // and the remaining tables are still tried. This is what lets the step run more than once.
    var db_old: SQLiteDatabase? = null
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        try { db_old!!.execSQL("ALTER TABLE Orders ADD COLUMN PrintedCheck bit") } catch (e: Exception) { }
        try { db_old!!.execSQL("ALTER TABLE Invoices ADD COLUMN PrintedCheck bit") } catch (e: Exception) { }
        try { db_old!!.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN PrintedCheck bit") } catch (e: Exception) { }
        try { db_old!!.execSQL("ALTER TABLE PKOs ADD COLUMN PrintedCheck bit") } catch (e: Exception) { }
    } catch (e: Exception) {
        Log.logError(e)
    } finally {
        db_old?.close()
    }
}

/** Обновление структуры базы с версии 50 до версии 51. */
fun updateDb50To51(dbParams: DatabaseParams) {
    // Works in two phases on separate connections. The first rebuilds Properties, PrnForms and
    // ReqValues from their metadata definitions. The second adds creation time and coordinate
    // columns to every document table, plus shipping fields to Clients.
    var db_old: SQLiteDatabase? = null;
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

        var metadataPrnFormsTable: Metadata.Table? = null;
        var metadataReqValuesTable: Metadata.Table? = null;
        var metadataPropertiesTable: Metadata.Table? = null;
        // Any failure while loading the metadata leaves all three definitions null, so the
        // rebuilds are skipped and only the second phase changes the database.
        try {
            val metadataClass = Class.forName("ru.belrorex.database.Metadata");
            val metadata = metadataClass.newInstance() as Metadata;
            metadataPrnFormsTable = metadata.Tables["PrnForms"];
            metadataReqValuesTable = metadata.Tables["ReqValues"];
            metadataPropertiesTable = metadata.Tables["Properties"];
        } catch (e: Exception) { Log.logError(e);     }

        try {
            if (metadataPropertiesTable != null) {
                try {
                    // Same pattern as the GoodGroups rebuild: create under a temporary name, copy,
                    // drop, rename, and always restore the definition's name. INSERT OR REPLACE
                    // keeps one row for each key in the new definition, and a later row that
                    // clashes replaces an earlier one.
                    metadataPropertiesTable.Name = "PropertiesTmp";
                    metadataPropertiesTable.Create(db_old!!);
                    db_old?.execSQL("INSERT OR REPLACE INTO PropertiesTmp (PropertyID, TableID, ObjectID, Value) SELECT PropertyID, TableID, ObjectID, Value FROM Properties;");
                    db_old?.execSQL("DROP TABLE Properties;");
                    db_old?.execSQL("ALTER TABLE PropertiesTmp RENAME TO Properties;");
                } catch (e: SQLException) { Log.logError(e) }
                finally { metadataPropertiesTable.Name = "Properties"; }
            }
            // Each table has its own try, so a failed rebuild of Properties does not stop PrnForms
            // or ReqValues.
            if (metadataPrnFormsTable != null) {
                try {
                    metadataPrnFormsTable.Name = "PrnFormsTmp";
                    metadataPrnFormsTable.Create(db_old!!);
                    db_old?.execSQL("INSERT OR REPLACE INTO PrnFormsTmp (DESCR, ObjectId, Body) SELECT DESCR, ObjectId, Body FROM PrnForms;");
                    db_old?.execSQL("DROP TABLE PrnForms;");
                    db_old?.execSQL("ALTER TABLE PrnFormsTmp RENAME TO PrnForms;");
                } catch (e: SQLException) { Log.logError(e) }
                finally { metadataPrnFormsTable.Name = "PrnForms"; }
            }
            if (metadataReqValuesTable != null) {
                try {
                    metadataReqValuesTable.Name = "ReqValuesTmp";
                    metadataReqValuesTable.Create(db_old!!);
                    db_old?.execSQL("INSERT OR REPLACE INTO ReqValuesTmp (ID, Requisite, Link, DESCR, DefaultValue) SELECT ID, Requisite, Link, DESCR, DefaultValue FROM ReqValues;");
                    db_old?.execSQL("DROP TABLE ReqValues;");
                    db_old?.execSQL("ALTER TABLE ReqValuesTmp RENAME TO ReqValues;");
                } catch (e: SQLException) { Log.logError(e) }
                finally { metadataReqValuesTable.Name = "ReqValues"; }
            }
        } catch (e: Exception) { Log.logError(e); }
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }

    // The second phase reopens the file that the first phase closed, reusing db_old. It runs even
    // when the first phase failed.
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // One try covers all these ALTERs, so the first failure leaves every later table without
        // the new columns. For example, a missing Movements table leaves Loads, Unloads, Invoices
        // and Clients unchanged.
        db_old!!.execSQL("ALTER TABLE PKOs ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Inventories ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Movements ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Movements ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Movements ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Loads ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Loads ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Loads ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Unloads ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Unloads ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Unloads ADD COLUMN CreateLongitude double");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN CreateDateTime datetime");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN CreateLatitude double");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN CreateLongitude double");

        // The Clients shipping columns come last and are skipped whenever any document ALTER above
        // them throws.
        db_old?.execSQL("ALTER TABLE Clients ADD COLUMN GruzAddress nvarchar(100)");
        db_old?.execSQL("ALTER TABLE Clients ADD COLUMN GruzOfficialAddress nvarchar(100)");
        db_old?.execSQL("ALTER TABLE Clients ADD COLUMN GruzPaymentReq nvarchar(200)");
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }
}

/** Обновление структуры базы с версии 51 до версии 52. */
fun updateDb51To52(dbParams: DatabaseParams) {
    // Adds NumberSecond to each document table. It stays NULL in existing rows, and one failure
    // skips the remaining tables.
    var db_old: SQLiteDatabase? = null;
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE Inventories ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Ankets ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Loads ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Movements ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE NewClients ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Orders ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Invoices ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE TaskReports ADD COLUMN NumberSecond TEXT");
        db_old?.execSQL("ALTER TABLE Unloads ADD COLUMN NumberSecond TEXT");
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }
}

/** Обновление структуры базы с версии 54 до версии 55. */
fun updateDb54To55(dbParams: DatabaseParams, context: Context) {
    var db_old: SQLiteDatabase? = null;
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        // Discount and DiscountSum go on the invoice and order lines, shipment fields on
        // DocReasons, and payment fields on PKOs. None of them is backfilled.
        db_old!!.execSQL("ALTER TABLE InvoiceTables ADD COLUMN [Discount] text");
        db_old?.execSQL("ALTER TABLE InvoiceTables ADD COLUMN  [DiscountSum] real");
        db_old?.execSQL("ALTER TABLE OrderTables ADD COLUMN [Discount] text");
        db_old?.execSQL("ALTER TABLE OrderTables ADD COLUMN  [DiscountSum] real");
        db_old?.execSQL("ALTER TABLE DocReasons ADD COLUMN [CreditShipment] int");
        db_old?.execSQL("ALTER TABLE DocReasons ADD COLUMN [DateShipment] text");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN [PaymentType] int");
        db_old?.execSQL("ALTER TABLE PKOs ADD COLUMN [BankCard] text");
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }
    // Runs after the database is closed and whatever happened above, since the SQL failures were
    // already caught. The preferences migration therefore happens once during this step.
    updatePrinterDrivers(context);
}


/** Обновление структуры базы с версии 27 до версии 28. */
fun updateDb27To28(dbParams: DatabaseParams) {
    // Adds [Index] to InventoryTables. If the column is already there, the error is logged and
    // nothing else changes.
    var db_old: SQLiteDatabase? = null;
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
        db_old = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db_old!!.execSQL("ALTER TABLE InventoryTables ADD COLUMN [Index] INTEGER");
    } catch (e: Exception) {
        Log.logError(e);
    } finally {
        db_old?.close();
    }
}

/** Обновление структуры базы с версии 56 до версии 57. */
private fun updateDbTo57(dbParams: DatabaseParams)
{
    // There is no catch here, so an exception reaches updateDatabase, which logs it. The finally
    // still closes the connection.
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!;
    try {

    val oldTableName = "ReqValues56";
    // The old table is renamed to ReqValues56 first so that ReqValues can be created again with ID
    // as a TEXT primary key.
    db.execSQL("ALTER TABLE ReqValues RENAME TO $oldTableName");
    db.execSQL("CREATE TABLE ReqValues(ID TEXT PRIMARY KEY, Requisite TEXT, Link TEXT, DESCR TEXT, DefaultValue INTEGER)");
    // INSERT OR REPLACE keeps one row per ID. When two old rows share an ID, the one copied later
    // replaces the earlier one.
    db.execSQL("INSERT OR REPLACE INTO ReqValues(ID, Requisite, Link, DESCR, DefaultValue) SELECT ID, Requisite, Link, DESCR, DefaultValue FROM $oldTableName");
    // The old table is dropped only after the copy succeeds. If the copy throws, both ReqValues
    // and ReqValues56 remain.
    db.execSQL("DROP TABLE $oldTableName");

    } finally { db.close() }
}

/** Обновление структуры базы с версии 59 до версии 60. */
private fun updateDbTo60(dbParams: DatabaseParams)
{
    // Rebuilds Goods, Clients, InvoiceTables, OrderTables and ReceiptInvoiceTables by rename,
    // create, copy and drop, adding IsMarkable, IsEndCustomer and Series with fixed starting
    // values. An exception stops at that statement and reaches updateDatabase, and tables rebuilt
    // before it stay rebuilt.
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!;

    // goods
    var oldTableName = "Goods59";
    db.execSQL("ALTER TABLE Goods RENAME TO $oldTableName");
    // VATValue has no declared type, so SQLite gives it no type affinity and stores copied values
    // exactly as they were stored before.
    db.execSQL("CREATE TABLE [Goods]([Picture] nvarchar(100),[GTD] nvarchar(30),[Sort] int,[Extra] nvarchar(150),[Fract] int,[LongDescr] text,[Country] nvarchar(50),[Color] int,[Form] nvarchar(50),[PriceEditable] int,[FullName] nvarchar(100),[ID] nchar(32) PRIMARY KEY,[CountryCode] char(3),[VATValue] ,[DESCR] nvarchar(100),[IsMarkable] int)");
    // Every copied good starts with IsMarkable 0. Rows that share an ID collapse to the last one
    // copied.
    db.execSQL("""
        INSERT OR REPLACE INTO Goods([Picture],[GTD],[Sort],[Extra],[Fract],[LongDescr],[Country],[Color],[Form],[PriceEditable],[FullName],[ID],[CountryCode],[VATValue],[DESCR],[IsMarkable])
            SELECT [Picture],[GTD],[Sort],[Extra],[Fract],[LongDescr],[Country],[Color],[Form],[PriceEditable],[FullName],[ID],[CountryCode],[VATValue],[DESCR],0
            FROM $oldTableName
    """)
    db.execSQL("DROP TABLE $oldTableName")

    // clients
    oldTableName = "Clients59"
    db.execSQL("ALTER TABLE Clients RENAME TO $oldTableName");
    // Latitude and Longitude are also left untyped here, so existing coordinate values keep their
    // stored type.
    db.execSQL("CREATE TABLE [Clients]([Extra] nvarchar(150),[Phone] nchar(60),[Email] nchar(50),[OfficialAddress] nvarchar(100),[Gruzopoluch] nvarchar(150),[INN] nchar(20),[IsGroup] int,[PaymentReq] nvarchar(200),[Form] nvarchar(50),[ID] nchar(32) PRIMARY KEY,[Latitude] ,[Discount] nchar(32),[PriceTypeNotEditable] int,[Firm] nchar(32),[DESCR] nvarchar(50),[Picture] nvarchar(100),[Sort] int,[PARENT] nchar(32),[OfficialName] nvarchar(150),[KPP] nchar(20),[Comment] nvarchar(100),[LongDescr] text,[DiscountNotEditable] int,[Color] int,[PriceType] nchar(32),[Address] nvarchar(100),[Debt] nvarchar(45),[Longitude] ,[Label] int,[OKPO] nchar(10),[GruzAddress] nvarchar(100),[GruzOfficialAddress] nvarchar(100),[GruzPaymentReq] nvarchar(200),[IsEndCustomer] int)");
    // Every copied client starts with IsEndCustomer 0.
    db.execSQL("""
        INSERT OR REPLACE INTO Clients([Extra],[Phone],[Email],[OfficialAddress],[Gruzopoluch],[INN],[IsGroup],[PaymentReq],[Form],[ID],[Latitude],[Discount],[PriceTypeNotEditable],[Firm],[DESCR],[Picture],[Sort],[PARENT],[OfficialName],[KPP],[Comment],[LongDescr],[DiscountNotEditable],[Color],[PriceType],[Address],[Debt],[Longitude],[Label],[OKPO],[GruzAddress],[GruzOfficialAddress],[GruzPaymentReq],[IsEndCustomer])
            SELECT [Extra],[Phone],[Email],[OfficialAddress],[Gruzopoluch],[INN],[IsGroup],[PaymentReq],[Form],[ID],[Latitude],[Discount],[PriceTypeNotEditable],[Firm],[DESCR],[Picture],[Sort],[PARENT],[OfficialName],[KPP],[Comment],[LongDescr],[DiscountNotEditable],[Color],[PriceType],[Address],[Debt],[Longitude],[Label],[OKPO],[GruzAddress],[GruzOfficialAddress],[GruzPaymentReq],0
            FROM $oldTableName
    """)
    db.execSQL("DROP TABLE $oldTableName")

    // invoice tables
    oldTableName = "InvoiceTables59"
    db.execSQL("ALTER TABLE InvoiceTables RENAME TO $oldTableName")
    db.execSQL("CREATE TABLE [InvoiceTables]([Good] nchar(32),[Facing] decimal(15,5),[Doc] int,[ClientRest] ,[Count] decimal(15,5),[Unit] nchar(32),[Bonus] decimal(15,5),[Coef] decimal(15,5),[Sum] decimal(15,5),[Storage] nchar(32),[Index] int,[Form] nvarchar(50),[Requisites] text,[BasePrice] decimal(15,5),[Discount] text, [DiscountSum] real, [FormAnswer] text, [Series] text,CONSTRAINT PK_InvoiceGood PRIMARY KEY (Doc,Good))")
    // Invoice lines get an empty Series. The (Doc, Good) key lets INSERT OR REPLACE keep one line
    // per good in each document.
    db.execSQL("""
        INSERT OR REPLACE INTO InvoiceTables([Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series])        
            SELECT [Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], ''
            FROM $oldTableName 
    """)
    db.execSQL("DROP TABLE $oldTableName")

    // order tables
    oldTableName = "OrderTables59"
    db.execSQL("ALTER TABLE OrderTables RENAME TO $oldTableName")
    db.execSQL("CREATE TABLE [OrderTables]([Good] nchar(32),[Facing] decimal(15,5),[Doc] int,[ClientRest] ,[Count] decimal(15,5),[Unit] nchar(32),[Bonus] decimal(15,5),[Coef] decimal(15,5),[Sum] decimal(15,5),[Storage] nchar(32),[Index] int,[Form] nvarchar(50),[Requisites] text,[BasePrice] decimal(15,5),[Discount] text, [DiscountSum] real, [FormAnswer] text, [Series] text,CONSTRAINT PK_InvoiceGood PRIMARY KEY (Doc,Good))")
    // Order lines are copied the same way, with an empty Series.
    db.execSQL("""
        INSERT OR REPLACE INTO OrderTables([Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series])        
            SELECT [Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], ''
            FROM $oldTableName 
    """)
    db.execSQL("DROP TABLE $oldTableName")

    // receipt tables
    oldTableName = "ReceiptInvoiceTables59"; // Без Facing :(
    db.execSQL("ALTER TABLE ReceiptInvoiceTables RENAME TO $oldTableName");
    db.execSQL("CREATE TABLE [ReceiptInvoiceTables]([Sum] decimal(15,5),[Storage] nchar(32),[Good] nchar(32),[Doc] int,[Count] decimal(15,5),[Index] int,[Form] nvarchar(50),[Requisites] text,[BasePrice] decimal(15,5),[FormAnswer] text,[Unit] nchar(32),[Coef] decimal(15,5),[Bonus] decimal(15,5), [Series] text, CONSTRAINT PK_ReceiptInvoiceGood PRIMARY KEY (Doc,Good))");
    // Receipt lines get an empty Series. Their layout has no Facing or discount columns.
    db.execSQL("""
        INSERT OR REPLACE INTO [ReceiptInvoiceTables]([Sum],[Storage],[Good],[Doc],[Count],[Index],[Form],[Requisites],[BasePrice],[FormAnswer],[Unit],[Coef],[Bonus],[Series])
            SELECT [Sum],[Storage],[Good],[Doc],[Count],[Index],[Form],[Requisites],[BasePrice],[FormAnswer],[Unit],[Coef],[Bonus],''
            FROM $oldTableName
    """)
    db.execSQL("DROP TABLE $oldTableName")

    // Label
    db.execSQL("CREATE TABLE [Labels]([ID] text,[Good] text,[DESCR] text PRIMARY KEY,[Unit] text,[Storage] text,[Firm] text)")

    // Stored '0' values in PrintedCheck become empty strings, and other values are left unchanged.
    db.execSQL("UPDATE Invoices SET PrintedCheck='' WHERE PrintedCheck=='0'")
    db.execSQL("UPDATE PKOs SET PrintedCheck='' WHERE PrintedCheck=='0'")
    db.execSQL("UPDATE ReceiptInvoices SET PrintedCheck='' WHERE PrintedCheck=='0'")

    db.close();
}

/** Обновление структуры базы с версии 64 до версии 65. */
fun updateDbTo65(dbParams: DatabaseParams, context: Context) {
    // Rebuilds InvoiceTables and OrderTables with a PriceTypeGood column that starts as '' for
    // every row. It then reloads the printer driver and interface settings and saves them again.
    val path = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)!!
    // The temporary copies use names ending in 54. A failure before a DROP leaves that copy next
    // to the new table, and the exception reaches updateDatabase.
    db.execSQL("ALTER TABLE InvoiceTables RENAME TO InvoiceTables54")
    db.execSQL("CREATE TABLE [InvoiceTables]([Good] nchar(32),[Facing] decimal(15,5),[Doc] int,[ClientRest] ,[Count] decimal(15,5),[Unit] nchar(32),[PriceTypeGood] nchar(32),[Bonus] decimal(15,5),[Coef] decimal(15,5),[Sum] decimal(15,5),[Storage] nchar(32),[Index] int,[Form] nvarchar(50),[Requisites] text,[BasePrice] decimal(15,5),[Discount] text, [DiscountSum] real, [FormAnswer] text, [Series] text,CONSTRAINT PK_InvoiceGood PRIMARY KEY (Doc,Good))")
    db.execSQL("""
        INSERT OR REPLACE INTO InvoiceTables([Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[PriceTypeGood],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series])        
            SELECT [Good],[Facing],[Doc],[ClientRest],[Count],[Unit],'',[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series]
            FROM InvoiceTables54 
    """)
    db.execSQL("DROP TABLE InvoiceTables54")
    db.execSQL("ALTER TABLE OrderTables RENAME TO OrderTables54");
    db.execSQL("CREATE TABLE [OrderTables]([Good] nchar(32),[Facing] decimal(15,5),[Doc] int,[ClientRest] ,[Count] decimal(15,5),[Unit] nchar(32),[PriceTypeGood] nchar(32),[Bonus] decimal(15,5),[Coef] decimal(15,5),[Sum] decimal(15,5),[Storage] nchar(32),[Index] int,[Form] nvarchar(50),[Requisites] text,[BasePrice] decimal(15,5),[Discount] text, [DiscountSum] real, [FormAnswer] text, [Series] text,CONSTRAINT PK_InvoiceGood PRIMARY KEY (Doc,Good))");
    db.execSQL("""
        INSERT OR REPLACE INTO OrderTables([Good],[Facing],[Doc],[ClientRest],[Count],[Unit],[PriceTypeGood],[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series])        
            SELECT [Good],[Facing],[Doc],[ClientRest],[Count],[Unit],'',[Bonus],[Coef],[Sum],[Storage],[Index],[Form],[Requisites],[BasePrice],[Discount], [DiscountSum], [FormAnswer], [Series]
            FROM OrderTables54 
    """)
    db.execSQL("DROP TABLE OrderTables54")
    db.close()
    // The printer work runs after the database is closed, and any Throwable is only logged,
    // including the NullPointerException from pi!! when no interface loads.
    try {
        val ps = PrintAppPreferences(context, false)
        val new_pd: PrinterDriver? = PrinterDriver.load(ps, context)
        val pi = PrinterInterface.loadPrinterInterface(ps, context)
        // The interface is updated from the freshly loaded driver before both the interface and
        // the preferences are saved, in that order.
        PrinterFileInterface.updatePrinterInterfaceByDriver(context, new_pd, pi!!)
        pi.save(ps)
        ps.save()
    } catch (e: Throwable) {
        Log.logError(e)
    }
}

/** Обновление структуры базы с версии 65 до версии 66. */
fun updateDbTo66(dbParams: DatabaseParams, context: Context) {
    // Chooses a root Uri. Below Android R it tries the database's own PhotoDir preference and
    // falls back to external storage plus the package name when that is empty, then appends the
    // database name. For example, an empty PhotoDir, package p and database N give <external
    // storage>/p/N. That directory is used only if it exists; otherwise, and on R and above,
    // getDefaultRootUri is used.
    val root = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    try {
                        val oldDir = Globals.context.getSharedPreferences("Database_${dbParams.name}", Context.MODE_PRIVATE).getString("PhotoDir", "")
                        val path = (if (oldDir.isNullOrEmpty()) Environment.getExternalStorageDirectory().toString() + "/" + context.packageName else oldDir) + "/" + dbParams.name
                        if (!path.isBlank() && File(path).exists()) Uri.fromFile(File(path)) ?: dbParams.getDefaultRootUri(context) else dbParams.getDefaultRootUri(context)
                    } catch (e: Throwable) {
                        // Any Throwable while reading the preference or building the path also
                        // falls back to the default root.
                        dbParams.getDefaultRootUri(context)
                    }
                }
                else
                    dbParams.getDefaultRootUri(context);

    // The !! throws when the chosen Uri is null, and updateDatabase logs that exception.
    root!!
}

/** Обновление структуры базы с версии 67 до версии 68. */
private fun updateDbTo68(dbParams: DatabaseParams, context: Context)
{
    // Creates DocReasons67 next to the existing DocReasons, and DocReasonTables keyed on ([Index],
    // Doc). Steps 88, 90 and 101 change DocReasons67, so this step has to run before them.
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!;

    val docReasonsTable = "DocReasons67";
    db.execSQL("CREATE TABLE [$docReasonsTable]([ID] text,[DESCR] text,[Date] text,[Number] text,[TableID] int,[Firm] text,[Client] text,[Contract] text,[Storage] text,[PriceType] text,[Sum] real(15,5),[Debt] real(15,5),[Comment] text,[Discount] text,[DocType] int, CONSTRAINT PK_DocReason PRIMARY KEY (ID,TableID))")
    db.execSQL("CREATE TABLE [DocReasonTables]([Index] integer,[Doc] text,[Good] text,[Storage] text,[Count] real,[Unit] text,[PriceType] text,[Coef] real,[Sum] real,[Discount] text,[DiscountSum] real, [MarkingCodes] text, CONSTRAINT PK_DocReasonGood PRIMARY KEY ([Index],Doc))")

    db.close();
}

/** Обновление структуры базы с версии 69 до версии 70. */
private fun updateDbTo70(dbParams: DatabaseParams)
{
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath;
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!;
    // Existing contracts get Sort -1.
    db.execSQL("ALTER TABLE Contracts ADD COLUMN  [Sort] int")
    db.execSQL("UPDATE Contracts SET Sort=-1")
    db.close()
}

/** Обновление структуры базы с версии 76 до версии 77. */
private fun updateDbTo77(dbParams: DatabaseParams)
{
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
    // Existing goods are marked available for sale with the value 1.
    db.execSQL("ALTER TABLE Goods ADD COLUMN  [IsAvailableForSale] int")
    db.execSQL("UPDATE Goods SET IsAvailableForSale=1")
    db.close()
}

/** Обновление структуры базы с версии 79 до версии 80. */
private fun updateDbTo80(dbParams: DatabaseParams) {
    // This step uses the shared "gps" database rather than the file described by dbParams.
    // updateDatabases runs it once for each database that passes version 79, so the column check
    // below lets every run after the first return without changes.
    var db = Globals.context.openOrCreateDatabase("gps", android.content.Context.MODE_PRIVATE, null);
    val columns = db.rawQuery("PRAGMA table_info(Points)", arrayOf())
    var exists = false

    while (columns.moveToNext())
    {
        if (columns.getString(1) == "Activity") {
            exists = true
            break;
        }
    }
    columns.close();

    if (exists) {
        db.close()
        return
    }

    db.execSQL("ALTER TABLE Points ADD COLUMN Activity int")
    db.execSQL("ALTER TABLE Points ADD COLUMN Traffic int")
    // Existing points get Activity 4, and Traffic stays NULL.
    db.execSQL("UPDATE Points SET Activity=4")
    db.close()
}

/** Обновление структуры базы с версии 85 до версии 86. */
private fun updateDbTo86(dbParams: DatabaseParams)
{
    // Adds Firm to GoodActions and GoodRests and sets it to '' for existing rows. An exception
    // skips the rest and reaches updateDatabase.
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
    db.execSQL("ALTER TABLE GoodActions ADD COLUMN Firm text")
    db.execSQL("UPDATE GoodActions SET Firm=''")
    db.execSQL("ALTER TABLE GoodRests ADD COLUMN Firm text")
    db.execSQL("UPDATE GoodRests SET Firm=''")

    db.close()
}

/** Обновление структуры базы с версии 87 до версии 88. */
private fun updateDbTo88(dbParams: DatabaseParams)
{
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
    // The DEFAULT clauses give existing rows PaymentType 0 and BankCard '' without a separate
    // UPDATE. DocReasons67 comes from updateDbTo68.
    db.execSQL("ALTER TABLE Invoices ADD COLUMN PaymentType int DEFAULT 0")
    db.execSQL("ALTER TABLE Invoices ADD COLUMN BankCard text DEFAULT ''")

    db.execSQL("ALTER TABLE Orders ADD COLUMN PaymentType int DEFAULT 0")
    db.execSQL("ALTER TABLE Orders ADD COLUMN BankCard text DEFAULT ''")

    db.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN PaymentType int DEFAULT 0")
    db.execSQL("ALTER TABLE ReceiptInvoices ADD COLUMN BankCard text DEFAULT ''")

    db.execSQL("ALTER TABLE DocReasons67 ADD COLUMN PaymentType int DEFAULT 0")
    db.execSQL("ALTER TABLE DocReasons67 ADD COLUMN BankCard text DEFAULT ''")

    db.close()
}

/** Обновление структуры базы с версии 88 до версии 89. */
private fun updateDbTo89(dbParams: DatabaseParams)
{
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
    // Order is bracket-quoted because ORDER is an SQL keyword. The index on [Order] supports
    // lookups of statuses by order.
    db.execSQL("CREATE TABLE [OrderStatuses]([Order] text,[Client] text,[Sort] int,[Time] text,[Id] text,[Descr] text,[Info] text,[Link] text)")
    db.execSQL("CREATE INDEX OrderStatuses_Order ON OrderStatuses([Order])")
    db.close()
}

/** Обновление структуры базы с версии 89 до версии 90. */
private fun updateDbTo90(dbParams: DatabaseParams)
{
    val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
    val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!

    // Each listed document table gets a UniqueId column, and every existing row gets a random
    // UUID.
    val tables = arrayOf("Invoices",
        "Orders",
        "ReceiptInvoices",
        "PKOs",
        "Ankets", "TaskReports",
        "Inventories",
        "Movements", "Loads", "Unloads",
        "NewClients")

    for (t in tables) {
        db.execSQL("ALTER TABLE $t ADD COLUMN UniqueId text DEFAULT ''")

        // All IDs are read into a list, and the cursor is closed by use before any UPDATE runs, so
        // the table is not written while the cursor is open.
        val ids = ArrayList<Int>()
        db.rawQuery("SELECT ID FROM $t", arrayOf()).use {cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0))
            }
        }

        for (id in ids) {
            val uuid = UUID.randomUUID()
            // The array binds ?1 to the ID and ?2 to the UUID. Rows that share an ID are all
            // written with the UUID from the last pass for that ID.
            db.execSQL("UPDATE $t SET UniqueId=?2 WHERE ID=?1", arrayOf(id.toString(), uuid.toString()))
        }
    }

    // DocReasons67 gets the column but no values, so its rows keep the default ''.
    db.execSQL("ALTER TABLE DocReasons67 ADD COLUMN UniqueId text DEFAULT ''")

    db.close()
}

/** Обновление структуры базы с версии 90 до версии 91. */
private fun updateDbTo91(dbParams: DatabaseParams)
{
    // The inner finally closes the connection and the outer catch logs any Throwable, so a failure
    // here never reaches updateDatabase.
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
        try {
        // IF NOT EXISTS creates OrderStatuses when updateDbTo89 did not. It has the same columns
        // in a different order, and no index is created here.
        db.execSQL("CREATE TABLE IF NOT EXISTS OrderStatuses([Order] text,[Sort] int,[Time] text,[Id] text,[Client] text,[Descr] text,[Info] text,[Link] text)")
        db.execSQL("ALTER TABLE OrderStatuses ADD COLUMN Completed int DEFAULT 0")
        } finally { db.close() }
    } catch (ex: Throwable) {
        Log.logError(ex)
    }
}

/** Обновление структуры базы с версии 91 до версии 92. */
private fun updateDbTo92(dbParams: DatabaseParams)
{
    // Adds Type to GoodRests with default 0. A failure is logged here, and the connection is
    // closed only on success.
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
        db.execSQL("ALTER TABLE GoodRests ADD COLUMN Type int DEFAULT 0")
        db.close()
    } catch (ex: Throwable) {
        Log.logError(ex)
    }
}

/** Обновление структуры базы с версии 100 до версии 101. */
private fun updateDbTo101(dbParams: DatabaseParams)
{
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
        // Turns dd.MM.yyyy text in DocReasons67.Date into epoch milliseconds. The substr calls
        // take the year at 7 for 4 characters, the month at 4 for 2 and the day at 1 for 2, and
        // join them as yyyy-MM-dd. strftime with %s gives seconds since the epoch, which is then
        // multiplied by 1000. A value not in that form gives NULL, so Date becomes NULL.
        db.execSQL("UPDATE DocReasons67 SET Date=strftime(\"%s\", substr(Date, 7,4)||'-'||substr(Date, 4, 2)||'-'||substr(Date, 1, 2))*1000")
        db.close()
    } catch (ex: Throwable) {
        Log.logError(ex)
    }
}

/** Обновление структуры базы с версии 107 до версии 108. */
private fun updateDbTo108(dbParams: DatabaseParams)
{
    try {
        val dbPath = Globals.context.getDatabasePath(dbParams.fileName).absolutePath
        val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)!!
        // Existing firms get '' for PaymentReqDetails through the column default.
        db.execSQL("ALTER TABLE Firms ADD COLUMN PaymentReqDetails text DEFAULT ''")
        db.close()
    } catch (ex: Throwable) {
        Log.logError(ex)
    }
}

/**
 * Maps the one listed suffixed driver name to its form without the suffix. Every other name is
 * returned unchanged.
 */
private fun updateFRAtollDriverName(name : String) : String
{
    when (name) {
        "AtollFPrint11_3" -> return "AtollFPrint11";
    }

    return name;
}

private fun updateFRDriverName(name: String) : String
{
    // matchEntire needs the whole string to match, and \w+ cannot cross a dot. So only names
    // directly under ru.drarilix.print match here. For example, ru.drarilix.print.AtollFPrint11_3
    // becomes ru.drarilix.print.fr_driver.AtollFPrint11.
    var res = Regex("ru.mobis.print.(\\w+)");
    // In groupValues, index 0 is the whole match and index 1 is the single group, so the size is 2
    // whenever matchEntire succeeds.
    val m = res.matchEntire(name);
    if (m != null && m.groupValues.size == 2)
        return "ru.drarilix.print.fr_driver.${updateFRAtollDriverName(m.groupValues[1])}";

    // A name already under fr_driver is run through updateFRAtollDriverName again, so a suffixed
    // name stored in the new package is still normalized. Names that match neither pattern come
    // back unchanged.
    res = Regex("ru.drarilix.print.fr_driver.(\\w+)");
    val frDriverMatch = res.matchEntire(name);
    if (frDriverMatch != null && frDriverMatch.groupValues.size == 2)
        return "ru.drarilix.print.fr_driver.${updateFRAtollDriverName(frDriverMatch.groupValues[1])}";

    return name;
}

private fun updatePrinterDriverName(name: String) : String
{
    // A name directly under ru.drarilix.print moves to printer_driver, for example ru.drarilix.print.X
    // to ru.drarilix.print.printer_driver.X. Names in a subpackage do not match and stay unchanged.
    val res = Regex("ru.mobis.print.(\\w+)");
    val m = res.matchEntire(name);
    if (m != null && m.groupValues.size == 2)
        // Group 1 is the simple class name, and it keeps its spelling in the new package.
        return "ru.drarilix.print.printer_driver.${m.groupValues[1]}";

    return name;
}

private fun updatePrinterInterfaceName(name: String) : String
{
    // A name directly under ru.drarilix.print moves to io. Names already in a subpackage are returned
    // as they are.
    val res = Regex("ru.mobis.print.(\\w+)");
    val m = res.matchEntire(name);
    if (m != null && m.groupValues.size == 2)
        // Both PrinterInterface and FRInterface values go through this rule, so both kinds of
        // interface end up in the io package.
        return "ru.drarilix.print.io.${m.groupValues[1]}";

    return name;
}

/**
 * Picks the rename rule by settings key. The value of any other key is returned as it is.
 */
private fun updateKeyValue(key: String, value: String) : String
{
    when (key) {
        "PrinterDriver" -> return updatePrinterDriverName(value);
        "PrinterInterface" -> return updatePrinterInterfaceName(value);
        "FRDriver" -> return updateFRDriverName(value);
        "FRInterface" -> return updatePrinterInterfaceName(value);
    }

    return value;
}

/**
 * Rewrites settings keys that contain a driver class name. Both the PrinterDriverSettings_class
 * form and the old FRDriverSettings_class form become FRDriverSettings_class followed by the
 * fr_driver package. For example, "PrinterDriverSettings_class ru.drarilix.print.X" becomes
 * "FRDriverSettings_class ru.drarilix.print.fr_driver.X".
 */
private fun updateKeyName(key: String) : String
{
    var res = Regex("PrinterDriverSettings_class ru.drarilix.print.(\\w+)");
    var r = res.matchEntire(key)
    if (r != null && r.groupValues.size == 2) {
        return "FRDriverSettings_class ru.drarilix.print.fr_driver.${updateFRAtollDriverName(r.groupValues[1])}"
    }

    // A key that already names the fr_driver package does not match, because \w+ cannot cross the
    // dot after fr_driver, so migrated keys come back unchanged.
    res = Regex("FRDriverSettings_class ru.drarilix.print.(\\w+)");
    r = res.matchEntire(key)
    if (r != null && r.groupValues.size == 2) {
        return "FRDriverSettings_class ru.drarilix.print.fr_driver.${updateFRAtollDriverName(r.groupValues[1])}"
    }

    return key;
}

/**
 * Builds the new key and value for one preference entry. The value is mapped with the original key
 * rather than the new one, and values that are not Strings pass through unchanged.
 */
fun updatePrinterSetting(key:String, value: Any?) : Pair<String, Any?>
{
    val nkey = updateKeyName(key)
    val nvalue = if (value is String) updateKeyValue(key, value) else value;
    return Pair(nkey, nvalue);
}

/**
 * Reads every entry of the "Global" preferences, maps each one and writes back String values under
 * their new keys. Old keys are never removed, so a renamed entry keeps its old key as well, and
 * entries that are not Strings are not written at all.
 */
fun updatePrinterDrivers(context: Context)
{
    try {
        val prefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        // toMap takes a copy first, so the editor below never works against the live map returned
        // by all.
        val settings = prefs.all.toMap().map { updatePrinterSetting(it.key, it.value) }
        val editor = prefs.edit()
        for (setting in settings) {
            if (setting.second is String)
                editor.putString(setting.first, setting.second as String)
        }
        // commit writes synchronously before returning, so the later steps see the new settings.
        // Any exception is logged, and the preferences are left as they were.
        editor.commit()
    }
    catch (ex: Exception) {
        Log.logError(ex)
    }
}
