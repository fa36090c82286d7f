/*
 * Builds the main screen's menu for one variant of the main form controller, and decides which
 * entries each menu section shows and which of them are enabled. All entries are created once into
 * a map whose keys are icon resource ids turned into strings. The section getters then pick
 * entries back out of that map by the same keys, filtered by flags that UserSettings reads from
 * the current database. Every step reads Globals.CurrentDatabase. Document entries exist only when
 * it is set, so a map built with no database must not be handed to code that expects them. A
 * separate routine writes task report documents and triggers a document send.
 */
package ru.belrorex.app.main_form

import android.app.Activity
import android.content.Intent
import android.provider.Settings

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap

import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.RouteActivity
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.manager.DBManager
import ru.drarilix.multiversion.manager.UpdateManager
import ru.drarilix.multiversion.messages.MessageListActivity
import ru.drarilix.multiversion.preferences.ColorsActivity
import ru.drarilix.multiversion.preferences.ConnectAccSystemActivity
import ru.drarilix.multiversion.preferences.DatabasesSettingsActivity
import ru.drarilix.multiversion.preferences.DeviceIdActivity
import ru.drarilix.multiversion.preferences.ExternalBarcodeScannerSettingsActivity
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.print.FROperationActivity
import ru.drarilix.print.FRSettingsActivity
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.PrinterSettingsActivity
import ru.drarilix.resources.R
import ru.pelsatro.app.CalendarActivity
import ru.pelsatro.app.main_form.MainForm
import ru.pelsatro.app.main_form.MainFormController54
import ru.pelsatro.app.main_form.MainFormState
import ru.pelsatro.app.main_form.MenuDialog
import ru.pelsatro.app.main_form.DrariLixMenuItem
import ru.pelsatro.dbwidgets.Task
import ru.belrorex.activity.info.InfoSettingsActivity
import ru.belrorex.app.ReportViewer
import ru.belrorex.communication.DataExchangeActivity
import ru.belrorex.dbwidgets.ClientsActivity
import ru.belrorex.dbwidgets.GoodsActivity
import ru.belrorex.dbwidgets.docreason.DocReasonsActivity55
import ru.belrorex.documents.AnketaActivity
import ru.belrorex.documents.BuyActivity
import ru.belrorex.documents.InventoryActivity
import ru.belrorex.documents.JournalActivity
import ru.belrorex.documents.LoadActivity
import ru.belrorex.documents.MovementActivity
import ru.belrorex.documents.NewClientActivity
import ru.belrorex.documents.TaskReportDocument
import ru.belrorex.documents.UnloadActivity
import ru.belrorex.documents.pko.PKOActivity
import ru.belrorex.documents.saleorder.SaleOrderActivity

/**
 * Overrides the menu building, the section filtering, the full-load warning and task report
 * creation of MainFormController54. The context, loadHistPlanReceiver and the helper builders it
 * calls are inherited from that class.
 */
