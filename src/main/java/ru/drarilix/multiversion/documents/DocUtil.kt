/*
 * Stateless helpers shared by document code. They build a minimum-sum warning, read and write
 * members by name through reflection, and check whether anything is left to send. They also store
 * and URL-encode scanned mark labels, and compare mark counts with row quantities. Finally, they
 * turn document reason ids into external ids for sending and format payment text. The helpers that
 * query take the database from the caller or from DrariLixContext.
 */
package ru.drarilix.multiversion.documents

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt
import ru.drarilix.common.MessageException
import ru.drarilix.common.PaymentType
import ru.drarilix.common.PaymentTypeCard
import ru.drarilix.common.PaymentTypeCash
import ru.drarilix.common.PaymentTypeEmpty
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.database.Metadata
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.DocReasons
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.preferences.UserSettings
import ru.drarilix.resources.R

object DocUtil
{
    // Returns one warning when the client is not void, its minimum for nameMinSum is positive and
    // the sum is below it. The warning is flagged for the document, for printing and for sending.
    // For example, a minimum of 1000.0 and a sum of 950.0 give the warning, while a minimum of 0.0
    // turns the check off. Otherwise the array is empty.
    fun checkMinDocSum(contextDrariLix: DrariLixContext, client: Client, sumDoc: Double, nameMinSum: String): Array<Warning>
    {
        if (!client.isVoid)
        {
            val minSum = client.getMinDocSumma(nameMinSum)

            if (minSum > 0.0 && sumDoc < minSum)
                return arrayOf(
                    Warning(
                            String.format(
                                    contextDrariLix.context.getString(R.string.msgMinSumRestriction),
                                    Formatter.formatSumWithoutCents(contextDrariLix, minSum, showZero = true,
                                    showCurrency = false)
                            ),
                            forDoc = true, forPrint = true, forSend = true))
        }

        return emptyArray()
    }

    // Looks first for a public field whose name matches nameField ignoring case. If there is none,
    // it uses a public one-argument method named "set" plus nameField, spelled exactly. An empty
    // name, a missing member or any exception while assigning is ignored without error. Once a
    // field matches, the setter is not tried.
    fun setDocumentField(doc: Any, nameField: String, value: Any?)
    {
        if (nameField.isEmpty())
            return

        val cls = doc.javaClass
        val nameFieldInLow = nameField.lowercase(Locale.getDefault())

        val reflectField = cls.fields.firstOrNull { it.name.lowercase(Locale.getDefault()) == nameFieldInLow }

        if (reflectField != null)
        {
            try
            {
                reflectField.set(doc, value)
            }
                catch (e: Throwable) { }

            return
        }

        try
        {
            // The setter takes the value as its only parameter
            val reflectMethod = cls.methods.first { it.name == "set" + nameField && it.parameterTypes.size == 1 }
            reflectMethod.invoke(doc, value)
        }
            catch (e: Throwable) { }
    }

    // Mirrors setDocumentField: a public field matched ignoring case, otherwise a public
    // no-argument "get" method spelled exactly. It returns null for an empty name, for no match or
    // for any exception, and it does not try the getter once a field matched.
    fun getDocumentField(doc: Any, nameField: String): Any?
    {
        if (nameField.isEmpty())
            return null

        val cls = doc.javaClass
        val nameFieldInLow = nameField.lowercase(Locale.getDefault())

        val reflectField = cls.fields.firstOrNull { it.name.lowercase(Locale.getDefault()) == nameFieldInLow }

        if (reflectField != null)
        {
            try
            {
                return reflectField.get(doc)
            }
                catch (e: Throwable) { }

            return null
        }

        try
        {
            val reflectMethod = cls.getMethod("get" + nameField)
            return reflectMethod.invoke(doc)
        }
            catch (e: Throwable) { }

        return null
    }

