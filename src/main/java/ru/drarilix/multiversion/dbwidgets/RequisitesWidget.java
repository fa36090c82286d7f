/*
 * Shows one table row per requisite defined for tableID and keeps all their values as a single
 * serialized text in a bound field or setter. update reads the Requisites table and builds a label
 * plus an editor chosen by DataType. Each editor writes a ReqItem into the shared values map,
 * keyed by requisite ID. reqToBindField then pushes the text from get into the binding, and the
 * select listener fires. set parses that text back into values, and Bind, set and setTableID all
 * rebuild the rows through update, so the editors are always filled from values.
 */
package ru.drarilix.multiversion.dbwidgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteStatement;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.DbObject;
import ru.drarilix.multiversion.dbobjects.Requisite;
import ru.drarilix.resources.R;

public class RequisitesWidget extends TableLayout implements DrariLixWidget
{
	/**
	 * One requisite value. id is what gets serialized: a ReqValues ID for list requisites, or the
	 * text, number, 0/1 or server date for the other types. descr is the text shown to the user.
	 */
	class ReqItem
	{
		public String id;
		public String descr;
		
		public String toString()
		{
			return descr;
		}
	}
	
	/**
	 * Editor for list requisites (DataType 0). It shows the current description from values and,
	 * on click, offers that requisite's ReqValues rows in a dialog.
	 */
	class ValueButton extends Button implements View.OnClickListener 
	{
		String requisite,field;
		
		public ValueButton(Context context, String _requisite, String BindField) 
		{
			super(context);
			requisite=_requisite;
			field=BindField;
			setOnClickListener(this);
			setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL );
			setBackgroundResource(R.drawable.widget);
			setSingleLine();
			setEllipsize(TextUtils.TruncateAt.END);
			// values must already be filled by set before update builds this button; otherwise it
			// starts blank.
			ReqItem item = values.get(requisite);
			if (item!=null) setText(item.descr);
		}

		// Адаптер для представления списка реквизитов
		class ReqAdapter extends BaseAdapter
		{
			/**
			 * The Link value last queried. When the linked object's ID has not changed,
			 * updateItems can skip the query.
			 */
			String fieldValue=null;
			ArrayList<ReqItem> items; 
			
			public ReqAdapter()
			{
				items = new ArrayList<ReqItem>();
				updateItems();
			}
			
			void updateItems()
			{
				String s_id="";
				// With an empty field name there is no linked filter, and Link is matched against
				// the empty string.
				if (field.length()>0) {
					try {
						
						// getField only finds public fields. If linkedObject is null or has no
						// such field, the error is logged and items keep their previous content,
						// which is empty on the first call.
						Field f = linkedObject.getClass().getField(field);
						DbObject obj = (DbObject)f.get(linkedObject);
						s_id = obj.Id;
						
					} catch(Exception E){
						Log.logError(E);
						return;
					}
					if (fieldValue!=null && s_id.equals(fieldValue)) return;
				}
				fieldValue=s_id;
				
				items.clear();
				String sql="SELECT ID,DESCR\n" +
						   "FROM ReqValues\n"+
						   "WHERE Requisite=? AND Link=?\n";
				
				// fieldValue is never null here, so valueOf passes the ID text unchanged.
				Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { requisite.toString(), String.valueOf(fieldValue) });
				while (c.moveToNext()) 
				{
					ReqItem item = new ReqItem();
					item.id=c.getString(0);
					// The 0x0B control character in stored descriptions becomes a line break,
					// which getView shows because it turns single-line mode off.
					item.descr=c.getString(1).replace((char)0x0B,'\n');
					items.add(item);	
				}
				c.close();
			}
			
			@Override
			public int getCount() 
			{
				return items.size();
			}

			@Override
			public Object getItem(int position) 
			{
				return items.get(position);
			}

			@Override
			public long getItemId(int position) 
			{
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				ReqItem item = (ReqItem)getItem(position);
				if (convertView == null) 
				{
					LayoutInflater vi = 
						(LayoutInflater)Globals.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					convertView = vi.inflate(android.R.layout.simple_dropdown_item_1line, parent,false);
				}
				TextView tv = (TextView) convertView;
				tv.setText(item.descr);
				tv.setSingleLine(false);
				
				return convertView;
			}

			/**
			 * Observers are not kept, so a change to items after the dialog opens is not announced
			 * to the list.
			 */
			@Override
			public void registerDataSetObserver(DataSetObserver observer) 
			{
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) 
			{
			}

			@Override
			public int getItemViewType(int position) 
			{
				return 0;
			}

			@Override
			public int getViewTypeCount() 
			{
				return 1;
			}

			@Override
			public boolean isEmpty() 
			{
				return items.size()==0;
			}

