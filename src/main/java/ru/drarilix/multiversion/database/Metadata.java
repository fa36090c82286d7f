/*
 * Describes a database schema as tables in insertion order, each with fields, index definitions
 * and an optional constraint, and turns it into SQLite statements. Create walks Tables and asks
 * each Table to run its own CREATE TABLE, built from its fields' getSqlType text, followed by its
 * indexes. Field and Table are Parcelable. A Table writes a field count and then each field as a
 * nested parcelable, so the receiving side rebuilds the same columns in the same order.
 */
package ru.drarilix.multiversion.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Описание структуры базы данных: таблицы с полями, индексами и ограничениями.
 * Наследники (схемы версий) заполняют Tables в конструкторе.
 */
public class Metadata {

    /** Таблицы по имени, в порядке регистрации. */
    public final Map<String, Table> Tables = new LinkedHashMap<>();

    /** Создать все таблицы схемы в базе. */
    public void Create(SQLiteDatabase db) {
        // Tables is a LinkedHashMap, so tables are created in registration order. If any statement
        // fails, execSQL throws and the remaining tables are not created.
        for (Table table : Tables.values())
            table.Create(db);
    }

    /** Таблица по её номеру (TableID), или null. */
    public Table getTableById(int id) {
        // This is a linear scan. If two tables share an Id, the one registered first is returned.
        for (Table table : Tables.values())
            if (table.Id == id)
                return table;
        return null;
    }

    /** Поле таблицы. */
    public static class Field implements Parcelable {
        public String Name;
        public String Type;
        /** Длина (для nchar/nvarchar); -1 — без длины. */
        public int Length = -1;
        /** Точность (для decimal); -1 — без точности. */
        public int Precision = -1;
        public boolean PrimaryKey = false;
        /** Значение по умолчанию (SQL-литерал) или null. */
        public String Default = null;

        /**
         * Every shorter constructor delegates to the six-argument one, with -1 for length and
         * precision, false for the key flag and null for the default.
         */
        public Field(String name, String type) {
            this(false, name, type, -1, -1, null);
        }

        public Field(String name, String type, int length) {
            this(false, name, type, length, -1, null);
        }

        public Field(boolean primaryKey, String name, String type) {
            this(primaryKey, name, type, -1, -1, null);
        }

        public Field(boolean primaryKey, String name, String type, int length, int precision) {
            this(primaryKey, name, type, length, precision, null);
        }

        public Field(boolean primaryKey, String name, String type, int length, int precision, String defaultValue) {
            PrimaryKey = primaryKey;
            Name = name;
            Type = type;
            Length = length;
            Precision = precision;
            Default = defaultValue;
        }

        /**
         * Values are read in exactly the order writeToParcel writes them, so a change on one side
         * needs the same change on the other.
         */
        protected Field(Parcel in) {
            Name = in.readString();
            Type = in.readString();
            Length = in.readInt();
            Precision = in.readInt();
            PrimaryKey = in.readInt() != 0;
            Default = in.readString();
        }

        /** Тип колонки для CREATE TABLE, с длиной и точностью, если они заданы. */
        public String getSqlType() {
            StringBuilder sb = new StringBuilder(Type);
            // Parentheses appear only when Length > 0, and Precision is added only inside them.
            // For decimal, Length 15 and Precision 2 give "decimal(15,2)". Length 15 with
            // Precision -1 gives "decimal(15)". Length -1 with Precision 2 gives just "decimal".
            if (Length > 0) {
                sb.append('(').append(Length);
                if (Precision >= 0)
                    sb.append(',').append(Precision);
                sb.append(')');
            }
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(Name);
            dest.writeString(Type);
            dest.writeInt(Length);
            dest.writeInt(Precision);
            dest.writeInt(PrimaryKey ? 1 : 0);
            dest.writeString(Default);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs a static field with this exact name to rebuild a Field from a Parcel.
         */
        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                return new Field(in);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };
    }

    /** Таблица: имя, номер (TableID), поля, индексы ("имя ON таблица(колонки)") и ограничение. */
    public static class Table implements Parcelable {
        public String Name;
        public int Id;
        /**
         * Keyed by field name, and the insertion order becomes the column order in CREATE TABLE.
         * Putting a second field with the same name replaces the first but keeps its original
         * position.
         */
        public final Map<String, Field> Fields = new LinkedHashMap<>();
        /**
         * Each entry is the text that follows "CREATE INDEX IF NOT EXISTS " in Create.
         */
        public final List<String> Index = new ArrayList<>();
        /**
         * When this is non-empty it is emitted as a table constraint, and it replaces both the
         * inline and the table-level PRIMARY KEY.
         */
        public String Constraint = null;

