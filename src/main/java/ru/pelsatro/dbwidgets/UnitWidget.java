/*
 * Shows a chosen goods unit on a button and lets the user pick another from a single-choice dialog
 * listing the units of the current good. Picking calls set, which stores the unit, writes it into
 * the reflected bound field if there is one, updates the label and remembers the unit's good, and
 * then the selected listener is notified. setGoodId clears the choice when the good changes, so
 * the value stays tied to the good whose units the dialog offers.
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

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.GoodUnit;
import ru.drarilix.multiversion.documents.DrariLixContext;

public class UnitWidget extends Button implements View.OnClickListener, DrariLixWidget  {

	public UnitWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	public UnitWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public UnitWidget(Context context) {
		super(context);
		Init();
	}

	private Object BindObject=null;
	private Field BindField=null;
	private GoodUnit Unit = null;
	/**
	 * Good whose units the dialog lists; updated by setGoodId and by each non-null set.
	 */
	private String GoodId = "";
	private ArrayAdapter<GoodUnit> Adapter;
	void Init()
	{
		setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
		setOnClickListener(this);
		setGravity(Gravity.CENTER);
		setBackgroundResource(android.R.drawable.btn_default_small);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public GoodUnit get() { return Unit; }
	public void set(Object value)
	{
		// A value that is not a GoodUnit throws ClassCastException before the field is touched;
		// any exception from the field write is ignored.
		Unit = (GoodUnit)value;

		if(BindObject != null)
		{
			try
			{
				BindField.set(BindObject, value);
			}
			catch(Exception e)
			{
			}
		}
		if(value == null)
			setText("");
		else
		{
			GoodId = Unit.GoodId;
			setText(Unit.Descr);
		}
	}

   	public void setGoodId(String goodId)
   	{
   		GoodId = goodId;
   		if(Unit != null)
   		{
   			// With a unit of good A selected, setGoodId(B) calls set(null), clearing the field and
   			// the label, while setGoodId(A) keeps the unit.
   			if(!Unit.GoodId.equals(goodId))
   				set(null);
   		}
   	}
	
   	private OnSelectedListener SelectListener = null;
   	public void setOnSelectedListener(OnSelectedListener listener)
	{
		SelectListener = listener;
	}

	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	public void onClick(View v) {

		AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
		// The adapter is rebuilt on every click from the current database and kept in a field,
		// because OnUnitSelected looks the choice up in it by index.
		Adapter = new ArrayAdapter<GoodUnit>(getContext(), android.R.layout.select_dialog_singlechoice, GoodUnit.getAll(new DrariLixContext(Globals.context, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), GoodId));

		// Index of the entry equal to the current unit, or -1 so that no entry is checked when
		// there is no unit or no match.
		int selIndex = -1;

		for(int i=0; i<Adapter.getCount(); i++)
		{
			if(Adapter.getItem(i).equals(Unit))
			{
				selIndex = i ;
				break;
			}

		}

		builder.setTitle("Выберите единицу");

		builder.setSingleChoiceItems(Adapter,selIndex,OnUnitSelected);

		builder.show();
	}
	
	private DialogInterface.OnClickListener OnUnitSelected = new DialogInterface.OnClickListener()
	{
		// The value is stored before the listener runs, so the listener sees the new unit, and the
		// dialog closes last.
		public void onClick(DialogInterface dialog, int which) {
			set(Adapter.getItem(which));

			if(SelectListener != null)
				SelectListener.onSelected(UnitWidget.this);

			dialog.dismiss();
		}
	};

	@Override
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException
	{
		BindObject=object;
		BindField=field;
		
		// Passing the read value to set writes it back to the field and also updates the label and
		// GoodId.
		Object value = BindField.get(BindObject);

		set(value);
	}

    @Override
    public void Bind(Function0<?> getter, Function1<Object, kotlin.Unit> setter) {

    }

    public void setActivityResult(Intent data)
	{
	}

    @Override
    public void setError(String error) {

    }

    @Override
    public void setHint(String hint) {
        super.setHint(hint);
    }
}