class MainFormController55(main: Activity) : MainFormController54(main) {
    /**
     * Returns an insertion-ordered map with one entry per action, keyed by the entry's own icon id
     * as a string. For example, the order entry is stored under R.drawable.doc_zayavka.toString(),
     * and the getters below look it up the same way. Reusing an icon id for a second entry would
     * overwrite the first one under the same key.
     */
    override fun prepareMenu(): Map<String, DrariLixMenuItem> {
        val menu = LinkedHashMap<String, DrariLixMenuItem>()

        // The document entries are created only when a database is selected, because their titles
        // come from that database through UserSettings.getDocumentTitle. Without a database their
        // keys are absent, and every getter guards its !! lookups of them with the same null
        // check.
        if (Globals.CurrentDatabase != null)
        {
            val db = Globals.CurrentDatabase!!.Database

            val ord = DrariLixMenuItem()
            val ordI = Intent()
            ordI.setClass(Globals.context, SaleOrderActivity::class.java)
            // Each document intent carries the action "New". Order and sale both open
            // SaleOrderActivity and are told apart only by the DocType extra, "Order" or "Sale".
            ordI.action = "New"
            ordI.putExtra("DocType", "Order")
            ord.intent = ordI
            ord.setIcon(R.drawable.doc_zayavka)
            ord.setTitle(UserSettings.getDocumentTitle(db, R.string.order))
            menu[R.drawable.doc_zayavka.toString()] = ord

            val sale = DrariLixMenuItem()
            val saleI = Intent()
            saleI.setClass(Globals.context, SaleOrderActivity::class.java)
            saleI.action = "New"
            saleI.putExtra("DocType", "Sale")
            sale.intent = saleI
            sale.setIcon(R.drawable.doc_prodaja)
            sale.setTitle(UserSettings.getDocumentTitle(db, R.string.sale))
            menu[R.drawable.doc_prodaja.toString()] = sale

            val buy = DrariLixMenuItem()
            val buyI = Intent()
            buyI.setClass(Globals.context, BuyActivity::class.java)
            buyI.action = "New"
            buy.intent = buyI
            buy.setIcon(R.drawable.doc_pokupka)
            buy.setTitle(UserSettings.getDocumentTitle(db, R.string.buy))
            menu[R.drawable.doc_pokupka.toString()] = buy

            val pko = DrariLixMenuItem()
            val pkoI = Intent()
            pkoI.setClass(Globals.context, PKOActivity::class.java)
            pkoI.action = "New"
            pko.intent = pkoI
            pko.setIcon(R.drawable.doc_pko)
            pko.setTitle(UserSettings.getDocumentTitle(db, R.string.pko))
            menu[R.drawable.doc_pko.toString()] = pko

            val anketa = DrariLixMenuItem()
            val anketaI = Intent()
            anketaI.setClass(Globals.context, AnketaActivity::class.java)
            anketaI.action = "New"
            anketa.intent = anketaI
            anketa.setIcon(R.drawable.doc_ankets)
            anketa.setTitle(UserSettings.getDocumentTitle(db, R.string.anketa))
            menu[R.drawable.doc_ankets.toString()] = anketa

            val inventory = DrariLixMenuItem()
            val inventoryI = Intent()
            inventoryI.setClass(Globals.context, InventoryActivity::class.java)
            inventoryI.action = "New"
            inventory.intent = inventoryI
            inventory.setIcon(R.drawable.doc_inventory)
            inventory.setTitle(UserSettings.getDocumentTitle(db, R.string.inventory))
            menu[R.drawable.doc_inventory.toString()] = inventory

            val newClient = DrariLixMenuItem()
            val newClientI = Intent()
            newClientI.setClass(Globals.context, NewClientActivity::class.java)
            newClientI.action = "New"
            newClient.intent = newClientI
            newClient.setIcon(R.drawable.new_client)
            newClient.setTitle(UserSettings.getDocumentTitle(db, R.string.newClient))
            menu[R.drawable.new_client.toString()] = newClient

            val movement = DrariLixMenuItem()
            val movementI = Intent()
            movementI.setClass(Globals.context, MovementActivity::class.java)
            movementI.action = "New"
            movement.intent = movementI
            movement.setIcon(R.drawable.doc_movement)
            movement.setTitle(UserSettings.getDocumentTitle(db, R.string.movement))
            menu[R.drawable.doc_movement.toString()] = movement

            val load = DrariLixMenuItem()
            val loadI = Intent()
            loadI.setClass(Globals.context, LoadActivity::class.java)
            loadI.action = "New"
            load.intent = loadI
            load.setIcon(R.drawable.doc_load)
            load.setTitle(UserSettings.getDocumentTitle(db, R.string.load))
            menu[R.drawable.doc_load.toString()] = load

            val unload = DrariLixMenuItem()
            val unloadI = Intent()
            unloadI.setClass(Globals.context, UnloadActivity::class.java)
            unloadI.action = "New"
            unload.intent = unloadI
            unload.setIcon(R.drawable.doc_unload)
            unload.setTitle(UserSettings.getDocumentTitle(db, R.string.unload))
            menu[R.drawable.doc_unload.toString()] = unload
        }

        // From here the entries do not depend on a database, so their keys are always present, and
        // the getters look them up with !! without a database check.
        val goods = DrariLixMenuItem()
        val goodsI = Intent()
        goodsI.setClass(Globals.context, GoodsActivity::class.java)
        goods.intent = goodsI
        goods.setIcon(R.drawable.goods)
        goods.setTitle(R.string.goods)
        menu[R.drawable.goods.toString()] = goods

        val clients = DrariLixMenuItem()
        val clientsI = Intent()
        clientsI.setClass(Globals.context, ClientsActivity::class.java)
        clients.intent = clientsI
        clients.setIcon(R.drawable.clients)
        clients.setTitle(R.string.clients)
        menu[R.drawable.clients.toString()] = clients

        val journal = DrariLixMenuItem()
        val journalI = Intent()
        journalI.setClass(Globals.context, JournalActivity::class.java)
        journal.intent = journalI
        journal.setIcon(R.drawable.journal_doc)
        journal.setTitle(R.string.journal)
        menu[R.drawable.journal_doc.toString()] = journal

        val archive = DrariLixMenuItem()
        val archiveI = Intent()
        // The archive entry opens the document reasons list with isSelectable set to false, so the
        // list is opened for viewing rather than for picking a value.
        archiveI.setClass(Globals.context, DocReasonsActivity55::class.java)
        archiveI.putExtra("isSelectable", false)
        archive.intent = archiveI
        archive.setIcon(R.drawable.doc_reasons)
        archive.setTitle(R.string.archive)
        menu[R.drawable.doc_reasons.toString()] = archive

        val journalMsg = DrariLixMenuItem()
        val journalMsgI = Intent()
        journalMsgI.setClass(Globals.context, MessageListActivity::class.java)
        journalMsg.intent = journalMsgI
        journalMsg.setIcon(R.drawable.journal_msg)
        journalMsg.setTitle(R.string.messages)
        menu[R.drawable.journal_msg.toString()] = journalMsg

        val calendar = DrariLixMenuItem()
        val calendarI = Intent()
        calendarI.setClass(Globals.context, CalendarActivity::class.java)
        calendar.intent = calendarI
        calendar.setIcon(R.drawable.calender)
        calendar.setTitle(R.string.calendar)
        menu[R.drawable.calender.toString()] = calendar

        val report = DrariLixMenuItem()
        val reportI = Intent()
        reportI.setClass(Globals.context, ReportViewer::class.java)
        report.intent = reportI
        report.setIcon(R.drawable.report)
        report.setTitle(R.string.reports)
        menu[R.drawable.report.toString()] = report

        val route = DrariLixMenuItem()
        val routeI = Intent()
        routeI.setClass(Globals.context, RouteActivity::class.java)
        route.intent = routeI
        route.setIcon(R.drawable.osm_logo)
        route.setTitle(R.string.route)
        menu[R.drawable.osm_logo.toString()] = route

        // getReferencesIntent runs now and receives the map as it stands at this point. Entries
        // added further down, such as data exchange, settings and the support items, are not yet
        // in it.
        val ref = DrariLixMenuItem()
        ref.intent = getReferencesIntent(menu)
        ref.setIcon(R.drawable.references)
        ref.setTitle(R.string.references)
        menu[R.drawable.references.toString()] = ref

        // Full load, update, document sending, photo loading, photo sending and application update
        // all open DataExchangeActivity. Only the intent action string differs between them, so
        // that string selects the operation.
        val fullLoad = DrariLixMenuItem()
        val fullLoadI = Intent()
        fullLoadI.setClass(Globals.context, DataExchangeActivity::class.java)
        fullLoadI.action = "FullLoad"
        fullLoad.intent = fullLoadI
        fullLoad.setIcon(R.drawable.data_into)
        fullLoad.setTitle(R.string.fullLoad)
        menu[R.drawable.data_into.toString()] = fullLoad

        val refresh = DrariLixMenuItem()
        val refreshI = Intent()
        refreshI.setClass(Globals.context, DataExchangeActivity::class.java)
        refreshI.action = "Update"
        refresh.intent = refreshI
        refresh.setIcon(R.drawable.data_refresh)
        refresh.setTitle(R.string.updateData)
        menu[R.drawable.data_refresh.toString()] = refresh

        val fullLoadHist = DrariLixMenuItem()
        val fullLoadHistI = Intent()
        // The history and plan load first opens the client list in "Multiselect" mode and passes
        // the inherited loadHistPlanReceiver as the ResultReceiver extra. The selection is
        // delivered through that receiver.
        fullLoadHistI.setClass(Globals.context, ClientsActivity::class.java)
        fullLoadHistI.action = "Multiselect"
        fullLoadHistI.putExtra("ResultReceiver", loadHistPlanReceiver)
        fullLoadHist.intent = fullLoadHistI
        fullLoadHist.setIcon(R.drawable.data_history)
        fullLoadHist.setTitle(R.string.loadHistoryPlan)
        menu[R.drawable.data_history.toString()] = fullLoadHist

        val sendDoc = DrariLixMenuItem()
        val sendDocI = Intent()
        sendDocI.setClass(Globals.context, DataExchangeActivity::class.java)
        sendDocI.action = "SendDocs"
        sendDoc.intent = sendDocI
        sendDoc.setIcon(R.drawable.data_out)
        sendDoc.setTitle(R.string.sendDocs)
        menu[R.drawable.data_out.toString()] = sendDoc

        val loadPhotos = DrariLixMenuItem()
        val loadPhotosI = Intent()
        loadPhotosI.setClass(Globals.context, DataExchangeActivity::class.java)
        loadPhotosI.action = "LoadPhotos"
        loadPhotos.intent = loadPhotosI
        loadPhotos.setIcon(R.drawable.data_photo_load)
        loadPhotos.setTitle(R.string.loadPhotos)
        menu[R.drawable.data_photo_load.toString()] = loadPhotos

        val sendPhotos = DrariLixMenuItem()
        val sendPhotosI = Intent()
        sendPhotosI.setClass(Globals.context, DataExchangeActivity::class.java)
        sendPhotosI.action = "SendPhotos"
        sendPhotos.intent = sendPhotosI
        sendPhotos.setIcon(R.drawable.data_photo)
        sendPhotos.setTitle(R.string.sendPhotos)
        menu[R.drawable.data_photo.toString()] = sendPhotos

        val dbSettings = DrariLixMenuItem()
        val dbSettingsI = Intent()
        dbSettingsI.setClass(Globals.context, DatabasesSettingsActivity::class.java)
        dbSettings.intent = dbSettingsI
        dbSettings.setIcon(R.drawable.setup_db)
        dbSettings.setTitle(R.string.databases)
        menu[R.drawable.setup_db.toString()] = dbSettings

        val prn = DrariLixMenuItem()
        val prnI = Intent()
        prnI.setClass(Globals.context, PrinterSettingsActivity::class.java)
        // The printer, cash register, barcode scanner and licensing entries pass PasswordProtected
        // as true. How that flag is applied is left to each target activity.
        prnI.putExtra(
            "PasswordProtected",
            true
        )
        prn.intent = prnI
        prn.setIcon(R.drawable.setup_printer)
        prn.setTitle(R.string.printer)
        menu[R.drawable.setup_printer.toString()] = prn

        // This cash register entry opens the driver settings. The fiscal operation entry below has
        // the same title but a separate key, fr_oper.
        val fiscal = DrariLixMenuItem()
        val fiscalI = Intent()
        fiscalI.setClass(Globals.context, FRSettingsActivity::class.java)
        fiscalI.putExtra(
            "PasswordProtected",
            true
        )
        fiscal.intent = fiscalI
        fiscal.setIcon(R.drawable.setup_fr)
        fiscal.setTitle(R.string.cashRegister)
        menu[R.drawable.setup_fr.toString()] = fiscal

        // The fiscal operation entry needs agent, locale and currency data from the current
        // database. These are read once, while the map is built, so changes made later only show
        // up after prepareMenu runs again.
        if (Globals.CurrentDatabase != null) {
            val fiscalOper = DrariLixMenuItem()
            val fiscalOperI = Intent()

            // Wraps the application context and the current database into the context type that
            // DBManager and the locale and currency lookups accept.
            val context = DrariLixContext(
                Globals.context,
                Globals.CurrentDatabase!!,
                Globals.CurrentDatabase!!.Database
            )
            fiscalOperI.putExtra("AgentName", DBManager.getAgentName(context))
            // The locale is passed as a BCP 47 language tag and the currency as its ISO 4217 code,
            // so only strings go into the intent.
            fiscalOperI.putExtra("Locale", context.locale.toLanguageTag())
            fiscalOperI.putExtra("Currency", context.currency.currencyCode)
            fiscalOperI.setClass(Globals.context, FROperationActivity::class.java)
            fiscalOper.intent = fiscalOperI
            fiscalOper.setIcon(R.drawable.fr_oper)
            fiscalOper.setTitle(R.string.cashRegister)
            menu[R.drawable.fr_oper.toString()] = fiscalOper
        }

        val barcode = DrariLixMenuItem()
        val barcodeI = Intent()
        barcodeI.setClass(Globals.context, ExternalBarcodeScannerSettingsActivity::class.java)
        barcodeI.putExtra("PasswordProtected", true)
        barcode.intent = barcodeI
        barcode.setIcon(R.drawable.scanner_barcode)
        barcode.setTitle(R.string.barcodeScanner)
        menu[R.drawable.scanner_barcode.toString()] = barcode

        val license = DrariLixMenuItem()
        val licenseI = Intent()
        licenseI.setClass(Globals.context, DeviceIdActivity::class.java)
        licenseI.putExtra("PasswordProtected", true)
        license.intent = licenseI
        license.setIcon(R.drawable.deviceid)
        license.setTitle(R.string.licensing)
        menu[R.drawable.deviceid.toString()] = license

        val info = DrariLixMenuItem()
        val infoI = Intent()
        infoI.setClass(Globals.context, InfoSettingsActivity::class.java)
        info.intent = infoI
        info.setIcon(R.drawable.info)
        info.setTitle(R.string.about)
        menu[R.drawable.info.toString()] = info

        val colors = DrariLixMenuItem()
        val colorsI = Intent()
        colorsI.setClass(Globals.context, ColorsActivity::class.java)
        colors.intent = colorsI
        colors.setIcon(R.drawable.colors)
        colors.setTitle(R.string.appearance)
        menu[R.drawable.colors.toString()] = colors

        val updateApplication = DrariLixMenuItem()
        val updateApplicationI = Intent()
        updateApplicationI.setClass(Globals.context, DataExchangeActivity::class.java)
        updateApplicationI.action = "UpdateApplication"
        updateApplication.intent = updateApplicationI
        updateApplication.setIcon(R.drawable.software_update)
        updateApplication.setTitle(R.string.updateApplication)
        menu[R.drawable.software_update.toString()] = updateApplication

        val connectAccountingSystem = DrariLixMenuItem()
        val connectAccountingSystemI = Intent()
        connectAccountingSystemI.setClass(
            Globals.context,
            ConnectAccSystemActivity::class.java
        )
        connectAccountingSystem.intent = connectAccountingSystemI
        connectAccountingSystem.setIcon(R.drawable.connect)
        connectAccountingSystem.setTitle(R.string.connectAccSystem)
        menu[R.drawable.connect.toString()] = connectAccountingSystem

        val systemSettings = DrariLixMenuItem()
        // The intent uses the platform settings action and no component class, so the system
        // resolves it and the device settings screen opens.
        val systemSettingsI = Intent(Settings.ACTION_SETTINGS)
        systemSettings.intent = systemSettingsI
        systemSettings.setIcon(android.R.drawable.ic_menu_preferences)
        systemSettings.setTitle(R.string.systemSettings)
        // This entry and the dialer entry below use fixed string keys rather than an R.drawable id
        // from this app. Any lookup of them must use the same literal.
        menu["17301577"] = systemSettings

        val phoneDialSettings = DrariLixMenuItem()
        // ACTION_DIAL with no data opens the dialer with an empty number.
        val phoneDialSettingsI = Intent(Intent.ACTION_DIAL)
        phoneDialSettings.intent = phoneDialSettingsI
        phoneDialSettings.setIcon(android.R.drawable.ic_menu_call)
        phoneDialSettings.setTitle(R.string.phone)
        menu["17301558"] = phoneDialSettings

        val dataExchange = DrariLixMenuItem()
        // The data exchange entry has no intent. Its click listener opens a MenuDialog instead and
        // returns true to mark the click as handled. getDataExchangeItems(menu) runs at click
        // time, when the map already holds every entry added after this one.
        dataExchange.setOnMenuItemClickListener {
            val dialog = MenuDialog(context, context.getString(R.string.dataExchange), getDataExchangeItems(menu))
            dialog.show()
            true
        }
        dataExchange.setIcon(R.drawable.data)
        dataExchange.setTitle(R.string.dataExchange)
        menu[R.drawable.data.toString()] = dataExchange

        val externalDevices = DrariLixMenuItem()
        // Called after the printer, cash register, fiscal operation and barcode scanner entries
        // are already in the map, so the helper can read them.
        externalDevices.intent = getExternalDeviceSettingsIntent(menu)
        externalDevices.setIcon(R.drawable.external_devices)
        externalDevices.setTitle(R.string.externalDevices)
        menu[R.drawable.external_devices.toString()] = externalDevices

        val settings = DrariLixMenuItem()
        settings.intent = getSettingsIntent()
        settings.setIcon(R.drawable.settings)
        settings.setTitle(R.string.settings)
        menu[R.drawable.settings.toString()] = settings

        // The support builder returns a pair whose halves may each be null. The mobic and help
        // keys are added only when present, which is why later code reads them with ?.let instead
        // of !!.
        val (mobicMenu, helpMenu) = createSupportMenuItems()
        if (mobicMenu != null) {
            menu[R.drawable.mobic.toString()] = mobicMenu
        }

        if (helpMenu != null) {
            menu[R.drawable.help.toString()] = helpMenu
        }

        return menu
    }

