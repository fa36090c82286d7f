package ru.drarilix.print;

import java.util.Currency;

import ru.drarilix.common.ExpressionEvaluator;

/**
 * A document that a print form (or a fiscal register) can be filled from. The printer calls
 * onStartDocument once, then for each page onStartPage and the page/document header variables,
 * one setDocRowVariables per row, the footers, and finally onComplete.
 */
public interface PrintableDocument {
    void onStartDocument(ExpressionEvaluator evaluator, String docType);

    void onStartPage(int pageNumber, ExpressionEvaluator evaluator);

    int getRowCount();

    void setDocHeaderVariables(ExpressionEvaluator evaluator);

    void setDocRowVariables(int rowIndex, ExpressionEvaluator evaluator);

    void setDocFooterVariables(ExpressionEvaluator evaluator);

    void setPageHeaderVariables(ExpressionEvaluator evaluator);

    void setPageFooterVariables(ExpressionEvaluator evaluator);

    /** Called after the document has been printed. */
    void onComplete();

    /** The currency of the sums printed in words; null leaves it to the printer's settings. */
    default Currency getCurrency() {
        return null;
    }
}
