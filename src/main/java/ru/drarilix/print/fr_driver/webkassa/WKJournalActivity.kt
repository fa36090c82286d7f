/*
 * Shows a shift chooser and that shift's control tape entries, loading both from Webkassa through
 * one WKConnection. Startup loads the shifts, picks the first one and loads its tape; choosing
 * another shift reloads the tape. Every service call goes through runAsync. loadDoc turns a tapped
 * entry into a printable document, which is shown as a PDF with its configured form.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.print.PrintableDocument
import ru.drarilix.print.databinding.ControlTapeItemBinding
import ru.drarilix.print.databinding.WkJournalBinding
import ru.drarilix.resources.R

/**
 * The journal of the Webkassa cashbox: the shifts, and the control tape (every document) of the
 * chosen shift. A tapped document is loaded from the service and shown as a duplicate.
 */
class WKJournalActivity : CommonMaterialActivity() {
    private lateinit var binding: WkJournalBinding
    private lateinit var settings: WKSettings
    private lateinit var conn: WKConnection
    /**
     * The shift whose tape is shown. It is null until shifts load, and loadItems and showItem do
     * nothing while it is null.
     */
    private var shift: Shift? = null
    /**
     * The adapter's backing list. Each load replaces it whole, then notifies the adapter.
     */
    private var items: List<ResControlTapeItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WkJournalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.wkJournalTitle)
        settings = Utils.getSettings(this)
        conn = WKConnection(this, settings)
        binding.listItems.layoutManager = LinearLayoutManager(this)
        binding.listItems.adapter = ItemsAdapter()
        binding.comboShift.setOnSelectedListener {
            shift = binding.comboShift.get() as? Shift
            loadItems()
        }
        loadShifts()
    }

    /**
     * work runs on the IO dispatcher right after conn.init(), and done runs back on the lifecycle
     * scope's main thread. A throw from init, work or done is logged and shown as an alert, and if
     * work threw, done is skipped. The coroutine is cancelled when the activity is destroyed.
     */
    private fun <T> runAsync(work: suspend () -> T, done: (T) -> Unit) {
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    conn.init()
                    work()
                }
                done(result)
            } catch (e: Throwable) {
                Log.logError(e)
                Log.alertError(this@WKJournalActivity, e)
            }
        }
    }

    private fun loadShifts() {
        runAsync({
            val token = conn.getToken()
            conn.sendRequestGetObject(ReqShiftHistory(token, settings.cashbox, 0, 50), ResShiftHistory::class.java)
        }) { history ->
            val shifts = history.Shifts.toList()
            binding.comboShift.setAdapter(
                ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, shifts),
                getString(R.string.wkShift)
            )
            // The first shift in the returned order becomes current. With no shifts it stays null,
            // so loadItems returns at once.
            shift = shifts.firstOrNull()
            binding.comboShift.set(shift)
            loadItems()
        }
    }

    private fun loadItems() {
        val s = shift ?: return
        runAsync({
            val token = conn.getToken()
            conn.sendRequestGetObject(ReqControlTape(token, settings.cashbox, s.ShiftNumber), Array<ResControlTapeItem>::class.java)
        }) { tape ->
            items = tape?.toList() ?: emptyList()
            binding.listItems.adapter?.notifyDataSetChanged()
        }
    }

    private fun showItem(item: ResControlTapeItem) {
        val s = shift ?: return
        runAsync({
            // An entry type that loadDoc does not handle, or one with no print form, ends as a
            // message alert. showPdf runs inside work, so done is empty.
            val doc = loadDoc(this, conn, settings, s.ShiftNumber, item)
                ?: throw MessageException("Документ \"${item.operationTypeText}\" не печатается.")
            val form = Utils.loadForm(this, item.operationTypeText)
                ?: throw MessageException("Не настроена печатная форма ${item.operationTypeText}.")
            showPdf(this, doc, form)
        }) { }
    }

    private inner class Holder(val itemBinding: ControlTapeItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

    private inner class ItemsAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ControlTapeItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.itemBinding.text1.text = "${item.operationTypeText} №${item.number}"
            // The sum is formatted with the default locale and two decimals, so 12.5 shows as
            // 12.50 or 12,50.
            holder.itemBinding.text2.text = "${item.date}   ${"%.2f".format(item.sum)}"
            holder.itemBinding.root.setOnClickListener { showItem(item) }
        }
    }
}

/**
 * Chooses the loader by the entry's operation type text. Four types are known, and any other
 * yields null, which showItem reports as not printable. Sale and sale-return loaders get the
 * shift, the entry number and a true flag, while cash-in and cash-out loaders get the whole entry.
 */
internal suspend fun loadDoc(
    context: Context,
    conn: WKConnection,
    settings: WKSettings,
    shift: Int,
    item: ResControlTapeItem
): PrintableDocument? {
    return withContext(Dispatchers.IO) {
        when (item.operationTypeText) {
            "Продажа" -> return@withContext SaleHistoryDocument.load(
                conn,
                settings,
                shift,
                item.number,
                true
            )

            "Возврат продажи" -> return@withContext ReturnSaleHistoryDocument.load(
                conn,
                settings,
                shift,
                item.number,
                true
            )

            "Внесение денег в кассу" -> return@withContext CashInDocument.load(
                conn,
                shift,
                item
            )

            "Изъятие денег из кассы" -> return@withContext CashOutDocument.load(
                conn,
                shift,
                item
            )

            else -> return@withContext null
        }
    }
}