    /**
     * Builds the "other" section in a fixed order: messages and reports, then calendar and route
     * if the user settings show them, then help, the fiscal operation entry, info and mobic. With
     * no database only info and, if present, mobic are returned.
     */
    override fun getOtherItems(menu: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val items: MutableList<DrariLixMenuItem> = ArrayList()
        if (Globals.CurrentDatabase != null) {
            items.add(menu[R.drawable.journal_msg.toString()]!!)
            items.add(menu[R.drawable.report.toString()]!!)
            val db = Globals.CurrentDatabase!!.Database
            if (UserSettings.isCalenderShow(db)) {
                items.add(menu[R.drawable.calender.toString()]!!)
            }
            if (UserSettings.isRouteShow(db)) {
                items.add(menu[R.drawable.osm_logo.toString()]!!)
            }

            menu[R.drawable.help.toString()]?.let {
                items.add(it)
            }

            // The fiscal operation entry is listed only when a fiscal driver is configured. When a
            // database is set, prepareMenu added its key, so !! finds it.
            val settings = PrintAppPreferences(context, false)
            if (settings.getFRDriver(context) != null) {
                items.add(menu[R.drawable.fr_oper.toString()]!!)
            }
        }

        items.add(menu[R.drawable.info.toString()]!!)
        menu[R.drawable.mobic.toString()]?.let {
            items.add(it)
        }
        return items.toTypedArray()
    }