    // Builds one UNION ALL query with a branch per header table that selects rows with Sent=0 and
    // a positive ID, so any unsent document yields a row. The result is true only when that query
    // and the ClientsGPS table both return no rows.
    fun allDocsSent(dbParams: DatabaseParams, db: SQLiteDatabase, docInfos: Array<DocInfo>): Boolean
    {
        val builder = StringBuilder()

        for (docInfo in docInfos)
        {
            if (builder.isNotEmpty())
                builder.append("\nUNION ALL\n")

            builder.append("\n")
            builder.append("SELECT '")
            builder.append(docInfo.docClass.name)
            builder.append("'\n")
            builder.append("FROM ")
            builder.append(docInfo.headerTable.Name)
            builder.append("\n")
            builder.append("WHERE Sent=0 AND ID>0\n")
        }

        var hasNoDoc: Boolean

        db.rawQuery(builder.toString(), null).use {

            hasNoDoc = !it.moveToNext()
        }

        db.rawQuery("SELECT * FROM ClientsGPS", null).use {

            // The non-short-circuit and keeps the first result, and this query runs even after
            // unsent documents were found.
            hasNoDoc = hasNoDoc and (!it.moveToNext())
        }

        return hasNoDoc
    }

    // Stores labels one per line, and labelsFromDocTableString reverses this.
    fun labelsToDocTableString(labels: Array<String>): String
    {
        return labels.joinToString(separator = "\n")
    }

    // Splits on newlines and drops blank entries, so blank labels do not survive the round trip. A
    // null string gives an empty array.
    fun labelsFromDocTableString(str: String?): Array<String>
    {
        return str
                ?.split('\n')
                ?.filterNot { it.isBlank() }
                ?.toTypedArray() ?: emptyArray()
    }

    fun exportLabels(labels: Array<String>): String
    {
        // Each label is URL-encoded as UTF-8, so spaces become '+' and reserved characters become
        // percent escapes. The encoded labels are then concatenated.
        return labels.joinToString(separator = "") { URLEncoder.encode(it, "UTF-8") }
    }

    // Each piece from the split is URL-decoded as UTF-8.
    fun importLabels(labels: String): Array<String>
    {
        return labels
                .split(*charArrayOf())
                .map { URLDecoder.decode(it, "UTF-8") }
                .toTypedArray()
    }

    // At most one flag is true, and message is null exactly when no flag is set.
    class CheckLabelsResult(
        val isInsufficientOfMarks: Boolean,
        val isInsufficientOfOptionalMarks: Boolean,
        val isExcessOfMarks: Boolean,
        val message: String?
    )

    // Compares the scanned marks (row.series) with the expected count for each markable row.
    // Missing mandatory marks are reported first, then extra marks, then missing optional marks.
    fun checkLabels(
        drarilixContext: DrariLixContext,
        rows: Collection<GoodRow>): CheckLabelsResult
    {
        // With marks turned off in user settings, every row passes.
        if (!UserSettings.isUseMarks(drarilixContext.db))
            return CheckLabelsResult(
                isInsufficientOfMarks = false,
                isInsufficientOfOptionalMarks = false,
                isExcessOfMarks = false,
                message = null
            )
        else
        {
            var insufficientMarks = 0
            var insufficientGoods = 0
            var insufficientOptionalMarks = 0
            var insufficientOptionalGoods = 0
            var excessOfMarks = 0
            var excessGoods = 0

            for (row in rows)
            {
                // Rows of goods that are not markable add nothing to any total.
                if (row.good.isMarkable == Good.Markable.NotMarkable)
                    continue

                // Quantity and bonus are added before rounding; for example, 2.4 + 0.3 = 2.7
                // rounds to 3 expected marks.
                val countWithBonus = (row.count + row.bonus).roundToInt()

                // Extra marks count for both mandatory and optional goods; for example, 5 scans
                // against 3 expected adds one good and 2 marks.
                if (row.series.size > countWithBonus)
                {
                    ++excessGoods
                    excessOfMarks += row.series.size - countWithBonus
                }

                if (row.series.size < countWithBonus)
                {
                    // A shortfall goes to the totals for its mark kind; for example, 1 scan
                    // against 3 expected on a Markable good adds one good and 2 marks to the
                    // mandatory totals.
                    when (row.good.isMarkable) {
                    Good.Markable.Markable -> {
                            ++insufficientGoods
                            insufficientMarks += countWithBonus - row.series.size
                        }
                    Good.Markable.MarkableOptional -> {
                            ++insufficientOptionalGoods
                            insufficientOptionalMarks += countWithBonus - row.series.size
                        }
                    else -> {}
                    }
                }
            }

            // Only the first matching case is returned, so its message gives only that case's
            // counts.
            if (insufficientGoods > 0)
                return CheckLabelsResult(
                    isInsufficientOfMarks = true,
                    isInsufficientOfOptionalMarks = false,
                    isExcessOfMarks = false,
                    message = "Не отсканированы метки ($insufficientMarks) по маркируемым " +
                            "товарам ($insufficientGoods)"
                )
            else
            if (excessGoods > 0)
                return CheckLabelsResult(
                    isInsufficientOfMarks = false,
                    isInsufficientOfOptionalMarks = false,
                    isExcessOfMarks = true,
                    message = "Отсканированы лишние метки ($excessOfMarks) по маркируемым " +
                            "товарам ($excessGoods)"
                )
            else
            if (insufficientOptionalGoods > 0)
                return CheckLabelsResult(
                    isInsufficientOfMarks = false,
                    isInsufficientOfOptionalMarks = true,
                    isExcessOfMarks = false,
                    message = "Не отсканированы метки ($insufficientOptionalMarks) по маркируемым " +
                            "товарам ($insufficientOptionalGoods)"
                )
            else
                return CheckLabelsResult(
                    isInsufficientOfMarks = false,
                    isInsufficientOfOptionalMarks = false,
                    isExcessOfMarks = false,
                    message = null
                )
        }
    }

