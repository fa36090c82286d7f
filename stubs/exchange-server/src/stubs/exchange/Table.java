// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One reference table of the stand-in: a tab-separated data file; "##" lines are comments, the
 * first other line is "#" and the column names, then one row per line. Inside a field "\n" stands for a line break and "\t" for
 * a tab (sent to the client as \u001E and \u001F), "\\" for a backslash.
 */
final class Table {
    final String name;
    final List<String> columns;
    private final List<String[]> rows = new ArrayList<>();

    Table(String name, List<String> columns) {
        this.name = name;
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    static Table load(String name, Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int h = 0;
        while (h < lines.size() && lines.get(h).replace("\uFEFF", "").startsWith("##"))
            h++;
        if (h >= lines.size() || !lines.get(h).replace("\uFEFF", "").startsWith("#"))
            throw new IOException(file + ": after the ## comment lines, a line of # and the column names must follow");
        String header = lines.get(h).replace("\uFEFF", "").substring(1);
        List<String> cols = new ArrayList<>();
        for (String c : header.split("\t", -1))
            cols.add(c.trim());
        Table t = new Table(name, cols);
        for (int i = h + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] raw = line.split("\t", -1);
            String[] row = new String[cols.size()];
            for (int c = 0; c < row.length; c++)
                row[c] = c < raw.length ? unescapeFile(raw[c]) : "";
            t.rows.add(row);
        }
        return t;
    }

    /** File escapes to plain text: "\n" is a line break, "\t" a tab, "\\" a backslash. */
    static String unescapeFile(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n')
                    sb.append("\r\n");
                else if (n == 't')
                    sb.append('\t');
                else
                    sb.append(n);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    int col(String column) {
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).equalsIgnoreCase(column))
                return i;
        return -1;
    }

    synchronized List<String[]> rows() {
        List<String[]> copy = new ArrayList<>(rows.size());
        for (String[] r : rows)
            copy.add(r.clone());
        return copy;
    }

    synchronized void add(String[] row) {
        String[] r = new String[columns.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = i < row.length && row[i] != null ? row[i] : "";
        rows.add(r);
    }

    /** Sets column to value in the rows whose keyColumn equals key; returns how many changed. */
    synchronized int set(String keyColumn, String key, String column, String value) {
        int k = col(keyColumn), c = col(column), n = 0;
        if (k < 0 || c < 0)
            return 0;
        for (String[] r : rows) {
            if (r[k].equals(key)) {
                r[c] = value;
                n++;
            }
        }
        return n;
    }

    /** The first row whose column equals value, or null. */
    synchronized String[] find(String column, String value) {
        int c = col(column);
        if (c < 0 || value == null)
            return null;
        for (String[] r : rows)
            if (r[c].equals(value))
                return r.clone();
        return null;
    }

    String get(String[] row, String column) {
        int c = col(column);
        return c < 0 || row == null ? "" : row[c];
    }
}