    /**
     * Builds the trade section. Each document entry is added only when its user setting is on, and
     * the result keeps the order of these checks. References, document journal, messages and
     * reports are always appended, and calendar and route depend on their display settings.
     */
    override fun getTradeItems(menu: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val options: MutableList<DrariLixMenuItem> = ArrayList()
        val db = Globals.CurrentDatabase
        if (db != null) {
            val dbHandler = db.Database
            // Each UserSettings flag is read from the current database's handle, so switching
            // databases can change which documents are offered.
            if (UserSettings.isOrderEnabled(dbHandler)) { //Заявка
                options.add(menu[R.drawable.doc_zayavka.toString()]!!)
            }
            if (UserSettings.isSaleEnabled(dbHandler)) { //Продажа
                options.add(menu[R.drawable.doc_prodaja.toString()]!!)
            }
            if (UserSettings.isBuyEnabled(dbHandler)) { //Покупка
                options.add(menu[R.drawable.doc_pokupka.toString()]!!)
            }
            if (UserSettings.isPKOEnabled(dbHandler)) { //ПКО
                options.add(menu[R.drawable.doc_pko.toString()]!!)
            }
            if (UserSettings.isAnketaEnabled(dbHandler)) { //Анкета
                options.add(menu[R.drawable.doc_ankets.toString()]!!)
            }
            if (UserSettings.isInventoryEnabled(dbHandler)) { //Инвентаризация
                options.add(menu[R.drawable.doc_inventory.toString()]!!)
            }
            if (UserSettings.isNewClientEnabled(dbHandler)) { //Новый клиент
                options.add(menu[R.drawable.new_client.toString()]!!)
            }
            if (UserSettings.isMovementEnabled(dbHandler)) { //Перемещение
                options.add(menu[R.drawable.doc_movement.toString()]!!)
            }
            // Load and unload need van selling to be on and a default storage that is not null and
            // not empty. For example, with van selling on and a default storage of "", enLoad
            // stays false and both entries are left out even when isLoadEnabled and
            // isUnloadEnabled return true.
            var enLoad = false
            if (UserSettings.isVanSelling(dbHandler) &&
                UserSettings.getDefaultStorage(db, dbHandler) != null &&
                (UserSettings.getDefaultStorage(db, dbHandler)?.isNotEmpty() ?: false)
            ) {
                enLoad = true
            }
            if (UserSettings.isLoadEnabled(dbHandler) && enLoad) { //Погрузка
                options.add(menu[R.drawable.doc_load.toString()]!!)
            }
            if (UserSettings.isUnloadEnabled(dbHandler) && enLoad) { //Разгрузка
                options.add(menu[R.drawable.doc_unload.toString()]!!)
            }
            if (UserSettings.isArchivEnabled(dbHandler)) { //Архив
                options.add(menu[R.drawable.doc_reasons.toString()]!!)
            }
        }

        options.add(menu[R.drawable.references.toString()]!!) //Справочники
        options.add(menu[R.drawable.journal_doc.toString()]!!) //Журнал документов
        options.add(menu[R.drawable.journal_msg.toString()]!!) //Журнал сообщений
        options.add(menu[R.drawable.report.toString()]!!) //Отчёты
        if (db != null) {
            if (UserSettings.isCalenderShow(db.Database)) {
                options.add(menu[R.drawable.calender.toString()]!!) //Календарь
            }
        }
        if (db != null) {
            if (UserSettings.isRouteShow(db.Database)) {
                options.add(menu[R.drawable.osm_logo.toString()]!!) //Маршруты
            }
        }

        val settings = PrintAppPreferences(context, false)
        // The cash register operation item is added only when a fiscal driver is configured. Its
        // key exists only when prepareMenu ran with a current database, so it is looked up
        // without !!.
        if (settings.getFRDriver(context) != null) {
            menu[R.drawable.fr_oper.toString()]?.let {
                options.add(it)
            }
        }

        return options.toTypedArray()
    }

