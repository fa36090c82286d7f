/*
 * Shows one client, loaded by the "ClientId" extra from the current database, and lets the user
 * dial, open a map, or store the agent's position as the client's coordinates. onCreate builds the
 * database context, loads the client, inflates layoutId, sets up the tabs, and then show() fills
 * every part of the card. Each part looks up its views by id and is skipped when the layout lacks
 * them, so a layout that omits a view just loses that part. setText hides any field that has no
 * text. Coordinates of exactly 0,0 are treated as "none" in the display, map and capture code.
 */
package ru.pelsatro.dbwidgets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import java.util.concurrent.TimeUnit
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Contract
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

/**
 * The card of a client (extra "ClientId"), layout client_54: contacts (names, addresses, phones,
 * requisites, comment, photos, messages), finance (debt, contracts and the basis documents with
 * their debts) and the route days. From the card the client is called, shown on a map, and the
 * agent's position is written as the client's coordinates.
 */
open class ClientActivity : DrariLixMaterialActivity() {

    /**
     * contextDrariLix and client are assigned in onCreate before any view code runs. When no
     * database is open, neither is ever assigned.
     */
    protected lateinit var contextDrariLix: DrariLixContext
    protected lateinit var client: Client

    /** The layout of the card. */
    protected open val layoutId: Int = ru.pelsatro.R.layout.client_54

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a current database, the activity finishes before setContentView, so nothing
        // below runs.
        val dbParams = Globals.CurrentDatabase
        if (dbParams == null) {
            finish()
            return
        }
        contextDrariLix = DrariLixContext(this, dbParams, dbParams.Database!!)
        client = Client.load(contextDrariLix, intent.getStringExtra("ClientId") ?: "")
        setContentView(layoutId)
        setActionBarTitle(client.Descr)
        setupTabs()
        show()
        findViewById<View>(ru.pelsatro.R.id.buttonDial)?.setOnClickListener { dial() }
        findViewById<View>(ru.pelsatro.R.id.buttonShowOnMap)?.setOnClickListener { showOnMap() }
        findViewById<View>(ru.pelsatro.R.id.buttonTakeCoordinates)?.setOnClickListener { takeCoordinates() }
    }

    /**
     * When a TabHost is looked up by id, setup() must be called before addTab. Each tab shows a
     * view that already exists in the layout.
     */
    private fun setupTabs() {
        val tabs = findViewById<TabHost>(ru.pelsatro.R.id.tabhost) ?: return
        tabs.setup()
        tabs.addTab(tabs.newTabSpec("tabContacts").setIndicator(getString(R.string.contacts)).setContent(ru.pelsatro.R.id.viewContacts))
        tabs.addTab(tabs.newTabSpec("tabFinance").setIndicator(getString(R.string.finance)).setContent(ru.pelsatro.R.id.viewFinance))
        tabs.addTab(tabs.newTabSpec("tabRoute").setIndicator(getString(R.string.route)).setContent(ru.pelsatro.R.id.viewRoute))
    }

    /**
     * Null or empty text makes the view GONE, so labels for missing data disappear. An id missing
     * from the layout is ignored.
     */
    protected fun setText(id: Int, text: CharSequence?) {
        findViewById<TextView>(id)?.apply {
            this.text = text ?: ""
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Shows the client. */
    protected open fun show() {
        setText(ru.pelsatro.R.id.textFullName1, client.Descr)
        // When the official name equals Descr, null is passed and the second name line is hidden.
        setText(ru.pelsatro.R.id.textFullName2, client.officialName.takeIf { it != client.Descr })
        setText(ru.pelsatro.R.id.textAddress, client.address)
        setText(ru.pelsatro.R.id.textOfficialAddress, client.officialAddress)
        setText(ru.pelsatro.R.id.textPhones, client.phone)
        setText(ru.pelsatro.R.id.textINN, client.inn)
        setText(ru.pelsatro.R.id.textKPP, client.kpp)
        setText(ru.pelsatro.R.id.textOKPO, client.okpo)
        setText(ru.pelsatro.R.id.textPaymentReq, client.paymentReq)
        setText(ru.pelsatro.R.id.textComment, client.comment)
        setText(ru.pelsatro.R.id.textLongDescr, client.longDescr)
        // The debt is stored as HTML markup and is shown as styled text.
        setText(ru.pelsatro.R.id.textDebt, HtmlCompat.fromHtml(client.debt, HtmlCompat.FROM_HTML_MODE_COMPACT))
        showCoordinates()
        findViewById<CarouselPhotosWidget>(ru.pelsatro.R.id.widgetPhotos)?.apply {
            set(client)
            // A photo taken or deleted here is written at once, as the line editor does it.
            setOnSelectedListener { save() }
        }
        showMessages()
        showContracts()
        showDocuments()
        showRoute()
    }

    private fun showCoordinates() {
        // Only the exact pair 0.0, 0.0 counts as "no coordinates". In that case both fields are
        // hidden.
        val has = client.latitude != 0.0 || client.longitude != 0.0
        setText(ru.pelsatro.R.id.textLatitude, if (has) client.latitude.toString() else null)
        setText(ru.pelsatro.R.id.textLongitude, if (has) client.longitude.toString() else null)
    }

    private fun showMessages() {
        val layout = findViewById<LinearLayout>(ru.pelsatro.R.id.layoutMessages) ?: return
        // The list is cleared first, so calling show() again does not duplicate the messages.
        layout.removeAllViews()
        contextDrariLix.db.rawQuery(
            "SELECT Author, Body FROM Messages WHERE TableID=? AND ObjectID=?",
            arrayOf(Client.TABLE_ID.toString(), client.Id)
        ).use { c ->
            while (c.moveToNext()) {
                val text = TextView(this)
                // A null author or body becomes an empty string, and vertical-tab characters in
                // the body become line breaks.
                text.text = (c.getString(0) ?: "") + ": " + (c.getString(1) ?: "").replace("\u000B", "\n")
                layout.addView(text)
            }
        }
        setText(ru.pelsatro.R.id.textMessagesHeader, if (layout.childCount > 0) getString(R.string.messages) else null)
    }

    /**
     * Each cell becomes a TextView with 16 px of right padding, and the row spans the table's
     * width.
     */
    private fun addRow(table: TableLayout, vararg cells: String) {
        val row = TableRow(this)
        for (cell in cells) {
            val text = TextView(this)
            text.text = cell
            text.setPadding(0, 0, 16, 0)
            row.addView(text)
        }
        table.addView(row, TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun showContracts() {
        val table = findViewById<TableLayout>(ru.pelsatro.R.id.tableContracts) ?: return
        table.removeAllViews()
        contextDrariLix.db.rawQuery("SELECT DESCR, Debt FROM Contracts WHERE Client=?", arrayOf(client.Id)).use { c ->
            while (c.moveToNext())
                // The contract debt is HTML. toString() keeps only its plain text for the cell.
                addRow(table, c.getString(0) ?: "", HtmlCompat.fromHtml(c.getString(1) ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT).toString())
        }
    }

    private fun showDocuments() {
        val table = findViewById<TableLayout>(ru.pelsatro.R.id.tableDocuments) ?: return
        table.removeAllViews()
        // The table is chosen by DocReason.isTable67. Distinct TableIDs are collected for this
        // client, and the basis documents of each are fetched with the contract and firm loaded
        // for empty ids.
        val reasons = try {
            val tables = HashSet<Int>()
            val name = if (ru.drarilix.multiversion.dbobjects.DocReason.isTable67(contextDrariLix.db)) "DocReasons67" else "DocReasons"
            contextDrariLix.db.rawQuery("SELECT DISTINCT TableID FROM $name WHERE Client=?", arrayOf(client.Id)).use { c ->
                while (c.moveToNext()) tables.add(c.getInt(0))
            }
            tables.flatMap {
                DocReasons.getAll(contextDrariLix, it, null, client, Contract.load(contextDrariLix, "", "", ""), Firm.load(contextDrariLix, ""), 0)
            }
        } catch (e: Exception) {
            Log.logError(e)
            emptyList()
        }
        for (reason in reasons)
            // The columns are description, sum and debt.
            addRow(table, reason.Descr, Formatter.formatSum(resources, reason.sum, true, false), Formatter.formatSum(resources, reason.debt, true, false))
    }

    private fun showRoute() {
        val view = findViewById<ViewGroup>(ru.pelsatro.R.id.viewRoute) ?: return
        // The weekdays array has an empty entry at index 0, then Sunday at 1 through Saturday at
        // 7.
        val names = java.text.DateFormatSymbols.getInstance().weekdays
        val text = StringBuilder()
        contextDrariLix.db.rawQuery("SELECT WeekDay, Sequence FROM Routes WHERE Client=? ORDER BY WeekDay", arrayOf(client.Id)).use { c ->
            while (c.moveToNext()) {
                // WeekDay 1 is Monday ... 7 is Sunday; DateFormatSymbols counts from Sunday = 1.
                val weekDay = c.getInt(0)
                // WeekDay 1 gives 1 % 7 + 1 = 2, which is Monday. WeekDay 7 gives 0 + 1 = 1, which
                // is Sunday. An index the array lacks falls back to the number itself.
                val name = names.getOrNull(weekDay % 7 + 1) ?: weekDay.toString()
                if (text.isNotEmpty()) text.append('\n')
                // Each line reads, for example, "Monday - 3". Days come in WeekDay order.
                text.append(name).append(" - ").append(c.getInt(1))
            }
        }
        if (text.isNotEmpty()) {
            val routeText = TextView(this)
            routeText.text = text
            view.addView(routeText)
        }
    }

    private fun dial() {
        // The first non-empty entry is taken from a list split by commas or semicolons. For
        // example, " , 123; 456" yields "123".
        val phone = client.phone.split(',', ';').map { it.trim() }.firstOrNull { it.isNotEmpty() }
        if (phone == null) {
            Log.alertError(this, R.string.msgClientHasNoPhone)
            return
        }
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call. The number is URI-encoded.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))))
        } catch (e: Exception) {
            Log.alertError(this, e)
        }
    }

    private fun showOnMap() {
        if (client.latitude == 0.0 && client.longitude == 0.0) {
            Log.alertError(this, R.string.msgNoLocation)
            return
        }
        val point = "${client.latitude},${client.longitude}"
        try {
            // For example, this builds "geo:55.7,37.6?q=55.7,37.6(Name)", which asks the map app
            // for a pin labelled with the encoded client name.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$point?q=$point(" + Uri.encode(client.Descr) + ")")))
        } catch (e: Exception) {
            Log.alertError(this, e)
        }
    }

    /**
     * Writes the agent's position (a fix not older than five minutes) as the client's coordinates;
     * existing coordinates are replaced only when the settings allow it.
     */
    private fun takeCoordinates() {
        if ((client.latitude != 0.0 || client.longitude != 0.0) && !UserSettings.isGetClientCoordinatesEnabled(contextDrariLix.db)) {
            val builder = AlertDialogBuilder(this)
            builder.setTitle(R.string.error)
            builder.setMessage(R.string.msgClientCoordinatesExists)
            builder.show()
            return
        }
        // The last fix must be no older than five minutes, measured against the current wall-clock
        // time.
        val location = GPSService.getLocationLastUsed()
        if (location == null || System.currentTimeMillis() - GPSService.getTimeLastUsed() > TimeUnit.MINUTES.toMillis(5)) {
            Log.alertError(this, R.string.msgNoGpsSignal)
            return
        }
        // INSERT OR REPLACE keeps one row per client, keyed by idPhotoOwner.
        contextDrariLix.db.execSQL(
            "INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES(?,?,?)",
            arrayOf<Any>(client.idPhotoOwner, location.latitude, location.longitude)
        )
        // The in-memory client is updated, so the display and a later map request use the new
        // point without reloading.
        client.latitude = location.latitude
        client.longitude = location.longitude
        showCoordinates()
        Toast.makeText(this, R.string.msgClientCoordinatesSaved, Toast.LENGTH_SHORT).show()
    }
}
