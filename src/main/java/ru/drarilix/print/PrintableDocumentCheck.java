package ru.drarilix.print;

import ru.drarilix.common.BuyerCheckRecipient;

/**
 * A printable document that can also be registered on a fiscal register (a receipt).
 */
public interface PrintableDocumentCheck extends PrintableDocument {
    /** The fiscal number of the receipt already printed for this document, "" when none. */
    default String getCheckNumber() {
        return "";
    }

    /** The register (or service) gave the receipt this number. */
    void onCheckNumber(String checkNumber);

    /** The buyer chose how the receipt reaches him (paper, e-mail, phone). */
    default void onRecipient(BuyerCheckRecipient buyerCheckRecipient) {
    }

    /** The fiscal receipt has been printed; called on the main thread with its document number. */
    default void onFiscalCheckPrinted(String checkNumber) {
        onCheckNumber(checkNumber);
    }
}
