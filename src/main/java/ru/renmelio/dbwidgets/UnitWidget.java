/*
 * A button that shows the chosen Unit's description and, on click, opens a single-choice dialog
 * listing the units for the current good id. A pick goes through set, which stores the unit,
 * writes it into the bound object's field by reflection and updates the label; the select listener
 * is told afterwards. setGoodId keeps the choice consistent by clearing a unit that belongs to
 * another good.
 */
package ru.renmelio.dbwidgets;

import android.app.AlertDialog;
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
import java.util.ArrayList;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.renmelio.dbobjects.Unit;

@SuppressWarnings("rawtypes")
public class UnitWidget extends Button implements OnClickListener,DrariLixWidget {

	private Object BindObject = null;
	private Field BindField = null;
	private Unit Unit = null;
	/**
	 * Filters the dialog's list; it stays empty until a unit is set or setGoodId is called.
	 */
	private String GoodId = "";
	private OnSelectedListener SelectListener = null;

	private ArrayAdapter<Unit> Adapter;

	void Init(){
		this.setOnClickListener(this);
		setGravity(Gravity.CENTER);
		setBackgroundResource(android.R.drawable.btn_default_small);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	public UnitWidget(Context context) {
		super(context);
		Init();
	}

	public UnitWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public UnitWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public Unit get() {
		return Unit;
	}
	public void set(Object object) {
			Unit = (Unit) object;
		
		// The bound field is written even for null, so clearing the widget also clears the field;
		// reflection errors are ignored.
		if (BindObject!=null){
			try {
				BindField.set(BindObject,object);
			} catch (Exception e) {
			}
		}		
		if (object==null){
			setText("");
		}
		else{
			// Taking the unit's own GoodId makes later dialogs list units of that same good.
			GoodId = Unit.GoodId;
			setText(Unit.Descr);
		}
	}
	
	public void setGoodId(String goodId){
		GoodId = goodId;
		// Example: holding a unit whose GoodId is "A", setGoodId("B") calls set(null), blanking
		// both label and field, while setGoodId("A") keeps it.
		if (Unit!=null && !Unit.GoodId.equals(goodId))
			set(null);
	}
	
	@Override
	public void setOnSelectedListener(OnSelectedListener selectListener) {
		SelectListener = selectListener;
	}

	@Override
	public void setOnBeforeSelectListener(
			OnBeforeSelectListener onBeforeSelectListener) {
		throw new UnsupportedOperationException();
	}

	public void onClick(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
		ArrayList<Unit> Units = Unit.getAll(GoodId);
		// Kept in a field because OnUnitSelected reads the picked item from it.
		Adapter = new ArrayAdapter<Unit>(getContext(), android.R.layout.select_dialog_singlechoice, Units);
		// Stays -1, so no row is preselected, when the current unit is null or not equal to any
		// listed unit.
		int selected = -1;
		for (int i=0; i<Adapter.getCount(); i++)
			if (Adapter.getItem(i).equals(Unit)) {
				selected = i;
				break;
			}
		alert.setTitle("Выберите единицу");
		alert.setSingleChoiceItems(Adapter, selected, OnUnitSelected);
		alert.show();
	}
	
	private DialogInterface.OnClickListener OnUnitSelected = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			set(Adapter.getItem(which));
			// Called after set so the listener already sees the new unit.
			if (SelectListener!=null)
				SelectListener.onSelected(UnitWidget.this);
			dialog.dismiss();
		}
	};

	@Override
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException {
		// Object and field are stored before set, so loading the value also writes that same value
		// back into the field.
		BindObject = object;
		BindField = field;
		set(field.get(object));
	}

	@Override
	public void setHint(String hint) {
		super.setHint(hint);
	}

	public void setActivityResult(Intent intent) {
	}
}
