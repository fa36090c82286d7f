/*
 * A button that shows the current clients filter and, when tapped, opens GroupsActivity over the
 * ClientSegments table. The choice comes back through the ResultReceiver passed in the intent. The
 * receiver turns the returned id into a Segment, or otherwise takes the special-item string, lets
 * the before-select listener veto it, and then sets the value and notifies the listener on the UI
 * thread. The current value lives in value and is written through store() to a bound field or
 * setter. Bind reads the initial value without writing it back.
 */
package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.pelsatro.dbwidgets.groups.GroupsActivity;

/**
 * The filter of the clients list: a client segment (ClientSegments, a tree) or one of the special
 * items (show all, near, route, a search text). A tap opens the tree of segments; the value is a
 * {@link Segment} or the String of the special item.
 */
public class ClientSegmentWidget extends MaterialButton implements DrariLixWidget, View.OnClickListener {

    /** A client segment: its id and name. */
    public static final class Segment {
        public final String Id;
        public final String Descr;

        public Segment(String id, String descr) {
            Id = id;
            Descr = descr;
        }

        /** The segment with the id, null when there is none. */
        public static Segment load(String id) {
            if (Globals.CurrentDatabase == null || Globals.CurrentDatabase.Database == null) return null;
            Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID, DESCR FROM ClientSegments WHERE ID=?", new String[]{id});
            try {
                return c.moveToFirst() ? new Segment(c.getString(0), c.getString(1)) : null;
            } finally {
                c.close();
            }
        }

        @Override
        public String toString() {
            return Descr;
        }
    }

    /**
     * Holds a Segment, a String, null, or whatever a bound field held.
     */
    private Object value = null;
    /**
     * Never null: setSpecialItems turns null into an empty array.
     */
    private String[] specialItems = {};
    private OnSelectedListener selectedListener = null;
    private OnBeforeSelectListener beforeSelectListener = null;
    private Object bindObject = null;
    private Field bindField = null;
    /**
     * In store(), the setter takes precedence over the reflected field.
     */
    private Function1<Object, Unit> bindSetter = null;

    /** The choice made in the tree: a segment id, or an empty id and the special item. */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData == null) return;
            // An empty GroupId means a special item was chosen. A missing item, or an id with no
            // segment, is ignored.
            String id = resultData.getString("GroupId", "");
            Object chosen = id.isEmpty() ? resultData.getString("SpecialItem") : Segment.load(id);
            if (chosen == null) return;
            post(() -> {
                // When the listener returns false, the value, the binding and the text all stay
                // unchanged.
                if (beforeSelectListener != null && !beforeSelectListener.onBeforeSelect(ClientSegmentWidget.this, chosen))
                    return;
                set(chosen);
                // set() has already written the value to the binding by the time the listener
                // runs.
                if (selectedListener != null) selectedListener.onSelected(ClientSegmentWidget.this);
            });
        }
    };

    public ClientSegmentWidget(Context context) {
        this(context, null);
    }

    public ClientSegmentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setSpecialItems(String[] items) {
        specialItems = items == null ? new String[0] : items;
    }

    public String[] getSpecialItems() {
        return specialItems;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // The current selection is sent back to the tree: a Segment by its id, anything else as
        // search text with an empty id.
        intent.setClass(getContext(), GroupsActivity.class);
        intent.putExtra("ResultReceiver", receiver);
        intent.putExtra("SpecialItems", specialItems);
        intent.putExtra("TableName", "ClientSegments");
        if (value instanceof Segment) {
            intent.putExtra("GroupId", ((Segment) value).Id);
            intent.putExtra("SearchString", "");
        } else {
            intent.putExtra("GroupId", "");
            intent.putExtra("SearchString", value == null ? "" : value.toString());
        }
        getContext().startActivity(intent);
    }

    private void store() {
        try {
            if (bindSetter != null) bindSetter.invoke(value);
            else if (bindField != null) bindField.set(bindObject, value);
        } catch (Exception ex) {
            // A field of another type is left as it was.
        }
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        bindObject = obj;
        bindField = field;
        bindSetter = null;
        value = field.get(obj);
        setText(value == null ? "" : value.toString());
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        bindObject = null;
        bindField = null;
        bindSetter = setter;
        value = getter.invoke();
        setText(value == null ? "" : value.toString());
    }

    /** Shows a Segment or a special item (String), without reporting a change. */
    @Override
    public void set(Object obj) {
        // Writes through to the binding via store(), even though no listener is called.
        value = obj;
        setText(obj == null ? "" : obj.toString());
        store();
    }

    @Override
    public Object get() {
        return value;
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
    public void setHint(String hint) {
        super.setHint(hint);
    }

    @Override
    public void setError(String error) {
        // An empty string is turned into null, which clears the error indicator instead of showing
        // an empty error.
        super.setError(error == null || error.isEmpty() ? null : error);
    }
}