    /**
     * Builds the documents section. It returns an empty array when there is no database or its
     * handle is null. Unlike the trade section it has no new client entry, it puts the document
     * journal between unload and archive, and it always ends with the data exchange entry.
     */
    override fun getDocItems(menu: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val options: MutableList<DrariLixMenuItem> = ArrayList()
        val db = Globals.CurrentDatabase
        if (db != null) {
            val dbHandler = db.Database
            if (dbHandler != null) {
                if (UserSettings.isOrderEnabled(dbHandler)) { //Заявка
                    options.add(menu[R.drawable.doc_zayavka.toString()]!!)
                }
                if (UserSettings.isSaleEnabled(dbHandler)) { //Продажа
                    options.add(menu[R.drawable.doc_prodaja.toString()]!!)
                }
                if (UserSettings.isBuyEnabled(dbHandler)) { //Покупка
                    options.add(menu[R.drawable.doc_pokupka.toString()]!!)
                }
                if (UserSettings.isPKOEnabled(dbHandler)) { //ПКО
                    options.add(menu[R.drawable.doc_pko.toString()]!!)
                }
                if (UserSettings.isAnketaEnabled(dbHandler)) { //Анкета
                    options.add(menu[R.drawable.doc_ankets.toString()]!!)
                }
                if (UserSettings.isInventoryEnabled(dbHandler)) { //Инвентаризация
                    options.add(menu[R.drawable.doc_inventory.toString()]!!)
                }
                if (UserSettings.isMovementEnabled(dbHandler)) { //Перемещение
                    options.add(menu[R.drawable.doc_movement.toString()]!!)
                }
                var enLoad = false
                // Uses the same van selling and default storage condition as getTradeItems and
                // updateAlert. A change to the rule has to be made in all three places to keep the
                // sections consistent with the enabled flags.
                if (UserSettings.isVanSelling(dbHandler) && UserSettings.getDefaultStorage(db, dbHandler) != null && (UserSettings.getDefaultStorage(db, dbHandler)
                        ?.isNotEmpty() ?: false)
                ) {
                    enLoad = true
                }
                if (UserSettings.isLoadEnabled(dbHandler) && enLoad) { //Погрузка
                    options.add(menu[R.drawable.doc_load.toString()]!!)
                }
                if (UserSettings.isUnloadEnabled(dbHandler) && enLoad) { //Разгрузка
                    options.add(menu[R.drawable.doc_unload.toString()]!!)
                }
                options.add(menu[R.drawable.journal_doc.toString()]!!)
                if (UserSettings.isArchivEnabled(dbHandler)) { //Архив
                    options.add(menu[R.drawable.doc_reasons.toString()]!!)
                }

                options.add(menu[R.drawable.data.toString()]!!)
            }
        }
        return options.toTypedArray()
    }

