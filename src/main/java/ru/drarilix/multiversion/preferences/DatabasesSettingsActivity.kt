/*
 * Lists the registered databases with the current one marked, and lets the user add, select or
 * delete a database and edit its exchange server and settings through dialogs. updateList rebuilds
 * the rows from DatabaseParams on each resume and after each change, so they show what is stored
 * and not what was clicked. A row's click opens an action menu, and each choice leads to a dialog.
 * Input dialogs go through showCheckedDialog, which keeps the dialog open until its input passes
 * the checks. Saving an address and port goes through saveServer, which changes the DatabaseParams
 * object in place.
 */
package ru.drarilix.multiversion.preferences

import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.roundToInt
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Log
import ru.drarilix.communication.Communication
import ru.drarilix.multiversion.DrariLixListActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.ViewAdapter
import ru.drarilix.multiversion.ViewItem
import ru.drarilix.multiversion.communication.SkyServerSettingsActivity
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.resources.R
import ru.pelsatro.databinding.SettingsDatabase54Binding

/**
 * Базы данных: список зарегистрированных баз (текущая отмечена), добавление базы версии 5.4 или
 * 5.5, выбор, удаление, сервер обмена базы (адрес и порт, или облачный сервер) и настройки базы
 * (код агента, ежедневная полная загрузка).
 */
class DatabasesSettingsActivity : DrariLixListActivity() {

    /**
     * Rebuilding here also picks up changes made in screens started from a row's menu, such as
     * SkyServerSettingsActivity.
     */
    override fun onResume() {
        super.onResume()
        updateList()
    }

    private fun updateList() {
        // One row for each registered database comes first, and the add row is appended last, so
        // it stays at the end of the list.
        val items = mutableListOf<ViewItem>()
        DatabaseParams.getAllDatabasePreferences().forEach { items.add(DatabaseItem(it.name, listView)) }
        items.add(AddDatabaseItem(listView))
        val adapter = ViewAdapter(items.toTypedArray())
        listAdapter = adapter
        // The adapter also serves as the list's item click listener.
        listView.onItemClickListener = adapter
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 16 dp is 32 px at density 2.0 and 24
     * px at density 1.5.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).roundToInt()

    /** Поля диалога в столбик с отступами */
    private fun dialogLayout(vararg views: View): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val padding = dp(16.0f)
        layout.setPadding(padding, padding, padding, padding)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each field spans the
        // dialog's width.
        views.forEach { layout.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        return layout
    }

    /** Диалог, положительная кнопка которого закрывает его, только если [onOk] вернула true */
    private fun showCheckedDialog(builder: AlertDialogBuilder, onOk: () -> Boolean) {
        // The empty listener is only there to create the button, and its real handler is set after
        // show().
        builder.setPositiveButton(R.string.ok) { _, _ -> }
        builder.setNegativeButton(R.string.cancel, null)
        val dlg = builder.show()
        // -1 is the positive button id. builder.show() may return either the AndroidX dialog or
        // the framework dialog, so both types are handled.
        val button = if (dlg is AlertDialog) dlg.getButton(-1) else (dlg as android.app.AlertDialog).getButton(-1)
        // Replacing the button's own click handling stops the dialog from closing by itself, so
        // when onOk fails the dialog stays open with its field errors shown.
        button.setOnClickListener {
            if (onOk()) dlg.dismiss()
        }
    }

    inner class DatabaseItem(private val name: String, private val viewParent: ViewGroup) : ViewItem() {
        override fun getView(): View {
            val item = layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false) as ViewGroup
            // Params are looked up on each getView. A name that is no longer registered shows an
            // empty version.
            val params = DatabaseParams.getParamsByName(name)
            (item.findViewById<View>(android.R.id.text1) as TextView).text = name
            // The current check compares identity, so the row is marked current only when
            // Globals.CurrentDatabase is this very DatabaseParams object.
            val version = params?.version ?: ""
            (item.findViewById<View>(android.R.id.text2) as TextView).text =
                if (Globals.CurrentDatabase === params) getString(R.string.databaseCurrent, version)
                else getString(R.string.databaseVersion, version)
            return item
        }

