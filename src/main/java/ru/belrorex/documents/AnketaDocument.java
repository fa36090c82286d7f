/*
 * The 5.5 questionnaire, with static New and Load factories that the 5.5 document list calls
 * through method references.
 */
package ru.belrorex.documents;

import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.DrariLixContext;

/** The 5.5 questionnaire: the 5.4 one, described by the 5.5 document list (and so opened in its screen). */
public class AnketaDocument extends ru.pelsatro.documents.AnketaDocument {

    public AnketaDocument(DrariLixContext drarilixContext) {
        super(drarilixContext);
    }

    @Override
    public DocInfo getDocInfo() {
        // A new factory is made on each call, and the result is null when the database params
        // carry no metadata.
        return new DocInfoFactory().fromClass(getDrarilixContext().getDbParams(), AnketaDocument.class);
    }

    public static AnketaDocument New(DrariLixContext drarilixContext) {
        AnketaDocument doc = new AnketaDocument(drarilixContext);
        doc.New();
        return doc;
    }

    public static AnketaDocument Load(DrariLixContext drarilixContext, int number) {
        AnketaDocument doc = new AnketaDocument(drarilixContext);
        // Load first runs New on the fresh document and then loads number into it.
        doc.New();
        doc.Load(number);
        return doc;
    }
}
