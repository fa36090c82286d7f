/*
 * Builds the client list by turning the filter widget's current value into one SQL query on
 * Clients. For the "near" choice it also drops rows in code by distance, then hands the rows to a
 * RecyclerView adapter that binds them and routes taps back to onClientClick. The filter widget
 * holds the shared state: onCreate restores it from SharedPreferences, search submits and new
 * search intents change it, every change reruns updateList, and finish saves it again. Results go
 * out once through sendResult, so whichever path reaches it first decides the answer.
 */
package ru.pelsatro.dbwidgets

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.gps.GPSService
import ru.drarilix.resources.R
import ru.pelsatro.databinding.ClientRow54Binding
import ru.pelsatro.databinding.Clients54Binding

/**
 * The clients list (layout clients_54), filtered by a client segment, by today's route, by the
 * distance from the agent ("near", within 1 km) or by a search text. The intent action sets the
 * mode: "Select" returns the tapped client (the "ClientId" string of the ResultReceiver extra, or
 * of the activity result when there is no receiver),
 * "Multiselect" returns the ticked ones (the "ClientId" string array) with the OK button, and any
 * other action opens the card of the tapped client. The last filter is remembered.
 */
open class ClientsActivity : DrariLixMaterialActivity() {

    /** One row of the list. */
    class ClientInfo(val id: String, val descr: String, val address: String, val color: Int) {
        /**
         * The tick of a row in Multiselect mode; the OK button collects the rows where it is true,
         * and rows made anew by updateList start unticked.
         */
        var selected = false
    }

    protected lateinit var binding: Clients54Binding
    /**
     * Rows of the current filter, read by the adapter by position; updateList clears and refills
     * this list.
     */
    protected val items = ArrayList<ClientInfo>()
    private val adapter = ClientsAdapter()
    private var action: String? = null
    /**
     * Set by the first sendResult, after which later calls return at once, so the RESULT_CANCELED
     * that finish sends after OK or Select does not replace the answer already given.
     */
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        showActionBar = false
        super.onCreate(savedInstanceState)
        binding = Clients54Binding.inflate(layoutInflater)
        setContentView(binding.root)
        // The mode is read once here; onClientClick, the adapter and finish all compare against
        // it.
        action = intent.action

