/*
 * Fills an ExpressionEvaluator with named variables for printing a sale order: header values go
 * under the Doc, Contract, Client, Firm and Storage groups, and per-row values go under Row. Each
 * row's quantities, weights, sums, discounts and VAT are also added to running totals in the Page
 * and Doc groups. The class overrides hooks of SaleOrderDocumentPrintable54, which supplies doc,
 * contextDrariLix, printState.rows and the handlers. The row hook reads each total back with
 * getDoubleVariable before writing the new value, so the totals are correct only if each row is
 * passed once per printing pass.
 */
package ru.belrorex.documents.saleorder

import android.text.Html
import ru.drarilix.common.BuyerCheckRecipient
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.Formatter
import ru.drarilix.common.MoneyUtils
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.UseVat
import ru.drarilix.multiversion.documents.GoodRow
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.pelsatro.documents.DocumentActivityHelper
import ru.pelsatro.documents.saleorder.SaleOrderDocumentPrintable54

/**
 * All constructor arguments pass unchanged to the base class; onRecipientHandler is invoked again
 * by onRecipient at the end of this class.
 */
class SaleOrderDocumentPrintable55(
    contextDrariLix: DrariLixContext,
    doc: SaleOrderDocument,
    onCheckNumberHandler: (String) -> Unit,
    onRecipientHandler: (BuyerCheckRecipient) -> Unit,
    onCompleteHandler: () -> Unit
) : SaleOrderDocumentPrintable54(contextDrariLix, doc, onCheckNumberHandler, onRecipientHandler, onCompleteHandler) {

    /**
     * Writes the header variables, then adds the document's own requisites under the Doc prefix,
     * keyed to the header table id.
     */
    override fun setDocHeaderVariables(calc: ExpressionEvaluator) {
        calc.setVariable("Doc", "Descr", doc.docInfo.descr);
        calc.setVariable("Doc", "Number", doc.formatDocNumber(true));
        calc.setVariable("Doc", "Date", Formatter.formatDate(contextDrariLix.context, doc.date));
        calc.setVariable("Doc", "DateLong", Formatter.formatDateLong(contextDrariLix.context, doc.date));
        calc.setVariable("Doc", "DeliveryDate", Formatter.formatDate(contextDrariLix.context, doc.delivery));
        calc.setVariable("Doc", "Comment", doc.comment);
        calc.setVariable("Doc", "NumberBarcode", doc.getNumberBarcode());
        calc.setVariable("Doc", "ExtId", doc.extId);
        calc.setVariable("Doc", "Number2", doc.numberSecondValue);

        val contract54 = doc.contract
        // A void contract prints as an empty name rather than its Descr.
        calc.setVariable("Contract", "Name", if (contract54.isVoid) "" else contract54.Descr)

        val client = doc.client
        calc.setVariable("Client", "OfficialName", client.officialName);
        calc.setVariable("Client", "Address", client.address);
        calc.setVariable("Client", "OfficialAddress", client.officialAddress);
        calc.setVariable("Client", "PaymentReq", client.paymentReq);
        calc.setVariable("Client", "INN", client.inn);
        calc.setVariable("Client", "KPP", client.kpp);
        calc.setVariable("Client", "OKPO", client.okpo);
        calc.setVariable("Client", "GruzopoluchName", client.gruzopoluchName);
        // The debt text is HTML markup; Html.fromHtml followed by toString gives plain text, so
        // templates see no tags.
        calc.setVariable("Client", "Dolg", Html.fromHtml(client.debt).toString());
        calc.setVariable("Client", "Discount", doc.discount.discount);
        calc.setVariable("Client", "GruzOfficialAddress", client.gruzOfficialAddress);
        calc.setVariable("Client", "GruzAddress", client.gruzAddress);
        calc.setVariable("Client", "GruzPaymentReq", client.gruzPaymentReq);
        calc.setVariable("Client", "GruzINN", doc.firm.gruzINN);
        calc.setVariable("Client", "GruzKPP", doc.firm.gruzKPP);
        calc.setVariable("Client", "GruzOKPO", doc.firm.gruzOKPO);

        val firm = doc.firm
        calc.setVariable("Firm", "OfficialName", firm.officialName);
        calc.setVariable("Firm", "OfficialAddress", firm.officialAddress);
        // Address is filled from officialAddress, the same value as OfficialAddress; GruzAddress
        // below does the same with gruzOfficialAddress.
        calc.setVariable("Firm", "Address", firm.officialAddress);
        calc.setVariable("Firm", "PaymentReq", firm.paymentReq);
        calc.setVariable("Firm", "INN", firm.inn);
        calc.setVariable("Firm", "KPP", firm.kpp);
        calc.setVariable("Firm", "OKPO", firm.okpo);
        calc.setVariable("Firm", "Rukovod", firm.rukovod);
        calc.setVariable("Firm", "Bookkeeper", firm.bookkeeper);
        calc.setVariable("Firm", "RegistrationCert", firm.registrationCert);
        calc.setVariable("Firm", "GruzOfficialName", firm.gruzOfficialName);
        calc.setVariable("Firm", "GruzOfficialAddress", firm.gruzOfficialAddress);
        calc.setVariable("Firm", "GruzAddress", firm.gruzOfficialAddress);
        calc.setVariable("Firm", "GruzPaymentReq", firm.gruzPaymentReq);
        calc.setVariable("Firm", "GruzINN", firm.gruzINN);
        calc.setVariable("Firm", "GruzKPP", firm.gruzKPP);
        calc.setVariable("Firm", "GruzOKPO", firm.gruzOKPO);
        // Any VAT mode other than UseVat.NotUse is exposed as 1, so templates can test a plain
        // number.
        calc.setVariable("Firm", "UseVAT", if (firm.useVAT != UseVat.NotUse) 1 else 0);

        val storage = doc.storage
        calc.setVariable("Storage", "Name", if (storage.isVoid) "" else storage.Descr);

        // Adds the header requisites last, so they can overwrite any Doc variable of the same name
        // set above.
        DocumentActivityHelper.setRequisitesToCalculator(contextDrariLix, doc.requisites, doc.headerTable.Id, calc, "Doc");
    }

    /**
     * Sets the Row variables for one entry of printState.rows and adds that row to the Page and
     * Doc accumulators.
     */
    override fun setDocRowVariables(rowIndex: Int, calc: ExpressionEvaluator) {
        // Throws ClassCastException if the row at this index is not a GoodRow.
        val row: GoodRow = printState.rows[rowIndex] as GoodRow

        val good: Good = row.good
        val goodUnit: GoodUnit = good.defaultUnit
        val rowUnit: GoodUnit = row.unit
        val discountPercent = row.discount.discount
        val rowPrice = row.price
        val rowCount = row.count
        // The gross sum is rounded first, and the discount is taken from that rounded value; for
        // example, price 12.5 and count 3 give 37.5, and the net sum is 37.5 minus the discount
        // sum.
        val rowSum = MoneyUtils.roundMoney(rowPrice * rowCount)
        val rowDiscountSum = MoneyUtils.getDiscount(rowSum, discountPercent)
        val rowSumWithDiscount = rowSum - rowDiscountSum
        val rowVATValue = good.getFirmVatRate(doc.firm)
        // VAT is computed from the net (discounted) sum at the good's rate for this firm, so Sum
        // and VAT agree after discounts.
        val rowVAT = MoneyUtils.extractVat(rowSumWithDiscount, rowVATValue)
        // A missing facing or rest count is treated as 0, so the totals below never receive null.
        val rowClientFacing = row.clientFacing ?: 0.0
        val rowClientRest = row.clientRest ?: 0.0

        // set row variables
        calc.setVariable("Row", "GoodFullName", good.fullName);
        calc.setVariable("Row", "GoodDescr", good.Descr);
        calc.setVariable("Row", "GoodLongDescr", good.longDescr);
        calc.setVariable("Row", "GoodFract", if (good.fract) 1 else 0);
        calc.setVariable("Row", "Count", rowCount);
        calc.setVariable("Row", "Bonus", row.bonus);
        calc.setVariable("Row", "ClientFacing", rowClientFacing);
        calc.setVariable("Row", "ClientRest", rowClientRest);
        calc.setVariable("Row", "Price", rowPrice);
        calc.setVariable("Row", "UnitDescr", rowUnit.Descr);
        // The pack fields are reset to empty for every row because variables persist in calc
        // between rows; without the reset, a row with no pack unit would print the previous row's
        // values.
        calc.setVariable("Row", "PackUnitDescr", "");
        calc.setVariable("Row", "PackUnitCoef", "");
        calc.setVariable("Row", "PackUnitCount", "");
        calc.setVariable("Row", "UnitWeight", rowUnit.weight);
        calc.setVariable("Row", "UnitCode", rowUnit.code);
        calc.setVariable("Row", "UnitCoef", rowUnit.coef);

        // Pack values are shown only when the row is not in the good's default unit and that
        // unit's coefficient is a whole number above 1. For example, coef 12 with count 30 gives
        // PackUnitCount ceil(2.5) = 3, while coef 1.5 or 1 leaves the fields empty.
        if (goodUnit != rowUnit) {
            if (goodUnit.coef > 1 && goodUnit.coef == goodUnit.coef.toInt().toDouble()) {
                calc.setVariable("Row", "PackUnitDescr", goodUnit.Descr);
                calc.setVariable("Row", "PackUnitCoef", goodUnit.coef);
                if (goodUnit.coef != 0.0) {
                    calc.setVariable(
                        "Row", "PackUnitCount",
                        Math.ceil(row.count / goodUnit.coef).toInt()
                    );
                }
            }
        }

        // Row Sum is the net amount after the discount, not price times count.
        calc.setVariable("Row", "Sum", rowSumWithDiscount);
        calc.setVariable("Row", "DiscountSum", rowDiscountSum);
        calc.setVariable("Row", "DiscountPercent", discountPercent);
        calc.setVariable("Row", "VAT", rowVAT);
        calc.setVariable("Row", "VATValue", rowVATValue);
        // Trimming drops every character up to and including the space, which covers control
        // characters; blank or whitespace-only values print as "---".
        calc.setVariable(
            "Row", "GTD",
            if (!good.gtd.trim { it <= ' ' }.isEmpty()) good.gtd.trim { it <= ' ' } else "---"
        );
        calc.setVariable(
            "Row", "Country",
            if (!good.country.trim { it <= ' ' }.isEmpty()) good.country.trim { it <= ' ' } else "---"
        );
        calc.setVariable("Row", "CountryCode", good.countryCode);
        // A void row storage prints as an empty name.
        calc.setVariable("Row", "Storage", if (!row.storage.isVoid) row.storage.Descr else "");

        val labels = row.series
        // Series are joined with ", "; an empty list gives an empty string.
        calc.setVariable("Row", "Labels", labels.joinToString(", "));

        // update page variables
        calc.setVariable("Page", "Count", calc.getDoubleVariable("Page", "Count") + rowCount);
        // The weight totals multiply the quantity by the weight of the row's own unit, not the
        // good's default unit.
        calc.setVariable(
            "Page",
            "CountWeight",
            calc.getDoubleVariable("Page", "CountWeight") + row.count * rowUnit.weight
        );

        // Bonus and bonus weight are added alongside the counts, using the same unit weight.
        calc.setVariable("Page", "Bonus", calc.getDoubleVariable("Page", "Bonus") + row.bonus);
        calc.setVariable(
            "Page",
            "BonusWeight",
            calc.getDoubleVariable("Page", "BonusWeight") + row.bonus * rowUnit.weight
        );

        // The null-defaulted facing and rest values from above feed both the plain totals and the
        // weighted totals.
        calc.setVariable(
            "Page",
            "ClientFacing",
            calc.getDoubleVariable("Page", "ClientFacing") + rowClientFacing
        );
        calc.setVariable(
            "Page",
            "ClientFacingWeight",
            calc.getDoubleVariable("Page", "ClientFacingWeight") + rowUnit.weight * rowClientFacing
        );

        calc.setVariable(
            "Page",
            "ClientRest",
            calc.getDoubleVariable("Page", "ClientRest") + rowClientRest
        );
        calc.setVariable(
            "Page",
            "ClientRestWeight",
            calc.getDoubleVariable("Page", "ClientRestWeight") + rowUnit.weight * rowClientRest
        );

        // The page money totals use the same net sum and VAT as the Row variables, so they match
        // the printed row figures.
        calc.setVariable("Page", "Sum", calc.getDoubleVariable("Page", "Sum") + rowSumWithDiscount);
        calc.setVariable("Page", "VAT", calc.getDoubleVariable("Page", "VAT") + rowVAT);
        calc.setVariable(
            "Page",
            "DiscountSum",
            calc.getDoubleVariable("Page", "DiscountSum") + rowDiscountSum
        );

        // update doc variables
        calc.setVariable("Doc", "Count", calc.getDoubleVariable("Doc", "Count") + rowCount);
        calc.setVariable(
            "Doc",
            "CountWeight",
            calc.getDoubleVariable("Doc", "CountWeight") + row.count * rowUnit.weight
        );

        calc.setVariable("Doc", "Bonus", calc.getDoubleVariable("Doc", "Bonus") + row.bonus);
        calc.setVariable(
            "Doc",
            "BonusWeight",
            calc.getDoubleVariable("Doc", "BonusWeight") + row.bonus * rowUnit.weight
        );

        calc.setVariable(
            "Doc",
            "ClientFacing",
            calc.getDoubleVariable("Doc", "ClientFacing") + rowClientFacing
        );
        calc.setVariable(
            "Doc",
            "ClientFacingWeight",
            calc.getDoubleVariable("Doc", "ClientFacingWeight") + rowUnit.weight * rowClientFacing
        );

        calc.setVariable("Doc", "ClientRest", calc.getDoubleVariable("Doc", "ClientRest") + rowClientRest);
        calc.setVariable(
            "Doc",
            "ClientRestWeight",
            calc.getDoubleVariable("Doc", "ClientRestWeight") + rowUnit.weight * rowClientRest
        );

        // The document money totals are built from the same rounded, discounted values as the Page
        // totals.
        calc.setVariable("Doc", "Sum", calc.getDoubleVariable("Doc", "Sum") + rowSumWithDiscount);
        calc.setVariable("Doc", "VAT", calc.getDoubleVariable("Doc", "VAT") + rowVAT);
        calc.setVariable(
            "Doc",
            "DiscountSum",
            calc.getDoubleVariable("Doc", "DiscountSum") + rowDiscountSum
        );

        // Builds a per-rate VAT total name. String.format uses the default locale, so 20 becomes
        // "20.0" or "20,0"; both separators are replaced, giving "20_0" and the variable VAT20_0.
        val rowVATValueStr = String.format("%.1f", rowVATValue)
            .replace('.', '_')
            .replace(',', '_')
        val rowVATName = "VAT$rowVATValueStr"
        // Each VAT rate keeps its own running sum, which starts from whatever getDoubleVariable
        // returns for a name not yet set.
        calc.setVariable("Doc", rowVATName, calc.getDoubleVariable("Doc", rowVATName) + rowVAT)

        // Adds the row requisites under the Row prefix; the !! throws NullPointerException if the
        // document has no table table.
        DocumentActivityHelper.setRequisitesToCalculator(
            contextDrariLix,
            row.requisites,
            doc.tableTable!!.Id,
            calc,
            "Row"
        )
    }

    /**
     * Passes the chosen check recipient straight to the handler given to the constructor.
     */
    override fun onRecipient(recipient: BuyerCheckRecipient) {
        onRecipientHandler(recipient)
    }
}