        override fun onClick() {
            // The positions in this array are the which values handled below. Reordering one needs
            // the same change in the other.
            val actions = arrayOf<CharSequence>(
                getString(R.string.selectDatabase),
                getString(R.string.exchangeServer),
                getString(R.string.skyServer),
                getString(R.string.deleteDatabase),
                getString(R.string.databaseSettings)
            )
            val builder = AlertDialogBuilder(this@DatabasesSettingsActivity)
            builder.setTitle(name)
            builder.setItems(actions) { _, which ->
                when (which) {
                    0 -> selectDatabase(name)
                    1 -> editServer(name)
                    2 -> {
                        val intent = Intent(this@DatabasesSettingsActivity, SkyServerSettingsActivity::class.java)
                        // Tells SkyServerSettingsActivity which database to edit. The list
                        // refreshes in onResume when the user comes back.
                        intent.putExtra("DatabaseName", name)
                        startActivity(intent)
                    }
                    3 -> confirmDeleteDatabase(name)
                    4 -> databaseSettings(name)
                }
            }
            builder.show()
        }
    }

    inner class AddDatabaseItem(private val viewParent: ViewGroup) : ViewItem() {
        override fun getView(): View {
            val item = layoutInflater.inflate(android.R.layout.simple_list_item_1, viewParent, false) as TextView
            item.setText(R.string.addDatabase)
            return item
        }

        override fun onClick() {
            addDatabase()
        }
    }

    private fun selectDatabase(name: String) {
        // The list is refreshed whether or not the database opened, so the current mark follows
        // Globals.
        if (!Globals.selectDatabase(name))
            Log.alertError(this, R.string.msgDatabaseNotOpened)
        updateList()
    }

    private fun addDatabase() {
        val editName = EditText(this)
        editName.setHint(R.string.databaseName)
        editName.inputType = InputType.TYPE_CLASS_TEXT
        editName.isSingleLine = true
        val group = RadioGroup(this)
        val radio54 = RadioButton(this)
        radio54.id = View.generateViewId()
        radio54.text = getString(R.string.databaseVersion, "5.4")
        val radio55 = RadioButton(this)
        radio55.id = View.generateViewId()
        radio55.text = getString(R.string.databaseVersion, "5.5")
        group.addView(radio54)
        group.addView(radio55)
        // Version 5.5 is checked by default.
        group.check(radio55.id)

        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.addDatabase)
        builder.setView(dialogLayout(editName, group))
        showCheckedDialog(builder) {
            // Surrounding spaces are removed before the checks, so "  A " registers as "A" and
            // blank input counts as empty.
            val name = editName.text.toString().trim()
            when {
                name.isEmpty() -> {
                    editName.error = getString(R.string.msgFieldEmpty, getString(R.string.databaseName))
                    false
                }
                // A name that is already registered is rejected, and the dialog stays open.
                DatabaseParams.getParamsByName(name) != null -> {
                    editName.error = getString(R.string.msgDatabaseExists)
                    false
                }
                else -> {
                    // The flag is true only when the 5.4 button is checked.
                    DatabaseParams.RegisterNewDatabase(name, group.checkedRadioButtonId == radio54.id)
                    // Первая база сразу становится текущей
                    if (Globals.CurrentDatabase == null) Globals.selectDatabase(name)
                    updateList()
                    true
                }
            }
        }
    }

    /**
     * Настройки базы: имя и версия, код агента и ежедневная полная загрузка (сохраняются кнопкой
     * ОК), сервер обмена по умолчанию с кнопками задания и удаления, удаление базы.
     */
    private fun databaseSettings(name: String) {
        // Does nothing when the name is no longer registered.
        val params = DatabaseParams.getParamsByName(name) ?: return
        val binding = SettingsDatabase54Binding.inflate(layoutInflater)
        binding.textDBName.text = name
        // The spinner holds only the database's own version and is disabled, so the version cannot
        // be changed here.
        binding.spinnerVersion.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            arrayOf(getString(R.string.databaseVersion, params.version)))
        binding.spinnerVersion.isEnabled = false
        binding.editAgentCode.setText(params.agentCode)
        binding.checkEveryDayFullLoad.isChecked = params.everydayFullLoad
        // Refills the server fields from params.defaultServer and enables the delete button only
        // while a default exists. It is also passed to editServer, so the fields update after a
        // server is saved.
        val showServer = {
            val server = params.defaultServer
            binding.editServerDescr.setText(server?.descr ?: "")
            binding.editServerURL.setText(server?.address ?: "")
            binding.editServerPort.setText(server?.port?.toString() ?: "")
            binding.buttonDeleteServer.isEnabled = server != null
        }
        showServer()

        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.databaseSettings)
        builder.setView(binding.root)
        // Only the agent code and the full-load flag wait for OK. Adding or deleting a server
        // below changes params at once, and Cancel does not undo it.
        builder.setPositiveButton(R.string.ok) { _, _ ->
            params.agentCode = binding.editAgentCode.text.toString().trim()
            params.everydayFullLoad = binding.checkEveryDayFullLoad.isChecked
        }
        builder.setNegativeButton(R.string.cancel, null)
        val dlg = builder.show()
        binding.buttonAddServer.setOnClickListener { editServer(name, showServer) }
        binding.buttonDeleteServer.setOnClickListener {
            val server = params.defaultServer
            if (server != null) {
                // Removes every server whose description equals the default's, then clears the
                // default.
                params.servers = params.servers.filter { it.descr != server.descr }.toTypedArray()
                params.defaultServer = null
            }
            showServer()
        }
        binding.buttonDeleteDatabase.setOnClickListener {
            // The settings dialog is closed before the delete confirmation opens.
            dlg.dismiss()
            confirmDeleteDatabase(name)
        }
    }

    /**
     * onSaved runs only after a successful save, and by default it does nothing.
     */
    private fun editServer(name: String, onSaved: () -> Unit = {}) {
        val params = DatabaseParams.getParamsByName(name) ?: return
        // The fields are prefilled from the current default server when there is one.
        val server = params.defaultServer
        val editAddress = EditText(this)
        editAddress.setHint(R.string.serverAddress)
        editAddress.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        editAddress.isSingleLine = true
        val editPort = EditText(this)
        editPort.setHint(R.string.serverPort)
        editPort.inputType = InputType.TYPE_CLASS_NUMBER
        editPort.isSingleLine = true
        if (server != null) {
            editAddress.setText(server.address)
            editPort.setText(server.port.toString())
        }

        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.exchangeServer)
        builder.setView(dialogLayout(editAddress, editPort))
        showCheckedDialog(builder) {
            val address = editAddress.text.toString().trim()
            // Input that is not a number gives null, for example "abc" or an empty field.
            val port = editPort.text.toString().trim().toIntOrNull()
            when {
                // The address is rejected when it is empty or holds a space anywhere.
                address.isEmpty() || address.contains(' ') -> {
                    editAddress.error = getString(R.string.msgInvalidServerAddress)
                    false
                }
                // Ports from 1 to 65535 are accepted: "0" and "70000" are rejected, and "8080"
                // passes.
                port == null || port < 1 || port > 65535 -> {
                    editPort.error = getString(R.string.msgInvalidServerPort)
                    false
                }
                else -> {
                    // The server is saved and the rows refreshed, then the caller's onSaved runs
                    // before true closes the dialog.
                    saveServer(params, address, port)
                    updateList()
                    onSaved()
                    true
                }
            }
        }
    }

    private fun confirmDeleteDatabase(name: String) {
        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.deleteDatabase)
        builder.setMessage(getString(R.string.msgDeleteDatabase, name))
        builder.setPositiveButton(R.string.yes) { _, _ ->
            val params = DatabaseParams.getParamsByName(name)
            // When the database is the current one, it is closed and cleared before it is
            // unregistered.
            if (params != null && Globals.CurrentDatabase === params) {
                params.CloseDatabase()
                Globals.CurrentDatabase = null
            }
            DatabaseParams.UnregisterDatabase(name)
            Log.logUserAction("Удалена база данных $name")
            // Текущей становится первая из оставшихся баз
            if (Globals.CurrentDatabase == null)
                // The first remaining database becomes current. With none left, the current
                // database stays null. The result of selectDatabase is not checked here.
                DatabaseParams.getAllDatabasePreferences().firstOrNull()?.let { Globals.selectDatabase(it.name) }
            updateList()
        }
        builder.setNegativeButton(R.string.no, null)
        builder.show()
    }

    companion object {
        /**
         * Сохранить сервер обмена базы: заменяется сервер по умолчанию (с тем же наименованием),
         * прочие серверы остаются; прямое подключение выключает облачный сервер.
         */
        @JvmStatic
        fun saveServer(params: DatabaseParams, address: String, port: Int) {
            val servers = params.servers.toMutableList()
            val current = params.defaultServer
            // The default server's description is kept. When there is no default, the address
            // itself becomes the description.
            val descr = current?.descr ?: address
            val server = Communication.Server(descr, address, port)
            // Example: with default "Office" and servers "Office" and "Backup", the "Office" entry
            // is replaced and "Backup" stays. With no default and address host1, a server
            // described as host1 is replaced if present, otherwise it is appended.
            val idx = servers.indexOfFirst { it.descr == descr }
            if (idx >= 0) servers[idx] = server else servers.add(server)
            params.servers = servers.toTypedArray()
            params.defaultServer = server
            // Saving a direct address turns off the cloud server.
            params.useSkyServer = false
        }
    }
}
