/*
 * Shows one contract as a button and lets the user pick another from a single-choice dialog
 * listing Contract.getAll for the stored firm and client ids, with the current contract checked. A
 * choice goes through set, which replaces null with a new empty Contract, writes the contract to
 * the reflected field or the setter, and copies its firm id, client id and description. setFirmId
 * and setClientId change the filter for the next dialog and drop the current contract if it
 * belongs to another firm or client. The adapter is rebuilt on every tap and is shared with the
 * dialog's click listener.
 */
package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.Contract;
import ru.drarilix.multiversion.Globals;

public class ContractWidget extends Button implements View.OnClickListener, DrariLixWidget {
    /**
     * Created during construction, so Globals.CurrentDatabase must already be set when the view is
     * built or inflated.
     */
    private Contract contract = new Contract(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);

    private String FirmId = "";
    private String ClientId = "";

    private OnSelectedListener SelectListener = null;

    private ArrayAdapter<Contract> adapter;

    private Object BindObject = null;
    private Field BindField = null;
    /** Writes the value to the document when bound through a getter and a setter. */
    private Function1<Object, Unit> bindSetter = null;


    /**
     * which indexes the adapter built by the latest onClick, so this listener only works with the
     * dialog that onClick shows.
     */
    private DialogInterface.OnClickListener OnContractSelected = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Текущий код
            set(adapter.getItem(which));

            // Обработчик выбора нового договора
            if (SelectListener != null) SelectListener.onSelected(ContractWidget.this);
            dialog.dismiss();
        }
    };

    public ContractWidget(Context context) {
        super(context);

        Init();
    }

    public ContractWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init();
    }

    public ContractWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Init();
    }

    void Init() {
        setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        setOnClickListener(this);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.widget);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    protected void onFinishInflate() {
        // Runs only for views inflated from XML. Passing the initial empty contract through set
        // fills in the text and the firm and client ids from it.
        super.onFinishInflate();

        set(contract);
    }

    @Override
    public void Bind(Object obj, Field field) throws IllegalArgumentException, IllegalAccessException {
        BindObject = obj;
        // bindSetter is not cleared here, but set checks BindObject first, so the field binding
        // wins.
        BindField = field;
        set((Contract) field.get(obj));
    }

    public Contract get() {
        return contract;
    }

    public void set(Object value) {
        contract = (Contract) value;

        // From here on contract is never null, so get never returns null.
        if (contract == null) contract = new Contract(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);

        if (BindObject != null) {
            try {
                BindField.set(BindObject, contract);

            } catch (Exception ex) {
                // Ошибка
            }
        } else if (bindSetter != null) {
            bindSetter.invoke(contract);
        }
        // The ids are taken from the chosen contract, so the next tap lists contracts for that
        // contract's firm and client.
        ClientId = contract.ClientId;
        FirmId = contract.FirmId;
        setText(contract.Descr);
    }

    public void setClientId(String Id) {
        if (contract != null) {
            // A contract of a different client is replaced by a new empty one. For example, a
            // contract of client "A" with Id "B" gives a new Contract, while Id "A" keeps the
            // current one. The replacement is not written to the bound field or the setter.
            if (!contract.ClientId.equals(Id)) contract = new Contract(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
            setText(contract.Descr);

        } else setText("");

        // Stored even when unchanged, and used as a filter by the next onClick.
        ClientId = Id;
    }

    public void setFirmId(String Id) {
        if (contract != null) {
            // Same rule as setClientId, matched on the firm id instead.
            if (!contract.FirmId.equals(Id)) contract = new Contract(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);

            setText(contract.Descr);

        } else setText("");

        FirmId = Id;
    }

    @Override
    public void setOnSelectedListener(OnSelectedListener SelectListener) {
        this.SelectListener = SelectListener;
    }

    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener SelectListener) {
        throw new UnsupportedOperationException();
    }

    public void onClick(View v) {
        AlertDialogBuilder dlg = new AlertDialogBuilder(getContext());
        // Rebuilt on each tap so the list reflects the current FirmId and ClientId.
        adapter = new ArrayAdapter<Contract>(getContext(), android.R.layout.select_dialog_singlechoice, Contract.getAll(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, FirmId, ClientId));
        // Stays -1, which checks no item, when the current contract is not in the list as matched
        // by Contract.equals.
        int pos = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(contract)) {
                pos = i;
                break;
            }
        }
        dlg.setTitle("Выберите договор");
        dlg.setSingleChoiceItems(adapter, pos, OnContractSelected);

        dlg.show();
    }

    @Override
    public void setHint(String value) {
        super.setHint(value);
    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
        // Like Bind(obj, field), only the text is shown: the firm and client ids set before stay.
        BindObject = null;
        BindField = null;
        bindSetter = setter;
        Object value = getter.invoke();
        // Null becomes a new empty Contract, as in set, but unlike set nothing is written back
        // through the setter while binding.
        contract = value != null ? (Contract) value : new Contract(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
        setText(contract.Descr);
    }

    public void setActivityResult(Intent intent) {

    }

    @Override
    public void setError(String value) {

    }
}
