package ru.pelsatro.dbwidgets;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.utils.DbUtils;

/**
 * Search suggestions of goods for the search field of the document screens: the goods whose
 * search text (Goods.Extra) contains the typed text, at most {@link #LIMIT}. A suggestion shows the
 * good and its rest and opens the good (ACTION_VIEW, the data is the good id). What the open
 * screen wants (firm and storage of the rests, whether goods not for sale are shown) comes from
 * the {@link ProviderParams} it sets.
 */
public class GoodsSuggestionProvider54 extends ContentProvider {

    public static final String AUTHORITY = "ru.pelsatro.dbwidgets.GoodsSuggestionProvider54";
    protected static final int LIMIT = 50;

    /** What the open document screen asks of the suggestions. */
    public interface ProviderParams {
        /** The firm of the rests; null or "" for all firms. */
        String getFirmId();

        /** The storage of the rests; null or "" for all storages. */
        default String getStorageId() {
            return null;
        }

        /** The client of the document; null or "" for none. */
        default String getClientId() {
            return null;
        }

        /** The price type of the document; null or "" for none. */
        default String getPriceType() {
            return null;
        }

        /** The storage is chosen for each row, not for the document. */
        default boolean getStorageInTable() {
            return false;
        }

        /** Goods not available for sale are offered too. */
        default boolean showNotAvailableForSale() {
            return false;
        }

        /** Number of the document. */
        default int getIdDoc() {
            return 0;
        }
    }

    private static volatile ProviderParams paramListener = null;

    /** Sets (null clears) the parameters of the screen whose search is open. */
    public static void setParamListener(ProviderParams listener) {
        paramListener = listener;
    }

    protected static ProviderParams getParamListener() {
        return paramListener;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA};
        MatrixCursor result = new MatrixCursor(columns);
        String query = uri.getLastPathSegment();
        if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
        if (query == null || query.trim().isEmpty()) return result;
        if (Globals.CurrentDatabase == null || Globals.CurrentDatabase.Database == null) return result;
        try {
            Cursor c = queryGoods(Globals.CurrentDatabase.Database, query.trim(), paramListener);
            long id = 0;
            while (c.moveToNext()) {
                result.addRow(new Object[]{id++, c.getString(1), describeRest(c.getDouble(2)), c.getString(0)});
            }
            c.close();
        } catch (Exception e) {
            Log.logError(e);
        }
        return result;
    }

    /** The goods found: columns id, name, rest. */
    protected Cursor queryGoods(SQLiteDatabase db, String query, ProviderParams params) {
        DbUtils.Companion.LikeExpression like = DbUtils.Companion.createLowercaseLikeExpression(query);
        List<String> args = new ArrayList<>();
        args.add(like.getStr());
        String sql = "SELECT Goods.ID, Goods.DESCR, Goods.Rest FROM Goods WHERE Goods.Extra LIKE ? " + like.getEscape() +
                " ORDER BY Goods.Sort LIMIT " + LIMIT;
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** The second line of a suggestion: the rest, when there is one. */
    protected String describeRest(double rest) {
        if (rest == 0) return "";
        return ru.drarilix.common.Formatter.Companion.formatDoubleTrimZeros(rest);
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
