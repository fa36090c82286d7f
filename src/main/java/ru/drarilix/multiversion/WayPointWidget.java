/*
 * Shows the chosen route point's name on a button. A tap opens the client list activity for the
 * current database's version and passes it the current client id and a ResultReceiver. The
 * receiver loads the returned client as a WayPoint, stores it through set and then notifies the
 * selection listener. set keeps the point, writes it into the field given to Bind (once Bind was
 * called) and updates the button text.
 */
package ru.drarilix.multiversion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;

/**
 * Выбор точки маршрута: кнопка открывает список клиентов версии текущей базы
 * (&lt;пакет версии&gt;.dbwidgets.ClientsActivity, действие "Select"); выбранный клиент
 * записывается в привязанное поле типа {@link WayPoint}.
 */
public class WayPointWidget extends LinearLayout {
    private Button buttonValue;
    private WayPoint point = null;
    private OnSelectedListener selectListener = null;
    private Object bindObject = null;
    private Field bindField = null;

    /**
     * The handler is on the main looper, so results are handled on the main thread, where the
     * button text may be changed.
     */
    private final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A result without a bundle leaves the point unchanged and notifies no one.
            if (resultData == null) return;
            set(WayPoint.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, resultData.getString("ClientId")));
            // The listener runs after set, so get() already returns the new point.
            if (selectListener != null) selectListener.onSelected(WayPointWidget.this);
        }
    };

    public WayPointWidget(Context context) {
        super(context);
        init();
    }

    public WayPointWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        buttonValue = new Button(getContext());
        buttonValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        buttonValue.setBackgroundResource(R.drawable.widget);
        buttonValue.setSingleLine();
        buttonValue.setEllipsize(TextUtils.TruncateAt.END);
        buttonValue.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        buttonValue.setOnClickListener(v -> selectClient());
        addView(buttonValue);
    }

    private void selectClient() {
        // The activity class is looked up by name at run time. If the version has no such class,
        // the error is only logged and the tap does nothing.
        String className = Globals.versionToPackage(Globals.CurrentDatabase.getVersion()) + ".dbwidgets.ClientsActivity";
        Intent intent = new Intent();
        try {
            intent.setClass(getContext(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            Log.logError(e);
            return;
        }
        intent.setAction("Select");
        // With no point yet, an empty client id is sent.
        intent.putExtra("ClientId", point == null ? "" : point.Id);
        intent.putExtra("ResultReceiver", receiver);
        getContext().startActivity(intent);
    }

    /** Показать значение поля {@code field} объекта {@code obj}; выбор записывается в это поле. */
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        // The binding is stored before set, so the field's current value is written straight back
        // into the same field.
        bindObject = obj;
        bindField = field;
        set(field.get(obj));
    }

    public WayPoint get() {
        return point;
    }

    public void set(Object value) {
        // The cast accepts only a WayPoint or null; any other value throws ClassCastException
        // before anything changes.
        point = (WayPoint) value;
        if (bindObject != null) {
            try {
                // A failed write into the bound field is only logged; the widget still shows the
                // new point.
                bindField.set(bindObject, value);
            } catch (Exception e) {
                Log.logError(e);
            }
        }
        buttonValue.setText(point == null ? "" : point.Descr);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        selectListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clicks go through the inner button, so it gets the enabled state too.
        buttonValue.setEnabled(enabled);
    }
}
