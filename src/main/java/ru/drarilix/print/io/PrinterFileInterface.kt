/*
 * Holds the settings of a printer interface that writes output to a file. Path, action and
 * multi-page mode come either from stored preferences or from explicit arguments. save writes them
 * back. The companion picks a default file path whose extension matches the printer driver.
 */
package ru.drarilix.print.io

import android.content.Context
import ru.drarilix.print.PrintAppPreferences
import ru.drarilix.print.printer_driver.ImagePrinter
import ru.drarilix.print.printer_driver.PdfPrinter
import ru.drarilix.print.printer_driver.PrinterDriver

class PrinterFileInterface : FileInterface {
    constructor(context: Context) : super(context) {
        val preferences = PrintAppPreferences(context, true)
        filePath = preferences.filePrinterFilePath
        action = preferences.filePrinterAction
        multiPageMode = preferences.filePrinterMultiPageMode
    }

    constructor(
        context: Context,
        filePath: String?,
        action: String?,
        multiPageMode: Boolean?,
        startExternalApplication: Boolean?
    ) : super(context) {
        // Every argument must be non-null, or the !! assertions throw NullPointerException.
        this.filePath = filePath!!
        this.action = action!!
        this.multiPageMode = multiPageMode!!
        this.startExternalApplication = startExternalApplication!!
    }

    /**
     * startExternalApplication is not written here; only action, path and multi-page mode are
     * persisted, along with the interface itself.
     */
    override fun save(appPrefs: PrintAppPreferences) {
        appPrefs.printerInterface = this
        appPrefs.filePrinterAction = action
        appPrefs.filePrinterFilePath = filePath
        appPrefs.filePrinterMultiPageMode = multiPageMode
    }

    companion object {
        fun updatePrinterInterfaceByDriver(context: Context, drv: PrinterDriver?, interf: PrinterInterface) {
            // Only file-based interfaces get a new path; any other interface is left untouched.
            if (interf !is FileInterface) return
            if (drv is ImagePrinter) {
                interf.filePath = getDefaultFilePrinterFilePath(context, "png")
            } else if (drv is PdfPrinter) {
                interf.filePath = getDefaultFilePrinterFilePath(context, "pdf")
            } else {
                interf.filePath = getDefaultFilePrinterFilePath(context, "pdf")
            }
        }
    }
}
