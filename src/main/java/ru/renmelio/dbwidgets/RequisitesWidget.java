package ru.renmelio.dbwidgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteStatement;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import ru.drarilix.common.Assert;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.renmelio.R;

public class RequisitesWidget extends TableLayout implements DrariLixWidget
{
	public int tableID;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;

	private HashMap<String,ReqItem> values = new HashMap<>();

	// Конструктор
	public RequisitesWidget(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context,attrs);
	}
	void init(Context context, AttributeSet attrs)
	{
		if (attrs != null) {
			TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.RequisitesWidget);
			tableID = a.getInt(R.styleable.RequisitesWidget_table_id, 0);
			a.recycle();
		}

		setColumnStretchable(0,true);
		setColumnStretchable(1,true);
		setColumnShrinkable(1,true);
	}


	// DrariLixWidget

	@Override
	public void Bind(Object parent, Field field) throws IllegalArgumentException, IllegalAccessException
	{
		BindObject = parent;
		BindField = field;

		set(field.get(parent));

		update();
	}

	public Object linkedObject;

	@Override
	public void set(Object value) {
		// В значении храним записи реквизитов построчно (реквизит, табуляция, значение), например:
//		UF_KPP	0440000000
//		UF_CONTRACT_TYPE	0
//		UF_OUTER_STORAGE	сскад
//		UF_TRANSPORT_BILL	0

// 1.	разбить строки по "\r\n"
// 2.	для каждой строки разбить на реквизит и значение по "\t"
// 3.	найти описательную часть для идентификатора (SELECT descr FROM ReqValues WHERE id=? AND Requisite=?)

		values.clear();
		if (value==null) return;

		SQLiteStatement statement = Globals.CurrentDatabase.Database.compileStatement("SELECT DESCR FROM ReqValues WHERE ID=?1 AND Requisite=?2");

		String[] lines = ((String)value).split("\r\n");
		for (String line : lines)
		{
			String[] fields = line.split("\t");
			if (fields.length==2)
			{
				ReqItem item = new ReqItem();
				item.id = fields[1];
				item.descr = "";

				try
				{
					statement.bindString(1, item.id);
					statement.bindString(2, fields[0]);
					item.descr = statement.simpleQueryForString();
				}
				catch (Exception e)
				{
				}

				values.put(fields[0],item);
			}
		}
		statement.close();

		update();
	}

	@Override
	public String get()
	{
// обработать все values: реквизит + "\t" + значение + "\r\n"

		StringBuilder builder = new StringBuilder();

		for (String field : values.keySet())
		{
			builder.append(field.replace("",""));
			builder.append("\t");
			builder.append(values.get(field).id.replace("",""));
			builder.append("\r\n");
		}

		return builder.toString();
	}

	void reqToBindField()
	{
		if (BindObject!=null)
		{
			try {BindField.set(BindObject, get());}
			catch (Exception e) {}
		}
	}

	void update()
	{
		removeAllViews();

		String sql =
			  "SELECT ID,DESCR,DataType,FieldID\n"
			+ "FROM Requisites\n"
			+ "WHERE TableID=" + Integer.toString(tableID);

		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		while (cursor.moveToNext())
		{
			TableRow rowReq = new TableRow(getContext());

			final TextView textCaption = new TextView(getContext());
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.gravity = Gravity.CENTER_VERTICAL;
			textCaption.setLayoutParams(params);
			textCaption.setText(cursor.getString(1) + ":");
			rowReq.addView(textCaption);

			// DataType: 0 - значение из списка, 1 - строка, 2 - число, 3 - флаг, 4 - дата/время
			if (cursor.getInt(2)==1) {
				TextWidget textWidget = new TextWidget(getContext());
				textWidget.setEnabled(isEnabled());
				textWidget.setTag(cursor.getString(0));

				ReqItem item = values.get(cursor.getString(0));
				if (item != null) {textWidget.setText(item.id);}

				textWidget.setOnSelectedListener(new OnSelectedListener() {
					@Override
					public void onSelected(View widget) {
						ReqItem item = new ReqItem();
						item.id = ((TextWidget) widget).getText().toString().replace('\u0009',' ').replace('\n',' ');
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
					}
				});
				rowReq.addView(textWidget);
			} else if (cursor.getInt(2)==2) {
				TextWidget textWidget = new TextWidget(getContext());
				textWidget.setEnabled(isEnabled());
				textWidget.setTag(cursor.getString(0));
				textWidget.setInputType(InputType.TYPE_CLASS_NUMBER);

				ReqItem item = values.get(cursor.getString(0));
				if (item != null) {textWidget.setText(item.id);}

				textWidget.setOnSelectedListener(new OnSelectedListener() {
					@Override
					public void onSelected(View widget) {
						ReqItem item = new ReqItem();
						item.id = ((TextWidget) widget).getText().toString().replace(',','.');
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
					}
				});
				rowReq.addView(textWidget);
			} else if (cursor.getInt(2)==3) {
				CheckBoxWidget checkBox = new CheckBoxWidget(getContext());
				checkBox.setEnabled(isEnabled());
				checkBox.setTag(cursor.getString(0));

				ReqItem item = values.get(cursor.getString(0));
				if (item != null) {
					checkBox.setChecked(item.id.equals("1"));
				}

				checkBox.setOnSelectedListener(new OnSelectedListener() {
					@Override
					public void onSelected(View widget) {
						ReqItem item = new ReqItem();
						item.id = ((CheckBoxWidget) widget).isChecked() ? "1":"0";
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
					}
				});
				rowReq.addView(checkBox);
			} else if (cursor.getInt(2)==4) {
				DateTimeWidget textWidget = new DateTimeWidget(getContext());
				textWidget.setEnabled(isEnabled());
				textWidget.setTag(cursor.getString(0));

				ReqItem item = values.get(cursor.getString(0));
				if (item != null) {
					textWidget.set(Formatter.ServerDateToDateTime(item.id));
				}

				textWidget.setOnSelectedListener(new OnSelectedListener() {
					@Override
					public void onSelected(View widget) {
						ReqItem item = new ReqItem();
						item.id = Formatter.DateTimeToServerString(((DateTimeWidget)widget).get());
						item.descr = item.id;
						values.put(widget.getTag().toString(), item);
						reqToBindField();
						if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
					}
				});
				rowReq.addView(textWidget);
			} else if (cursor.getInt(2)==0) {
				ValueButton button = new ValueButton(getContext(), cursor.getString(0), cursor.getString(3));
				button.setEnabled(isEnabled());
				rowReq.addView(button);
			}

			addView(rowReq);
		}
		cursor.close();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		for (int r=0; r<getChildCount(); r++)
		{
			ViewGroup row = (ViewGroup)getChildAt(r);
			for (int c=0; c<row.getChildCount(); c++)
			{
				View child = row.getChildAt(c);
				child.setEnabled(enabled);
			}
		}
	}

	@Override
	public void setOnSelectedListener( OnSelectedListener onSelectedListener ) {
		SelectListener = onSelectedListener;
	}
	@Override
	public void setOnBeforeSelectListener( OnBeforeSelectListener onBeforeSelectListener ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHint(String s) {

	}

	// ReqItem {}
	class ReqItem
	{
		public String id;
		public String descr;

		public String toString() { return descr; }
	}

	// ValueButton {}
	class ValueButton extends Button implements OnClickListener
	{
		String requisite;
		String field;

		public ValueButton(Context context, String requisite, String field)
		{
			super(context);
			this.requisite = requisite;
			this.field     = field;

			setOnClickListener(this);
			setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			setBackgroundResource(android.R.drawable.btn_dropdown);
			setSingleLine();
			setEllipsize(TextUtils.TruncateAt.END);

			ReqItem item = values.get(requisite);
			if (item!=null) setText(item.descr);
		}

		@Override
		public void onClick(View view)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			final ReqAdapter adapter = new ReqAdapter();
			builder.setAdapter(adapter,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ReqItem selected = (ReqItem) adapter.getItem(which);
					values.put(requisite, selected);
					setText(selected.descr);
					reqToBindField();
					if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
				}
			});
			builder.show();
		}

		class ReqAdapter extends BaseAdapter
		{
			String fieldValue = null;
			ArrayList<ReqItem> items = new ArrayList<>();

			public ReqAdapter()
			{
				super();
				updateItems();
			}

			void updateItems()
			{
				String newFieldValue = "";
				try {
					newFieldValue = ((Field)(linkedObject.getClass().getField(field))).get(linkedObject).toString();
				} catch (Exception e) {
					Assert.logError(e);
					return;
				}

				if ((fieldValue != null) && (newFieldValue.equals(fieldValue))) return;

				fieldValue = newFieldValue;

				items.clear();

				// получить список значение для данного справочника с привязкой к обрабатываемому объекту
				String sql =
					  "SELECT ID,DESCR\n"
					+ "FROM ReqValues\n"
					+ "WHERE Requisite=? AND Link=?\n";

				Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] {requisite, fieldValue});
				while (cursor.moveToNext())
				{
					ReqItem item = new ReqItem();
					item.id = cursor.getString(0);
					item.descr = cursor.getString(1).replace((char)0x0b, '\n');
					items.add(item);
				}
				cursor.close();
			}
			@Override
			public int getCount() {
				return items.size();
			}
			@Override
			public Object getItem(int position) {
				return items.get(position);
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View listItem, ViewGroup parent) {
				ReqItem item = (ReqItem) getItem(position);
				if (listItem == null)
					listItem = ((LayoutInflater) Globals.context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							android.R.layout.simple_dropdown_item_1line, parent, false);
				TextView textView = (TextView) listItem;
				textView.setText(item.descr);
				textView.setSingleLine(false);
				return listItem;
			}
			@Override
			public int getItemViewType(int position) {
				return 0;
			}
			@Override
			public int getViewTypeCount() {
				return 1;
			}
			@Override
			public boolean hasStableIds() {
				return false;
			}
			@Override
			public boolean isEmpty() {
				return items.size()==0;
			}
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {

			}
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {

			}
			@Override
			public View getDropDownView(int position, View listItem, ViewGroup parent)
			{
				ReqItem item = (ReqItem) getItem(position);
				if (listItem == null)
					listItem = ((LayoutInflater) Globals.context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							android.R.layout.simple_dropdown_item_1line, parent, false);
				((TextView) listItem).setText(item.descr);
				return listItem;
			}
		}
	}

}