			@Override
			public boolean hasStableIds() 
			{
				return false;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				
				ReqItem item = (ReqItem)getItem(position);
				if (convertView == null) 
				{
					LayoutInflater vi = 
						(LayoutInflater)Globals.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					convertView = vi.inflate(android.R.layout.simple_dropdown_item_1line, parent,false);
				}
				((TextView)convertView).setText(item.descr);
				return convertView;
			}
			
		}
		
		/**
		 * A fresh adapter on every click means the list always reflects the linked object's
		 * current field value.
		 */
		public void onClick(View v) 
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
			final ReqAdapter adapter = new ReqAdapter();
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					ReqItem item = (ReqItem)adapter.getItem(which);
					// Order matters: store the choice, show it, write the serialized text to the
					// binding, then notify, so the listener sees the updated binding.
					values.put(requisite, item);
					setText(item.descr);
					reqToBindField();
					if (SelectListener!=null)
					{
						SelectListener.onSelected(RequisitesWidget.this);
					}
				}
			});
			
			builder.show();
		}
		
	}
	
	private OnSelectedListener SelectListener=null;
	private Object BindObject=null;
	private Field BindField=null;
	/** Writes the requisites to the document when bound through a getter and a setter. */
	private Function1<Object, Unit> bindSetter = null;
	/**
	 * Read through reflection by list buttons whose requisite has a FieldID. Assign it before such
	 * a list is opened.
	 */
	public Object linkedObject;
	private boolean disableKeyboardOnNumbers = false;
	
	/**
	 * Selects which rows of the Requisites table update shows.
	 */
	public int tableID;
	
	/**
	 * Maps requisite ID to its value. HashMap iteration order decides the line order in get's
	 * output.
	 */
	private HashMap<String,ReqItem> values = new HashMap<String,ReqItem>();
	
	public RequisitesWidget(Context context)
	{
		this(context, null);
	}

	public RequisitesWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context,attrs);
	}

	// Инициализация виджета
		void init(Context context, AttributeSet attrs)
		{
			// With the one-argument constructor attrs is null, so tableID stays 0 and the keyboard
			// flag stays false.
			if (attrs!=null)
			{
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrariLix);
				tableID = a.getInt(R.styleable.DrariLix_table_id, 0);
				disableKeyboardOnNumbers = a.getBoolean(R.styleable.DrariLix_disable_keyboard_on_numbers, false);
				a.recycle();
			}
			
			// Column 0 holds labels and keeps its width; column 1 holds editors and takes the
			// remaining space.
			setColumnShrinkable(0,false);

			setColumnStretchable(1,true);
			setColumnShrinkable(1,true);
		}
		
	/** Whether number requisites hide the soft keyboard (as the disable_keyboard_on_numbers attribute); read when the rows are built. */
	public void setDisableKeyboardOnNumbers(boolean disable)
	{
		disableKeyboardOnNumbers = disable;
	}

	// Установка привязки к полю типа String
	public void Bind(Object object, Field field) throws IllegalArgumentException, IllegalAccessException 
	{
		// The field must hold a String or null. Assigning BindField and BindObject and clearing
		// bindSetter makes reqToBindField write through reflection.
		BindObject=object;
		BindField=field;
		bindSetter = null;

		set((String)field.get(object));
		// When the field is null, set only clears values, and this call is what draws the empty
		// rows.
		update();
	}

	/* (non-Javadoc)
	 * @see ru.drarilix.common.widgets.DrariLixWidget#set(java.lang.Object)
	 */
	@Override
	public void set(Object value) {
		// Input is lines separated by CRLF, each "requisiteID<TAB>value". For example
		// "7\t42\r\n9\t1" yields 7→id 42 and 9→id 1. A line without exactly one tab is skipped.
		values.clear();
		
		if (value != null) {
			String s = (String) value;
	
			// Compiled once and rebound for each line.
			SQLiteStatement st = Globals.CurrentDatabase.Database.compileStatement("SELECT DESCR FROM ReqValues WHERE ID=?1 AND Requisite=?2");
	
			String[] items = s.split("\r\n");
			for (String item : items) {
	
				String[] parts = item.split("\t");
				if (parts.length == 2) {
					ReqItem r = new ReqItem();
					r.id = parts[1];
					r.descr = "";
					try {
						st.bindString(1, r.id);
						st.bindString(2, parts[0]);
						// For non-list requisites no ReqValues row matches. simpleQueryForString
						// then throws SQLiteDoneException, and descr stays empty.
						r.descr = st.simpleQueryForString();
					} catch (Exception E) {
	
					}
	
					// A repeated requisite ID overwrites the earlier line.
					values.put(parts[0], r);
				}
			}
	
			st.close();
			update();
		}
	}

	// Возвращает значение реквизитов
	public String get()
	{
		// Builds the format that set parses, with a trailing CRLF after every line. An empty map
		// gives an empty string, not null.
		StringBuilder s = new StringBuilder();

		for(String r : values.keySet())
		{
			String s_value = r.replaceAll("",""); 
			s.append(s_value);
			s.append("\t");
			String s_id = values.get(r).id; 
			s.append(s_id.replaceAll("",""));
			s.append("\r\n");
		}

		return s.toString();
	}
	
	
	// Сохранение значения реквизитов в связанное поле
	void reqToBindField()
	{
		// The two bindings exclude each other because each Bind clears the other one. A failed
		// reflective write is ignored, and values still hold the change.
		if (BindObject!=null )
			try
			{
				BindField.set(BindObject, get());
			} catch (Exception E)
			{
				
			}
		else if (bindSetter != null)
			bindSetter.invoke(get());
	}
	
	// Обновление содержимого таблицы
	void update()
	{
		// Rebuilding discards the old editors, so only what was already stored in values survives.
		removeAllViews();
		
		// Columns read below: 0 requisite ID, 1 label text, 2 DataType, 3 FieldID.
		String sql="SELECT ID,DESCR,DataType,FieldID\n" +
				   "FROM Requisites\n" +
				   "WHERE TableID="+Integer.toString(tableID);
		
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, null);
				
		while (c.moveToNext())
		{
			final TableRow tr = new TableRow(getContext());
			
			TextView tv = new TextView(getContext());
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.gravity=Gravity.CENTER_VERTICAL;
			lp.width=TableRow.LayoutParams.FILL_PARENT;
			lp.weight=0.1f;
			tv.setLayoutParams(lp);
			tr.addView(tv);
			
			tv.setText(c.getString(1)+":");
			
			TableRow.LayoutParams lp2 = new TableRow.LayoutParams();
			lp2.gravity=Gravity.CENTER_VERTICAL;
			lp2.weight=1;
			lp2.width=TableRow.LayoutParams.FILL_PARENT;
			
			// A DataType outside 0 to 4 gets a row with only its label.
			if (c.getInt(2)==0)
			{
				ValueButton vb = new ValueButton(getContext(),c.getString(0),c.getString(3));
				// Each new editor copies the widget's enabled state, so rebuilt rows match the
				// last setEnabled.
				vb.setEnabled(this.isEnabled());
				tr.addView(vb);
			}
			else if (c.getInt(2)==1)
			{
				TextWidget tw = new TextWidget(getContext());
				tw.setLayoutParams(lp2);
				tw.setEnabled(this.isEnabled());
				// The tag carries the requisite ID that the listener uses as the values key.
				tw.setTag(c.getString(0));
				ReqItem r = values.get(c.getString(0));
				if (r!=null)
				{
					tw.setText(r.id);
				}
				tw.setOnSelectedListener(new OnSelectedListener() 
				{
					@Override
					public void onSelected(View widget) 
					{
						ReqItem item = new ReqItem();
						// Tab and newline are the serialization separators, so they become spaces.
						// For example, "a\tb" is stored as "a b".
						item.id = ((TextWidget)widget).getText().toString().replace('\t',' ').replace('\n',' ');
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						
						reqToBindField();
						
						if (SelectListener!=null)
						{
							SelectListener.onSelected(RequisitesWidget.this);
						}
					}
				});
				tr.addView(tw);
			}
			else if (c.getInt(2)==2)
			{
				TextWidget tw = new TextWidget(getContext());
				tw.setEnabled(this.isEnabled());
				tw.setTag(c.getString(0));
				
				tw.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				
				ReqItem r = values.get(c.getString(0));
				if (r!=null)
				{
					tw.setText(r.id);
				}
				tw.setOnSelectedListener(new OnSelectedListener() 
				{
					@Override
					public void onSelected(View widget) 
					{
						ReqItem item = new ReqItem();
						// A decimal comma is stored as a dot: "3,5" becomes "3.5".
						item.id = ((TextWidget)widget).getText().toString().replace(',','.');
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						
						reqToBindField();
						
						if (SelectListener!=null)
						{
							SelectListener.onSelected(RequisitesWidget.this);
						}
					}
				});
				
				if (disableKeyboardOnNumbers){
					tw.setOnTouchListener(onKeybDisabledCtrlTouch);
					tw.setKeyListener(noVKeybListener);
				}

				tr.addView(tw);
			}
			else if (c.getInt(2)==3)
			{
				CheckBoxWidget cb = new CheckBoxWidget(getContext());
				cb.setEnabled(this.isEnabled());
				cb.setTag(c.getString(0));
				
				ReqItem r = values.get(c.getString(0));
				if (r!=null)
				{
					// Only the id "1" checks the box; any other value leaves it unchecked.
					cb.setChecked(r.id.equals("1"));
				}
				
				cb.setOnSelectedListener(new OnSelectedListener() 
				{
					@Override
					public void onSelected(View widget) 
					{
						ReqItem item = new ReqItem();
						item.id = ((CheckBoxWidget)widget).isChecked()?"1":"0";
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						
						if (SelectListener!=null)
						{
							SelectListener.onSelected(RequisitesWidget.this);
						}
					}
				});

				tr.addView(cb);
			}
			else if (c.getInt(2)==4)
			{
				DateTimeWidget dw = new DateTimeWidget(getContext());
				dw.setEnabled(this.isEnabled());
				dw.setTag(c.getString(0));
				
				ReqItem r = values.get(c.getString(0));
				if (r!=null)
				{
					// The id holds a server-format date string, converted by Formatter in both
					// directions.
					dw.set(Formatter.ServerDateToDateTime(r.id));
				}
				
				dw.setOnSelectedListener(new OnSelectedListener() 
				{
					@Override
					public void onSelected(View widget) 
					{
						ReqItem item = new ReqItem();
						item.id = Formatter.DateTimeToServerString(((DateTimeWidget)widget).get());
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						
						if (SelectListener!=null)
						{
							SelectListener.onSelected(RequisitesWidget.this);
						}
					}
				});
				tr.addView(dw);
			}
			
			
			this.addView(tr);
		}
		
		c.close();
		
	}
	
	// Управление состоянием виджета
	public void setEnabled(boolean enabled) 
	{
		// Every child is a TableRow built by update, which keeps the ViewGroup cast valid.
		super.setEnabled(enabled);
		
		for(int r=0; r<getChildCount(); r++)
		{
			ViewGroup vg = (ViewGroup)getChildAt(r);
			for(int c=0;c<vg.getChildCount();c++)
			{
				View w = vg.getChildAt(c);
				w.setEnabled(enabled);
			}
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
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter)
	{
		// Clearing the field binding makes reqToBindField call the setter instead. The getter must
		// return a String or null.
		BindObject = null;
		BindField = null;
		bindSetter = setter;
		set((String) getter.invoke());
		update();
	}

	@Override
	public void setError(String descr) {

	}

	@Override
	public void setHint(String descr) {

	}
	
	// Слушатель для отключения вызова экранной клавиатуры при нажатии на числовые поля
	private OnTouchListener onKeybDisabledCtrlTouch = new OnTouchListener()
	{
		// Returning true consumes the touch before the EditText handles it, so no soft keyboard
		// opens, yet focus and the cursor still appear. The cast requires the view to be an
		// EditText.
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// при тапе устанавливаем фокус в поле
			view.requestFocus();
			((EditText) view).setCursorVisible(true);

			// и всё. говорим не обрабатывать нажатие
			return true;
		}
	};
	
	// Слушатель для отключения вызова экранной клавиатуры при нажатии на числовые поля
	private KeyListener noVKeybListener = new KeyListener()
	{
		// Every key event is consumed, so keys never edit the text.
		@Override
		public boolean onKeyUp(View view, Editable e, int keyCode, KeyEvent event)
		{
			return true;
		}

		@Override
		public boolean onKeyOther(View view, Editable e, KeyEvent event)
		{
			return true;
		}

		@Override
		public boolean onKeyDown(View view, Editable e, int keyCode, KeyEvent event)
		{
			// работу на клавиатуре запрещаем
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				((Activity) getContext()).finish();
			}
			// Because Back is consumed too, onKeyDown finishes the hosting activity itself; this
			// requires the context to be an Activity.
			return true;
		}

		@Override
		public void clearMetaKeyState(View view, Editable content, int states)
		{
		}

		public int getInputType()
		{
			// TYPE_NULL tells the input method that this field takes no text input.
			return InputType.TYPE_NULL;
		}
	};

	/** Sets the table whose requisites are shown and redraws the rows. */
	public void setTableID(int tableID)
	{
		this.tableID = tableID;
		// values are kept, so entries belonging to the previous table stay in get's output.
		update();
	}

	/**
	 * Returns the name of the first required requisite of the table that has no value, or null
	 * when all required ones are filled.
	 */
	public String checkRequiredFields()
	{
		Requisite requisite = RequisitesUtils.Companion.checkRequiredFields(tableID,
				RequisitesUtils.Companion.deserialize(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, get()));
		return requisite == null ? null : requisite.Descr;
	}

	/** Fills empty requisites with their default values for the bound object, and writes them back. */
	public void updateForDefaultValues()
	{
		// Only a field binding is handled; with a setter binding the method returns without
		// changes.
		if (BindObject == null) return;
		String value = RequisitesUtils.Companion.updateDefaultValues(Globals.CurrentDatabase,
				Globals.CurrentDatabase.Database, get(), BindObject, tableID);
		set(value);
		try {
			// set does not write to the binding, so the merged text is stored here explicitly.
			BindField.set(BindObject, value);
		} catch (Exception e) {
			Log.logError(e);
		}
	}
}
