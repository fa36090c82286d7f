package ru.belrorex.documents;

import ru.drarilix.multiversion.documents.DrariLixContext;

/**
 * Questionnaire screen of 5.5 (menu "doc_ankets", actions "New" with an optional "Task" extra, and
 * "Open" with "ID"): the 5.4 screen over the 5.5 questionnaire document.
 */
public class AnketaActivity extends ru.pelsatro.documents.AnketaActivity {

    @Override
    protected ru.pelsatro.documents.AnketaDocument createDoc() {
        return new AnketaDocument(new DrariLixContext(this, dbParams, db));
    }
}
