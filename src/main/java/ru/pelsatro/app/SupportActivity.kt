/*
 * Shows an HTML support page from the current database's help folder in a WebView. Without a
 * WebView it shows an error and stops setting up. Without a current database or a start page the
 * screen finishes. Otherwise the first line of label.txt, if readable, becomes the title. Back
 * moves through the page history before closing, and the WebView state is saved and restored
 * across recreation.
 */
package ru.pelsatro.app

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import java.io.File
import ru.drarilix.common.Log
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.utils.HelpWebViewClient
import ru.drarilix.resources.R
import ru.pelsatro.databinding.Support54Binding

/**
 * Страница поддержки из каталога справки базы (папка "icon", где лежат значок и подпись пункта
 * меню в label.txt).
 */
class SupportActivity : DrariLixMaterialActivity() {

    private lateinit var binding: Support54Binding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!HelpWebViewClient.hasWebView(this)) {
            Log.alertError(this, R.string.msgNeedWebView)
            return
        }
        val params = Globals.CurrentDatabase
        // This is null when no database is current, which makes start null too, so the screen
        // finishes.
        val dir = params?.let { File(it.getHelpDir(this) + "/icon") }
        val start = dir?.let { findStartPage(it) }
        if (start == null) {
            finish()
            return
        }
        // dir is non-null here because start was found inside it.
        readLabel(dir)?.let { setActionBarTitle(it) }

        binding = Support54Binding.inflate(layoutInflater)
        setContentView(binding.root)
        val view = binding.webSupport
        view.settings.javaScriptEnabled = true
        @Suppress("DEPRECATION")
        view.settings.allowFileAccess = true
        view.webViewClient = WebViewClient()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (view.canGoBack()) view.goBack() else finish()
            }
        })

        // On a fresh start, or when the WebView cannot restore the saved state, the start page
        // loads as a file URI. Otherwise the restored history is kept.
        if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) {
            view.loadUrl(Uri.fromFile(start).toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // binding is still unset when onCreate returned early, so there is nothing to save then.
        if (::binding.isInitialized) binding.webSupport.saveState(outState)
    }

    /** Первая строка label.txt - подпись пункта меню поддержки */
    private fun readLabel(dir: File): String? =
        try {
            File(dir, "label.txt").takeIf { it.isFile }?.bufferedReader()?.use { it.readLine() }
        } catch (e: Exception) {
            Log.logError(e)
            null
        }

    /**
     * index.htm is preferred over index.html. Otherwise the file whose name sorts first among .htm
     * and .html files is used; the extension match ignores case. For example, A.htm and b.html
     * give A.htm. A listing that fails gives null.
     */
    private fun findStartPage(dir: File): File? {
        if (!dir.isDirectory) return null
        for (name in arrayOf("index.htm", "index.html")) {
            val file = File(dir, name)
            if (file.isFile) return file
        }
        return dir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".htm", true) || it.name.endsWith(".html", true)) }
            ?.minByOrNull { it.name }
    }
}
