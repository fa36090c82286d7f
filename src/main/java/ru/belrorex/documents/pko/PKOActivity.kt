/*
 * Extends the base cash receipt order screen with payment type display and a printing pipeline
 * built from the document's basis lines. init builds the binding and controller, creates or loads
 * the state, applies the client and default requisites, then refreshes client info. When printing
 * starts, onStartDocument turns the basis lines, plus an advance line when the payment exceeds the
 * debt, into merged rows sorted by good and a VAT summary string. The header and row variable
 * setters then read those two fields. onRecipient stores the payment type and card chosen for the
 * buyer check and saves the document.
 */
package ru.belrorex.documents.pko

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import kotlin.math.roundToInt
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.DocReason
import ru.drarilix.multiversion.dbobjects.DocReason.DocReasonGood
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.UseVat
import ru.drarilix.multiversion.dbwidgets.RequisitesUtils
import ru.drarilix.multiversion.documents.DocUtil
import ru.pelsatro.documents.pko.PKOState54

class PKOActivity : ru.pelsatro.documents.pko.PKOActivity() {
    /**
     * VAT summary computed in onStartDocument and read by setDocHeaderVariables; it stays null
     * until printing starts.
     */
    private var stringVat: String? = null
    /**
     * Printed rows, rebuilt on each onStartDocument; rowCount and setDocRowVariables index into
     * it, so they see an empty array before the first start.
     */
    private var docReasonGoods: Array<DocReason.DocReasonGood> = arrayOf()

    /**
     * The cast holds only after init has assigned a PkoLayoutBinding55.
     */
    val bindingLayout55: PkoLayoutBinding55
        get() = bindingLayout as PkoLayoutBinding55

    override fun initHelper() {
        helper = ru.belrorex.documents.DocumentActivityHelper(this, client)
    }

    override fun init(): Result<PKOState54> {
        bindingLayout = PkoLayoutBinding55(layoutInflater)
        setContentView(bindingLayout.root)

        val controller = PKOController55(this)
        this.controller = controller

        // Создадим документ
        return controller.createDoc(contextDrariLix, intent).map { state ->
            var state = state as PKOState55
            // Captured before the client and requisite updates so the flag can be put back at the
            // end, keeping those adjustments from counting as changes.
            val isModified = state.isModified
            doc = state.doc

            // Если передан клиент
            intent.getStringExtra("Client")
                ?.let { idClient ->
                    // И мы создаем новый документ
                    if (intent.action == "New") {
                        val newClient = Client.load(   // Загрузим этого клиента
                            Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, idClient)
                        // Обновим клиента
                        state = controller.changeClient(state, newClient) as PKOState55Parcelable
                    }
                }

            // Если клиент не передан, но мы создаем новый документ
            if (intent.getStringExtra("Client") == null && intent.action == "New") {
                val newClient = Client.load(     // Загрузим клиента из документа
                    Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database, state.doc.client.Id)
                // Обновим клиента
                state = controller.changeClient(state, newClient)
            }

            // Fills requisites with their defaults for this document and header table; this runs
            // for new and existing documents alike.
            state = controller.changeReq(
                state, RequisitesUtils.updateDefaultValues(
                    dbParams, db, state.doc.requisites, state.doc, state.doc.headerTable.Id)
            ) as PKOState55

            state.copy(isModified = isModified)
                .let { controller.updateClientInfo(it) as PKOState55 }
        }
    }

    override fun restoreState(savedInstanceState: Bundle): PKOState54 {
        // Throws if the bundle has no "State" entry.
        return savedInstanceState.getParcelable<Parcelable>("State")!! as PKOState54
    }

    override fun render() {
        super.render()
        val state = this.state ?: return
        val document = state.doc as PKODocument55Parcelable

        bindingLayout55.textPayment.text = DocUtil.formatPayment(this, document.paymentType, document.bankCard)
        // The payment row is shown only when helper.isFRPresent is true.
        bindingLayout55.rowPayment.visibility = if (helper.isFRPresent) View.VISIBLE else View.GONE
    }

    private fun getDocReasonKey(item: DocReasonGood): String {
        // Receives the good, the VAT rate times ten rounded to an integer, the unit price and both
        // shipment flags as format arguments.
        return String.format(
                "",
                item.good,
                (item.vatRate * 10.0).roundToInt(),
                item.sum / item.count,
                if (item.isCreditShipment) 1 else 0,
                if (item.isShipmentToday) 1 else 0,
            )
    }

