/*
 * Picks a Storage for a bound field or setter. The value button opens a single-choice dialog
 * listing every Storage in the current database, and an optional clear button replaces the value
 * with a new empty Storage. Both paths go through set, which stores the object, writes it to the
 * binding and updates the button text. The select listener fires only when the selected Id differs
 * from the previous one.
 */
package ru.pelsatro.dbwidgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.DisplayUtilsKt;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.Storage;

public class StorageWidget extends LinearLayout implements DrariLixWidget
{
	private Button buttonValue;
	private Button buttonClear;
	
	/**
	 * Current value; null until set is called and whenever it is set to null.
	 */
	private Storage storage=null;
	private OnSelectedListener SelectListener=null;
	private Object BindObject=null;
	private Field BindField=null;
	/** Writes the storage to the document when bound through a getter and a setter. */
	private Function1<Object, Unit> bindSetter = null;

	/**
	 * With the one-argument constructor attrs is null, so the clear button is created but never
	 * added to the layout.
	 */
	void Init(Context context, AttributeSet attrs)
	{
		boolean clear_button = false;
	
		if (attrs!=null){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
			clear_button = a.getBoolean(R.styleable.DrariLix_clear_button, false);
			a.recycle();
		}

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The value button takes all 100 of the weight. The clear button has weight 0 and a fixed
		// width of 40sp converted to pixels.
		setWeightSum(100);
		
		buttonValue = new Button(getContext());
		buttonClear = new Button(getContext());

		buttonValue.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
	    buttonValue.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL );
		buttonValue.setBackgroundResource(R.drawable.widget);
		buttonValue.setSingleLine();
		buttonValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		valueParams.weight = 100;
		buttonValue.setLayoutParams(valueParams);

		buttonValue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
			    
				// Rebuilt on every click so that newly stored Storage rows appear. It is kept in a
				// field because OnStorageSelected reads the chosen item from it.
				Adapter = new ArrayAdapter<Storage>(getContext(),android.R.layout.select_dialog_singlechoice, Storage.getAll(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
				
				// -1 shows the dialog with nothing checked when the current value equals no listed
				// item.
				int checked=-1;
				for(int r=0; r<Adapter.getCount();r++)
				{
					if (Adapter.getItem(r).equals(storage))
					{
						checked=r;
						break;
					}
				}

				builder.setTitle("Выберите склад");
				
				builder.setSingleChoiceItems(Adapter, checked, OnStorageSelected);
				
				builder.show();
			}
		});

		buttonClear.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
		buttonClear.setBackgroundResource(android.R.drawable.btn_default);
		buttonClear.setText("");
		LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(DisplayUtilsKt.spToPixels(getContext(), 40f), ViewGroup.LayoutParams.WRAP_CONTENT);
		clearParams.weight = 0;
		buttonClear.setLayoutParams(clearParams);
		
		buttonClear.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// A missing value counts as the Id "" when comparing.
				String OldId = storage!=null?storage.Id:"";
				set(new Storage(Globals.CurrentDatabase, Globals.CurrentDatabase.Database));
				// storage is the new object here, so the listener fires only when its Id differs
				// from the old one.
				if (SelectListener!=null && !OldId.equals(storage.Id))
				{
					SelectListener.onSelected(StorageWidget.this);
				}
			}
		});

		addView(buttonValue);

		if (clear_button){
			addView(buttonClear);
		}
	}

	public StorageWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Init(context, attrs);
	}

	public StorageWidget(Context context) 
	{
		super(context);
		Init(context, null);
	}

	@Override
	public void setError(String descr) {

	}

	@Override
	public void setHint(String descr) {
		buttonValue.setHint(descr);
	}

	// Установка привязки к полю типа Storage
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException 
	{
		// Assigning BindField and BindObject and clearing bindSetter makes set write through
		// reflection. Calling set here also writes the same value back to the field.
		BindObject=object;
		BindField=field;
		bindSetter = null;
		
		set(field.get(object));
	}

	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter)
	{
		BindObject = null;
		BindField = null;
		bindSetter = setter;
		set(getter.invoke());
	}

	// Возвращает ссылку на связанный объект справочника
	public Storage get()
	{
		return storage;
	}
	
	// Устанавливает склад
	public void set(Object value)
	{
		// The value must be a Storage or null, or the cast throws.
		storage=(Storage)value;
		// The field binding takes precedence; a failed reflective write is ignored.
		if (BindObject!=null)
		{
			try
			{
				BindField.set(BindObject, value);
			}catch(Exception E)
			{
				
			}
		}
		else if (bindSetter != null)
			bindSetter.invoke(value);
		if (value==null){
			buttonValue.setText("");
		}
		else{
			buttonValue.setText(storage.Descr);
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) 
	{
		SelectListener=listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		buttonValue.setEnabled(enabled);
		buttonClear.setEnabled(enabled);
	}

	public void setActivityResult(Intent intent)
	{
	}
	
	private ArrayAdapter<Storage> Adapter;
	
	private DialogInterface.OnClickListener OnStorageSelected = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// Ids are compared before and after set so that picking the current Storage again does
			// not notify.
			String OldId = storage!=null?storage.Id:"";
			set(Adapter.getItem(which));
			
			String NewId = storage!=null?storage.Id:"";
			
			if (SelectListener!=null && !OldId.equals(NewId))
			{
				SelectListener.onSelected(StorageWidget.this);
			}
			
			// The dialog closes as soon as an item is chosen.
			dialog.dismiss();
		}
	};
}
