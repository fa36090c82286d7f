package ru.drarilix.print

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import java.io.ByteArrayInputStream
import java.util.Currency
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.common.CommonMaterialActivity
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.print.form_render.PrintSection
import ru.drarilix.print.form_render.PrinterCanvas
import ru.drarilix.print.io.PrinterInterface
import ru.drarilix.print.printer_driver.PrinterDriver
import ru.drarilix.resources.R

/**
 * Prints a [PrintableDocument] through a print form (the XML body of a PrnForms row) on the
 * printer chosen in the printer settings.
 *
 * The form's root element may carry `Orientation="Landscape"` and holds up to five sections,
 * each parsed by [PrintSection] (Column elements, then Row elements): `DocHeader` (once, at the
 * top of the first page), `PageHeader` (at the top of every page), `DocRow` (once for each row of
 * the document), `PageFooter` (at the bottom of every page) and `DocFooter` (once, after the
 * last row). A section with a `Condition` is left out when the condition evaluates to "" or "0".
 *
 * The pages are laid out and sent on a background thread; errors are shown to the user.
 */
class DocumentPrinter(
    private val activity: Activity,
    private val context: Context?,
    private val printable: PrintableDocument
) {
    private class Form(
        val orientation: PrinterDriver.Orientation,
        val docHeader: PrintSection?,
        val pageHeader: PrintSection?,
        val docRow: PrintSection?,
        val pageFooter: PrintSection?,
        val docFooter: PrintSection?
    )

    @Volatile
    private var stopped = false
    private var driver: PrinterDriver? = null
    private var printerInterface: PrinterInterface? = null
    private var thread: Thread? = null

    private val ctx: Context get() = context ?: activity

    /** Prints the form read from the raw resource [rawId] (UTF-8 text). */
    @Throws(MessageException::class)
    fun print(name: String, rawId: Int) {
        val body = try {
            activity.resources.openRawResource(rawId).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            throw MessageException(e.message, e)
        }
        print(name, body)
    }

    /** Prints one copy of the document by the form [body]. */
    @Throws(MessageException::class)
    fun print(name: String, body: String) {
        print(name, body, 1)
    }

    /**
     * Prints [copies] copies of the document by the form [body]. The form and the printer
     * settings are checked at once (a MessageException); the printing itself runs in the
     * background.
     */
    @Throws(MessageException::class)
    fun print(name: String, body: String, copies: Int) {
        val form = parseForm(body, locale())
        val prefs = PrintAppPreferences(ctx, false)
        val drv = PrinterDriver.load(prefs, ctx)
            ?: throw MessageException(ctx.getString(R.string.msgPrinterNotSelected))
        val ifs = PrinterInterface.loadPrinterInterface(prefs, ctx)
        driver = drv
        printerInterface = ifs
        stopped = false

        @Suppress("DEPRECATION")
        val progress = ProgressDialog(activity).apply {
            setMessage(name)
            setCancelable(false)
            setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel)) { _, _ -> interrupt() }
        }
        runCatching { progress.show() }

        thread = Thread {
            var error: Throwable? = null
            try {
                printDocument(name, form, drv, ifs, maxOf(copies, 1))
            } catch (e: Throwable) {
                error = e
                Log.trace(e)
                Log.logError(e)
                runCatching { drv.stop() }
                runCatching { ifs.close(ctx) }
            }
            activity.runOnUiThread {
                runCatching { progress.dismiss() }
                if (error != null && !stopped)
                    Log.alertError(activity, error)
            }
        }.apply {
            this.name = "DocumentPrinter"
            start()
        }
    }

    /**
     * Prints the document by the form [body] on the given driver and interface at once, on the
     * calling thread (which must not be the UI thread when the interface is a device).
     */
    @Throws(MessageException::class)
    fun printNow(name: String, body: String, drv: PrinterDriver, ifs: PrinterInterface, copies: Int = 1) {
        val form = parseForm(body, locale())
        driver = drv
        printerInterface = ifs
        stopped = false
        printDocument(name, form, drv, ifs, maxOf(copies, 1))
    }

    /** Stops the job in progress. */
    fun interrupt() {
        stopped = true
        runCatching { driver?.stop() }
        runCatching { printerInterface?.close(ctx) }
    }

    /**
     * The application the printed file was handed to (a viewer, a mail client) has returned:
     * the interface's files are released.
     */
    fun onExternalAppFinished() {
        if (thread?.isAlive == true)
            return
        runCatching { printerInterface?.close(ctx) }
    }

    private fun locale(): Locale = try {
        CommonAppPreferences(ctx, false).getLocale()
    } catch (e: Throwable) {
        Locale.getDefault()
    }

    private fun currency(): Currency {
        val db = Globals.CurrentDatabase?.Database
        return (if (db != null) runCatching { UserSettings.getCurrency(db) }.getOrNull() else null)
            ?: runCatching { Currency.getInstance(locale()) }.getOrNull()
            ?: Currency.getInstance("RUB")
    }

    @Throws(MessageException::class)
    private fun parseForm(body: String, locale: Locale): Form {
        val root: Element = try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isExpandEntityReferences = false
            val text = body.trimStart('\uFEFF', ' ', '\r', '\n', '\t')
            factory.newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))).documentElement
        } catch (e: Exception) {
            throw MessageException(ctx.getString(R.string.printerForm) + ": " + e.message, e)
        }
        val sections = HashMap<String, PrintSection>()
        val nodes = root.childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node.nodeType != Node.ELEMENT_NODE)
                continue
            val section = PrintSection()
            section.parseFormSection(node, locale)
            sections[node.nodeName] = section
        }
        val orientation = if (root.getAttribute("Orientation").equals("Landscape", ignoreCase = true))
            PrinterDriver.Orientation.Landscape
        else
            PrinterDriver.Orientation.Portrait
        return Form(
            orientation,
            sections["DocHeader"],
            sections["PageHeader"],
            sections["DocRow"],
            sections["PageFooter"],
            sections["DocFooter"]
        )
    }

    private inner class Page(
        val drv: PrinterDriver,
        val ifs: PrinterInterface,
        val copies: Int,
        val evaluator: ExpressionEvaluator,
        val form: Form,
        val locale: Locale,
        val currency: Currency
    ) {
        var number = 0
        var canvas: PrinterCanvas? = null
        var y = 0
        var height = 0
        var rowsOnPage = 0

        fun isVisible(section: PrintSection?): Boolean {
            if (section == null || section.rows == null || section.rows.isEmpty())
                return false
            val condition = section.condition
            if (condition.isNullOrEmpty())
                return true
            val value = evaluator.evaluate(condition)
            return value.isNotEmpty() && value != "0"
        }

        fun estimate(section: PrintSection?): Int =
            if (section == null || section.rows == null) 0 else section.getEstimatedHeight()

        @Throws(MessageException::class)
        fun render(section: PrintSection?) {
            if (!isVisible(section))
                return
            y += section!!.Render(ctx, canvas, evaluator, 0, y, locale, currency)
        }

        @Throws(MessageException::class)
        fun start() {
            number++
            canvas = drv.getCanvas()
            height = drv.getDrawingHeight()
            y = 0
            rowsOnPage = 0
            printable.onStartPage(number, evaluator)
            evaluator.setVariable("Page", "Number", number)
            if (number == 1)
                render(form.docHeader)
            printable.setPageHeaderVariables(evaluator)
            render(form.pageHeader)
        }

        @Throws(MessageException::class)
        fun finish() {
            printable.setPageFooterVariables(evaluator)
            render(form.pageFooter)
            if (stopped)
                return
            drv.Print(number, copies, canvas, ifs, activity)
        }

        /** Starts a new page when [needed] more units do not fit above the page footer. */
        @Throws(MessageException::class)
        fun ensureRoom(needed: Int) {
            if (rowsOnPage > 0 && y + needed + estimate(form.pageFooter) > height) {
                finish()
                start()
            }
        }
    }

    @Throws(MessageException::class)
    private fun printDocument(name: String, form: Form, drv: PrinterDriver, ifs: PrinterInterface, copies: Int) {
        val locale = locale()
        val currency = printable.currency ?: currency()
        val evaluator = ExpressionEvaluator(ctx)
        try {
            drv.SetOrientation(form.orientation)
            // A driver prints each page it is handed once, so every copy is laid out and handed
            // to it in turn.
            repeat(copies) {
                printable.onStartDocument(evaluator, name)
                evaluator.setVariable("Page", "Number", 1)
                printable.setDocHeaderVariables(evaluator)

                val page = Page(drv, ifs, 1, evaluator, form, locale, currency)
                page.start()
                val rowCount = printable.getRowCount()
                for (i in 0 until rowCount) {
                    if (stopped)
                        return
                    page.ensureRoom(page.estimate(form.docRow))
                    evaluator.setVariable("Row", "Number", i + 1)
                    printable.setDocRowVariables(i, evaluator)
                    page.render(form.docRow)
                    page.rowsOnPage++
                }
                if (stopped)
                    return
                printable.setDocFooterVariables(evaluator)
                page.ensureRoom(page.estimate(form.docFooter))
                page.render(form.docFooter)
                page.finish()
                if (stopped)
                    return
            }

            val materialActivity = activity as? CommonMaterialActivity
            if (materialActivity != null) {
                drv.onDocumentPrinted(copies, ifs, materialActivity)
            } else {
                ifs.close(ctx)
            }
            activity.runOnUiThread { printable.onComplete() }
        } finally {
            runCatching { evaluator.close() }
        }
    }
}