    /**
     * Lists clients, new client and goods, each behind its own setting, in that order. The result
     * is empty when no database is selected.
     */
    override fun getRefItems(menu: Map<String, DrariLixMenuItem>): Array<DrariLixMenuItem> {
        val references: MutableList<DrariLixMenuItem> = ArrayList()
        val db = Globals.CurrentDatabase
        if (db != null) {
            val dbHandler = db.Database
            if (UserSettings.isClientsRefEnabled(dbHandler)) {
                //клиенты
                references.add(menu[R.drawable.clients.toString()]!!)
            }
            if (UserSettings.isNewClientEnabled(dbHandler)) {
                //Новый клиент
                references.add(menu[R.drawable.new_client.toString()]!!)
            }
            if (UserSettings.isGoodsRefEnabled(dbHandler)) {
                //номенклатура
                references.add(menu[R.drawable.goods.toString()]!!)
            }
        }
        return references.toTypedArray()
    }

    /**
     * Starts from the parent's state and then sets the enabled flags of the movement, load and
     * unload entries. With no database all three are turned off and no alert is added here.
     */
    override fun updateAlert(newState: MainFormState): MainFormState {
        val state = super.updateAlert(newState)

        var db: DatabaseParams? = Globals.CurrentDatabase
        if (db == null) {
            MainForm.setMenuItemEnabled(state.menuItems, R.drawable.doc_movement, false)
            MainForm.setMenuItemEnabled(state.menuItems, R.drawable.doc_load, false)
            MainForm.setMenuItemEnabled(state.menuItems, R.drawable.doc_unload, false)
            return state
        }

        // Подготавливаем текующую дату
        val curr = Calendar.getInstance()
        // The current time is cut to midnight so that only calendar days are compared with the
        // last load date.
        curr[Calendar.HOUR_OF_DAY] = 0
        curr[Calendar.MINUTE] = 0
        curr[Calendar.SECOND] = 0
        curr[Calendar.MILLISECOND] = 0

        // Проверяем дату последней полной выгрузки
        val last: Calendar = Calendar.getInstance()
        // The last full load date of the selected database is used. It is also cut to midnight
        // below, so the time of day of the load does not matter.
        last.time = db.lastLoadDate
        // Дата загрузки не задана или некорректна
        var enable = !(last.isSet(Calendar.YEAR) && last[Calendar.YEAR] >= 2000)
        last[Calendar.HOUR_OF_DAY] = 0
        last[Calendar.MINUTE] = 0
        last[Calendar.SECOND] = 0
        last[Calendar.MILLISECOND] = 0

        // Если отключен параметр "Каждодневная выгрузка", то предупреждение не показыаем
        enable = enable or (db.everydayFullLoad && curr
                .timeInMillis - last.timeInMillis >= 24 * 3600 * 1000)

        // Here "enable" means the warning applies: a true value turns the three items off and asks
        // for the full load. A false value lets the user settings decide.
        if (enable) {
            // The three entries are turned off with !!, so prepareMenu must have created them,
            // which it does only when a database is set. That holds here because the null case
            // returned earlier.
            state.menuItems[R.drawable.doc_movement.toString()]!!.isEnabled = false
            state.menuItems[R.drawable.doc_load.toString()]!!.isEnabled = false
            state.menuItems[R.drawable.doc_unload.toString()]!!.isEnabled = false
            // An alert already set by the parent is kept. The full load message is added only when
            // there is none, and the flags set above are in place before the state is copied.
            if (state.alert == null) return state.copy(alert = context.getString(R.string.msgMustFullLoad))
        } else {
            var enLoad = false
            val dbHandler = db.Database

            // Without the warning the flags follow the user settings. Load and unload also need
            // the van selling and default storage condition that the section getters apply.
            state.menuItems[R.drawable.doc_movement.toString()]!!.isEnabled = UserSettings.isMovementEnabled(dbHandler)

            if (UserSettings.isVanSelling(dbHandler) && UserSettings.getDefaultStorage(db, dbHandler) != null && (UserSettings.getDefaultStorage(db, dbHandler)
                    ?.isNotEmpty() ?: false)
            ) {
                enLoad = true
            }

            state.menuItems[R.drawable.doc_load.toString()]!!.isEnabled = enLoad && UserSettings.isLoadEnabled(dbHandler)
            state.menuItems[R.drawable.doc_unload.toString()]!!.isEnabled = enLoad && UserSettings.isUnloadEnabled(dbHandler)
        }

        return state
    }

