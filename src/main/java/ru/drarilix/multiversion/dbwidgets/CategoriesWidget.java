/*
 * Shows the categories chosen for a document and lets the user change them in a multi-choice
 * dialog. The category list is read again from Properties for the current tableId each time the
 * text is drawn or the dialog opens, while the chosen ids live in an insertion-ordered set.
 * Confirming the dialog updates the set, then the text, the binding and the listener, unless
 * nothing changed or the before-select listener vetoes. A binding is either a reflected field
 * whose collection is cleared and refilled in place, or a setter that receives a copy. Bind and
 * set only load values, without writing back or reporting.
 */
package ru.drarilix.multiversion.dbwidgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.common.widgets.OutlinedFieldWidget;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;

/**
 * The categories of a document: the ids of category properties of its table (Properties rows with
 * the table's TableID and an empty ObjectID, PropertyID = the id, Value = the name). The names
 * of the chosen ones are shown in one field; a tap opens the list to tick them. A change made by
 * the user is written to the binding and reported through OnSelectedListener.
 */
public class CategoriesWidget extends FrameLayout implements DrariLixWidget {

    private final OutlinedFieldWidget field;
    /**
     * Ids that are not among the table's current categories stay here but are not shown in the
     * text.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private int tableId = 0;

    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;

    private Object bindObject = null;
    private Field bindField = null;
    /**
     * Each Bind clears the other kind of binding, so store uses exactly one of the field and the
     * setter.
     */
    private Function1<Object, Unit> bindSetter = null;

    public CategoriesWidget(Context context) {
        this(context, null);
    }

    public CategoriesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        field = new OutlinedFieldWidget(context);
        field.setHint(context.getString(R.string.categories));
        addView(field, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        field.setOnClickListener(v -> choose());
    }

    /** The document table whose categories are offered. */
    public void setTableId(int tableId) {
        this.tableId = tableId;
        show();
    }

    /** The categories of the table: ids and names, by name. */
    private void loadCategories(List<String> ids, List<String> names) {
        // Without an open database both lists stay empty, so the text is cleared and the dialog
        // has no items.
        if (Globals.CurrentDatabase == null || Globals.CurrentDatabase.Database == null) return;
        // GROUP BY drops repeated id and name pairs, the rows are ordered by name, and ids[i]
        // always goes with names[i].
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(
                "SELECT PropertyID, Value FROM Properties WHERE TableID=? AND ObjectID='' GROUP BY PropertyID, Value ORDER BY Value",
                new String[]{Integer.toString(tableId)});
        while (c.moveToNext()) {
            ids.add(c.getString(0));
            names.add(c.getString(1));
        }
        c.close();
    }

    private void choose() {
        if (!isEnabled()) return;
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        loadCategories(ids, names);
        // Ticks start from the current selection, and a chosen id missing from the list cannot be
        // offered. With selected {a, x} and list {a, b}, confirming a tick on b gives {a, b} and
        // drops x.
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < ids.size(); i++) checked[i] = selected.contains(ids.get(i));
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.categories);
        builder.setMultiChoiceItems(names.toArray(new CharSequence[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < ids.size(); i++) if (checked[i]) result.add(ids.get(i));
            // Set equality ignores order, so confirming the same ticks writes and reports nothing.
            if (result.equals(selected)) return;
            // A veto leaves the selection, text and binding unchanged.
            if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(this, result)) return;
            // The set is updated before store and the listener run, so both see the new value.
            selected.clear();
            selected.addAll(result);
            show();
            store();
            if (selectedListener != null) selectedListener.onSelected(this);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void show() {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        loadCategories(ids, names);
        StringBuilder text = new StringBuilder();
        // Names follow the list's name order, not the order of selection, and are joined with ",
        // ".
        for (int i = 0; i < ids.size(); i++) {
            if (!selected.contains(ids.get(i))) continue;
            if (text.length() > 0) text.append(", ");
            text.append(names.get(i));
        }
        field.setText(text);
    }

    private void store() {
        try {
            if (bindSetter != null) bindSetter.invoke(get());
            else if (bindField != null) {
                // The bound field's own collection is cleared and refilled, so the object keeps
                // its instance; a null or non-collection value is left as it is.
                Object value = bindField.get(bindObject);
                if (value instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    Collection<String> target = (Collection<String>) value;
                    target.clear();
                    target.addAll(selected);
                }
            }
        } catch (Exception ex) {
            // A field of another type is left as it was.
        }
    }

    private void take(Object value) {
        selected.clear();
        // Each element goes through String.valueOf; any value that is neither a collection nor a
        // String array, including null, leaves the selection empty.
        if (value instanceof Collection)
            for (Object o : (Collection<?>) value) selected.add(String.valueOf(o));
        else if (value instanceof String[])
            for (String s : (String[]) value) selected.add(s);
        show();
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        bindObject = obj;
        bindField = field;
        bindSetter = null;
        take(field.get(obj));
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        bindObject = null;
        bindField = null;
        bindSetter = setter;
        take(getter.invoke());
    }

    /** Shows the categories (a collection of ids), without reporting a change. */
    @Override
    public void set(Object obj) {
        take(obj);
    }

    /** The ids of the chosen categories (a copy). */
    @Override
    public Set<String> get() {
        // Returns a copy, so changes made by the caller do not reach the widget's set.
        return new LinkedHashSet<>(selected);
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
        beforeSelectListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The check covers a call made before the constructor has assigned field.
        if (field != null) field.setEnabled(enabled);
    }

    @Override
    public void setHint(String hint) {
        field.setHint(hint);
    }

    @Override
    public void setError(String error) {
        field.setError(error);
    }
}
