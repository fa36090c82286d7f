package ru.belrorex.dbwidgets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.drarilix.multiversion.utils.DbUtils;
import ru.pelsatro.dbwidgets.GoodsSuggestionProvider54;

/**
 * Search suggestions of goods for 5.5: the rest shown is the one of the firm and storage of the
 * document (GoodRests), and goods not available for sale are left out unless the screen asks for
 * them.
 */
public class GoodsSuggestionProvider55 extends GoodsSuggestionProvider54 {

    public static final String AUTHORITY = "ru.belrorex.dbwidgets.GoodsSuggestionProvider55";

    /** What the open 5.5 document screen asks of the suggestions. */
    public interface ProviderParams extends GoodsSuggestionProvider54.ProviderParams {
    }

    @Override
    protected Cursor queryGoods(SQLiteDatabase db, String query, GoodsSuggestionProvider54.ProviderParams params) {
        DbUtils.Companion.LikeExpression like = DbUtils.Companion.createLowercaseLikeExpression(query);
        String firmId = params != null ? params.getFirmId() : null;
        String storageId = params != null && !params.getStorageInTable() ? params.getStorageId() : null;
        boolean notForSale = params != null && params.showNotAvailableForSale() || !hasAvailableForSale(db);
        List<String> args = new ArrayList<>();
        args.add(firmId == null ? "" : firmId);
        args.add(storageId == null ? "" : storageId);
        args.add(like.getStr());
        String sql = "SELECT Goods.ID, Goods.DESCR, " +
                "IFNULL((SELECT SUM(GoodRests.Rest) FROM GoodRests WHERE GoodRests.Good=Goods.ID" +
                " AND (?1='' OR GoodRests.Firm=?1) AND (?2='' OR GoodRests.Storage=?2)), Goods.Rest)" +
                " FROM Goods WHERE Goods.Extra LIKE ?3 " + like.getEscape() +
                (notForSale ? "" : " AND IFNULL(Goods.IsAvailableForSale,1)<>0") +
                " ORDER BY Goods.Sort LIMIT " + LIMIT;
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** Older databases have no Goods.IsAvailableForSale column (then every good is for sale). */
    private static boolean hasAvailableForSale(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM Goods LIMIT 0", null);
        try {
            return c.getColumnIndex("IsAvailableForSale") >= 0;
        } finally {
            c.close();
        }
    }
}
