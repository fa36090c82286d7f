/*
 * Shows one client as a full-width button, with a fixed-width "X" button to its right when the
 * clear_button attribute is true. Tapping the value button starts ClientsActivity with action
 * "Select", the current client id and a ResultReceiver. A reply carrying "ClientId" is loaded as a
 * Client, passed to set and reported to the selection listener. set is the single place where the
 * value reaches the bound target and then the button text: a reflected field after Bind(obj,
 * field), otherwise the setter from Bind(getter, setter). Each Bind overload clears the other's
 * state, so only one binding is active at a time.
 */
package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.DisplayUtilsKt;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.Client;

public class ClientWidget extends LinearLayout implements DrariLixWidget {
    private Button buttonValue;
    private Button buttonClear;

    private Client client = null;

    private OnSelectedListener SelectListener = null;

    private Object BindObject = null;
    private Field BindField = null;
    /** Writes the value to the document when bound through a getter and a setter. */
    private Function1<Object, Unit> bindSetter = null;


    /**
     * Handed to ClientsActivity inside the intent. With a null Handler, onReceiveResult runs on
     * whatever thread delivers the result instead of being posted to a particular looper.
     */
    private ResultReceiver receiver = new ResultReceiver(null) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A reply with no bundle or without "ClientId" leaves the client and the binding
            // untouched and fires no event.
            if (resultData == null || !resultData.containsKey("ClientId")) return;
            set(Client.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, resultData.getString("ClientId")));

            if (SelectListener != null) SelectListener.onSelected(ClientWidget.this);
        }
    };

    public ClientWidget(Context context) {
        super(context);

        Init(context, null);
    }

    public ClientWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init(context, attrs);
    }

    void Init(Context context, AttributeSet attrs) {
        boolean clearButtonEnable = false;
        if (attrs != null) {
            // Only clear_button is read. Without attributes, as with the one-argument constructor,
            // the clear button is never added.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
            clearButtonEnable = a.getBoolean(R.styleable.DrariLix_clear_button, false);
            a.recycle();
        }

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // With a weight sum of 100, the value button (weight 100) takes all the width left after
        // the clear button, which has weight 0 and a fixed 40sp width converted to pixels.
        setWeightSum(100);

        buttonValue = new Button(getContext());
        buttonClear = new Button(getContext());

        buttonValue.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        buttonValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        buttonValue.setBackgroundResource(R.drawable.widget);
        buttonValue.setSingleLine();
        buttonValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 100;
        buttonValue.setLayoutParams(params);

        buttonValue.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without a selection listener a tap does nothing, so setOnSelectedListener must
                // be called before the client list can be opened.
                if (SelectListener == null) return;

                Intent intent = new Intent();
                intent.setClass(Globals.context, ClientsActivity.class);
                intent.setAction("Select");
                // With no client the extra is an empty string rather than missing.
                if (client == null) intent.putExtra("ClientId", "");
                else intent.putExtra("ClientId", client.Id);
                intent.putExtra("ResultReceiver", receiver);

                getContext().startActivity(intent);
            }
        });

        buttonClear.setText("X");
        buttonClear.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        buttonClear.setBackgroundResource(android.R.drawable.btn_default);
        params = new LinearLayout.LayoutParams(DisplayUtilsKt.spToPixels(getContext(), 40.0F), LayoutParams.WRAP_CONTENT);
        params.weight = 0;
        buttonClear.setLayoutParams(params);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldId = (client != null) ? client.Id : "";   // Текущий код
                set(new Client(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
                // The event fires only when the id really changed. For example, if the old client
                // had id "A", the listener is called; if the ids match, it is not.
                if (SelectListener != null && !oldId.equals(client.Id)) SelectListener.onSelected(ClientWidget.this);
            }
        });

        addView(buttonValue);

        if (clearButtonEnable) addView(buttonClear);
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        BindObject = obj;
        BindField = field;
        // Dropping the setter makes set write to the field. The value read here is written
        // straight back to the same field by set.
        bindSetter = null;
        set(field.get(obj));
    }

    public void update() {
        // Rereads the bound field for when the document changed it outside the widget. Any
        // exception is swallowed and leaves the value as it was, including the one raised when the
        // widget was bound through Bind(getter, setter) and BindField is null.
        try {
            set(BindField.get(BindObject));

            // Unlike updateWithoutEvents, this reports the reread value as a selection even when
            // it did not change.
            if (SelectListener != null) SelectListener.onSelected(this);

        } catch (Exception ex) {
            // Ошибка
        }
    }

    public void updateWithoutEvents() {
        try {
            set(BindField.get(BindObject));

        } catch (Exception ex) {
            // Ошибка
        }
    }

    public Client get() {
        return client;
    }

    public void set(Object value) {
        // Any non-null value that is not a Client throws ClassCastException here, before the
        // binding or the text is touched.
        client = (Client) value;

        // The field binding is checked first. Write failures, such as a field of another type, are
        // swallowed so that the text still updates.
        if (BindObject != null) {
            try {
                BindField.set(BindObject, value);

            } catch (Exception ex) {
                // Ошибка
            }
        } else if (bindSetter != null) {
            bindSetter.invoke(value);
        }

        // Null shows an empty label, so a hint given through setHint becomes visible.
        if (value == null) buttonValue.setText("");
        else buttonValue.setText(client.Descr);
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener SelectListener) {
        this.SelectListener = SelectListener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener SelectListener) {
        // Always throws, so callers must not register a before-select listener on this widget.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // LinearLayout does not pass its enabled state to its children, so both buttons are set
        // here. The clear button is updated even when it was never added.
        super.setEnabled(enabled);
        buttonValue.setEnabled(enabled);
        buttonClear.setEnabled(enabled);
    }

    @Override
    public void setHint(String value) {
        buttonValue.setHint(value);
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        BindObject = null;
        BindField = null;
        // With the field binding cleared, set calls this setter. The getter's value passes through
        // it once right away.
        bindSetter = setter;
        set(getter.invoke());
    }

    @Override
    public void setError(String value) {

    }
}
