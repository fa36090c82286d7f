package ru.drarilix.multiversion.dbobjects;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import ru.drarilix.multiversion.database.DatabaseParams;

/**
 * Объект справочника базы: ID и наименование строки таблицы с номером tableId (номер таблицы в
 * Metadata). Объекты равны, если это один и тот же класс с тем же ID.
 */
public abstract class DbObject implements Parcelable {
    public String Id = "";
    public String Descr = "";

    protected final DatabaseParams dbParams;
    protected final SQLiteDatabase db;
    private final int tableId;

    protected DbObject(DatabaseParams dbParams, SQLiteDatabase db, int tableId) {
        this.dbParams = dbParams;
        this.db = db;
        this.tableId = tableId;
    }

    protected DbObject(DatabaseParams dbParams, SQLiteDatabase db, String Id, String Descr, int tableId) {
        this(dbParams, db, tableId);
        this.Id = Id == null ? "" : Id;
        this.Descr = Descr == null ? "" : Descr;
    }

    public String getId() {
        return Id;
    }

    public String getDescr() {
        return Descr;
    }

    /** Номер таблицы объекта в Metadata (TableID). */
    public int getTableId() {
        return tableId;
    }

    /** Пустой объект (не выбран). */
    public boolean isVoid() {
        return Id == null || Id.isEmpty();
    }

    /** То же, что isVoid(). */
    public boolean isEmpty() {
        return isVoid();
    }

    @Override
    public String toString() {
        return Descr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || other.getClass() != getClass()) return false;
        return Id.equals(((DbObject) other).Id);
    }

    @Override
    public int hashCode() {
        return Id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** По умолчанию передаются ID и наименование; наследники читают их в том же порядке. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(Descr);
    }
}
