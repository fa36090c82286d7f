/*
 * Screen for entering the counted quantity and unit of one good. onCreate reads the GoodId,
 * UnitId, Count and Editable extras, loads the good and unit, fills the widgets, opens a dialog
 * for each stored message about the good and shows the unit's coefficient. Picking another unit in
 * the widget replaces the unit field and refreshes the coefficient. OK, Cancel and the back key in
 * the count field all end in the overridden finish, which decides what result goes back to the
 * caller.
 */
package ru.rendafen.documents;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.rendafen.R;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.Unit;
import ru.rendafen.dbwidgets.UnitWidget;

public class InventoryItemActivity extends DrariLixMaterialActivity {
    Good good;
    Unit unit;
    /**
     * When false, the unit widget and count field are disabled and finish returns RESULT_CANCELED
     * with no data.
     */
    boolean editable;
    /**
     * Set only by the Cancel button; finish reads it to tell a cancel from an OK or back-key exit,
     * both of which return the entered values.
     */
    boolean cancelPressed = false;

    /**
     * Replaces the count field's key handling: it reports TYPE_NULL as the input type, and every
     * key event is reported as handled, so no key reaches the default editing. On an editable
     * screen the back key calls finish with cancelPressed still false, so it returns RESULT_OK
     * with the current text, just like OK.
     */
    KeyListener noVKeybListener = new KeyListener()
    {
        @Override
        public int getInputType() { return InputType.TYPE_NULL; }

        @Override
        public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event)
        {
            if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) finish();
            return true;
        }

        @Override
        public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event)
        {
            return true;
        }

        @Override
        public boolean onKeyOther(View view, Editable text, KeyEvent event)
        {
            return true;
        }

        @Override
        public void clearMetaKeyState(View view, Editable text, int states)
        {
        }
    };

    /**
     * Touching the count field only focuses it and shows the cursor; returning true consumes the
     * touch so the field's own touch handling does not run.
     */
    View.OnTouchListener onKeybDisabledCtrlTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            v.requestFocus();
            ((EditText)v).setCursorVisible(true);
            return true; //consume event
        }
    };


    /**
     * Fired by the unit widget after the user picks a unit; the unit stored here is the one finish
     * returns as UnitId.
     */
    OnSelectedListener OnUnitChanged = new OnSelectedListener() {
        @Override
        public void onSelected(View view) {
            UnitWidget UnitWidget = (UnitWidget) findViewById(R.id.WidgetUnit);
            unit = UnitWidget.get();
            updateCoef();
        }
    };


    View.OnClickListener OnOKClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener OnCancelClick = new View.OnClickListener() {
        public void onClick(View v) {
            cancelPressed = true;
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_item_53);

        Intent intent = getIntent();

        good = Good.Load(intent.getStringExtra("GoodId"));
        Log.logUserAction("Редактирование товара " + good.Descr);
        // The unit is looked up by the good's id together with the UnitId extra, so the good has
        // to be loaded first.
        unit = Unit.Load(good.Id, intent.getStringExtra("UnitId"));

        double count = intent.getDoubleExtra("Count", 0);
        editable = intent.getBooleanExtra("Editable", true);

        UnitWidget UnitWidget = (UnitWidget) findViewById(R.id.WidgetUnit);
        UnitWidget.set(unit);
        UnitWidget.setOnSelectedListener(OnUnitChanged);
        UnitWidget.setEnabled(editable);

        TextView textGoodName = (TextView) findViewById(R.id.TextGoodName);
        textGoodName.setText(good.getFullName());

        EditText text = (EditText) findViewById(R.id.EditCount);
        // A count of 0, including a missing Count extra, leaves the field empty instead of showing
        // 0.
        if (count != 0)
            text.setText(Formatter.formatDoubleTrimZeros(count));

        // Goods with fractional counts get a decimal-capable number input; other goods get whole
        // numbers only.
        if (good.getFract())
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            text.setInputType(InputType.TYPE_CLASS_NUMBER);

        text.setEnabled(editable);
        text.setFocusable(editable);
        text.setOnTouchListener(onKeybDisabledCtrlTouch);
        text.setKeyListener(noVKeybListener); //no vkeyb

        if (editable) text.requestFocus();

        TextView tlong = (TextView) findViewById(R.id.textLongDescr);
        tlong.setText(good.getLongDescr().replace((char) 15, '\n'));

        showGoodMessages();
        updateCoef();
    }

    void showGoodMessages() {
        String query = "SELECT Author, Body FROM Messages WHERE TableID=4 AND ObjectID=?";
        // Runs one query keyed by the good's id; each matching row opens its own dialog, so
        // several messages produce several dialogs. The cursor is closed after the loop.
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, new String[]{String.valueOf(good.Id)});
        while (cursor.moveToNext()) {
            AlertDialogBuilder bld = new AlertDialogBuilder(this);
            bld.setTitle("Сообщение от " + cursor.getString(0));
            bld.setMessage(cursor.getString(1));
            bld.show();
        }
        cursor.close();
    }

    void updateCoef() {
        TextView textCoef = (TextView) findViewById(R.id.textCoef);
        // Relies on unit being non-null; called once at startup and again after each unit change.
        textCoef.setText(Formatter.formatDoubleTrimZeros(unit.Coef));
    }


    @Override
    public void finish() {
        // A read-only screen hands no data back, whichever way it was closed.
        if (!editable) {
            setResult(Activity.RESULT_CANCELED);
            super.finish();
            return;
        }

        if (cancelPressed) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent result = new Intent();

            String s = ((EditText) findViewById(R.id.EditCount)).getText().toString();
            try {
                // The text is parsed with the shared weight format; if parsing throws for any
                // reason, the returned Count falls back to 0.0.
                result.putExtra("Count", CommonFormats.INSTANCE.getFormatWeight().parse(s).doubleValue());
            } catch (Exception e) {
                result.putExtra("Count", 0.0);
            }

            // This is the unit selected at the moment of closing, which may differ from the UnitId
            // that was passed in.
            result.putExtra("UnitId", unit.Id);
            setResult(Activity.RESULT_OK, result);
        }

        super.finish();
    }
}