        public Table(String name, int id) {
            Name = name;
            Id = id;
        }

        protected Table(Parcel in) {
            Name = in.readString();
            Id = in.readInt();
            // The count written by writeToParcel comes before the fields and tells how many
            // parcelables to read.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Field f = in.readParcelable(Field.class.getClassLoader());
                // A null field is skipped. Fields with the same name collapse into one entry.
                if (f != null)
                    Fields.put(f.Name, f);
            }
            in.readStringList(Index);
            Constraint = in.readString();
        }

        /** Текст CREATE TABLE для этой таблицы под текущим именем Name. */
        public String getCreateSql() {
            // Counting the key fields first decides between an inline key clause and a table-level
            // one.
            int pkCount = 0;
            for (Field f : Fields.values())
                if (f.PrimaryKey) pkCount++;
            // Square brackets quote the identifiers, so names containing spaces or keywords still
            // parse in SQLite.
            StringBuilder sb = new StringBuilder("CREATE TABLE [").append(Name).append("](");
            boolean first = true;
            List<String> pkNames = new ArrayList<>();
            for (Field f : Fields.values()) {
                if (!first) sb.append(',');
                first = false;
                sb.append('[').append(f.Name).append("] ").append(f.getSqlType());
                if (f.PrimaryKey) {
                    // With one key field "ID" and no constraint, the column reads "[ID] nchar(9)
                    // PRIMARY KEY". With key fields A and B, neither gets an inline clause and ",
                    // PRIMARY KEY ([A],[B])" is appended. When Constraint is set, the collected
                    // names are dropped.
                    if (pkCount == 1 && (Constraint == null || Constraint.isEmpty()))
                        sb.append(" PRIMARY KEY");
                    else
                        pkNames.add("[" + f.Name + "]");
                }
                // The default text is inserted as is, so it must already be a valid SQL literal,
                // such as 0 or ''.
                if (f.Default != null)
                    sb.append(" DEFAULT ").append(f.Default);
            }
            if (Constraint != null && !Constraint.isEmpty())
                sb.append(", CONSTRAINT ").append(Constraint);
            else if (pkNames.size() > 0)
                sb.append(", PRIMARY KEY (").append(String.join(",", pkNames)).append(')');
            sb.append(')');
            return sb.toString();
        }

        /** Создать таблицу и её индексы. */
        public void Create(SQLiteDatabase db) {
            db.execSQL(getCreateSql());
            for (String index : Index) {
                // "имя ON таблица(колонки)": индекс создаётся, только если таблица под своим
                // именем (временная копия при миграции индексов не получает, имена уникальны)
                int on = index.indexOf(" ON ");
                // Math.max keeps the search for '(' from starting at -1 when there is no " ON ".
                // Entries with no " ON ", or with no '(' after it, are always executed. For
                // example, "IX ON Clients(Descr)" runs under Name "Clients" and is skipped under
                // any other name; the name comparison ignores case.
                int paren = index.indexOf('(', Math.max(on, 0));
                if (on >= 0 && paren > on && !index.substring(on + 4, paren).trim().equalsIgnoreCase(Name))
                    continue;
                // IF NOT EXISTS makes a repeated index harmless. CREATE TABLE has no such guard,
                // so running Create twice on the same database throws at the first execSQL.
                db.execSQL("CREATE INDEX IF NOT EXISTS " + index);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(Name);
            dest.writeInt(Id);
            // The size is written first so the Parcel constructor knows how many fields follow.
            dest.writeInt(Fields.size());
            for (Field f : Fields.values())
                dest.writeParcelable(f, flags);
            dest.writeStringList(Index);
            dest.writeString(Constraint);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // The string form is only the table name.
            return Name;
        }

        public static final Creator<Table> CREATOR = new Creator<Table>() {
            @Override
            public Table createFromParcel(Parcel in) {
                return new Table(in);
            }

            @Override
            public Table[] newArray(int size) {
                return new Table[size];
            }
        };
    }
}
