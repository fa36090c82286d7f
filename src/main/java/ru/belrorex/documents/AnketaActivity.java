package ru.belrorex.documents;

import java.util.List;

import ru.drarilix.multiversion.documents.DrariLixContext;

/**
 * Questionnaire screen of 5.5 (menu "doc_ankets", actions "New" with an optional "Task" extra, and
 * "Open" with "ID"): the 5.4 screen over the 5.5 questionnaire document, its goods list read from
 * the 5.5 tables (rests and van-selling actions by storage, goods assigned to groups).
 */
public class AnketaActivity extends ru.pelsatro.documents.AnketaActivity {

    @Override
    protected ru.pelsatro.documents.AnketaDocument createDoc() {
        return new AnketaDocument(new DrariLixContext(this, dbParams, db));
    }

    @Override
    protected String goodRestColumn(boolean vanSelling) {
        return "(COALESCE((SELECT SUM(Rest) FROM GoodRests WHERE GoodRests.Good=Goods.ID),0)"
                + "+COALESCE((SELECT SUM(Count) FROM GoodActions WHERE GoodActions.Good=Goods.ID),0))";
    }

    @Override
    protected String goodGroupCondition(String groupId, List<String> args) {
        args.add(groupId);
        return "Goods.ID IN (SELECT Good FROM GoodGroupAssign WHERE GoodGroupAssign.GoodGroup=?)";
    }
}