        binding.toolbar.title = getString(R.string.clients)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Menu item id 1, with the search view below as its collapsible action view.
        val searchItem = binding.toolbar.menu.add(0, 1, 0, R.string.search)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        val searchView = SearchView(this)
        searchItem.actionView = searchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Only a submitted, non-blank query filters; typing alone does nothing, since
                // onQueryTextChange returns false.
                if (!query.isNullOrBlank()) setSearch(query.trim())
                searchItem.collapseActionView()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean = false
        })

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastSearch = prefs.getString("LastSearch", "") ?: ""
        // The remembered search text goes back in as the first special item, ahead of near, show
        // all and route.
        binding.filter.setSpecialItems(specialItems(lastSearch))
        val lastFilter = prefs.getString("LastSegment", "") ?: ""
        // A saved segment is stored as SEGMENT_PREFIX plus its id and is reloaded as a Segment
        // object. If it no longer loads, or nothing was saved, show all is used; any other saved
        // text (a fixed choice or a search text) is set as it stands.
        binding.filter.set(
            when {
                lastFilter.isEmpty() -> getString(R.string.showAll)
                lastFilter.startsWith(SEGMENT_PREFIX) -> ClientSegmentWidget.Segment.load(lastFilter.removePrefix(SEGMENT_PREFIX))
                    ?: getString(R.string.showAll)
                else -> lastFilter
            }
        )
        // Every change of the filter reruns the query.
        binding.filter.setOnSelectedListener { updateList() }

        // The OK and Cancel buttons exist only in Multiselect mode.
        val multiselect = action == "Multiselect"
        binding.layoutButtons.visibility = if (multiselect) View.VISIBLE else View.GONE
        binding.buttonOK.visibility = if (multiselect) View.VISIBLE else View.GONE
        binding.buttonCancel.visibility = if (multiselect) View.VISIBLE else View.GONE
        binding.buttonOK.setOnClickListener {
            sendResult(RESULT_OK, Bundle().apply {
                // Ids of the ticked rows in list order; with none ticked an empty array is sent.
                putStringArray("ClientId", items.filter { it.selected }.map { it.id }.toTypedArray())
            })
            finish()
        }
        binding.buttonCancel.setOnClickListener { finish() }

        binding.listClients.layoutManager = LinearLayoutManager(this)
        binding.listClients.adapter = adapter
        updateList()
    }

    /**
     * The filter's fixed choices, with a non-empty search text put in front; for example, a search
     * for shop gives [shop, near, show all, route].
     */
    private fun specialItems(search: String): Array<String> {
        val fixed = arrayOf(getString(R.string.near), getString(R.string.showAll), getString(R.string.route))
        return if (search.isEmpty()) fixed else arrayOf(search) + fixed
    }

    /** A search text becomes the first special item and the filter. */
    protected fun setSearch(text: String) {
        // The special items are rebuilt from the fixed ones, so the new text replaces any earlier
        // search text instead of adding to it.
        binding.filter.setSpecialItems(specialItems(text))
        binding.filter.set(text)
        updateList()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            // A system search delivered to this running activity filters by its query, just like a
            // submitted search.
            intent.getStringExtra(android.app.SearchManager.QUERY)?.let { setSearch(it.trim()) }
        }
    }

    /** Fills the list by the filter. */
    protected open fun updateList() {
        items.clear()
        val db = Globals.CurrentDatabase?.Database ?: return
        // The filter is a Segment object, one of the fixed strings, a search text or null; the
        // when below tests the Segment case first, so a segment is never compared as text.
        val filter = binding.filter.get()
        val near = getString(R.string.near)
        val route = getString(R.string.route)
        val showAll = getString(R.string.showAll)
        val args = ArrayList<String>()
        val sql = StringBuilder("SELECT Clients.ID, Clients.DESCR, Clients.Address, Clients.Color, Clients.Latitude, Clients.Longitude FROM Clients")
        when {
            filter is ClientSegmentWidget.Segment -> {
                sql.append(" WHERE IFNULL(Clients.IsGroup,0)=0 AND Clients.ID IN (SELECT Client FROM ClientSegmentAssign WHERE Segment=?) ORDER BY Clients.Sort")
                args.add(filter.Id)
            }
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; Monday (2) gives (2+5)%7+1 = 1 and
            // Sunday (1) gives 6%7+1 = 7.
            filter == route -> {
                // Monday is 1, Sunday is 7.
                val weekDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
                sql.append(" INNER JOIN Routes ON Routes.Client=Clients.ID WHERE Routes.WeekDay=? ORDER BY Routes.Sequence")
                args.add(weekDay.toString())
            }
            // Near reads the same rows as show all; the distance test is done per row below.
            filter == null || filter == showAll || filter == near ->
                sql.append(" WHERE IFNULL(Clients.IsGroup,0)=0 ORDER BY Clients.Sort")
            else -> {
                // The search text becomes a lowercase LIKE pattern passed as a query argument, and
                // the expression's escape clause is appended right after the placeholder.
                val like = ru.drarilix.multiversion.utils.DbUtils.createLowercaseLikeExpression(filter.toString())
                sql.append(" WHERE IFNULL(Clients.IsGroup,0)=0 AND Clients.Extra LIKE ? ").append(like.escape).append(" ORDER BY Clients.Sort")
                args.add(like.str)
            }
        }
        // The last location used by the GPS service, read once for all rows.
        val location = if (filter == near) GPSService.getLocationLastUsed() else null
        db.rawQuery(sql.toString(), args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                if (filter == near) {
                    val lat = c.getDouble(4)
                    val lon = c.getDouble(5)
                    // Without a location, or for a client whose latitude or longitude is zero, the
                    // row is left out, so near shows nothing until a location is known.
                    if (location == null || lat == 0.0 || lon == 0.0) continue
                    val distance = FloatArray(1)
                    // The distance in metres lands in distance[0]; a client 1200 m away is
                    // skipped, one at 800 m is kept.
                    Location.distanceBetween(lat, lon, location.latitude, location.longitude, distance)
                    if (distance[0] > NEAR_DISTANCE) continue
                }
                // A null name or address becomes an empty string; the colour is kept as stored,
                // with 0 meaning none.
                items.add(ClientInfo(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getInt(3)))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /** The card of a client (5.5 has its own). */
    protected open fun clientActivityClass(): Class<*> = ClientActivity::class.java

    /**
     * Select answers with the single id and closes; Multiselect only flips the tick and rebinds
     * that row; any other mode opens the client card and leaves the list open.
     */
    protected open fun onClientClick(item: ClientInfo) {
        when (action) {
            "Select" -> {
                sendResult(RESULT_OK, Bundle().apply { putString("ClientId", item.id) })
                finish()
            }
            "Multiselect" -> {
                item.selected = !item.selected
                adapter.notifyItemChanged(items.indexOf(item))
            }
            else -> {
                val intent = Intent(this, clientActivityClass())
                intent.putExtra("ClientId", item.id)
                startActivity(intent)
            }
        }
    }

    /**
     * When the ResultReceiver extra is present it gets the answer directly; otherwise the bundle
     * becomes the extras of the activity result.
     */
    private fun sendResult(code: Int, data: Bundle) {
        if (resultSent) return
        resultSent = true
        // Widgets pass a ResultReceiver; Compose fields (ClientField) start the picker for a result.
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>("ResultReceiver")
        if (receiver != null) receiver.send(code, data) else setResult(code, Intent().putExtras(data))
    }

    override fun finish() {
        // finish can run before onCreate has set binding, and this check keeps the saving step
        // from throwing in that case.
        if (::binding.isInitialized) {
            val editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            val items = binding.filter.getSpecialItems()
            val fixed = specialItems("")
            // Only a search text is remembered: the first special item is saved unless it is one
            // of the fixed choices.
            if (items.isNotEmpty() && !fixed.contains(items[0])) editor.putString("LastSearch", items[0])
            // A segment is saved as SEGMENT_PREFIX plus its id so that onCreate can tell it from
            // text; any other value is saved as its string, and no filter removes the key.
            when (val filter = binding.filter.get()) {
                is ClientSegmentWidget.Segment -> editor.putString("LastSegment", SEGMENT_PREFIX + filter.Id)
                null -> editor.remove("LastSegment")
                else -> editor.putString("LastSegment", filter.toString())
            }
            editor.apply()
        }
        // A picker closed without a choice tells its caller so.
        if (action == "Select" || action == "Multiselect") sendResult(RESULT_CANCELED, Bundle())
        super.finish()
    }

    private inner class ClientsAdapter : RecyclerView.Adapter<ClientsAdapter.Holder>() {
        inner class Holder(val row: ClientRow54Binding) : RecyclerView.ViewHolder(row.root) {
            /**
             * Captured from the freshly inflated row before any setTextColor call, so recycled
             * rows can go back to the theme colour.
             */
            val defaultColors = row.textClient.textColors
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ClientRow54Binding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.row.textClient.text = item.descr
            holder.row.textAddress.text = item.address
            // Stored colours come without alpha, and OR with 0xFF000000 makes them opaque; for
            // example, 0x00FF00 becomes 0xFF00FF00. A colour of 0 restores the captured default
            // colours.
            if (item.color != 0) holder.row.textClient.setTextColor(0xFF000000.toInt() or item.color)
            else holder.row.textClient.setTextColor(holder.defaultColors)
            holder.row.checkMark.visibility = if (action == "Multiselect") View.VISIBLE else View.GONE
            // The old listener is removed before isChecked is set; otherwise setting it on a
            // recycled row would write into the item this holder showed before.
            holder.row.checkMark.setOnCheckedChangeListener(null)
            holder.row.checkMark.isChecked = item.selected
            // Ticking the checkbox directly updates the item without rebinding the row.
            holder.row.checkMark.setOnCheckedChangeListener { _, checked -> item.selected = checked }
            holder.row.clickableItem.setOnClickListener { onClientClick(item) }
        }
    }

    companion object {
        /**
         * Name of the SharedPreferences file that holds LastSearch and LastSegment.
         */
        private const val PREFS = "ClientsActivity"
        private const val SEGMENT_PREFIX = "Segment:"
        /** "Near" is within this distance, in metres. */
        private const val NEAR_DISTANCE = 1000f
    }
}
