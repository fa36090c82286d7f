/*
 * Shows and edits one database's connection settings for a remote server: an account code, a
 * password, an optional HTTP or SOCKS4 proxy with its address and port, and an on/off switch for
 * using the server. Each visit rebuilds the list from DatabaseParams, looked up by the name passed
 * in the intent. Every row is an inner ViewItem that draws itself and opens its own editor dialog
 * on click. After a dialog writes a new value back into the params, it calls updateList so the
 * rows show fresh values.
 */
package ru.drarilix.multiversion.communication

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.net.URI

import kotlin.math.roundToInt

import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Log
import ru.drarilix.common.LocaleHelper
import ru.drarilix.communication.websocket.HttpProxyConfig
import ru.drarilix.communication.websocket.ProxyConfig
import ru.drarilix.communication.websocket.Socks4ProxyConfig
import ru.drarilix.multiversion.DrariLixListActivity
import ru.drarilix.multiversion.ViewAdapter
import ru.drarilix.multiversion.ViewItem
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.resources.R

/**
 * The list adapter also serves as the item click listener, so each row's onClick runs the editor
 * for that setting.
 */
class SkyServerSettingsActivity : DrariLixListActivity() {

    /**
     * Set by updateList from the intent extra. Every editor dialog reads it again to look up the
     * params it writes to.
     */
    private var databaseName: String = ""

    /**
     * Reads the host and port out of a proxy config. A null config, or any other config type,
     * gives ("", 0). TypeProxyItem uses this to keep the current address and port when the proxy
     * type changes.
     */
    internal fun proxyAddressPort(proxyConfig: ProxyConfig?): Pair<String, Int> {
        return when (proxyConfig) {
            is HttpProxyConfig -> Pair(proxyConfig.host, proxyConfig.port)
            is Socks4ProxyConfig -> Pair(proxyConfig.host, proxyConfig.port)
            else -> Pair("", 0)
        }
    }

    /**
     * Rebuilding on every resume keeps the rows in step with params that may have changed while
     * the activity was in the background.
     */
    override fun onResume() {
        super.onResume()
        updateList()
    }

    private fun updateList() {
        // Without the "DatabaseName" extra the method returns before assigning, so databaseName
        // and the current list stay as they were.
        databaseName = intent.getStringExtra("DatabaseName") ?: return
        val params = DatabaseParams.getParamsByName(databaseName)
        val proxyConfig = params.skyServerProxy
        val proxyAddress = params.skyServerProxyAddress
        val proxyPort = params.skyServerProxyPort

        // Rows are added in a fixed order: code, password, proxy type, then address and port, then
        // the on/off switch. Each row holds a snapshot of its value taken when it is built.
        val items = mutableListOf<ViewItem>()

        val accSystemCode = params.accSystemCode
        items.add(AccSystemCodeItem(accSystemCode, listView))

        val accSystemPassword = params.accSystemPassword
        items.add(AccSystemPasswordItem(accSystemPassword, listView))

        // Proxy rows appear only on API 26 and above. The address and port rows appear only when a
        // proxy config is set, so choosing "None" hides them on the next rebuild.
        if(Build.VERSION.SDK_INT >= 26) {
            items.add(TypeProxyItem(proxyConfig, listView))
            if (proxyConfig != null) {
                items.add(AddressProxyItem(proxyAddress, listView))
                items.add(PortProxyItem(proxyPort, listView))
            }
        }

        val useSkyServer = params.useSkyServer
        items.add(UseSkyServerItem(useSkyServer, listView))

        val adapter = ViewAdapter(items.toTypedArray())
        listAdapter = adapter
        listView.onItemClickListener = adapter
    }

    /**
     * Checkbox row. Its checked state is the useSkyServer value captured when the list was built.
     */
    inner class UseSkyServerItem(private val enabled: Boolean, private val viewParent: ViewGroup) : ViewItem() {
        override fun getView(): View {
            // The view is inflated without a parent, so its layout params are set by hand:
            // MATCH_PARENT (-1) width and a 56dp height. For example, at density 2.0 that height
            // is 112 px.
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null)) as CheckedTextView
            val density = resources.displayMetrics.density

