package ru.drarilix.multiversion.preferences

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import ru.drarilix.common.Log
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.communication.SkyServerSettingsActivity
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.databinding.ConnectAccSystemBinding
import ru.drarilix.resources.R

/**
 * Подключение к учётной системе по шагам: база данных, способ подключения, параметры прямого
 * подключения (адрес и порт сервера обмена), итог. Подключение через облачный сервер
 * настраивается в [SkyServerSettingsActivity].
 */
class ConnectAccSystemActivity : DrariLixMaterialActivity() {

    private lateinit var binding: ConnectAccSystemBinding
    private var databases: Array<DatabaseParams> = arrayOf()
    private var databaseName: String? = null
    private var step = STEP_DATABASE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConnectAccSystemBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setActionBarTitle(R.string.connectAccSystem)

        databaseName = savedInstanceState?.getString(KEY_DATABASE) ?: Globals.CurrentDatabase?.name
        step = savedInstanceState?.getInt(KEY_STEP, STEP_DATABASE) ?: STEP_DATABASE

        with(binding) {
            // Поиска учётных систем в сети и по QR-коду нет: доступны прямое подключение и
            // облачный сервер
            radioSearchAccSystemLocalNet.visibility = View.GONE
            radioSearchAccSystemQRCode.visibility = View.GONE
            frameSearchResults.visibility = View.GONE
            frameSkyParameters.visibility = View.GONE
            radioAccSystemDirectConnect.setText(R.string.connectDirect)
            radioSearchAccSystemSky.setText(R.string.connectSky)
            radioAccSystemDirectConnect.setOnClickListener { selectMethod(true) }
            radioSearchAccSystemSky.setOnClickListener { selectMethod(false) }
            selectMethod(true)

            listOf(buttonDatabaseNext, buttonConnectionMethodNext, buttonDirectConnectNext, buttonCompletedNext)
                .forEach { it.setText(R.string.next) }
            listOf(buttonDatabasePrev, buttonConnectionMethodPrev, buttonDirectConnectPrev, buttonCompletedPrev)
                .forEach { it.setText(R.string.back) }
            buttonCompletedNext.setText(R.string.ok)
            editServerAddress.setHint(R.string.serverAddress)
            editServerPort.setHint(R.string.serverPort)

            buttonDatabasePrev.setOnClickListener { finish() }
            buttonDatabaseNext.setOnClickListener { onDatabaseNext() }
            buttonConnectionMethodPrev.setOnClickListener { showStep(STEP_DATABASE) }
            buttonConnectionMethodNext.setOnClickListener { onConnectionMethodNext() }
            buttonDirectConnectPrev.setOnClickListener { showStep(STEP_METHOD) }
            buttonDirectConnectNext.setOnClickListener { onDirectConnectNext() }
            buttonCompletedPrev.setOnClickListener { showStep(STEP_METHOD) }
            buttonCompletedNext.setOnClickListener { finish() }

            listDatabases.choiceMode = ListView.CHOICE_MODE_SINGLE
            listDatabases.setOnItemClickListener { _, _, position, _ -> databaseName = databases[position].name }
        }
    }

    override fun onResume() {
        super.onResume()
        databases = DatabaseParams.getAllDatabasePreferences()
        binding.listDatabases.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_single_choice, databases.map { it.name })
        val idx = databases.indexOfFirst { it.name == databaseName }
        if (idx >= 0) binding.listDatabases.setItemChecked(idx, true)
        else databaseName = null
        showStep(step)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_DATABASE, databaseName)
        outState.putInt(KEY_STEP, step)
    }

    private fun selectMethod(direct: Boolean) {
        binding.radioAccSystemDirectConnect.isChecked = direct
        binding.radioSearchAccSystemSky.isChecked = !direct
    }

    private fun showStep(newStep: Int) {
        step = newStep
        with(binding) {
            frameDatabase.visibility = if (step == STEP_DATABASE) View.VISIBLE else View.GONE
            frameConnectionMethod.visibility = if (step == STEP_METHOD) View.VISIBLE else View.GONE
            frameDirectConnectParameters.visibility = if (step == STEP_DIRECT) View.VISIBLE else View.GONE
            frameCompleted.visibility = if (step == STEP_COMPLETED) View.VISIBLE else View.GONE
        }
    }

    private fun selectedParams(): DatabaseParams? = databaseName?.let { DatabaseParams.getParamsByName(it) }

    private fun onDatabaseNext() {
        val params = selectedParams()
        if (params == null) {
            Log.alertError(this, R.string.msgDbNotSelected)
            return
        }
        selectMethod(!params.useSkyServer)
        showStep(STEP_METHOD)
    }

    private fun onConnectionMethodNext() {
        val params = selectedParams() ?: return showStep(STEP_DATABASE)
        if (binding.radioAccSystemDirectConnect.isChecked) {
            val server = params.defaultServer
            binding.editServerAddress.setText(server?.address ?: "")
            binding.editServerPort.setText(server?.port?.toString() ?: "")
            showStep(STEP_DIRECT)
        } else {
            val intent = Intent(this, SkyServerSettingsActivity::class.java)
            intent.putExtra("DatabaseName", params.name)
            startActivity(intent)
            binding.textConnectResult.text = getString(R.string.connectSky)
            binding.textResultDescr.text = params.name
            step = STEP_COMPLETED
        }
    }

    private fun onDirectConnectNext() {
        val params = selectedParams() ?: return showStep(STEP_DATABASE)
        val address = binding.editServerAddress.text.toString().trim()
        val port = binding.editServerPort.text.toString().trim().toIntOrNull()
        if (address.isEmpty() || address.contains(' ')) {
            binding.editServerAddress.error = getString(R.string.msgInvalidServerAddress)
            return
        }
        if (port == null || port < 1 || port > 65535) {
            binding.editServerPort.error = getString(R.string.msgInvalidServerPort)
            return
        }
        DatabasesSettingsActivity.saveServer(params, address, port)
        binding.textConnectResult.setText(R.string.msgConnectionSaved)
        binding.textResultDescr.text = "${params.name}: $address:$port"
        showStep(STEP_COMPLETED)
    }

    companion object {
        private const val STEP_DATABASE = 0
        private const val STEP_METHOD = 1
        private const val STEP_DIRECT = 2
        private const val STEP_COMPLETED = 3
        private const val KEY_DATABASE = "DatabaseName"
        private const val KEY_STEP = "Step"
    }
}