    /**
     * Creates a report document for the task unless one already exists, and then asks
     * UpdateManager to send documents. It uses !! on Globals.CurrentDatabase, so it must be called
     * only when a database is selected.
     */
    override fun createTaskReport(task: Task, report: String?) {


        // This local context wraps the inherited context together with the current database. It
        // hides the member from here on, so the member is reached later only as this.context.
        val context = DrariLixContext(context, Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database)

        // The left join with the IS NULL filter keeps a task row only when no TaskReports row
        // points to it. Repeated calls for the same task therefore create no more documents once a
        // report is saved. The task date is matched against the full date and time string.
        val c = Globals.CurrentDatabase!!.Database.rawQuery(
            " "
                    + "\n SELECT TASKS.ID "
                    + "\n FROM TASKS "
                    + "\n   LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID "
                    + "\n WHERE TASKS.ID=?1"
                    + "\n   AND TASKS.Date=?2"
                    + "\n   AND TaskReports.ID IS NULL",
            arrayOf(task.id, Formatter.DateTimeToServerString(task.datetime))
        )
        while (c.moveToNext()) {
            // The task object is loaded with the date-only server string, while the query above
            // matched the date and time string.
            val taskRep =
                ru.drarilix.multiversion.dbobjects.Task.load(
                    context,
                    c.getString(0),
                    Formatter.DateToServerString(task.datetime)
                )
            // Void tasks and tasks that require a photo get no automatic report here.
            if (taskRep.isVoid || taskRep.photoRequired) {
                continue
            }

            val document = TaskReportDocument(context)
            document.New()
            // The report date is the current moment. Client, color and end date come from the task
            // passed in, and sent is false, so the document counts as not yet sent.
            document.date = Calendar.getInstance().time
            document.Client = task.client
            document.Color = task.color
            document.EndDate = task.endDate
            document.Report = report
            document.sent = false
            val statuses = this.context.resources.getStringArray(R.array.task_report_statuses)
            // The status is the second entry of the task_report_statuses array. Changing the order
            // of that array changes the status written here.
            document.Status = statuses[1]
            document.Task = taskRep
            // Save is called with true for each new document inside the cursor loop. The cursor is
            // closed only after the loop ends.
            document.Save(true)
        }

        c.close()
        // Runs after the cursor is closed, even when no document was created.
        UpdateManager.getInstance().documentSendUpdate()
    }
}