    /**
     * Lines with equal keys are merged into one whose count, sum and vat are the totals; the first
     * line seen for a key is copied and the later ones are added to that copy. HashMap values come
     * out in no fixed order, so callers sort afterwards.
     */
    private fun foldDocReasons(items: Array<DocReasonGood>): Array<DocReasonGood> {
        val mapGoods = HashMap<String, DocReasonGood>(items.size)

        for (item in items) {
            val key = getDocReasonKey(item)

            if (mapGoods.containsKey(key)) {
                val docReasonGood = mapGoods.getValue(key)
                docReasonGood.count += item.count
                docReasonGood.sum += item.sum
                docReasonGood.vat += item.vat
            } else {
                // a copy, so that folding leaves the document's own lines as they are
                mapGoods[key] = item.copy()
            }
        }

        return mapGoods.values.toTypedArray()
    }

    // Строка с информацией о НДС.
    private fun getStringVat(items: Array<DocReasonGood>): String {
        // Keys are VAT rates times ten rounded, so 20.0 becomes 200 and rates differing only past
        // the first decimal share a key.
        val mapVat = HashMap<Int, Double>()
        for (item in items) {
            val rateVatValue: Double
            val itemGoodId = item.goodId
            if (itemGoodId != null) {
                // Получим ставку НДС из товара.
                rateVatValue = Good.load(contextDrariLix, itemGoodId).getFirmVatRate(state!!.doc.firm)
            } else {
                // Товар не указан. Используем ставку из строки основания.
                rateVatValue = item.vatRate
            }

            // Учтем суммы с ненулевым НДС. Одинаковые ставки нужно сложить.
            if (rateVatValue != 0.0) {
                // A tiny rate such as 0.04 gives 0.4, which rounds to key 0, and is dropped by the
                // zero check below.
                val rate = (rateVatValue * 10.0).roundToInt()
                val sumVat = mapVat[rate] ?: 0.0

                // VAT is extracted from the line sum at that rate and added to the running total
                // for the rate.
                mapVat[rate] = sumVat + MoneyUtils.extractVat(item.sum, rateVatValue)
            }
        }

        // Формируем строку с информацией о НДС.
        var result = ""
        // Key order of the HashMap is not fixed, so the order of rates in the text may vary.
        for (key in mapVat.keys) {
            // Converts back, for example key 200 to 20.0, printed as "20.0% " followed by the
            // formatted VAT sum.
            val rate: Double = key / 10.0
            val value = mapVat.getValue(key)

            if (rate == 0.0) {
                continue
            }

            if (result.isNotEmpty()) result += ", "
            result += rate.toString() + "% " + Formatter.formatSum(contextDrariLix, value, true, false)
        }

        if (result.isEmpty()) {
            // Used when no line contributed a nonzero rate, including when the item array is
            // empty.
            result = "Без НДС"
        }

        return result
    }

