/*
 * Storage picker laid out as a horizontal row holding a dropdown-styled button and an optional
 * clear button. Tapping the value button builds an adapter from Storage.getAll(), checks the entry
 * equal to the current storage and shows a single-choice dialog. Picking an entry or pressing
 * clear goes through set, which keeps the Storage, writes it into the bound field by reflection
 * and shows its Descr. The listener fires only when the storage Id differs from the Id before the
 * change, with a null storage counting as "".
 */
package ru.renmelio.dbwidgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.renmelio.R;
import ru.renmelio.dbobjects.Storage;

public class StorageWidget extends LinearLayout implements DrariLixWidget {

    private Button buttonValue;
    private Button buttonClear;
    private Storage storage = null;
    private OnSelectedListener SelectListener = null;
    private Object BindObject = null;
    private Field BindField = null;
    /**
     * Replaced on every tap of the value button, and OnStorageSelected reads it, so a chosen index
     * always refers to the list that is currently shown.
     */
    private ArrayAdapter<Storage> Adapter;
    /**
     * Ids are compared rather than objects, so re-picking the current storage stays silent. The
     * dialog is dismissed explicitly because a single-choice list does not close on a click by
     * itself.
     */
    private DialogInterface.OnClickListener OnStorageSelected = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String oldValue = storage!=null ? storage.Id : "";
            set(Adapter.getItem(which));
            String newValue = storage!=null ? storage.Id : "";
            if ((SelectListener != null) && !oldValue.equals(newValue))
                SelectListener.onSelected(StorageWidget.this);
            dialog.dismiss();
        }
    };


    // Конструктор
    public StorageWidget(Context context) {
        super(context);
        Init(context, null);
    }

    public StorageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);
    }

    void Init(Context context, AttributeSet attrs) {

        boolean has2Button = false;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StorageWidget);
            has2Button = a.getBoolean(R.styleable.StorageWidget_clear_button, false);
            a.recycle();
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // With a weight sum of 100, the value button's weight of 100 takes all the free width, and
        // the clear button's weight of 0 keeps it at its content size.
        setWeightSum(100.0f);

        buttonValue = new Button(getContext());
        buttonClear = new Button(getContext());

        buttonValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        buttonValue.setBackgroundResource(android.R.drawable.btn_dropdown);
        buttonValue.setSingleLine();
        buttonValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        LayoutParams paramsSpinner = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsSpinner.weight = 100.0f;
        buttonValue.setLayoutParams(paramsSpinner);
        buttonValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                Adapter = new ArrayAdapter<Storage>(getContext(), android.R.layout.select_dialog_singlechoice, Storage.getAll());
                // -1 leaves every row unchecked when storage is null or equals no listed item.
                int currentIndex = -1;
                for (int i = 0; i < Adapter.getCount(); i++) {
                    if (Adapter.getItem(i).equals(storage)) {
                        currentIndex = i;
                        break;
                    }
                }
                builder.setTitle("Выберите склад");
                builder.setSingleChoiceItems(Adapter, currentIndex, OnStorageSelected);
                builder.show();
            }
        });
        buttonClear.setText("");
        LayoutParams paramsClear = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsClear.weight = 0.0f;
        buttonClear.setLayoutParams(paramsClear);
        buttonClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldValue = storage!=null ? storage.Id : "";
                set(Storage.getVoid());
                // Compares against the Id of the Storage returned by Storage.getVoid(), so
                // clearing an already empty selection does not notify.
                if ((SelectListener != null) && !oldValue.equals(storage.Id))
                    SelectListener.onSelected(StorageWidget.this);
            }
        });

        addView(buttonValue);
        // The clear button is always created and toggled by setEnabled, but it is shown only when
        // the clear_button attribute is true.
        if (has2Button)
            addView(buttonClear);
    }

    // DrariLixWidget

    @Override
    public void Bind(Object parent, Field field) throws IllegalArgumentException, IllegalAccessException {
        // set writes the value it just read back into the same field and puts its Descr on the
        // button.
        BindObject = parent;
        BindField = field;
        set(field.get(parent));
    }

    @Override
    public Storage get() {
        // Returns whatever was last passed to set, which can be null.
        return storage;
    }

    @Override
    public void set(Object value) {
        // A value that is not a Storage throws ClassCastException here, before the field is
        // touched. set itself never calls the listener, so callers compare Ids.
        storage = (Storage) value;
        if (BindObject != null) {
            try {
                // Runs only after Bind; reflective failures are swallowed and the displayed text
                // is still updated.
                BindField.set(BindObject, value);
            } catch (Exception e) {
            }
        }
        if (value == null)
            buttonValue.setText("");
        else
            buttonValue.setText(storage.Descr);
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.SelectListener = onSelectedListener;
    }

    @Override
    public void setOnBeforeSelectListener( OnBeforeSelectListener onBeforeSelectListener ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        buttonValue.setEnabled(enabled);
        buttonClear.setEnabled(enabled);
    }

    @Override
    public void setHint(String s) {
        // The hint sits on the value button, so it appears only while set has left the text empty.
        buttonValue.setHint(s);
    }

    public void setActivityResult(Intent data) {
    }

}
