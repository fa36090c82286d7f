/*
 * Runs fiscal register operations for the cashier named in the "AgentName" extra. onCreate loads
 * the printer preferences, the configured register interface (or a FRWiFiInterface when none is
 * set) and the driver, then wires each button to a driver call. Every call goes through run, which
 * locks the operation buttons, runs the call on the IO dispatcher and reports the outcome on the
 * main thread. Cash in and cash out first ask for a sum through askSum. The driver must be
 * initialised before any call and is stopped in onDestroy.
 */
package ru.drarilix.print

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.print.databinding.FrOperationBinding
import ru.drarilix.print.fr_driver.FRDriver
import ru.drarilix.print.io.FRWiFiInterface
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.resources.R

/**
 * Операции с кассой: X- и Z-отчёты, внесение и изъятие, обмен с ОФД, настройка кассы и журнал.
 * Extras: AgentName (the cashier), Locale and Currency of the database. Every operation runs off
 * the UI thread; errors are shown in a dialog.
 */
class FROperationActivity : CommonMaterialActivity() {
    private lateinit var binding: FrOperationBinding
    private lateinit var prefs: PrintAppPreferences
    private lateinit var ifs: PrinterInterface
    private var driver: FRDriver? = null
    private var agentName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FrOperationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.cashRegister)

        agentName = intent.getStringExtra("AgentName") ?: ""
        prefs = PrintAppPreferences(this, false)
        // With no configured interface, a FRWiFiInterface is used, so ifs is always set before
        // init and before any operation.
        ifs = PrinterInterface.loadFRInterface(prefs, this) ?: FRWiFiInterface(this)
        val drv = prefs.getFRDriver(this)
        driver = drv
        // Without a driver no listener is attached, so every button stays inert; run also returns
        // at once when driver is null.
        if (drv == null) {
            Log.alertError(this, "Касса не настроена")
            return
        }
        // init receives the same ifs and prefs that the operations use later.
        drv.init(this, ifs, prefs)

        binding.buttonXReport.setOnClickListener { run("X-отчёт снят") { it.xReport(ifs, agentName) } }
        binding.buttonZReport.setOnClickListener { run("Смена закрыта") { it.zReport(ifs, agentName) } }
        binding.buttonCashIn.setOnClickListener { askSum("Внесение") { sum -> run("Внесено: $sum") { it.cashIn(ifs, sum, agentName) } } }
        binding.buttonCashOut.setOnClickListener { askSum("Изъятие") { sum -> run("Изъято: $sum") { it.cashOut(ifs, sum, agentName) } } }
        binding.buttonCloseRegistration.setOnClickListener {
            AlertDialogBuilder(this).apply {
                setTitle("Закрыть фискальный режим?")
                setPositiveButton(R.string.ok) { _, _ -> run("Фискальный режим закрыт") { it.closeRegistration(ifs, agentName) } }
                setNegativeButton(R.string.cancel, null)
                show()
            }
        }
        binding.buttonOfdExchange.setOnClickListener {
            // The exchange's message callback may be called on the IO thread, so each toast is
            // posted through runOnUiThread.
            run("Обмен с ОФД завершён") { d ->
                d.OfdExchange(ifs, agentName) { message ->
                    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
                }
            }
        }
        binding.buttonSetupFr.setOnClickListener { run("Касса настроена") { it.setupFr(ifs, agentName, prefs) } }
        // The journal intent is read once; when it is null the button stays disabled for the life
        // of the screen.
        val journal = drv.getJournalIntent(this)
        binding.buttonJournal.isEnabled = journal != null
        binding.buttonJournal.setOnClickListener { journal?.let { startActivity(it) } }
    }

    private fun askSum(title: String, onSum: (Double) -> Unit) {
        val edit = EditText(this)
        edit.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        AlertDialogBuilder(this).apply {
            setTitle(title)
            setView(edit)
            setPositiveButton(R.string.ok) { _, _ ->
                val sum = edit.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                // Zero and negative sums close the dialog without calling onSum.
                if (sum > 0.0) onSum(sum)
            }
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    /**
     * The operation's return value is ignored; only a thrown exception counts as failure.
     */
    private fun run(done: String, operation: (FRDriver) -> Any?) {
        val d = driver ?: return
        // Locking the buttons keeps a second operation from starting while one runs; finally
        // unlocks them even after an error.
        setButtonsEnabled(false)
        lifecycleScope.launch {
            try {
                // Only the driver call leaves the main thread; the toast and the error dialog run
                // back on the lifecycleScope's main dispatcher, and the coroutine is cancelled
                // when the activity is destroyed.
                withContext(Dispatchers.IO) { operation(d) }
                Toast.makeText(this@FROperationActivity, done, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                Log.logError(e)
                Log.alertError(this@FROperationActivity, e)
            } finally {
                setButtonsEnabled(true)
            }
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        with(binding) {
            // buttonJournal is not in this list, so it keeps the state set in onCreate.
            listOf(buttonXReport, buttonZReport, buttonCashIn, buttonCashOut, buttonCloseRegistration,
                buttonOfdExchange, buttonSetupFr).forEach { it.isEnabled = enabled }
        }
    }

    override fun onDestroy() {
        driver?.stop()
        super.onDestroy()
    }
}
