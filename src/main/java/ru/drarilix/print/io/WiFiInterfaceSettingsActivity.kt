/*
 * Shows a settings screen for a Wi-Fi printer's address and port, which arrive as "Address" and
 * "Port" intent extras. A hand-built adapter shows two items. Each item builds its own two-line
 * row and opens an edit dialog when tapped. Confirming a dialog updates the activity's field, and
 * dismissing it re-sets the adapter so the rows show the new values. Whenever finish runs, the
 * current address and port are returned with RESULT_OK.
 */
package ru.drarilix.print.io

import android.content.DialogInterface
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.print.R

class WiFiInterfaceSettingsActivity : CommonMaterialActivity(), DialogInterface.OnDismissListener {
    private var viewList: ListView? = null
    private var address: String? = null
    private var port = 0
    private var items = arrayOf<ViewItem>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        address = intent.getStringExtra("Address")
        // WiFiInterface.DEFAULT_PORT is used when the caller passes no port.
        port = intent.getIntExtra("Port", WiFiInterface.DEFAULT_PORT)
        // Array order defines list positions: the click listener maps position 0 to the address
        // and 1 to the port.
        items = arrayOf(
            AddressItem(this),
            PortItem(this)
        )
        viewList = ListView(this)
        viewList!!.fitsSystemWindows = true
        viewList!!.adapter = adapter
        viewList!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> items[position].onClick() }
        setContentView(viewList)
        setTitle(resources.getText(R.string.app_name_main).toString() + " - Wi-Fi")
    }

    override fun onResume() {
        super.onResume()
        updateListView()
    }

    public override fun finish() {
        val intent = Intent()
        intent.putExtra("Address", address)
        intent.putExtra("Port", port)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * The adapter ignores observers, so it can never announce changes. Re-assigning it makes the
     * ListView ask for all rows again, and they are rebuilt from the current address and port.
     */
    private fun updateListView() {
        viewList!!.adapter = adapter
    }

    /**
     * Both edit dialogs register the activity as their dismiss listener, so the list refreshes
     * after OK or cancel.
     */
    override fun onDismiss(dialog: DialogInterface) {
        updateListView()
    }

    private val adapter: ListAdapter = object : ListAdapter {
        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        // Observers are never stored, so data changes are not broadcast; updateListView handles
        // refreshing.
        override fun registerDataSetObserver(observer: DataSetObserver) {}
        override fun unregisterDataSetObserver(observer: DataSetObserver) {}
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        // convertView is ignored; every call inflates a new row through the item's view getter.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return items[position].view
        }

        override fun getItemViewType(position: Int): Int {
            return 1
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun isEmpty(): Boolean {
            return false
        }
    }

    interface ViewItem {
        val view: View
        fun onClick()
    }

    inner class AddressItem(val activity: WiFiInterfaceSettingsActivity) : ViewItem {
        override val view: View
            get() {
                // Inflated with no parent, so the row is built fresh with the current summary on
                // every access.
                val view = activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, null)
                val title = view.findViewById<TextView>(android.R.id.text1)!!
                val summary = view.findViewById<TextView>(android.R.id.text2)!!
                title.setText(ru.drarilix.resources.R.string.serverAddress)
                summary.text = address
                return view
            }

        override fun onClick() {
            val b = AlertDialogBuilder(activity)
            val e = EditText(activity)
            e.inputType = TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI
            e.setSingleLine()
            e.setText(address)
            b.setView(e)
            b.setTitle(ru.drarilix.resources.R.string.printerAddress)
            // Only the positive button stores the text, unchecked and unchanged; cancel keeps the
            // old address.
            b.setPositiveButton(ru.drarilix.resources.R.string.ok) { dialog: DialogInterface?, which: Int -> address = e.text.toString() }
            b.setNegativeButton(ru.drarilix.resources.R.string.cancel, null)
            val alert = b.show()
            // The listener is attached after show; its dismissal triggers the list refresh in
            // onDismiss.
            alert.setOnDismissListener(activity)
        }
    }

    inner class PortItem(val activity: WiFiInterfaceSettingsActivity) : ViewItem {
        override val view: View
            get() {
                val view = activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, null)
                val title = view.findViewById<TextView>(android.R.id.text1)!!
                val summary = view.findViewById<TextView>(android.R.id.text2)!!
                title.setText(ru.drarilix.resources.R.string.serverPort)
                summary.text = port.toString()
                return view
            }

        override fun onClick() {
            val b = AlertDialogBuilder(activity)
            val e = EditText(activity)
            e.inputType = TYPE_CLASS_NUMBER
            e.setSingleLine()
            e.setText(port.toString())
            b.setView(e)
            b.setTitle(ru.drarilix.resources.R.string.serverPort)
            b.setPositiveButton(ru.drarilix.resources.R.string.ok) { dialog: DialogInterface?, which: Int ->
                try {
                    // Empty or non-numeric text, or a number outside Int range, makes toInt throw.
                    // The exception is swallowed, so the old port stays. No port range check is
                    // done, so any value that parses as an Int is kept.
                    port = e.text.toString().toInt()
                } catch (ignored: Exception) {
                }
            }
            b.setNegativeButton(ru.drarilix.resources.R.string.cancel, null)
            val alert = b.show()
            alert.setOnDismissListener(activity)
        }
    }
}
