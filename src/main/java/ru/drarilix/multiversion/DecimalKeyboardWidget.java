/*
 * Provides an on-screen numeric keypad view with a small two-operand calculator. Every key button
 * routes to one click listener: digits and the locale decimal separator go into the calculator's
 * second-operand field while its dialog exists, otherwise into the activity's focused EditText,
 * and delete trims that same target. An operator key stores the focused field's text as the first
 * operand and shows a non-focusable dialog. Enter, or a chained operator, computes the result and
 * writes it back into the focused field. Texts of focused fields are saved to preferences on
 * detach, keyed by view id, and offered as the Enter key's label the next time that field gains
 * focus.
 */
package ru.drarilix.multiversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.util.HashSet;

import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.Log;
import ru.drarilix.resources.R;

@SuppressWarnings("WeakerAccess")
public class DecimalKeyboardWidget extends FrameLayout {

    /**
     * Operator character of the pending calculation, taken from the first character of the
     * operator button's label; 0 means no calculation is pending, which the percent and Enter keys
     * test.
     */
    char currentOperation = 0;
    DisplayDialog displayDialog = null;
    /**
     * Raw text of the first operand as copied from the focused field by startOperation; it is
     * parsed only when a result or percent is computed.
     */
    String op1 = "";
    /**
     * The dialog's second-operand field, set in DisplayDialog.onCreate and cleared when a
     * calculation completes or the view detaches; while non-null, digit and delete keys edit it
     * instead of the focused field.
     */
    EditText op2Ctrl = null;
    Button enterKey = null;
    /**
     * Every field passed to onEditFocused; their non-empty texts are persisted in
     * onDetachedFromWindow.
     */
    HashSet<EditText> edits = new HashSet<EditText>();
    /**
     * Reapplied after every re-inflation so the calculator row keeps its state across rotation,
     * and reset to false when a new field gains focus or a calculation completes.
     */
    boolean stateCalc = false; // является ли калькулятор активным

    /**
     * Lets the host decide per field whether key input applies; when a filter is set, insertion
     * and deletion happen only for fields it reports true for.
     */
    public static interface WidgetFilter {
        boolean isKeyboardShown(View view);
    }

    WidgetFilter filter = null;

    public DecimalKeyboardWidget(Context context) {
        super(context);
        init();
    }

    public DecimalKeyboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecimalKeyboardWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds the initial key layout by running the same inflation used on rotation; any failure is
     * logged so construction of the view still completes.
     */
    void init() {
        try {
            this.onConfigurationChanged(this.getResources().getConfiguration());
        } catch (Exception e) {
            Log.logError(e);
        }
    }

    public void setWidgetFilter(WidgetFilter filter) {
        this.filter = filter;
    }