            item.layoutParams = ViewGroup.LayoutParams(-1, (56.0f * density).roundToInt())
            item.setText(R.string.useSkyServer)
            item.isChecked = enabled
            return item
        }

        override fun onClick() {
            val params = DatabaseParams.getParamsByName(databaseName)

            // Turning the server on is refused while the code or the password is empty. Turning it
            // off is always allowed. The test reads the stored flag, but the new value is the
            // negated snapshot.
            if (!params.useSkyServer && (params.accSystemCode == "" || params.accSystemPassword == "")) {

                Log.alertMessage(this@SkyServerSettingsActivity, R.string.error, R.string.msgEmptySkyServerSettings)
                return
            }
            params.useSkyServer = !enabled
            updateList()
        }
    }

    /**
     * Row for the account code, shown as stored, dashes included.
     */
    inner class AccSystemCodeItem(private val accSystemCode: String, private val viewParent: ViewGroup): ViewItem() {
        override fun getView(): View {
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false)) as ViewGroup
            val text1 = item.findViewById<View>(android.R.id.text1) as TextView
            val text2 = item.findViewById<View>(android.R.id.text2) as TextView
            text1.setText(R.string.accSystemCode)
            text2.text = accSystemCode
            return item
        }

        override fun onClick() {
            // The stored code is split on dashes to fill up to three fields. For example, "AB-CD"
            // fills two fields, and an empty code gives one empty part. Any part after the third
            // is dropped.
            val codeParts = accSystemCode.split("-").toTypedArray()
            val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
            builder.setTitle(R.string.accSystemCode)

            val viewGroup = LinearLayout(this@SkyServerSettingsActivity)
            val padding = (16.0f * this@SkyServerSettingsActivity.resources.displayMetrics.density).roundToInt()

            viewGroup.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.setPadding(padding, padding, padding, padding)

            val view = layoutInflater.inflate(R.layout.acc_system_code, null) as ViewGroup
            val editCode1 = view.findViewById<View>(ru.drarilix.multiversion.R.id.editCode1) as EditText
            val editCode2 = view.findViewById<View>(ru.drarilix.multiversion.R.id.editCode2) as EditText
            val editCode3 = view.findViewById<View>(ru.drarilix.multiversion.R.id.editCode3) as EditText

            if (codeParts.isNotEmpty()) {
                editCode1.setText(codeParts[0])
            }
            if (codeParts.size > 1) {
                editCode2.setText(codeParts[1])
            }
            if (codeParts.size > 2) {
                editCode3.setText(codeParts[2])
            }

            view.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.addView(view)
            builder.setView(viewGroup)
            // The empty positive handler is replaced below, so that an invalid code does not close
            // the dialog.
            builder.setPositiveButton(R.string.ok) { _, _ ->  }
            builder.setNegativeButton(R.string.cancel, null)
            val dlg = builder.show()
            // getButton(-1) is BUTTON_POSITIVE. Either AlertDialog class that the builder may
            // return is handled.
            val button = if (dlg is AlertDialog) dlg.getButton(-1) else (dlg as android.app.AlertDialog).getButton(-1)
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // The three fields are joined with dashes. The code is stored with its dashes,
                    // but its length and checksum are checked with the dashes removed.
                    val editCode = "${editCode1.text}-${editCode2.text}-${editCode3.text}"

                    // Only leading and trailing characters at or below space are trimmed. An inner
                    // space stays in the code and makes the later checks fail.
                    val code = editCode.trim { it <= ' ' }.uppercase(LocaleHelper.getLocale(this@SkyServerSettingsActivity))

                    val code1 = code.replace("-", "")

                    // Exactly 12 characters are needed once the dashes are removed. For example, a
                    // length-11 entry fails before the checksum is computed.
                    var correct = code1.length == 12

                    // The 12th character is a check digit: the sum of the alphabet positions of the first 11, modulo 33
                    correct = correct && try {
                        var checksum = 0
                        for (i in 0..10) {
                            val index = "123456789ABCDEFGHJKLMNPQRSTUVWXYZ".indexOf(code1[i])
                            if (index < 0) {
                                // A character outside the alphabet clears correct, so the final
                                // expression below gives false without reading the 12th character.
                                correct = false
                                break
                            }
                            checksum += index
                        }
                        correct && "123456789ABCDEFGHJKLMNPQRSTUVWXYZ".indexOf(code1[11]) == checksum % 33
                    } catch (e: Exception) {
                        false
                    }

                    // A valid code is saved, then the dialog closes. An invalid code opens a
                    // separate error dialog on top, and the editor stays open with its text kept.
                    if (correct) {
                        val params = DatabaseParams.getParamsByName(databaseName)
                        params.accSystemCode = code
                        dlg.dismiss()
                        updateList()
                    } else {
                        val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
                        builder.setTitle(R.string.error)
                        builder.setMessage(R.string.invalidCode)
                        builder.setPositiveButton(R.string.ok, null)
                        builder.show()
                    }
                }
            })
        }
    }

    /**
     * The password text is masked in the row with a password transformation.
     */
    inner class AccSystemPasswordItem(private val accSystemPassword: String, private val viewParent: ViewGroup): ViewItem() {
        override fun getView(): View {
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false)) as ViewGroup
            val text1 = item.findViewById<View>(android.R.id.text1) as TextView
            val text2 = item.findViewById<View>(android.R.id.text2) as TextView
            text1.setText(R.string.accSystemPassword)
            text2.text = accSystemPassword
            text2.transformationMethod = PasswordTransformationMethod.getInstance()
            return item
        }

        override fun onClick() {
            val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
            val viewGroup = LinearLayout(this@SkyServerSettingsActivity)
            val padding = (16.0f * this@SkyServerSettingsActivity.resources.displayMetrics.density).roundToInt()
            viewGroup.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.setPadding(padding, padding, padding, padding)

            val editText = EditText(this@SkyServerSettingsActivity)
            editText.layoutParams = ViewGroup.LayoutParams(-1, -2)
            editText.setSingleLine()
            editText.setText(accSystemPassword)
            viewGroup.addView(editText)

            builder.setView(viewGroup)
            // The input type is set after setSingleLine, so the password variation stays in effect
            // and the field shows masked text.
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            builder.setTitle(R.string.accSystemPassword)
            // The password is saved as typed, with no checks, so an empty password is accepted.
            // Because the plain positive listener is used, the dialog closes on OK.
            builder.setPositiveButton(R.string.ok) { _, _ ->
                val params = DatabaseParams.getParamsByName(databaseName)
                params.accSystemPassword = editText.text.toString()
                updateList()
            }
            builder.show()
        }
    }

    /**
     * Row for the proxy port. It is built only when a proxy config exists.
     */
    inner class PortProxyItem(private val port: Int, private val viewParent: ViewGroup): ViewItem() {
        override fun getView(): View {
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false)) as ViewGroup
            val text1 = item.findViewById<View>(android.R.id.text1) as TextView
            val text2 = item.findViewById<View>(android.R.id.text2) as TextView
            text1.setText(R.string.proxyPort)
            text2.text = port.toString()
            return item
        }

        override fun onClick() {
            val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
            val viewGroup = LinearLayout(this@SkyServerSettingsActivity)
            val padding = (16.0f * this@SkyServerSettingsActivity.resources.displayMetrics.density).roundToInt()
            viewGroup.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.setPadding(padding, padding, padding, padding)

            val editText = EditText(this@SkyServerSettingsActivity)
            editText.setSingleLine()
            val portVal = port.toString()
            editText.setText(portVal)
            // Places the cursor after the current value so the user can type straight on.
            editText.setSelection(portVal.length)
            editText.layoutParams = ViewGroup.LayoutParams(-1, -2)

            viewGroup.addView(editText)

            builder.setView(viewGroup)
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            builder.setTitle(R.string.proxyPort)
            builder.setPositiveButton(R.string.ok, null)

            val dlg = builder.create()
            dlg.show()
            val button = AlertDialogBuilder.getButton(dlg, DialogInterface.BUTTON_POSITIVE)

            // Replacing the positive button's listener after show() keeps the dialog open when the
            // port is rejected.
            button!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    val newPort = editText.text.toString()
                    if (check(newPort)) {
                        val params = DatabaseParams.getParamsByName(databaseName)
                        // This runs only after check has parsed newPort, so the parsed number is
                        // what gets stored.
                        params.skyServerProxyPort = newPort.toIntOrNull() ?: port
                        dlg.dismiss()
                        updateList()
                    } else {
                        // On bad input the text is tinted and an error hint is set on the field.
                        // The dialog stays open for another try.
                        editText.setTextColor(resources.getColor(R.color.error))
                        editText.error = resources.getString(R.string.error)
                    }
                }
            })
        }

        private fun check(value: String) : Boolean {
            val intValue = value.toIntOrNull()
            // Accepts ports from 1 to 65535; 0, numbers above 65535, negative numbers and
            // non-numeric text are rejected.
            return (intValue != null && intValue > 0 && intValue <= 65535)
        }
    }

    /**
     * Row for the proxy host. It is built only when a proxy config exists.
     */
    inner class AddressProxyItem(private val address: String, private val viewParent: ViewGroup): ViewItem() {
        override fun getView(): View {
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false)) as ViewGroup
            val text1 = item.findViewById<View>(android.R.id.text1) as TextView
            val text2 = item.findViewById<View>(android.R.id.text2) as TextView
            text1.setText(R.string.proxyAddress)
            text2.text = address
            return item
        }

        override fun onClick() {
            val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
            val viewGroup = LinearLayout(this@SkyServerSettingsActivity)
            val padding = (16.0f * this@SkyServerSettingsActivity.resources.displayMetrics.density).roundToInt()
            viewGroup.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.setPadding(padding, padding, padding, padding)

            val editText = EditText(this@SkyServerSettingsActivity)
            editText.setSingleLine()
            editText.setText(address)
            editText.setSelection(address.length)
            editText.layoutParams = ViewGroup.LayoutParams(-1, -2)
            viewGroup.addView(editText)

            builder.setView(viewGroup)
            editText.inputType = InputType.TYPE_CLASS_TEXT
            builder.setTitle(R.string.proxyAddress)
            builder.setPositiveButton(R.string.ok, null)

            val dlg = builder.create()
            dlg.show()
            val button = AlertDialogBuilder.getButton(dlg, DialogInterface.BUTTON_POSITIVE)

            // As with the port, this listener replaces the default one so that an address that
            // fails the check does not close the dialog.
            button!!.setOnClickListener {
                val newAddress = editText.text.toString()
                if (check(newAddress)) {
                    val params = DatabaseParams.getParamsByName(databaseName)
                    params.skyServerProxyAddress = newAddress
                    dlg.dismiss()
                    updateList()
                } else {
                    editText.setTextColor(resources.getColor(R.color.error))
                    editText.error = resources.getString(R.string.msgInvalidServerAddress)
                }
            }
        }

        /**
         * Validates by building a java.net.URI with scheme "http", the address as host, and an
         * empty path and fragment. Any Throwable from that constructor counts as invalid; the
         * built URI itself is thrown away.
         */
        private fun check(address: String): Boolean {
            return try {
                URI("http", address, "", "")
                true
            } catch (e: Throwable) {
                false
            }
        }
    }

    /**
     * Order matters here. The ordinal is used as the checked index of the choice dialog, and the
     * click index is mapped back through values().
     */
    enum class TypeProxy {
        None,
        Http,
        Socks4;

        /**
         * None shows the localized R.string.no text. Other entries show their enum name, "Http" or
         * "Socks4".
         */
        fun toString(context: Context): String {
            return when (this) {
                None -> context.getString(R.string.no)
                else -> super.toString()
            }
        }
    }

    inner class TypeProxyItem(proxyConfig: ProxyConfig?, private val viewParent: ViewGroup): ViewItem() {
        /**
         * Any config that is neither HTTP nor SOCKS4, including null, shows as None.
         */
        private val typeProxy: TypeProxy =
            when (proxyConfig) {
                is HttpProxyConfig -> TypeProxy.Http
                is Socks4ProxyConfig -> TypeProxy.Socks4
                else -> TypeProxy.None
            }

        override fun getView(): View {
            val item = (layoutInflater.inflate(android.R.layout.simple_list_item_2, viewParent, false)) as ViewGroup
            val text1 = item.findViewById<View>(android.R.id.text1) as TextView
            val text2 = item.findViewById<View>(android.R.id.text2) as TextView
            text1.setText(R.string.proxyType)
            text2.text = typeProxy.toString(this@SkyServerSettingsActivity)
            return item
        }

        override fun onClick() {
            val builder = AlertDialogBuilder(this@SkyServerSettingsActivity)
            // The dialog lists every TypeProxy label, with the current type pre-checked. Tapping
            // an entry applies it at once, with no OK button.
            builder.setSingleChoiceItems(TypeProxy.values().map {it.toString(this@SkyServerSettingsActivity)}.toTypedArray(), typeProxy.ordinal, DialogInterface.OnClickListener {
                    dlg: DialogInterface, i: Int ->
                val params = DatabaseParams.getParamsByName(databaseName)
                // The new config takes the host and port of the current one. Switching from None
                // starts from ("", 0).
                val address = proxyAddressPort(params.skyServerProxy)
                val host = address.first
                val port = address.second
                val proxyConfig = when (TypeProxy.values()[i]) {
                    TypeProxy.Http -> HttpProxyConfig(host, port)
                    TypeProxy.Socks4 -> Socks4ProxyConfig(host, port)
                    TypeProxy.None -> null
                }

                // Choosing None passes null, so the next updateList drops the address and port
                // rows.
                params.setSkyServerProxyType(proxyConfig)

                dlg.dismiss()
                updateList()
            })

            builder.setTitle(R.string.proxyType)
            builder.show()
        }
    }
}
