/*
 * Builds the list model for one day's open tasks, grouped into client blocks, and binds each block
 * to a collapsible row. The constructor reads which clients are unfolded and collects the ids of
 * clients with a photo taken on the shown day. It then runs one query over Tasks that drops tasks
 * already covered by a report or a linked document, and turns consecutive rows for the same client
 * into one ClientTasks group. getView inflates or reuses a row and fills its nested task list.
 * Header taps toggle and save the unfolded state, while task taps and menu picks go to the
 * callbacks passed in.
 */
package ru.pelsatro.dbwidgets

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.google.android.material.divider.MaterialDivider

import java.io.File
import java.io.FilenameFilter
import java.util.Calendar
import java.util.Date

import ru.drarilix.common.Formatter
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.multiversion.utils.FileUtils
import ru.pelsatro.R

/**
 * date picks the day whose tasks are listed. onMenuItemClicked receives the group whose menu was
 * opened, and onTaskClicked receives a single task.
 */
class TaskAdapter(
        private val context: Context,
        private val date: Date = Calendar.getInstance().time,
        private val onMenuItemClicked: (ClientTasks, MenuItem) -> Unit,
        private val onTaskClicked: (Task) -> Unit
) : BaseAdapter() {
    /**
     * Ids of unfolded clients. Each toggle replaces this with a new set, which is saved to the
     * database object as a tab-joined string.
     */
    private var expanded: Set<String>
    private val groups = ArrayList<ClientTasks>()
    /**
     * Read once, on first access, which is the first getView call; a later change to the setting
     * is not seen by this adapter.
     */
    private val isShowTime: Boolean by lazy { UserSettings.isShowTaskTime(Globals.CurrentDatabase!!.Database) }

    init {
        // A null database or stored string gives an empty set, so every group starts folded.
        expanded = Globals.CurrentDatabase?.unfoldedTasks?.split('\t')?.toSet() ?: setOf()
        groups.clear()
        if(Globals.CurrentDatabase!=null && Globals.CurrentDatabase!!.Database!=null && Globals.CurrentDatabase!!.Database.isOpen) {
            var lastClientId: String? = null
            var tasks: ClientTasks? = null
            // Clients photographed on the shown date; their type 0 tasks are left out of the query
            var photos = StringBuilder()
            // Any failure while listing photos is swallowed, leaving the id list with whatever was
            // gathered before it.
            try {
                val photoDir = FileUtils.getDirDocumentFile(
                    context, Globals.CurrentDatabase!!.getPhotoDirUri(context), "Клиенты")!!
                val photoList = photoDir.listFiles()
                val filter = PhotoDateFilter(date)
                for (photo in photoList) {
                    if (filter.accept(null, photo.name!!)) {
                        // Only names that split on underscores into exactly five parts count; the
                        // fourth part, index 3, is taken as the client id.
                        val parts = photo.name!!.split("_")
                        if (parts.size == 5) {
                            if (photos.isNotEmpty()) {
                                photos.append(',')
                            }
                            // Each id is wrapped in single quotes with inner quotes doubled,
                            // because the list is pasted straight into the SQL text below.
                            photos.append("'" + parts[3].replace("'", "''") + "'")
                        }
                    }
                }
            } catch (_: Exception) {
            }
            try {
                // Each document join matches only for its own task type. A task is therefore kept
                // only when it has no report and no matching document of its type with a
                // non-negative id; type 19 also needs Ankets.Form to equal Tasks.Extra. Rows are
                // ordered by time to the minute and then by client name, so one client's rows at
                // the same minute come together.
                val query = Globals.CurrentDatabase!!.Database.rawQuery(
                    """
                        SELECT Tasks.ID,Tasks.Date,Tasks.Client,Tasks.DESCR,Tasks.Type,Tasks.Extra,Tasks.Color,Tasks.EndDate
                        FROM Tasks
                          LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID
                          LEFT OUTER JOIN Invoices ON Tasks.Type=12 AND Invoices.Task=Tasks.ID AND Invoices.Client=Tasks.Client AND Invoices.ID>=0
                          LEFT OUTER JOIN Orders ON Tasks.Type=14 AND Orders.Task=Tasks.ID AND Orders.Client=Tasks.Client AND Orders.ID>=0
                          LEFT OUTER JOIN PKOs ON Tasks.Type=18 AND PKOs.Task=Tasks.ID AND PKOs.Client=Tasks.Client AND PKOs.ID>=0
                          LEFT OUTER JOIN ReceiptInvoices ON Tasks.Type=16 AND ReceiptInvoices.Task=Tasks.ID AND ReceiptInvoices.Client=Tasks.Client AND ReceiptInvoices.ID>=0
                          LEFT OUTER JOIN Ankets ON Tasks.Type=19 AND Ankets.Task=Tasks.ID AND Ankets.Client=Tasks.Client AND Ankets.Form=Tasks.Extra AND Ankets.ID>=0
                          LEFT OUTER JOIN Inventories ON Tasks.Type=37 AND Inventories.Task=Tasks.ID AND Inventories.Client=Tasks.Client AND Inventories.ID>=0
                          LEFT OUTER JOIN Clients ON Tasks.Client=Clients.ID
                        WHERE SUBSTR(Tasks.Date,1,10)='${Formatter.DateToServerString(date)}'
                          AND TaskReports.ID IS NULL
                          AND Invoices.ID IS NULL
                          AND Orders.ID IS NULL
                          AND PKOs.ID IS NULL
                          AND ReceiptInvoices.ID IS NULL
                          AND Ankets.ID IS NULL
                          AND Inventories.ID IS NULL
                          AND NOT (Tasks.Type=0 AND Tasks.Client IN ($photos))
                        ORDER BY substr(Tasks.Date, 1, 16), Clients.DESCR, substr(Tasks.Date, 18, 2), Tasks.Type,Tasks.ID""",
                    null
                )
                try {
                while (query.moveToNext()) {
                    val clientId = query.getString(2)
                    // A new group starts whenever the client differs from the previous row's
                    // client. A client with tasks at two different minutes therefore gets two
                    // groups, each timed by its first row.
                    if (lastClientId != clientId) {
                        tasks = ClientTasks(
                            Client.load(Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, clientId),
                            ArrayList(),
                            expanded.contains(clientId),
                            Formatter.ServerDateToDateTime(query.getString(1))
                        )
                        groups.add(tasks)
                        lastClientId = clientId
                    }
                    // Column indexes follow the SELECT list, where 6 is Color and 7 is EndDate,
                    // the reverse of the constructor order. A null Extra becomes an empty string.
                    tasks!!.tasks.add(
                        Task(
                            query.getString(0),
                            query.getString(3),
                            query.getInt(4),
                            query.getString(5) ?: "",
                            Formatter.ServerDateToDateTime(query.getString(1)),
                            tasks.client,
                            Formatter.ServerDateToDateTime(query.getString(7)),
                            query.getInt(6)
                        )
                    )
                }
                } finally {
                    // The cursor is closed even when a row fails to convert. The outer catch then
                    // logs the error, and the groups read so far stay in the list.
                    query.close()
                }
            } catch (ex: Exception) {
                Log.logError(ex)
            }
        }
    }

    /**
     * v must be the row root, because areaItems is looked up inside it. The new state is saved at
     * once, so a later adapter built in the same way starts with it.
     */
    private fun onClientClicked(v: View, group: ClientTasks)
    {
        val areaItems = v.findViewById<View>(R.id.areaItems)!!
        if(group.expanded) {
            group.expanded = false
            expanded = expanded subtract setOf(group.client.Id)
            areaItems.visibility=View.GONE
        } else {
            group.expanded = true
            expanded = expanded union setOf(group.client.Id)
            areaItems.visibility=View.VISIBLE
        }
        Globals.CurrentDatabase!!.unfoldedTasks = expanded.joinToString("\t")
    }

    override fun getCount() = groups.size
    override fun getItem(position: Int) = groups[position]
    /**
     * Every row reports id 0, so ids cannot tell groups apart.
     */
    override fun getItemId(position: Int) = 0L
    /**
     * A recycled row keeps its old listeners and visibility, so both are set again for the current
     * group on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = (convertView ?: LayoutInflater.from(
        context).inflate(R.layout.task_client, parent, false)).apply {
        val group = getItem(position)
        findViewById<View>(R.id.buttonCollapse)!!.setOnClickListener { onClientClicked(this, group) }
        setOnClickListener { onClientClicked(this, group) }

        val listView = findViewById<LinearLayout>(R.id.list)!!
        val areaItems = findViewById<View>(R.id.areaItems)!!

        // The nested task list is refilled on every bind, with MaterialDivider views made by the
        // second lambda.
        listView.fillLayout(TasksAdapter(this@TaskAdapter.context, group) { onTaskClicked(it) }) { MaterialDivider(this@TaskAdapter.context) }

        if(group.expanded) {
            areaItems.visibility = View.VISIBLE
        } else {
            areaItems.visibility = View.GONE
        }

        findViewById<TextView>(R.id.textClient)!!.apply {
            // When times are shown, the group time is put before the client name at 85% text size.
            text = if(isShowTime) {
                SpannableStringBuilder()
                        .append(Formatter.formatTime(this@TaskAdapter.context, group.datetime), RelativeSizeSpan(0.85f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        .append(" ")
                        .append(group.client.Descr)
            } else group.client.Descr
        }
        findViewById<TextView>(R.id.textAddress)!!.apply {
            text = group.client.address }
        findViewById<Button>(R.id.buttonMenu)!!.apply {
            setOnClickListener {
                val popup = PopupMenu(this@TaskAdapter.context, this)
                val routeMenu = popup.menu.addSubMenu(0, ru.drarilix.resources.R.id.route, 0, ru.drarilix.resources.R.string.createRoute)
                // Map entries appear only when the client has coordinates. A client at exactly
                // 0.0, 0.0 counts as having none, which leaves the route submenu empty.
                if(group.client.latitude != 0.0 || group.client.longitude != 0.0) {
                    routeMenu.add(0, ru.drarilix.resources.R.id.google_maps, 0, ru.drarilix.resources.R.string.mapOfGoogle)
                    routeMenu.add(0, ru.drarilix.resources.R.id.yandex_nav, 1, ru.drarilix.resources.R.string.mapOfYandexNavi)
                    routeMenu.add(0, ru.drarilix.resources.R.id.yandex_maps, 2, ru.drarilix.resources.R.string.mapOfYandexMap)
                }
                popup.menu.add(1, ru.drarilix.resources.R.id.impossible, 1, ru.drarilix.resources.R.string.impossibleTask)
                // Returning true marks every item click as handled.
                popup.setOnMenuItemClickListener { onMenuItemClicked(group, it); true }
                popup.show()
            }
        }
    }

    /**
     * Matches photo file names containing the shown day as an underscore-framed day-month-year
     * block.
     */
    inner class PhotoDateFilter(date: Date) : FilenameFilter
    {
        var date: String
        init {
            val format = java.util.Formatter()
            val cal = Calendar.getInstance()
            cal.time = date
            // Calendar months start at 0, hence the +1; day 5 in month index 2 gives 0503 followed
            // by the four-digit year.
            format.format("%02d%02d%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR))
            this.date = "_${format}_"
            format.close()
        }
        override fun accept(dir: File?, filename: String): Boolean {
            // dir is ignored, and the date block may sit anywhere in the name.
            return filename.contains(date)
        }

    }
}
