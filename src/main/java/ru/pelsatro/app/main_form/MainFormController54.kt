/*
 * Builds and refreshes the main screen's menus and state. prepareMenu fills a map of menu items
 * keyed by the string form of each item's drawable resource id, plus two fixed numeric keys for
 * the system settings and dialer items. The get...Items and ...Intent methods pick groups out of
 * that map by the same keys, so they must be given a map that prepareMenu built. refresh puts
 * agent name, title, date and a fresh menu into a new MainFormState, then runs it through
 * updateAlert, updateJournalBadge and updateTasks, which set enabled flags, the alert text, the
 * unsent-documents badge and the task list. A timer on the main looper repeatedly starts
 * background sending on a worker thread, and createTaskReport writes report documents for a
 * client's open tasks.
 */
package ru.pelsatro.app.main_form

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.DisplayMetrics
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.HelpBrowser
import ru.drarilix.multiversion.RouteActivity
import ru.drarilix.multiversion.communication.DataExchange
import ru.drarilix.multiversion.communication.IDataExchangeActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.manager.DBManager
import ru.drarilix.multiversion.manager.UpdateManager
import ru.drarilix.multiversion.messages.MessageListActivity
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.multiversion.preferences.ColorsActivity
import ru.drarilix.multiversion.preferences.ConnectAccSystemActivity
import ru.drarilix.multiversion.preferences.DatabasesSettingsActivity
import ru.drarilix.multiversion.preferences.DeviceIdActivity
import ru.drarilix.multiversion.preferences.ExternalBarcodeScannerSettingsActivity
import ru.drarilix.multiversion.preferences.MainSettingsActivity
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.print.FROperationActivity
import ru.drarilix.print.FRSettingsActivity
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrinterSettingsActivity
import ru.drarilix.resources.R
import ru.belrorex.activity.info.InfoSettingsActivity
import ru.pelsatro.app.CalendarActivity
import ru.pelsatro.app.MenuActivity
import ru.pelsatro.app.ReportViewer
import ru.pelsatro.app.SupportActivity
import ru.pelsatro.communication.DataExchangeActivity
import ru.pelsatro.dbwidgets.ClientsActivity
import ru.pelsatro.dbwidgets.Task
import ru.pelsatro.dbwidgets.TaskAdapter
import ru.pelsatro.dbwidgets.docreason.DocReasonsActivity
import ru.pelsatro.documents.AnketaActivity
import ru.pelsatro.documents.BuyActivity
import ru.pelsatro.documents.GoodsActivity
import ru.pelsatro.documents.InventoryActivity
import ru.pelsatro.documents.JournalActivity
import ru.pelsatro.documents.NewClientActivity
import ru.pelsatro.documents.TaskReportDocument
import ru.pelsatro.documents.pko.PKOActivity
import ru.pelsatro.documents.saleorder.SaleOrderActivity

/**
 * Open so subclasses can replace the menu builders; context is the activity used for strings,
 * display metrics, dialogs and starting activities, while most intents are bound through
 * Globals.context.
 */
open class MainFormController54(val context: Activity) {
    /**
     * Returns (support item, help item), and either may be null. The support item needs both an
     * icon file and a label text from the "icon" folder under the database's help directory. The
     * help item needs only isHelpPresent. Any exception while reading the folder is logged, and
     * that part is skipped.
     */
    protected fun createSupportMenuItems(): Pair<DrariLixMenuItem?, DrariLixMenuItem?> {
        // Get information from help resource, it is present or not
        var icon: File? = null
        var icon_label: String? = null

        try {
            // Read icon
            val iconPath = Globals.CurrentDatabase!!.getHelpDir(Globals.context) + "/icon"
            val f: File = File(iconPath)
            if (f.exists()) {
                // Each file name goes through getIconSize; names not holding "icon_<number>.png"
                // map to null and are dropped. The sort is ascending, so the loop below sees the
                // smallest size first.
                val iconSizes = f.listFiles()
                    .mapNotNull { getIconSize(it.name) }.sorted()

                var iconSize: Int
                val metrics = DisplayMetrics()
                context.windowManager.defaultDisplay.getMetrics(metrics)
                // Maps screen density to a wanted icon size. 320 dpi gives 96 and 480 or more
                // gives 144; densities from 121 to 159 match no range and fall to the else branch,
                // giving 72.
                if (metrics.densityDpi <= 120) {
                    iconSize = 36
                } else if (metrics.densityDpi >= 160 && metrics.densityDpi < 240) {
                    iconSize = 48
                } else if (metrics.densityDpi >= 240 && metrics.densityDpi < 320) {
                    iconSize = 72
                } else if (metrics.densityDpi >= 320 && metrics.densityDpi < 480) {
                    iconSize = 96
                } else if (metrics.densityDpi >= 480) {
                    iconSize = 144
                } else {
                    iconSize = 72
                }

                // An exact size match ends the loop. A size above the target replaces the earlier
                // pick, and a smaller size is taken only while nothing is picked yet. For sizes
                // [48, 72, 96] at 240 dpi (target 72), 48 is picked first, then 72 equals the
                // target and breaks, so icon_72.png is used. An empty folder leaves null.
                var closestIcon: File? = null
                for (size in iconSizes) {
                    if (size == iconSize) {
                        // The path is rebuilt from the number in the pattern getIconSize parses,
                        // icon_<size>.png, inside the same folder.
                        closestIcon = File(iconPath + "/icon_" + size + ".png")
                        break
                    } else if (size > iconSize) {
                        closestIcon = File(iconPath + "/icon_" + size + ".png")
                    } else if (closestIcon == null) {
                        closestIcon = File(iconPath + "/icon_" + size + ".png")
                    }
                }
                icon = closestIcon;

                // Read label
                val fileLabel = File(iconPath + "/label.txt")
                // Only the first line of label.txt is the label. For an empty file, readLine
                // returns null, so the label stays null and no support item is made.
                icon_label = if (fileLabel.exists()) {
                    val bufReader = BufferedReader(FileReader(fileLabel))
                    bufReader.readLine().apply {
                        bufReader.close()
                    }
                } else null
            }
        } catch (e: Exception) {
            // Whatever was read before the failure stays in icon and icon_label; the check below
            // still needs both to be non-null.
            Log.logError(e)
        }

        var supportItem: DrariLixMenuItem? = null

        // The support item opens SupportActivity with the picked file's path as icon;
        // R.drawable.mobic is given as the second argument to setIcon.
        if (icon != null && icon_label != null) {
            supportItem = DrariLixMenuItem()
            supportItem.intent = Intent(context, SupportActivity::class.java)
            supportItem.setIcon(icon.path, R.drawable.mobic)
            supportItem.title = icon_label
        }

        var helpItem: DrariLixMenuItem? = null

        // Independent of the support item: with no selected database, or no help present for it,
        // the help item is null.
        if (Globals.CurrentDatabase != null && Globals.CurrentDatabase!!.isHelpPresent(context)) {
            helpItem = DrariLixMenuItem()
            helpItem.intent = Intent(context, HelpBrowser::class.java)
            helpItem.setIcon(R.drawable.help)
            helpItem.setTitle(R.string.help)
        }

        return Pair(supportItem, helpItem)
    }

