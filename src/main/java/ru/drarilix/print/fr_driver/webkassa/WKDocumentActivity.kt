/*
 * Shows a PDF file whose path arrives in the FILE extra, as written by showPdf; a failure to open
 * it is logged and shown in an alert, and the screen stays open.
 */
package ru.drarilix.print.fr_driver.webkassa

import android.os.Bundle
import java.io.File
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.Log
import ru.drarilix.print.databinding.WkDocumentBinding
import ru.drarilix.resources.R

/** Shows a Webkassa receipt or report rendered to PDF by showPdf (extra [EXTRA_FILE]). */
class WKDocumentActivity : CommonMaterialActivity() {
    companion object {
        const val EXTRA_FILE = "FILE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = WkDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.wkDocumentTitle)
        // Without the extra, the screen stays empty instead of finishing.
        val path = intent.getStringExtra(EXTRA_FILE) ?: return
        try {
            binding.PdfView.setPdfFile(File(path))
        } catch (e: Exception) {
            Log.logError(e)
            Log.alertError(this, e)
        }
    }
}
