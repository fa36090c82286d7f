/*
 * Lets the user pick a contract from a single-choice dialog whose list comes from Contract.getAll,
 * filtered by the current firm and client ids. set keeps contract non-null by substituting an
 * empty Contract, copies its firm and client ids into the filter, writes it to the bound field
 * after Bind and shows its Descr. setClientId and setFirmId change the filter and drop the held
 * contract when it belongs to another client or firm. A form can call them whenever its client or
 * firm selection changes.
 */
package ru.quadato.dbwidgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.quadato.dbobjects.Contract;

public class ContractWidget extends Button implements View.OnClickListener, DrariLixWidget {

	private Contract contract = new Contract();
	private String FirmId = "";
	private String ClientId = "";
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	private ArrayAdapter<Contract> Adapter;

	public ContractWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	public ContractWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public ContractWidget(Context context) {
		super(context);
		Init();
	}

	void Init() {
		this.setOnClickListener(this);
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(R.drawable.widget);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		set(contract);
	}

	@Override
	public void Bind(Object bindObject, Field bindField)
			throws IllegalArgumentException, IllegalAccessException {
		BindObject = bindObject;
		BindField = bindField;
		set(bindField.get(bindObject));
	}
	
	public Contract get() {
		return contract;
	}
	
	public void set(Object obj) {
		// A null value is replaced by a new empty Contract, so get never returns null and the id
		// fields below can be read without a check.
		contract = (Contract)obj;
		if (contract==null)
		    contract = new Contract();
		if (BindObject!=null)
			try {
				BindField.set(BindObject, contract);
			} catch (Exception e) {
			}
		ClientId = contract.ClientId;
		FirmId = contract.FirmId;
		setText(contract.Descr);
	}
	
	public void setClientId(String clientId)
	{
		if (contract!=null) {
			// Example: the held contract has client A and clientId is B, so it is swapped for an
			// empty Contract and the bound field gets that empty one. With an equal id the
			// contract is kept.
			if (!contract.ClientId.equals(clientId)) {
				contract = new Contract();
				if (BindObject!=null)
					try {
						BindField.set(BindObject, contract);
					} catch (Exception e) {
					}
			}
			setText(contract.Descr);
		} else
			setText("");
		ClientId = clientId;
	}
	
	public void setFirmId(String firmId)
	{
		if (contract!=null) {
			if (!contract.FirmId.equals(firmId)) {
				contract = new Contract();
				if (BindObject!=null)
					try {
						BindField.set(BindObject, contract);
					} catch (Exception e) {
					}
			}
			setText(contract.Descr);
		} else
			setText("");
		FirmId = firmId;
	}
	
	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		SelectListener = listener;
	}
	
	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onClick(View v) {
		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		// The adapter is kept in a field because OnContractSelected maps the dialog's position
		// back to a Contract through it.
		Adapter = new ArrayAdapter<Contract>(getContext(), android.R.layout.select_dialog_singlechoice, Contract.getAll(FirmId, ClientId));
		// If no item equals the held contract, index stays -1 and the dialog opens with nothing
		// checked.
		int index = -1;
		for (int i=0; i<Adapter.getCount(); i++)
			if (Adapter.getItem(i).equals(contract)) {
				index = i;
				break;
			}
		builder.setTitle("Выберите договор");
		builder.setSingleChoiceItems(Adapter, index, OnContractSelected);
		builder.show();
	}
	
	/**
	 * The listener fires after set, so it sees the new contract through get; the dialog closes on
	 * the first choice.
	 */
	private DialogInterface.OnClickListener OnContractSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			set(Adapter.getItem(which));
			if (SelectListener!=null) SelectListener.onSelected(ContractWidget.this);
			dialog.dismiss();
		}
	};
	
	public void setActivityResult(Intent data) {
	}
	
	@Override
	public void setHint(String s) {
		super.setHint(s);
	}
	
	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}
    @Override
    public void setError(String error) {
    }
}
