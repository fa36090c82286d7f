/*
 * Button that shows one price type's description and, when tapped, opens a single-choice dialog
 * listing every price type of the current database. The chosen value is kept in the widget and
 * written back through whichever binding was set last: a reflected field of an object or a setter
 * function. The selection listener hears about a choice only when the chosen Id differs from the
 * previous one.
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

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.PriceType;
import ru.drarilix.multiversion.Globals;

public class PriceTypeWidget extends Button implements View.OnClickListener, DrariLixWidget{

	public PriceTypeWidget(Context context) {
		super(context);
		Init();
	}
	
	public PriceTypeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	public PriceTypeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	
	private PriceType priceType = null;
	/**
	 * Called from the dialog handler, and only when the selection changes the Id.
	 */
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	/** Writes the value to the document when bound through a getter and a setter. */
	private Function1<Object, Unit> bindSetter = null;
	private ArrayAdapter<PriceType> Adapter;
		
	void Init(){
		setOnClickListener(this);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.widget);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}	
	
	/**
	 * Field binding clears any setter binding, so set() writes only to the field, then shows the
	 * field's current value.
	 */
	@Override
	public void Bind(Object obj, Field field)
			throws IllegalArgumentException, IllegalAccessException {
		BindObject = obj;
		BindField = field;
		bindSetter = null;
		set(field.get(obj));
	}

	@Override
	public void setError(String error) {
	}
	
	public PriceType get(){
		return priceType;
	}
	
	/**
	 * Stores the value, then writes it to the bound field (reflection errors are swallowed) or
	 * else to the bound setter, and finally shows its description or empty text for null. Any
	 * non-null object that is not a PriceType fails the cast.
	 */
	public void set(Object priceType){
		this.priceType = (PriceType) priceType;
		if(BindObject != null)
			try{BindField.set(BindObject, priceType);}
			catch(Exception ex){}
		else if (bindSetter != null)
			bindSetter.invoke(priceType);
		if(priceType == null)
			setText("");
		else setText(this.priceType.Descr);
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
		AlertDialogBuilder dlg = new AlertDialogBuilder(getContext());
		// The list is reloaded on every click, so it matches the database at the moment the dialog
		// opens.
		Adapter = new ArrayAdapter<PriceType>(getContext(), android.R.layout.select_dialog_singlechoice, PriceType.Companion.getAll(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
		int i=0;
		// Linear search for the current value by equals. If no item matches, i ends equal to the
		// count and becomes -1, so the dialog opens with nothing checked.
		for(i=0; i<Adapter.getCount(); i++)
			if(Adapter.getItem(i).equals(priceType)){
				break;
			}
		if(i == Adapter.getCount())
			i = -1;
		dlg.setTitle("Выберите тип цены");
		dlg.setSingleChoiceItems(Adapter, i, OnPriceTypeSelected);
		dlg.show();
	}

	@Override
	public void setHint(String hint) {
        super.setHint(hint);
    }

	/**
	 * Setter binding clears the field binding, because set() prefers the field whenever BindObject
	 * is present.
	 */
	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
		BindObject = null;
		BindField = null;
		bindSetter = setter;
		set(getter.invoke());
	}
	
	private DialogInterface.OnClickListener OnPriceTypeSelected = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			// Null compares as the empty string. Going from null to an Id, or between two Ids,
			// counts as a change; reselecting the same item does not.
			String OldValue = priceType != null ? priceType.Id : "";
			set(Adapter.getItem(which));
			String NewValue = priceType != null ? priceType.Id : "";

			if(SelectListener != null)
				if(!OldValue.equals(NewValue))
					SelectListener.onSelected(PriceTypeWidget.this);
			dialog.dismiss();
		}
	};

	public void setActivityResult(Intent data) {
	}

}