    protected fun getSettingsIntent() : Intent {
        val intent = Intent()
        intent.setClass(context, MainSettingsActivity::class.java)
        
        return intent
    }

    /**
     * Collects the printer, fiscal register and barcode scanner settings items into a submenu for
     * MenuActivity, passed in the "Title" and "Items" extras. The !! lookups throw unless those
     * three keys are already in the map; prepareMenu calls this only after inserting them.
     */
    protected fun getExternalDeviceSettingsIntent(menuItems: Map<String, DrariLixMenuItem>): Intent {
        val items = mutableListOf<DrariLixMenuItem>()

        items.add(menuItems[R.drawable.setup_printer.toString()]!!)
        items.add(menuItems[R.drawable.setup_fr.toString()]!!)
        items.add(menuItems[R.drawable.scanner_barcode.toString()]!!)

        val extDevIntent = Intent()
        extDevIntent.setClass(context, MenuActivity::class.java)
        extDevIntent.putExtra("Title", context.getString(R.string.externalDevices))
        extDevIntent.putExtra("Items", items.toTypedArray())
        return extDevIntent;
    }

    /**
     * Document menu for the selected database: each document type appears only when its
     * UserSettings flag is on for that database, followed by the journal and data exchange
     * entries. With no database, or a null Database, the result is empty. The !! lookups rely on
     * prepareMenu having added the document items, which it does only when Database is non-null,
     * the same condition checked here.
     */
    open fun getDocItems(menuItems: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val docItems = mutableListOf<DrariLixMenuItem>()

        // Documents
        if (Globals.CurrentDatabase != null && Globals.CurrentDatabase!!.Database != null) {
            val db = Globals.CurrentDatabase!!.Database
            if (UserSettings.isOrderEnabled(db)) docItems.add(menuItems[R.drawable.doc_zayavka.toString()]!!)
            if (UserSettings.isSaleEnabled(db)) docItems.add(menuItems[R.drawable.doc_prodaja.toString()]!!)
            if (UserSettings.isBuyEnabled(db)) docItems.add(menuItems[R.drawable.doc_pokupka.toString()]!!)
            if (UserSettings.isPKOEnabled(db)) docItems.add(menuItems[R.drawable.doc_pko.toString()]!!)
            if (UserSettings.isAnketaEnabled(db)) docItems.add(menuItems[R.drawable.doc_ankets.toString()]!!)
            if (UserSettings.isInventoryEnabled(db)) docItems.add(menuItems[R.drawable.doc_inventory.toString()]!!)
            if (UserSettings.isArchivEnabled(db)) docItems.add(menuItems[R.drawable.doc_reasons.toString()]!!)

            // Log journal
            docItems.add(menuItems[R.drawable.journal_doc.toString()]!!)

            // Data
            docItems.add(menuItems[R.drawable.data.toString()]!!)
        }

        return docItems.toTypedArray()
    }

    /**
     * Clients is listed whenever a database is selected. New client and goods depend on their
     * UserSettings flags. The new client item exists in the map only when prepareMenu saw a
     * non-null Database, so the map and this call must come from the same database state.
     */
    open fun getRefItems(menuItems: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val refItems = mutableListOf<DrariLixMenuItem>()

        if (Globals.CurrentDatabase != null) {
            refItems.add(menuItems[R.drawable.clients.toString()]!!)
            if (UserSettings.isNewClientEnabled(Globals.CurrentDatabase!!.Database)) refItems.add(menuItems[R.drawable.new_client.toString()]!!)
            if (UserSettings.isGoodsRefEnabled(Globals.CurrentDatabase!!.Database)) refItems.add(menuItems[R.drawable.goods.toString()]!!)
        }

        return refItems.toTypedArray()
    }

    /**
     * Messages, reports, calendar and route are always in a prepareMenu map, so their !! lookups
     * hold once a database is selected. Help, fiscal register operations and the support item may
     * be absent and are added only when found. The info item is added even with no database.
     */
    open fun getOtherItems(menuItems: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val otherItems = mutableListOf<DrariLixMenuItem>()

        if (Globals.CurrentDatabase != null) {
            otherItems.add(menuItems[R.drawable.journal_msg.toString()]!!)
            otherItems.add(menuItems[R.drawable.report.toString()]!!)
            otherItems.add(menuItems[R.drawable.calender.toString()]!!)

            otherItems.add(menuItems[R.drawable.osm_logo.toString()]!!)

            menuItems[R.drawable.help.toString()].let {
                if (it != null) otherItems.add(it)
            }

            // Fiscal Register (only if defined)
            if (PrintAppPreferences(context, false).getFRDriver(context) != null) {
                menuItems[R.drawable.fr_oper.toString()]?.let { otherItems.add(it) }
            }

        }
        
        otherItems.add(menuItems[R.drawable.info.toString()]!!)

        // The support item is stored under the mobic key only when createSupportMenuItems found
        // both an icon and a label.
        menuItems[R.drawable.mobic.toString()].let {
            if (it != null) otherItems.add(it)
        }
        
        return otherItems.toTypedArray()
    }

