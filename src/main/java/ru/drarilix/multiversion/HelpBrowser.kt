/*
 * Shows the help pages of the current database in a full-screen WebView. onCreate picks a start
 * page with findStartPage, builds the WebView, and then either restores the saved browsing history
 * or loads the start page as a file: URI. onSaveInstanceState stores that history for the next
 * restore. The back button steps back through the WebView history before it closes the screen.
 */
package ru.drarilix.multiversion

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import java.io.File
import ru.drarilix.common.Log
import ru.drarilix.resources.R

/**
 * Просмотр справки, загруженной для текущей базы (каталог [ru.drarilix.multiversion.database.DatabaseParams.getHelpDir]).
 * Открывается страница index.htm(l) каталога или первая найденная страница.
 */
class HelpBrowser : DrariLixMaterialActivity() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(R.string.help)

        val params = Globals.CurrentDatabase
        // With no current database or no usable page this is null, and the screen closes without
        // showing anything.
        val start = params?.let { findStartPage(File(it.getHelpDir(this))) }
        if (start == null) {
            finish()
            return
        }

        // Creating a WebView can throw when the system WebView component is missing; the user then
        // gets an alert and the screen closes.
        val view = try {
            WebView(this)
        } catch (e: Exception) {
            // Нет системного компонента WebView
            Log.alertError(this, R.string.msgNeedWebView)
            finish()
            return
        }
        webView = view
        view.fitsSystemWindows = true
        view.settings.javaScriptEnabled = true
        // File access is needed because every page is loaded from a local file.
        @Suppress("DEPRECATION")
        view.settings.allowFileAccess = true
        view.webViewClient = WebViewClient()
        setContentView(view)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (view.canGoBack()) view.goBack() else finish()
            }
        })

        // restoreState gives null when the bundle holds no usable state, so the start page is
        // loaded fresh.
        if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) {
            view.loadUrl(Uri.fromFile(start).toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // webView stays null if onCreate returned early, and then nothing is saved.
        webView?.saveState(outState)
    }

    private fun findStartPage(dir: File): File? {
        if (!dir.isDirectory) return null
        // index.htm is tried before index.html.
        for (name in arrayOf("index.htm", "index.html")) {
            val file = File(dir, name)
            if (file.isFile) return file
        }
        // Without an index page, the first .htm/.html file by name is chosen, with the extension
        // matched in any case: "a.HTML" and "b.htm" give a.HTML. A missing or unreadable listing,
        // or no match, gives null.
        return dir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".htm", true) || it.name.endsWith(".html", true)) }
            ?.minByOrNull { it.name }
    }
}