    // Loads the reasons for id and joins their ids with the ASCII unit separator. Plain ids are
    // passed through unchanged. Internal ids are replaced by the ExtId of the row they point to. A
    // MessageException naming the reason is thrown when that row gives no ExtId.
    @Throws(MessageException::class)
    fun convertDocReasonIdOnSend(
        drarilixContext: DrariLixContext,
        id: String,
        metadata: Metadata): String
    {
        val builder = StringBuilder()

        val docReasons = DocReasons.load(drarilixContext, id)

        for (i in 0 until docReasons.count)
        {
            val docReason = docReasons.getDocReason(i)

            if (builder.isNotEmpty())
                builder.append('\u001f')

            val reasonId = docReason.Id

            // Only ids with this prefix are resolved, and all other ids are sent as stored.
            if (!reasonId.startsWith("DrariLixInternalId_"))
                builder.append(docReason.Id)
            else
            {
                // Internal id has the form DrariLixInternalId_<tableId>_<rowId>
                val sn = reasonId.split("_")

                // Any other number of parts, for example an underscore inside the row part, leaves
                // the id unchanged.
                if (sn.size == 3)
                {
                    val tableId = sn[1].toInt()
                    val rowId = sn[2].toInt()

                    var tableName: String? = null

                    // The table is matched by its numeric metadata Id. For example,
                    // DrariLixInternalId_5_42 reads the ExtId of row 42 in the table whose Id is
                    // 5.
                    for (table in metadata.Tables.values)
                        if (table.Id == tableId)
                        {
                            tableName = table.Name
                            break
                        }

                    // An unknown table id falls back to sending the internal id itself.
                    if (tableName != null)
                    {
                        var extId: String? = ""
                        drarilixContext.db.rawQuery("SELECT ExtId FROM $tableName WHERE ID=" +
                                rowId, null).use {

                            if (it.moveToNext())
                                extId = it.getString(0)
                        }

                        // A missing row and a null or empty ExtId are treated the same and stop
                        // the whole conversion.
                        if (!extId.isNullOrEmpty())
                            builder.append(extId)
                        else
                            throw MessageException(
                                String.format(
                                    Globals.context.getString(R.string.msgDocReasonMustBeSentBeforePKO),
                                    docReason.Descr))
                    }
                    else
                        builder.append(docReason.Id)
                }
                else
                    builder.append(docReason.Id)
            }
        }

        return builder.toString()
    }

    // Gives the localized label for the payment type, and only card payments append bankCard after
    // a space. The when has no else branch, so the compiler requires these three cases to cover
    // PaymentType.
    fun formatPayment(context: Context, paymentType: PaymentType, bankCard: String): String =
        when (paymentType)
        {
        is PaymentTypeEmpty -> context.getString(R.string.paymentTypeNone)
        is PaymentTypeCash -> context.getString(R.string.paymentTypeCash)
        is PaymentTypeCard -> context.getString(R.string.paymentTypeBankCard) + " " + bankCard
        }
}