    /**
     * Portrait uses the compact layout in which the calculator row can be shown and hidden; in
     * landscape the visibility toggles are skipped.
     */
    private boolean isCollapsibleKeyboard() {
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Old children must be removed first because inflating with this view as the root appends
        // the new layout to whatever children already exist.
        this.removeAllViewsInLayout();

        View v;

        if (isCollapsibleKeyboard()) {
            v = LayoutInflater.from(this.getContext()).inflate(R.layout.decimal_keyboard_portrait, this);
        }
        else {
            v = LayoutInflater.from(this.getContext()).inflate(R.layout.decimal_keyboard, this);
        }

        // Restores the calculator row state onto the freshly inflated views before listeners are
        // attached.
        this.setCalcVisibility(stateCalc);

        v.findViewById(R.id.key0).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key1).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key2).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key3).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key4).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key5).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key6).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key7).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key8).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.key9).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.keyDel).setOnClickListener(onKeyPressed);

        v.findViewById(R.id.keyPlus).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.keyMinus).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.keyMul).setOnClickListener(onKeyPressed);
        v.findViewById(R.id.keyDiv).setOnClickListener(onKeyPressed);
        Button keyPoint = (Button)v.findViewById(R.id.keyPoint);
        keyPoint.setOnClickListener(onKeyPressed);
        // The decimal key's label is the separator of the sum format, the same character the key
        // inserts when pressed.
        keyPoint.setText("" + CommonFormats.INSTANCE.getFormatSum().getDecimalFormatSymbols().getDecimalSeparator());
        v.findViewById(R.id.keyPercent).setOnClickListener(onKeyPressed);

        ImageButton keyCalc = (ImageButton) v.findViewById(R.id.keyCalc);
        ImageButton keyNoCalc = (ImageButton) v.findViewById(R.id.keyNoCalc);

        // The toggle buttons are looked up with null checks because a layout may lack them; both
        // flip the same calculator state.
        if (keyCalc != null) {
            keyCalc.setOnClickListener(clicked -> onCalcPressed());
        }

        if (keyNoCalc != null) {
            keyNoCalc.setOnClickListener(clicked -> onCalcPressed());
        }

        // Kept in a field because its label doubles as the remembered-value display read by the
        // Enter branch of onKeyPressed.
        enterKey = (Button) v.findViewById(R.id.keyEnter);
        enterKey.setOnClickListener(onKeyPressed);

        super.onConfigurationChanged(newConfig);
    }

    private void setCalcVisibility(boolean calcIsOn) {
        // Searches from the root view, so in portrait all three views must be present; the row and
        // the two toggle icons switch together so that exactly one of keyCalc and keyNoCalc is
        // visible.
        View v = getRootView();
        if (isCollapsibleKeyboard()) {
            v.findViewById(R.id.rowCalc).setVisibility(calcIsOn ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.keyCalc).setVisibility(calcIsOn ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.keyNoCalc).setVisibility(calcIsOn ? View.VISIBLE : View.GONE);
        }
    }

    private void onCalcPressed() {
        stateCalc = !stateCalc;
        setCalcVisibility(stateCalc);
    }

    /**
     * Called by the host when a field gains focus, or with null when none does; null resets the
     * Enter label to Ok, otherwise the field's saved text, if any, is shown on Enter so one press
     * can re-enter it, and the field is recorded for saving on detach.
     */
    public void onEditFocused(EditText edit) {

        if (edit == null) {
            setLastValue(null);
            return;
        }

        SharedPreferences preferences = Globals.context.getSharedPreferences("DecimalKeyboard", Context.MODE_PRIVATE);
        String text = preferences.getString("LastText_" + Integer.toString(edit.getId()), "");

        // An empty saved text leaves the Enter label as it was.
        if (text.length() > 0) {
            setLastValue(text);
        }

        edits.add(edit);

        // Each newly focused field starts with the calculator row hidden.
        stateCalc = false;
        setCalcVisibility(this.stateCalc);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ends any pending calculation so its dialog does not stay on screen after the keypad goes
        // away.
        if (displayDialog != null) displayDialog.dismiss();
        displayDialog = null;
        op2Ctrl = null;
        currentOperation = 0;

        SharedPreferences preferences = Globals.context.getSharedPreferences("DecimalKeyboard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (EditText edit : edits) {
            String text = edit.getText().toString();
            // Empty texts are skipped, so they never overwrite an earlier saved value for that id.
            if (text.length() == 0) {
                continue;
            }

            editor.putString("LastText_" + Integer.toString(edit.getId()), text);

        }
        // commit writes synchronously, so the values are stored before detaching finishes.
        editor.commit();
    }

    /**
     * Sets the Enter key label; null or empty restores Ok, which the Enter branch treats as the
     * close action. Does nothing before the layout has been inflated.
     */
    void setLastValue(String value) {
        if (enterKey == null) {
            return;
        }

        if (value == null) {
            enterKey.setText("Ok");
            return;
        }

        if (value.length() == 0) {
            enterKey.setText("Ok");
        }
        else {
            enterKey.setText(value);
        }
    }

    void appendTextToControl(String text) {
        // The target is the dialog's operand field during a calculation, else the focused view;
        // nothing happens if that view is not an EditText.
        EditText ctrl = op2Ctrl;
        if (ctrl == null) {
            View v = ((Activity)getContext()).getCurrentFocus();

            if ((v instanceof EditText) == false) {
                return;
            }

            ctrl = (EditText)v;
        }

        if ((filter == null) || filter.isKeyboardShown(ctrl) ) {
            Editable e = ctrl.getEditableText();
            // Replaces the current selection, or inserts at a collapsed cursor, then collapses the
            // selection at its end so typing continues after the new text.
            e.replace(ctrl.getSelectionStart(), ctrl.getSelectionEnd(), text);
            ctrl.setSelection(ctrl.getSelectionEnd(), ctrl.getSelectionEnd());
        }
    }

    void sendKeyEventToControl(KeyEvent keyEvent) {
        EditText ctrl = op2Ctrl;
        if (ctrl == null) {
            View v = ((Activity)getContext()).getCurrentFocus();

            if ((v instanceof EditText) == false) {
                return;
            }

            ctrl = (EditText)v;
        }

        if (ctrl != null) {
            if ((filter == null) || filter.isKeyboardShown(ctrl) ) {
                // Only the non-up half acts, so the down/up pair sent for one press deletes once.
                // A selection is removed; otherwise the last character of the whole text is
                // dropped regardless of cursor position, e.g. "125" becomes "12".
                if (keyEvent.getAction() != KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    Editable text = ctrl.getText();
                    if (ctrl.getSelectionStart() != ctrl.getSelectionEnd()) {
                        text.replace(ctrl.getSelectionStart(), ctrl.getSelectionEnd(), "");
                    }
                    else if (text.length() > 0) {
                        text.delete(text.length() - 1, text.length());
                    }
                }
            }
        }
    }

    /**
     * Single listener for every key, dispatched by view id; each press gives haptic feedback and
     * ends by resetting the Enter label to Ok, so a remembered value is offered only until the
     * next key press.
     */
    View.OnClickListener onKeyPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            audioAlert();

            if (v.getId() == R.id.key0) {
                appendTextToControl("0");
            }
            else if (v.getId() == R.id.key1) {
                appendTextToControl("1");
            }
            else if (v.getId() == R.id.key2) {
                appendTextToControl("2");
            }
            else if (v.getId() == R.id.key3) {
                appendTextToControl("3");
            }
            else if (v.getId() == R.id.key4) {
                appendTextToControl("4");
            }
            else if (v.getId() == R.id.key5) {
                appendTextToControl("5");
            }
            else if (v.getId() == R.id.key6) {
                appendTextToControl("6");
            }
            else if (v.getId() == R.id.key7) {
                appendTextToControl("7");
            }
            else if (v.getId() == R.id.key8) {
                appendTextToControl("8");
            }
            else if (v.getId() == R.id.key9) {
                appendTextToControl("9");
            }
            else if (v.getId() == R.id.keyPoint) {
                appendTextToControl("" + CommonFormats.INSTANCE.getFormatSum().getDecimalFormatSymbols().getDecimalSeparator());
            }
            else if (v.getId() == R.id.keyPlus) {
                // The operator comes from the button's label, whose first character must match a
                // case in completeOperation's switch.
                startOperation(((Button)v).getText().toString());
            }
            else if (v.getId() == R.id.keyMinus) {
                startOperation(((Button)v).getText().toString());
            }
            else if (v.getId() == R.id.keyMul) {
                startOperation(((Button)v).getText().toString());
            }
            else if (v.getId() == R.id.keyDiv) {
                startOperation(((Button)v).getText().toString());
            }
            else if (v.getId() == R.id.keyPercent) {
                // Percent only applies inside a pending calculation.
                if (currentOperation != 0) {
                    calcPercent();
                }
            }
            else if (v.getId() == R.id.keyDel) {
                KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                KeyEvent ku = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                sendKeyEventToControl(kd);
                sendKeyEventToControl(ku);
            }
            else if (v.getId() == R.id.keyEnter) {
                // Enter has three roles: finish a pending calculation, send Back to the activity
                // when the label is Ok, or type the remembered value shown on the key.
                if (currentOperation != 0) {
                    completeOperation();
                }
                else if (enterKey.getText().equals("Ok")) {
                    KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    ((Activity)getContext()).dispatchKeyEvent(kd);

                    KeyEvent ku = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    ((Activity)getContext()).dispatchKeyEvent(ku);
                }
                else {
                    appendTextToControl(enterKey.getText().toString());
                }
            }

            setLastValue(null);

        }
    };

    /**
     * Replaces the second operand with that percentage of the first: with op1 200 and 15 typed,
     * the field becomes 30, and a later Enter on a pending + yields 230. Text that fails to parse
     * counts as 0.
     */
    void calcPercent() {
        if (op2Ctrl == null) {
            return;
        }

        Double op1 = 0.0;
        Double op2 = 0.0;
        String op2Text = op2Ctrl.getText().toString();

        try {
            op1 = CommonFormats.INSTANCE.getFormatWeight().parse(this.op1).doubleValue();
        } catch (ParseException e) {
        }

        try {
            op2 = CommonFormats.INSTANCE.getFormatWeight().parse(op2Text).doubleValue();
        } catch (ParseException e) {
        }

        Double res = op1 * op2 / 100.0;
        op2Ctrl.setText(CommonFormats.INSTANCE.getFormatWeight().format(res));
    }

    void completeOperation() {
        // The calculator row is hidden even when no dialog field exists.
        this.stateCalc = false;
        this.setCalcVisibility(this.stateCalc);

        if (op2Ctrl != null) {
            Double res;
            Double op1 = 0.0;
            Double op2 = 0.0;
            String op2Text = op2Ctrl.getText().toString();

            try {
                op1 = CommonFormats.INSTANCE.getFormatWeight().parse(this.op1).doubleValue();
            } catch (ParseException e) {
            }

            try {
                op2 = CommonFormats.INSTANCE.getFormatWeight().parse(op2Text).doubleValue();
            } catch (ParseException e) {
            }

            // an unknown operation or a division by zero leaves the first operand as the result
            res = op1;

            switch (currentOperation) {
                case '+':
                    res = op1 + op2;
                    break;

                case '-':
                    // Subtraction is clamped at zero, e.g. 5 − 8 gives 0.
                    res = Math.max(op1 - op2, 0.0);
                    break;

                case '×':
                case '*':
                    res = op1 * op2;
                    break;

                case '÷':
                case '/':
                    if (op2 != 0) {
                        res = op1 / op2;
                    }
                    break;

                case '%':
                    res = op1 / op2;
                    break;
            }

            // The result goes to the focused field; the dialog cannot take focus, so this is the
            // field the first operand came from unless focus moved. If it is not an EditText, the
            // method returns before clearing the pending state.
            View v = ((Activity)getContext()).getCurrentFocus();
            if ((v instanceof EditText) == false) {
                return;
            }

            EditText ctrl = (EditText)v;
            String numStr = CommonFormats.INSTANCE.getFormatWeight().format(res);
            ctrl.setText(numStr);
            ctrl.setSelection(numStr.length(), numStr.length());

            op2Ctrl = null;

            // displayDialog is non-null here because op2Ctrl is only set by its onCreate and both
            // are cleared together.
            displayDialog.dismiss();
            displayDialog = null;

            currentOperation = 0;
        }
    }

    /**
     * A new operator while one is pending first completes it, so 2 + 3 then × writes 5 into the
     * field and 5 becomes the first operand. op1 and currentOperation are set before show(),
     * because the dialog's onCreate, run on first show, copies them into its labels.
     */
    void startOperation(String op) {

        View v = ((Activity)getContext()).getCurrentFocus();
        if ((v instanceof EditText) == false) {
            return;
        }

        EditText ctrl = (EditText)v;

        if (currentOperation != 0) {
            completeOperation();
        }

        currentOperation = op.charAt(0);
        this.op1 = ctrl.getText().toString();

        // Open the calculator dialog
        if (displayDialog == null) {
            displayDialog = new DisplayDialog(this.getContext());
            displayDialog.show();
        }
    }

    void audioAlert() {
        return;
    }

    /**
     * Floating display of the calculation, placed at the top centre of the screen.
     */
    class DisplayDialog extends Dialog {


        public DisplayDialog(Context context) {
            super(context);

            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Not touchable and not focusable, so touches reach the keypad beneath and focus stays
            // on the edited field; the screen is kept on while it shows.
            params.flags =
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            params.format= PixelFormat.TRANSLUCENT;



            window.setAttributes(params);

            // Window features must be requested before content is set, which onCreate does later.
            requestWindowFeature(1);


        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Labels show op1 and currentOperation as they are at creation; the operand field is
            // published as op2Ctrl so digit keys fill it.
            setContentView(R.layout.calc_dialog);

            ((TextView)findViewById(R.id.textOp1)).setText(op1);

            TextView textOper = (TextView)findViewById(R.id.textOper);
            textOper.setText("" + currentOperation);

            op2Ctrl = (EditText)findViewById(R.id.editOp2);
        }


    }


}