    /**
     * Flat trade menu. Unlike getDocItems, it puts new client among the documents and a references
     * submenu in place of data exchange. Every item from references onward is added even without a
     * database, since prepareMenu always creates those.
     */
    open fun getTradeItems(menuItems: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val tradeItems = mutableListOf<DrariLixMenuItem>()

        // Documents
        val db = Globals.CurrentDatabase?.Database
        if (db != null) {
            if (UserSettings.isOrderEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_zayavka.toString()]!!)
            if (UserSettings.isSaleEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_prodaja.toString()]!!)
            if (UserSettings.isBuyEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_pokupka.toString()]!!)
            if (UserSettings.isPKOEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_pko.toString()]!!)
            if (UserSettings.isAnketaEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_ankets.toString()]!!)
            if (UserSettings.isInventoryEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_inventory.toString()]!!)
            if (UserSettings.isNewClientEnabled(db)) tradeItems.add(menuItems[R.drawable.new_client.toString()]!!)
            if (UserSettings.isArchivEnabled(db)) tradeItems.add(menuItems[R.drawable.doc_reasons.toString()]!!)
        }

        // References
        tradeItems.add(menuItems[R.drawable.references.toString()]!!)

        // Log Journals
        tradeItems.add(menuItems[R.drawable.journal_doc.toString()]!!)
        tradeItems.add(menuItems[R.drawable.journal_msg.toString()]!!)
        tradeItems.add(menuItems[R.drawable.report.toString()]!!)

        // Calendar
        tradeItems.add(menuItems[R.drawable.calender.toString()]!!)

        // RouteActivity
        tradeItems.add(menuItems[R.drawable.osm_logo.toString()]!!)

        // Fiscal Register (only if defined)
        if (PrintAppPreferences(context, false).getFRDriver(context) != null) {
            menuItems[R.drawable.fr_oper.toString()]?.let { tradeItems.add(it) }
        }

        return tradeItems.toTypedArray()
    }

    /**
     * Submenu intent for references: goods when its flag is on, then clients, both only when a
     * database is selected; otherwise MenuActivity gets the title with an empty list. Both keys
     * must already be in the map, because the goods lookup uses !! when its flag is on and the
     * clients lookup always does.
     */
    protected fun getReferencesIntent(menuItems: Map<String, DrariLixMenuItem>): Intent {
        val menuItemsList = mutableListOf<DrariLixMenuItem>()

        if (Globals.CurrentDatabase != null) {
            if (UserSettings.isGoodsRefEnabled(Globals.CurrentDatabase!!.Database)) menuItemsList.add(menuItems[R.drawable.goods.toString()]!!)
            menuItemsList.add(menuItems[R.drawable.clients.toString()]!!)
        }

        val refIntent = Intent()
        refIntent.setClass(context, MenuActivity::class.java)
        refIntent.putExtra("Title", context.getString(R.string.references))
        refIntent.putExtra("Items", menuItemsList.toTypedArray())
        return refIntent;
    }

    /**
     * Builds the data exchange dialog's list of six fixed actions. In home screen mode it adds the
     * dial item, stored by prepareMenu under the fixed key "17301558". Called on each click of the
     * data item, so it reads the map as it is at that moment.
     */
    fun getDataExchangeItems(menuItems: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val dataExchangeItems = mutableListOf<DrariLixMenuItem>()
        dataExchangeItems.add(menuItems[R.drawable.data_into.toString()]!!)
        dataExchangeItems.add(menuItems[R.drawable.data_refresh.toString()]!!)
        dataExchangeItems.add(menuItems[R.drawable.data_history.toString()]!!)
        dataExchangeItems.add(menuItems[R.drawable.data_out.toString()]!!)
        dataExchangeItems.add(menuItems[R.drawable.data_photo_load.toString()]!!)
        dataExchangeItems.add(menuItems[R.drawable.data_photo.toString()]!!)
        if (Globals.isHomeScreenMode()) {
            dataExchangeItems.add(menuItems["17301558"]!!) // Phone
        }
        return dataExchangeItems.toTypedArray()
    }

    /**
     * Builds a new map on every call. Document items and fiscal register operations are created
     * only when the database is open enough to have a non-null Database; all other items are
     * always created. Order matters where an item reads earlier entries: references and external
     * devices look up items inserted above them. Support and help come last and only when created.
     */
    open fun prepareMenu(): Map<String, DrariLixMenuItem> {
        val menuItems = mutableMapOf<String, DrariLixMenuItem>()
        val db = Globals.CurrentDatabase?.Database

        // Documents
        if (db != null) {
            val orderMenuItem = DrariLixMenuItem()
            val orderIntent: Intent = Intent()
            orderIntent.setClass(Globals.context, SaleOrderActivity::class.java)
            orderIntent.setAction("New")
            // Order and sale open the same SaleOrderActivity with action "New"; only the DocType
            // extra, "Order" or "Sale", tells them apart.
            orderIntent.putExtra("DocType", "Order")
            orderMenuItem.intent = orderIntent
            orderMenuItem.setIcon(R.drawable.doc_zayavka)
            // Document titles come from UserSettings.getDocumentTitle for this database, given the
            // default string resource.
            orderMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.order))
            menuItems[R.drawable.doc_zayavka.toString()] = orderMenuItem

            val saleMenuItem = DrariLixMenuItem()
            val saleIntent: Intent = Intent()
            if (Globals.debugMode) {
                saleIntent.setClass(Globals.context, SaleOrderActivity::class.java)
            } else {
                saleIntent.setClass(Globals.context, SaleOrderActivity::class.java)
            }
            saleIntent.setAction("New")
            saleIntent.putExtra("DocType", "Sale")
            saleMenuItem.intent = saleIntent
            saleMenuItem.setIcon(R.drawable.doc_prodaja)
            saleMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.sale))
            menuItems[R.drawable.doc_prodaja.toString()] = saleMenuItem

            val buyMenuItem = DrariLixMenuItem()
            val buyIntent: Intent = Intent()
            buyIntent.setClass(Globals.context, BuyActivity::class.java)
            buyIntent.setAction("New")
            buyMenuItem.intent = buyIntent
            buyMenuItem.setIcon(R.drawable.doc_pokupka)
            buyMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.buy))
            menuItems[R.drawable.doc_pokupka.toString()] = buyMenuItem

            val pkoMenuItem = DrariLixMenuItem()
            val pkoIntent: Intent = Intent()
            pkoIntent.setClass(Globals.context, PKOActivity::class.java)
            pkoIntent.setAction("New")
            pkoMenuItem.intent = pkoIntent
            pkoMenuItem.setIcon(R.drawable.doc_pko)
            pkoMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.pko))
            menuItems[R.drawable.doc_pko.toString()] = pkoMenuItem

            val questionMenuItem = DrariLixMenuItem()
            val questionIntent: Intent = Intent()
            questionIntent.setClass(Globals.context, AnketaActivity::class.java)
            questionIntent.setAction("New")
            questionMenuItem.intent = questionIntent
            questionMenuItem.setIcon(R.drawable.doc_ankets)
            questionMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.anketa))
            menuItems[R.drawable.doc_ankets.toString()] = questionMenuItem

            val inventoryMenuItem = DrariLixMenuItem()
            val inventoryIntent: Intent = Intent()
            inventoryIntent.setClass(Globals.context, InventoryActivity::class.java)
            inventoryIntent.setAction("New")
            inventoryMenuItem.intent = inventoryIntent
            inventoryMenuItem.setIcon(R.drawable.doc_inventory)
            inventoryMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.inventory))
            menuItems[R.drawable.doc_inventory.toString()] = inventoryMenuItem

            val newClientMenuItem = DrariLixMenuItem()
            val newClientIntent: Intent = Intent()
            newClientIntent.setClass(Globals.context, NewClientActivity::class.java)
            newClientIntent.setAction("New")
            newClientMenuItem.intent = newClientIntent
            newClientMenuItem.setIcon(R.drawable.new_client)
            newClientMenuItem.setTitle(UserSettings.getDocumentTitle(db, R.string.newClient))
            menuItems[R.drawable.new_client.toString()] = newClientMenuItem

            // Fiscal Register Operations
            val fRMenuItem = DrariLixMenuItem()
            val fRMenuIntent: Intent = Intent()
            // The fiscal register intent carries the agent name, the locale as a language tag and
            // the currency code, all from a DrariLixContext built for this database. They are read
            // again each time prepareMenu runs, so refresh picks up changes.
            val drariLixContext = DrariLixContext(Globals.context, Globals.CurrentDatabase!!, db)
            fRMenuIntent.putExtra("AgentName", DBManager.getAgentName(drariLixContext))
            fRMenuIntent.putExtra("Locale", drariLixContext.locale.toLanguageTag())
            fRMenuIntent.putExtra("Currency", drariLixContext.currency.currencyCode)
            fRMenuIntent.setClass(Globals.context, FROperationActivity::class.java)
            fRMenuItem.intent = fRMenuIntent
            fRMenuItem.setIcon(R.drawable.fr_oper)
            fRMenuItem.setTitle(R.string.cashRegister)
            menuItems[R.drawable.fr_oper.toString()] = fRMenuItem
        }


        // Refs
        val goodsMenuItem = DrariLixMenuItem()
        val goodsIntent: Intent = Intent()
        goodsIntent.setClass(Globals.context, GoodsActivity::class.java)

        goodsMenuItem.intent = goodsIntent
        goodsMenuItem.setIcon(R.drawable.goods)
        goodsMenuItem.setTitle(R.string.goods)
        menuItems[R.drawable.goods.toString()] = goodsMenuItem

        val clientsMenuItem = DrariLixMenuItem()
        val clientsIntent: Intent = Intent()
        clientsIntent.setClass(Globals.context, ClientsActivity::class.java)

        clientsMenuItem.intent = clientsIntent
        clientsMenuItem.setIcon(R.drawable.clients)
        clientsMenuItem.setTitle(R.string.clients)
        menuItems[R.drawable.clients.toString()] = clientsMenuItem

        // Journals
        val journalMenuItem = DrariLixMenuItem()
        val journalIntent: Intent = Intent()
        journalIntent.setClass(Globals.context, JournalActivity::class.java)
        journalMenuItem.intent = journalIntent
        journalMenuItem.setIcon(R.drawable.journal_doc)
        journalMenuItem.setTitle(R.string.journal)
        menuItems[R.drawable.journal_doc.toString()] = journalMenuItem

        val docReasonsMenuItem = DrariLixMenuItem()
        val docReasonsIntent: Intent = Intent()
        docReasonsIntent.setClass(Globals.context, DocReasonsActivity::class.java)
        // Opens the reason list for browsing, not for picking, on the "DocReason" table.
        docReasonsIntent.putExtra("INTENTINPUT_IS_SELECTED", false)
        docReasonsIntent.putExtra("TABLE_Name", "DocReason")
        docReasonsMenuItem.intent = docReasonsIntent
        docReasonsMenuItem.setIcon(R.drawable.doc_reasons)
        docReasonsMenuItem.setTitle(R.string.archive)
        menuItems[R.drawable.doc_reasons.toString()] = docReasonsMenuItem

        val logMenuItem = DrariLixMenuItem()
        val logMenuIntent: Intent = Intent()
        logMenuIntent.setClass(Globals.context, MessageListActivity::class.java)
        logMenuItem.intent = logMenuIntent
        logMenuItem.setIcon(R.drawable.journal_msg)
        logMenuItem.setTitle(R.string.messages)
        menuItems[R.drawable.journal_msg.toString()] = logMenuItem

        // Calendar
        val calendarMenuItem = DrariLixMenuItem()
        val calendarIntent: Intent = Intent()
        calendarIntent.setClass(Globals.context, CalendarActivity::class.java)
        calendarMenuItem.intent = calendarIntent
        calendarMenuItem.setIcon(R.drawable.calender)
        calendarMenuItem.setTitle(R.string.calendar)
        menuItems[R.drawable.calender.toString()] = calendarMenuItem

        // Report
        val reportMenuItem = DrariLixMenuItem()
        val reportIntent: Intent = Intent()
        reportIntent.setClass(Globals.context, ReportViewer::class.java)
        reportMenuItem.intent = reportIntent
        reportMenuItem.setIcon(R.drawable.report)
        reportMenuItem.setTitle(R.string.reports)
        menuItems[R.drawable.report.toString()] = reportMenuItem

        // RouteActivity
        val routeMenuItem = DrariLixMenuItem()
        val routeIntent: Intent = Intent()
        routeIntent.setClass(Globals.context, RouteActivity::class.java)
        routeMenuItem.intent = routeIntent
        routeMenuItem.setIcon(R.drawable.osm_logo)
        routeMenuItem.setTitle(R.string.route)
        menuItems[R.drawable.osm_logo.toString()] = routeMenuItem

        // References
        val referencesMenuItem = DrariLixMenuItem()
        // Must stay below the goods and clients insertions: getReferencesIntent looks them up with
        // !! and would throw if they were missing.
        referencesMenuItem.intent = getReferencesIntent(menuItems)
        referencesMenuItem.setIcon(R.drawable.references)
        referencesMenuItem.setTitle(R.string.references)
        menuItems[R.drawable.references.toString()] = referencesMenuItem

        // Data Exchange
        val fullLoadMenuItem = DrariLixMenuItem()
        val fullLoadIntent: Intent = Intent()
        fullLoadIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        fullLoadIntent.setAction("FullLoad")
        fullLoadMenuItem.intent = fullLoadIntent
        fullLoadMenuItem.setIcon(R.drawable.data_into)
        fullLoadMenuItem.setTitle(R.string.fullLoad)
        menuItems[R.drawable.data_into.toString()] = fullLoadMenuItem

        val updateMenuItem = DrariLixMenuItem()
        val updateIntent: Intent = Intent()
        updateIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        updateIntent.setAction("Update")
        updateMenuItem.intent = updateIntent
        updateMenuItem.setIcon(R.drawable.data_refresh)
        updateMenuItem.setTitle(R.string.updateData)
        menuItems[R.drawable.data_refresh.toString()] = updateMenuItem

        val hisplanMenuItem = DrariLixMenuItem()
        val hisplanIntent: Intent = Intent()
        // Opens the client list in "Multiselect" mode. The chosen client ids come back through
        // loadHistPlanReceiver, which then starts the history and plan load; the receiver travels
        // as a Parcelable extra, as ResultReceiver is.
        hisplanIntent.setClass(Globals.context, ClientsActivity::class.java)
        hisplanIntent.setAction("Multiselect")
        hisplanIntent.putExtra("ResultReceiver", loadHistPlanReceiver as Parcelable)
        hisplanMenuItem.intent = hisplanIntent
        hisplanMenuItem.setIcon(R.drawable.data_history)
        hisplanMenuItem.setTitle(R.string.loadHistoryPlan)
        menuItems[R.drawable.data_history.toString()] = hisplanMenuItem

        val sendDocsMenuItem = DrariLixMenuItem()
        val sendDocsIntent: Intent = Intent()
        sendDocsIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        sendDocsIntent.setAction("SendDocs")
        sendDocsMenuItem.intent = sendDocsIntent
        sendDocsMenuItem.setIcon(R.drawable.data_out)
        sendDocsMenuItem.setTitle(R.string.sendDocs)
        menuItems[R.drawable.data_out.toString()] = sendDocsMenuItem

        val loadPhotosMenuItem = DrariLixMenuItem()
        val loadPhotosIntent: Intent = Intent()
        loadPhotosIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        loadPhotosIntent.setAction("LoadPhotos")
        loadPhotosMenuItem.intent = loadPhotosIntent
        loadPhotosMenuItem.setIcon(R.drawable.data_photo_load)
        loadPhotosMenuItem.setTitle(R.string.loadPhotos)
        menuItems[R.drawable.data_photo_load.toString()] = loadPhotosMenuItem

        val sendPhotosMenuItem = DrariLixMenuItem()
        val sendPhotosIntent: Intent = Intent()
        sendPhotosIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        sendPhotosIntent.setAction("SendPhotos")
        sendPhotosMenuItem.intent = sendPhotosIntent
        sendPhotosMenuItem.setIcon(R.drawable.data_photo)
        sendPhotosMenuItem.setTitle(R.string.sendPhotos)
        menuItems[R.drawable.data_photo.toString()] = sendPhotosMenuItem

        val dbsettingsMenuItem = DrariLixMenuItem()
        val dbsettingsIntent: Intent = Intent()
        dbsettingsIntent.setClass(Globals.context, DatabasesSettingsActivity::class.java)
        dbsettingsMenuItem.intent = dbsettingsIntent
        dbsettingsMenuItem.setIcon(R.drawable.setup_db)
        dbsettingsMenuItem.setTitle(R.string.databases)
        menuItems[R.drawable.setup_db.toString()] = dbsettingsMenuItem

        val printerMenuItem = DrariLixMenuItem()
        val printerIntent: Intent = Intent()
        // The printer, fiscal register, barcode scanner and device id settings screens each get
        // PasswordProtected = true.
        printerIntent.putExtra("PasswordProtected", true)
        printerIntent.setClass(Globals.context, PrinterSettingsActivity::class.java)
        printerMenuItem.intent = printerIntent
        printerMenuItem.setIcon(R.drawable.setup_printer)
        printerMenuItem.setTitle(R.string.printer)
        menuItems[R.drawable.setup_printer.toString()] = printerMenuItem

        val frSettingsMenuItem = DrariLixMenuItem()
        val frSettingsIntent: Intent = Intent()
        frSettingsIntent.setClass(Globals.context, FRSettingsActivity::class.java)
        frSettingsIntent.putExtra("PasswordProtected", true)
        frSettingsMenuItem.intent = frSettingsIntent
        frSettingsMenuItem.setIcon(R.drawable.setup_fr)
        frSettingsMenuItem.setTitle(R.string.cashRegister)
        menuItems[R.drawable.setup_fr.toString()] = frSettingsMenuItem

        val scannerMenuItem = DrariLixMenuItem()
        val scannerIntent: Intent = Intent()
        scannerIntent.setClass(Globals.context, ExternalBarcodeScannerSettingsActivity::class.java)
        scannerIntent.putExtra("PasswordProtected", true)
        scannerMenuItem.intent = scannerIntent
        scannerMenuItem.setIcon(R.drawable.scanner_barcode)
        scannerMenuItem.setTitle(R.string.barcodeScanner)
        menuItems[R.drawable.scanner_barcode.toString()] = scannerMenuItem

        val deviceidMenuItem = DrariLixMenuItem()
        val deviceidIntent: Intent = Intent()
        deviceidIntent.setClass(Globals.context, DeviceIdActivity::class.java)
        deviceidIntent.putExtra("PasswordProtected", true)
        deviceidMenuItem.intent = deviceidIntent
        deviceidMenuItem.setIcon(R.drawable.deviceid)
        deviceidMenuItem.setTitle(R.string.licensing)
        menuItems[R.drawable.deviceid.toString()] = deviceidMenuItem

        val infoMenuItem = DrariLixMenuItem()
        val infoIntent: Intent = Intent()
        infoIntent.setClass(Globals.context, InfoSettingsActivity::class.java)
        infoMenuItem.intent = infoIntent
        infoMenuItem.setIcon(R.drawable.info)
        infoMenuItem.setTitle(R.string.about)
        menuItems[R.drawable.info.toString()] = infoMenuItem

        val colorMenuItem = DrariLixMenuItem()
        val colorIntent: Intent = Intent()
        colorIntent.setClass(Globals.context, ColorsActivity::class.java)
        colorMenuItem.intent = colorIntent
        colorMenuItem.setIcon(R.drawable.colors)
        colorMenuItem.setTitle(R.string.appearance)
        menuItems[R.drawable.colors.toString()] = colorMenuItem

        val updateAppMenuItem = DrariLixMenuItem()
        val updateAppIntent: Intent = Intent()
        // DataExchangeActivity chooses its job from the intent action: FullLoad, Update, SendDocs,
        // LoadPhotos, SendPhotos or UpdateApplication.
        updateAppIntent.setClass(Globals.context, DataExchangeActivity::class.java)
        updateAppIntent.setAction("UpdateApplication")
        updateAppMenuItem.intent = updateAppIntent
        updateAppMenuItem.setIcon(R.drawable.software_update)
        updateAppMenuItem.setTitle(R.string.updateApplication)
        menuItems[R.drawable.software_update.toString()] = updateAppMenuItem

        val connectAccSystemMenuItem = DrariLixMenuItem()
        val connectAccSystemIntent: Intent = Intent()
        connectAccSystemIntent.setClass(
            Globals.context,
            ConnectAccSystemActivity::class.java
        )
        connectAccSystemMenuItem.intent = connectAccSystemIntent
        connectAccSystemMenuItem.setIcon(R.drawable.connect)
        connectAccSystemMenuItem.setTitle(R.string.connectAccSystem)
        menuItems[R.drawable.connect.toString()] = connectAccSystemMenuItem

        val phoneSetMenuItem = DrariLixMenuItem()
        // Opens the system settings screen. It is stored under a fixed string key rather than one
        // of this app's drawable ids, so lookups must use that literal.
        val phoneSetIntent: Intent = Intent(android.provider.Settings.ACTION_SETTINGS)
        phoneSetMenuItem.intent = phoneSetIntent
        phoneSetMenuItem.setIcon(android.R.drawable.ic_menu_preferences)
        phoneSetMenuItem.setTitle(R.string.systemSettings)
        menuItems["17301577"] = phoneSetMenuItem // native android PhoneSettings

        val dialMenuItem = DrariLixMenuItem()
        // ACTION_DIAL with no number opens the dialer empty; getDataExchangeItems adds it by this
        // same key in home screen mode.
        val dialIntent: Intent = Intent(Intent.ACTION_DIAL)
        dialMenuItem.intent = dialIntent
        dialMenuItem.setIcon(android.R.drawable.ic_menu_call)
        dialMenuItem.setTitle(R.string.phone)
        menuItems["17301558"] = dialMenuItem // native android Call

        val dataMenuItem = DrariLixMenuItem()

        // Has no intent; the click builds the data exchange list from this same map at click time
        // and shows it in a MenuDialog, returning true.
        dataMenuItem.setOnMenuItemClickListener {
            MenuDialog(
                context, context.getString(R.string.dataExchange), getDataExchangeItems(menuItems)
            ).show()
            true
        }

        dataMenuItem.setIcon(R.drawable.data)
        dataMenuItem.setTitle(R.string.dataExchange)
        menuItems[R.drawable.data.toString()] = dataMenuItem

        val extDevMenuItem = DrariLixMenuItem()
        // Placed after the printer, fiscal register and scanner items, which
        // getExternalDeviceSettingsIntent fetches with !!.
        extDevMenuItem.intent = getExternalDeviceSettingsIntent(menuItems)
        extDevMenuItem.setIcon(R.drawable.external_devices)
        extDevMenuItem.setTitle(R.string.externalDevices)
        menuItems[R.drawable.external_devices.toString()] = extDevMenuItem

        // Settings
        val settingsMenuItem = DrariLixMenuItem()
        settingsMenuItem.intent = getSettingsIntent()
        settingsMenuItem.setIcon(R.drawable.settings)
        settingsMenuItem.setTitle(R.string.settings)
        menuItems[R.drawable.settings.toString()] = settingsMenuItem

        // Support & Help
        val (supportMenuItem, helpMenuItem) = createSupportMenuItems()
        if (supportMenuItem != null) {
            menuItems[R.drawable.mobic.toString()] = supportMenuItem
        }

        if (helpMenuItem != null) {
            menuItems[R.drawable.help.toString()] = helpMenuItem
        }

        return menuItems
    }

    /**
     * Without a database the agent name is an empty string. The new menu comes from prepareMenu,
     * so subclass overrides apply.
     */
    fun refresh(state: MainFormState): MainFormState {
        val db = Globals.CurrentDatabase?.Database
        val agentName = if (db != null) {
            DBManager.getAgentName(DrariLixContext(Globals.context, Globals.CurrentDatabase!!, db))
        } else ""
        val title = kotlin.run{
            // The version follows the package of the controller class (ru.belrorex - 5.5, else 5.4)
            val appVer = Globals.packageToVersion(this.javaClass.getName())
            // Title is a space, the app name, a space and the version, then " " plus the edition
            // only when the edition text is not empty. With an empty edition nothing follows the
            // version.
            StringBuilder(" ").
            append(context.getString(ru.drarilix.print.R.string.app_name_main)).
            append(" ").append(appVer).
            append(AppPreferences(false).getEdition().toString().let{  edition-> if (edition.length > 0) " $edition" else ""})
        }.toString()
        val menuItems = prepareMenu()
        val date = Date()
        val params = Globals.CurrentDatabase


        // Only these five fields change here; alert, enabled flags, badge and task groups are set
        // by the three calls below.
        val newState = state.copy(dbparams = params, nameAgent = agentName, title = title, dateCurrent = date, menuItems = menuItems)
        // Runs innermost first: updateAlert sets enabled flags and the alert on the fresh items,
        // updateJournalBadge then replaces the journal item with a badged clone, and updateTasks
        // fills the task groups.
        return updateTasks(updateJournalBadge(updateAlert(newState)))
    }

    /**
     * Builds a TaskAdapter for the current date with no-op callbacks only to read its rows, and
     * stores every row, index 0 to count - 1, in taskGroups.
     */
    fun updateTasks(state: MainFormState): MainFormState {
        val newState = state.copy()
        val taskAdapter: TaskAdapter = TaskAdapter(context, Date(), { _, _ -> }, { _ -> })

        // With a count of 0 the range is empty and taskGroups becomes an empty array.
        return newState.copy(taskGroups = (0..<taskAdapter.count).map { taskAdapter.getItem(it) }.toTypedArray())
    }

    /**
     * Sets each item's enabled flag and the alert text from the database state. Three outcomes: no
     * database selected, full load required, or normal with no alert.
     */
    protected open fun updateAlert(state: MainFormState): MainFormState {
        val newState = state.copy()

        // Any of these three states shows the same cannot-open message, but the method goes on,
        // and the checks below decide the menu.
        if (Globals.CurrentDatabase == null)
            Log.alertError(context, context.getString(R.string.msgCannotOpenDb))
        else if (Globals.CurrentDatabase!!.Database == null)
            Log.alertError(context, context.getString(R.string.msgCannotOpenDb))
        else if (!Globals.CurrentDatabase!!.Database.isOpen)
            Log.alertError(context, context.getString(R.string.msgCannotOpenDb))

        // reset state
        for (menuItem in newState.menuItems.values)
            menuItem.setEnabled(true)

        // With no database, documents, references, report, journals, data exchange, calendar and
        // route are disabled; the goods and clients references stay enabled from the reset. The
        // method returns early with the not-selected alert.
        if (Globals.CurrentDatabase == null) {
            // set only refs
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_zayavka, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_zayavka, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_prodaja, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_pokupka, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_pko, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_ankets, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.new_client, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_inventory, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.references, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.report, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.doc_reasons, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.journal_doc, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.journal_msg, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.data, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.calender, false)
            MainForm.setMenuItemEnabled(newState.menuItems, R.drawable.osm_logo, false)

            return newState.copy(alert = context.getString(R.string.msgDbNotSelected))
        }

        // should do full load?
        if (!Globals.CurrentDatabase!!.isFullLoadRequired) {
            // Documents
            newState.menuItems[R.drawable.doc_zayavka.toString()]
                ?.setEnabled(UserSettings.isOrderEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.doc_prodaja.toString()]
                ?.setEnabled(UserSettings.isSaleEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.doc_pokupka.toString()]
                ?.setEnabled(UserSettings.isBuyEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.doc_pko.toString()]
                ?.setEnabled(UserSettings.isPKOEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.doc_ankets.toString()]
                ?.setEnabled(UserSettings.isAnketaEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.new_client.toString()]
                ?.setEnabled(UserSettings.isNewClientEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.doc_inventory.toString()]
                ?.setEnabled(UserSettings.isInventoryEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.goods.toString()]!!
                .setEnabled(UserSettings.isGoodsRefEnabled(Globals.CurrentDatabase!!.Database))
            newState.menuItems[R.drawable.references.toString()]!!.setEnabled(true)
            newState.menuItems[R.drawable.doc_reasons.toString()]!!.setEnabled(true)
            newState.menuItems[R.drawable.journal_doc.toString()]!!.setEnabled(true)
            newState.menuItems[R.drawable.journal_msg.toString()]!!.setEnabled(true)
            newState.menuItems[R.drawable.report.toString()]!!.setEnabled(true)
        } else {
            // only refs - we need full load
            newState.menuItems[R.drawable.doc_zayavka.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.doc_prodaja.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.doc_pokupka.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.doc_pko.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.doc_ankets.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.new_client.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.doc_inventory.toString()]?.setEnabled(false)
            newState.menuItems[R.drawable.report.toString()]!!.setEnabled(false)

            return newState.copy(alert = context.getString(R.string.msgMustFullLoad))
        }

        // Normal state clears any earlier alert.
        return newState.copy(alert = null)
    }

    /**
     * Puts the count of unsent documents on the journal item. toMutableMap gives a new map, and
     * the item is cloned before setBadge, so the map and items of the state passed in keep their
     * old badge. With no journal item the result is the same entries in a new map.
     */
    fun updateJournalBadge(state: MainFormState): MainFormState {
            val newMenuItems: MutableMap<String, DrariLixMenuItem> =
                state.menuItems.toMutableMap()
            val newState = state.copy()
            var menuItem = newState.menuItems[R.drawable.journal_doc.toString()]
            if (menuItem != null) {
                menuItem = menuItem.clone() as DrariLixMenuItem

                val currentDatabase = Globals.CurrentDatabase
                val db = currentDatabase?.Database
                // Stays 0 when no database is open, so the badge shows zero.
                var unsentCount = 0
                if (currentDatabase !== null && db != null) {
                    unsentCount = DBManager.getDocInfo(currentDatabase, db).getNotSent()
                }
                menuItem.setBadge(unsentCount)

                newMenuItems.put(R.drawable.journal_doc.toString(), menuItem)
            }
            return newState.copy(menuItems = newMenuItems)
    }

    /**
     * Writes a report document, with the given report text and the second status of
     * task_report_statuses, for each task of the same client that has no report yet and does not
     * require a photo. It then asks UpdateManager to start a document send update. A selected
     * database is required, as the !! lookups throw otherwise.
     */
    open fun createTaskReport(task: Task, report: String?) {
        val drariLixContext = DrariLixContext(context, Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database)
        val document = TaskReportDocument(drariLixContext)

        // Search the client's other tasks that have no report yet
        val cursor = Globals.CurrentDatabase!!.Database.rawQuery(
            "SELECT TASKS.ID FROM TASKS \n                                            LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID \n                                            WHERE TaskReports.ID IS NULL AND \n                                            TASKS.Client=?",
            arrayOf(task.client.Id))

        while (cursor.moveToNext()) {
            val taskId = cursor.getString(0)
            // Check for photo required
            val anotherTask =
                ru.drarilix.multiversion.dbobjects.Task.load(drariLixContext, taskId, Formatter.DateToServerString(task.datetime))
            // Tasks requiring a photo are skipped and still have no report afterwards.
            if (!anotherTask.photoRequired) {
                // The same document object is reused, with New() called before filling it for each
                // task; each then gets its own Save(true).
                document.New()
                document.date = Calendar.getInstance().time
                document.Client = task.client
                document.Color = task.color
                document.EndDate = task.endDate
                document.Report = report
                document.sent = false
                // Index 1 is the second entry of the task_report_statuses array resource.
                document.Status = context.resources.getStringArray(R.array.task_report_statuses)[1]
                document.Task = anotherTask
                document.Save(true)
            }
        }

        cursor.close()

        // Runs once after all saves, also when no report was written.
        UpdateManager.getInstance().documentSendUpdate()
    }

    /**
     * Posts to the main looper, so every tick, the flag checks and the thread start run on the
     * main thread.
     */
    private val backgroundSendHandler = Handler(Looper.getMainLooper())
    /**
     * Clears the flag before starting, because scheduleBackgroundSend, called at the end of
     * startBackgroundSend, returns at once while the flag is set; without this no further tick
     * would be posted.
     */
    private val backgroundSendTick = Runnable {
        backgroundSendScheduled = false
        startBackgroundSend()
    }
    /**
     * True while a tick is posted and not yet run; stops a second scheduleBackgroundSend call from
     * posting a duplicate.
     */
    private var backgroundSendScheduled = false
    /**
     * Last sending thread started; checked by isAlive so that no second one starts while it runs.
     */
    private var backgroundSendThread: Thread? = null

    /**
     * While the main form lives, what waits for background sending (documents, the agent's track,
     * the push token, the clients' coordinates) goes every GPSSendPeriod minutes, the server's
     * period for sending coordinates; with no period nothing goes.
     */
    fun scheduleBackgroundSend() {
        // No database or no period gives 0, so nothing is posted. A period of 5 minutes posts the
        // tick 300000 ms later.
        val minutes = Globals.CurrentDatabase?.getGPSSendPeriod() ?: 0
        if (backgroundSendScheduled || minutes <= 0) return
        backgroundSendScheduled = true
        backgroundSendHandler.postDelayed(backgroundSendTick, TimeUnit.MINUTES.toMillis(minutes.toLong()))
    }

    /**
     * Removes a pending tick and clears the flag so a later scheduleBackgroundSend can post again.
     * A sending thread already running is not stopped.
     */
    fun cancelBackgroundSend() {
        backgroundSendHandler.removeCallbacks(backgroundSendTick)
        backgroundSendScheduled = false
    }

    /** Runs the background sending of the database's version on a thread of its own (one at a time). */
    private fun startBackgroundSend() {
        val params = Globals.CurrentDatabase
        val db = params?.Database
        // isAlive != true also holds when no thread was ever started (null). When the previous
        // send is still running, this round sends nothing but still reschedules below.
        if (db != null && backgroundSendThread?.isAlive != true) {
            // The DataExchange class is picked by reflection from the package for the database's
            // version plus ".communication.DataExchange", using its (DrariLixContext,
            // IDataExchangeActivity) constructor with no activity. It is built on the main thread,
            // and only sendDocsBackground runs on the new thread.
            val de = Class.forName(Globals.versionToPackage(params.version) + ".communication.DataExchange")
                .getConstructor(DrariLixContext::class.java, IDataExchangeActivity::class.java)
                .newInstance(DrariLixContext(Globals.context, params, db), null) as DataExchange
            backgroundSendThread = thread(name = "BackgroundSend") {
                try {
                    de.sendDocsBackground()
                } catch (e: Exception) {
                    Log.logError(e)
                }
            }
        }
        // Reschedules after every tick, also when nothing was started, so the cycle goes on until
        // cancelBackgroundSend or until the period becomes 0.
        scheduleBackgroundSend()
    }

    /**
     * A null handler makes onReceiveResult run on whichever thread sends the result. It starts the
     * history and plan load for the client ids picked in multiselect mode; a list closed without a
     * choice (Отмена, Back) starts nothing.
     */
    protected val loadHistPlanReceiver: ResultReceiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            if (resultCode != Activity.RESULT_OK) return
            // LoadHistPlan
            val exchangeIntent: Intent = Intent()
            exchangeIntent.setClass(Globals.context, DataExchangeActivity::class.java)
            exchangeIntent.setAction("LoadHistPlan")
            // The picked ids arrive as the "ClientId" string array and go on under "Clients";
            // getStringArray gives null if the key is missing.
            exchangeIntent.putExtra("Clients", resultData.getStringArray("ClientId"))
            context.startActivity(exchangeIntent)
        }
    }

    companion object {
        /**
         * Searches anywhere in the name, not a whole-name match: "icon_48.png" gives 48, while
         * "label.txt" gives null. toIntOrNull also gives null for a digit run too large for an
         * Int, so such files are dropped.
         */
        protected fun getIconSize(fileName: String): Int? = Regex("icon_(\\d+)\\.png").find(fileName)?.groupValues?.get(1)?.toIntOrNull()
    }
}
