package ru.obrerex.dbwidgets;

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
import ru.obrerex.R;

public class RequisitesWidget extends TableLayout implements DrariLixWidget {

	private OnSelectedListener	SelectListener		= null;
	private Object				BindObject			= null;
	private Field				BindField			= null;
	private HashMap<String, ReqItem> values			= new HashMap<String, ReqItem>();
	public int tableID;
	public Object 				linkedObject;
	
	public RequisitesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	void init(Context context,AttributeSet attrs) {
		if (attrs != null)  {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RequisitesWidget);
			tableID = a.getInt(R.styleable.RequisitesWidget_table_id, 0);
			a.recycle();
		}
		setColumnStretchable(0, true);
		setColumnStretchable(1, true);
		setColumnShrinkable(1, true);
	}
	
	@Override
	public void Bind(Object dataSource, Field field) throws IllegalArgumentException, IllegalAccessException {
		BindObject = dataSource;
		BindField = field;
		set( field.get(dataSource) );
		update();
	}

	@Override
	public void set(Object object) {
		values.clear();
		if (object==null) return;
		SQLiteStatement stmt = Globals.CurrentDatabase.Database.compileStatement("SELECT DESCR FROM ReqValues WHERE ID=?1 AND Requisite=?2");

		String [] pairs  = ((String)object).split("\r\n");
		for (String pair:pairs) {
			String [] req = pair.split("\t");
			if(req.length==2) {
				ReqItem ri=new ReqItem();
				ri.id = req[1];
				ri.descr = "";
				try {
					stmt.bindString(1, ri.id );
					stmt.bindString(2, req[0] );
					ri.descr = stmt.simpleQueryForString();
				} catch (Exception e) {}
				values.put(req[0], ri );
			}
		}
		stmt.close();
		update();
	}

	@Override
	public String get() {
		StringBuilder res=new StringBuilder();
		for (String id:values.keySet()) {
			res.append(id.replace("", ""));
			res.append("\t");
			res.append(values.get(id).id.replace("", ""));
			res.append("\r\n");
		}
		return res.toString();
	}

	void reqToBindField() {
		if (BindObject==null) return;
		try {
			BindField.set(BindObject, get());
		} catch (Exception e) {}
	}
	
	void update() {
		removeAllViews();
		String sql = "SELECT ID,DESCR,DataType,FieldID\n"+
		"FROM Requisites\n"+
		"WHERE TableID="+Integer.toString(tableID);
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, null);
		while (cursor.moveToNext())  {
			TableRow row = new TableRow(getContext());
			
			TextView label = new TextView(this.getContext());
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			label.setLayoutParams(lp);
			label.setText(cursor.getString(1)+":");
			row.addView(label);
			
	
			if (cursor.getInt(2)==0) {
				ValueButton value = new ValueButton(getContext(), cursor.getString(0), cursor.getString(3) );
				value.setEnabled(this.isEnabled());
				row.addView(value);
			} else if (cursor.getInt(2)==1) {
				final TextWidget value = new TextWidget(getContext() );
				value.setEnabled(this.isEnabled());
				value.setTag(cursor.getString(0));
				ReqItem ri=values.get(cursor.getString(0));
				if(ri!=null)
					value.setText(ri.id);
					value.setOnSelectedListener(new OnSelectedListener() {
						@Override
						public void onSelected(View widget) {
							ReqItem ri=new ReqItem();
							ri.id=((TextWidget)widget).getText().toString();
							ri.descr=ri.id;
							values.put( widget.getTag().toString(), ri );
							reqToBindField();
							if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
						}
					});
				row.addView(value);
			} else if (cursor.getInt(2)==2) {
				final TextWidget value = new TextWidget(getContext());
				value.setEnabled(this.isEnabled());
				value.setTag(cursor.getString(0));
				value.setInputType(InputType.TYPE_CLASS_NUMBER);
				ReqItem ri=values.get(cursor.getString(0));
				if(ri!=null)
					value.setText(ri.id);
					value.setOnSelectedListener(new OnSelectedListener() {
						@Override
						public void onSelected(View widget) {
							ReqItem ri=new ReqItem();
							ri.id=((TextWidget)widget).getText().toString().replace(',', '.');
							ri.descr=ri.id;
							values.put( widget.getTag().toString(), ri );
							reqToBindField();
							if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
						}
					});
				row.addView(value);
			} else if (cursor.getInt(2)==3) {
				final CheckBoxWidget value = new CheckBoxWidget(getContext());
				value.setEnabled(this.isEnabled());
				value.setTag(cursor.getString(0));
				ReqItem ri=values.get(cursor.getString(0));
				if(ri!=null)
					value.setChecked( ri.id.equals("1") );
					value.setOnSelectedListener(new OnSelectedListener() {
						@Override
						public void onSelected(View widget) {
							ReqItem ri=new ReqItem();
							ri.id=((CheckBoxWidget)widget).isChecked() ? "1" : "0";
							ri.descr=ri.id;
							values.put( widget.getTag().toString(), ri );
							reqToBindField();
							if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
						}
					});
				row.addView(value);
			} else if (cursor.getInt(2)==4) {
				final DateTimeWidget value = new DateTimeWidget(getContext());
				value.setEnabled(this.isEnabled());
				value.setTag(cursor.getString(0));
				ReqItem ri=values.get(cursor.getString(0));
				if(ri!=null)
					value.set( Formatter.ServerDateToDateTime(ri.id) );
					value.setOnSelectedListener(new OnSelectedListener() {
						@Override
						public void onSelected(View widget) {
							ReqItem ri=new ReqItem();
							ri.id=Formatter.DateTimeToServerString( ((DateTimeWidget)widget).get() );
							ri.descr=ri.id;
							values.put( widget.getTag().toString(), ri );
							reqToBindField();
							if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
						}
					});
				row.addView(value);
			}
			this.addView(row);
		}
		cursor.close();
	}

	@Override
	public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i=0;i<this.getChildCount();i++) {
            ViewGroup row=(ViewGroup)this.getChildAt(i);
            for (int j=0;j<row.getChildCount();j++) {
            	row.getChildAt(j).setEnabled(enabled);
            }
        }
	}
	
	@Override
	public void setHint(String arg0) {
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		SelectListener = listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener onBeforeSelectListener) {
		throw new UnsupportedOperationException();
	}

	class ReqItem {
		@Override
		public String toString() {
			return descr;
		}
		public String id;
		public String descr;
	}
	
	class ValueButton extends Button implements View.OnClickListener {
		String requisite;
		String field;
		
		public ValueButton(Context context, String _requisite, String _field) {
			super(context);
			requisite = _requisite;
			field = _field;
			setOnClickListener(this);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			setBackgroundResource(android.R.drawable.btn_dropdown);
			setSingleLine();
			setEllipsize(TextUtils.TruncateAt.END);
			ReqItem ri=values.get(_requisite);
			if(ri!=null)
				this.setText(ri.descr);
		}
		
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			final ReqAdapter adapter = new ReqAdapter();
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface view, int position) {
					ReqItem ri = (ReqItem)adapter.getItem(position);
					values.put(requisite, ri);
					ValueButton.this.setText(ri.descr);
					reqToBindField();
					if (SelectListener!=null) SelectListener.onSelected(RequisitesWidget.this);
				}
			});
			builder.show();
		}

		class ReqAdapter extends BaseAdapter {

			String fieldValue;
			ArrayList<ReqItem> items;

			public ReqAdapter() {
				items = new ArrayList<ReqItem>();
				fieldValue = null;
				updateItems();
			}

			void updateItems() {
				Field f = null;
				try {
					f = linkedObject.getClass().getField(field);
				} catch (Exception e) {
					Assert.logError(e);
					return;
				}
				String l;
				try {
					l = f.get(linkedObject).toString();
				} catch (Exception e) {
					Assert.logError(e);
					return;
				}
				if ((fieldValue!=null)&&(l.equals(fieldValue))) return;
				fieldValue = l;
				items.clear();
				String sql = "SELECT ID,DESCR\n" + 
				"FROM ReqValues\n" +
				"WHERE Requisite=? AND "+
				"Link=?\n";
				Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { requisite, fieldValue });
				while (cursor.moveToNext()) {
					ReqItem ri = new ReqItem();
					ri.id = cursor.getString(0);
					// в описании вертикальная табуляция заменяет перевод строки
					ri.descr = cursor.getString(1).replace('\u000b', '\n');
					items.add(ri);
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
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ReqItem ri = (ReqItem) getItem(position);
				View view;
				if (convertView==null) {
					LayoutInflater li = (LayoutInflater) Globals.context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = li.inflate(android.R.layout.simple_dropdown_item_1line, parent,
								false);
				} else
					view = convertView;
				((TextView) view).setText(ri.descr);
				((TextView) view).setSingleLine(false);
				return view;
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
			public void registerDataSetObserver(DataSetObserver dataSetObserver) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				ReqItem ri = (ReqItem) getItem(position);
				View view;
				if (convertView==null) {
					LayoutInflater li = (LayoutInflater) Globals.context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = li.inflate(android.R.layout.simple_dropdown_item_1line, parent,
								false);
				} else
					view = convertView;
				((TextView) view).setText(ri.descr);
				return view;
			}
			
		}

	}

}