    private fun createAdvanceCreditItem(name: String, sum: Double, rateVat: Double): DocReasonGood {
        // Builds a single-unit line whose sum is the advance and whose VAT is extracted from that
        // sum at the given rate.
        return DocReasonGood(-1,
            name,
            1.0,
            sum,
            rateVat,
            MoneyUtils.extractVat(sum, rateVat),
            false,
            true,
            -1,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
    }

    // Добавим аванс в список продаж, если сумма чека больше долга по документу, иначе вернем исходный массив.
    private fun addAdvance(
        items: Array<DocReasonGood>,
        sumDebt: Double,
        sumPayment: Double,
        rateVatValue: Double
    ): Array<DocReasonGood> {
        // No advance line unless the payment exceeds the debt in money comparison; an equal
        // payment returns the array unchanged.
        return if (MoneyUtils.lowerOrEqualMoney(sumPayment, sumDebt)) {
            items
        } else {
            // В чеке предоплата - аванс.
            val sumCreditItem = MoneyUtils.roundMoney(sumPayment - sumDebt)
            val creditItem = createAdvanceCreditItem("", sumCreditItem, rateVatValue)

            items.plus(creditItem)
        }
    }

    // Сбросим значения по НДС у всех строк.
    private fun clearVat(items: Array<DocReasonGood>) {
        // Changes the given lines in place rather than copying them.
        for (item in items) {
            item.vat = 0.0
            item.vatRate = 0.0
        }
    }

    private fun createDocReasonGoods(): Array<DocReasonGood> {
        val document = state!!.doc as PKODocument55Parcelable
        // A null goods array is treated as empty, so an advance can still become the only row.
        val docReasons = (document.docReasons.goods ?: emptyArray()).let {
            // The advance line uses the firm's default VAT rate.
            addAdvance(it, document.docReasons.debt, document.sum, document.firm.vatDefault)
        }

        // Если фирма не использует НДС - очистим значения по НДС.
        if (document.firm.useVAT == UseVat.NotUse) {
            clearVat(docReasons)
        }

        // Folds after the VAT reset so cleared lines merge on a zero rate, then sorts by good name
        // to fix the print order.
        return foldDocReasons(docReasons).sortedBy { it.good }.toTypedArray()
    }

    override fun onStartDocument(calc: ExpressionEvaluator, filterRow: String?) {
        super.onStartDocument(calc, filterRow)

        // Both fields are rebuilt here because the header and row setters rely on them during the
        // same print run.
        docReasonGoods = createDocReasonGoods()
        stringVat = getStringVat(docReasonGoods)
    }

    override fun setDocHeaderVariables(calc: ExpressionEvaluator) {
        val document = state!!.doc as PKODocument55Parcelable

        // Base header variables are set first; the values set below follow them.
        super.setDocHeaderVariables(calc)

        calc.setVariable("Doc", "", stringVat)
        calc.setVariable("Client", "GruzOfficialAddress", document.client.gruzOfficialAddress)
        calc.setVariable("Client", "GruzAddress", document.client.gruzAddress)
        calc.setVariable("Client", "GruzPaymentReq", document.client.gruzPaymentReq)
        calc.setVariable("Doc", "Number2", document.numberSecondValue)
        calc.setVariable("Doc", "DebtDocReason", document.docReasons.debt)
        calc.setVariable("Doc", "PaymentType", document.paymentType.id)
        calc.setVariable("Doc", "BankCard", document.bankCard)
    }

    /**
     * Counts merged rows, not the document's original basis lines.
     */
    override val rowCount get() = docReasonGoods.size

    override fun setDocRowVariables(rowIndex: Int, calc: ExpressionEvaluator) {
        super.setDocRowVariables(rowIndex, calc)

        // Если товар есть в БД, используется ставка, установленная для товара.
        val current = docReasonGoods[rowIndex]
        // The rate is looked up again instead of taking the stored line VAT, so a good in the
        // database prints with its current firm rate even after clearVat zeroed the line.
        val vatValue: Double
        val itemGoodId = current.goodId

        if (itemGoodId != null) {
            // Получим ставку НДС из товара.
            vatValue = Good.load(contextDrariLix, itemGoodId).getFirmVatRate(state!!.doc.firm)
        } else {
            // Товар не указан. Используем ставку из строки основания.
            vatValue = current.vatRate
        }

        val vat = MoneyUtils.extractVat(current.sum, vatValue)

        calc.setVariable("Row", "GoodFullName", current.good)
        calc.setVariable("Row", "GoodDescr", current.good)
        calc.setVariable("Row", "Count", current.count)
        calc.setVariable("Row", "Sum", current.sum)
        // A zero or negative count would give a meaningless division, so the price falls back to
        // 1.0.
        if (current.count > 0.0) {
            calc.setVariable("Row", "Price", current.sum / current.count)
        } else {
            calc.setVariable("Row", "Price", 1.0)
        }
        calc.setVariable("Row", "", vat)
        calc.setVariable("Row", "VatValue", vatValue)
        calc.setVariable("Row", "isCreditShipment", if (current.isCreditShipment) 1 else 0)
        calc.setVariable("Row", "isShipmentToday", if (current.isShipmentToday) 1 else 0)
        calc.setVariable("Row", "typeDoc", current.typeDoc)
    }

    override fun onRecipient(recipient: BuyerCheckRecipient) {
        // Once the document is printed, payment details from the recipient are ignored.
        if (state!!.doc.printed) return

        try {
            val state = (state as PKOState55).copy (
                doc = (state as PKOState55).doc.copy { doc54 ->
                    val document = doc54 as PKODocument55
                    document.paymentType = recipient.paymentType
                    document.bankCard = recipient.paymentCard
                }
            )

            // Saving happens before the state is replaced, so a MessageException leaves the screen
            // state unchanged and is only shown as an alert.
            state.doc.doSave(false)
            // The saved document is marked unmodified.
            this.state = state.copy(isModified = false)
        } catch (e: MessageException) {
            Log.alertError(this, e.message)
        }
    }
}
