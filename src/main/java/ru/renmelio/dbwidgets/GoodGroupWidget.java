package ru.renmelio.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;

import java.lang.reflect.Field;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.renmelio.dbobjects.GoodGroup;

//** Составной виджет группы товаров
public class GoodGroupWidget extends Button implements DrariLixWidget, View.OnClickListener
{
	public GoodGroupWidget(Context context)
	{
		super(context);
		Init();
	}
	
	public GoodGroupWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public GoodGroupWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	void Init()
	// Инициализация
	{
		setOnClickListener(this);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		// По умолчанию в виджет задается первый элемент справочника
		specialItems = new String[] {"Показать все"};
		// Preselects the group with the lowest Sort, so the widget shows a value before any
		// binding; on an empty table the value stays null.
		Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM GoodGroups ORDER BY Sort LIMIT 1", null);
		if (c.moveToFirst())
			set(GoodGroup.Load(c.getString(0)));
		c.close();
	}
		 
	public void setSpecialItems(String[] specialItems)
	// Спец. элементы, которые можно выбрать в списке во всплывающей таблице
	{
		this.specialItems = specialItems;
	}
	public String[] getSpecialItems()
	{
		return specialItems;
	}
	
	/**
	 * The current field value replaces the preselected first group and is also written back to the
	 * bound field through set.
	 */
	public void Bind(Object bindObject, Field bindField) throws IllegalArgumentException, IllegalAccessException
	// Привязка виджета к полю объекта
	{
		this.BindObject = bindObject;
		this.BindField = bindField;
		set(bindField.get(bindObject));
	}

	public Object get()
	// Получить значение
	{
		return goodGroup;
	}
	
	/**
	 * A value may be a GoodGroup, a special item String or null, and each is written back to the
	 * bound field; a failed reflective write is dropped without notice.
	 */
	public void set(Object goods)
	// Передать объект и отобразить его в виджете
	{
		this.goodGroup = goods;
		// Если есть обрабатываемое поле, обновить его
		if (BindObject != null)
		{
			try
			{
				BindField.set(BindObject, goods);
			}
			catch(Exception e)
			{
			}
		}
		// Установить текст в виджете
		if (goods == null) setText("");
		else setText(goods.toString());
	}
	
	public void setOnSelectedListener(OnSelectedListener listener)	
	// Установить обработчик события после выбора в виджете
	{
		SelectListener = listener;
	}

	/**
	 * Only the after-selection listener is supported; this call always throws.
	 */
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener)	
	{
		throw new UnsupportedOperationException();
	}
	
	public void onClick(View v)
	// Событие - нажатие на виджет
	{
		Intent intent = new Intent();
		intent.setClass(getContext(), GoodGroupsActivity.class);
	      intent.putExtra("ResultReceiver", receiver);
	      intent.putExtra("SpecialItems", specialItems);
	      intent.putExtra("TableName", "GoodGroups");
	      // A special item is passed as SearchString, so the list opens with no group selected.
	      if (goodGroup instanceof GoodGroup)
	      {
		      intent.putExtra("GroupId", goodGroup == null ? "" : ((GoodGroup)goodGroup).Id);
		      intent.putExtra("SearchString", "");
	      }
	      else if (goodGroup instanceof String)
	      {
		      intent.putExtra("GroupId", "");
		      intent.putExtra("SearchString", goodGroup.toString());
	      }
	      else
	      {
		      intent.putExtra("GroupId", "");
		      intent.putExtra("SearchString", "");
	      }
	      getContext().startActivity(intent);
	}
	
	private OnSelectedListener SelectListener = null;
	// Обработчик события после выбора группы
	
	private Object BindObject = null;
	private Field BindField = null;
	// кэш объекта привязки компонента
	
	private Object goodGroup = null;
	// кэш объекта данного виджета
	
	private String[] specialItems = new String[0];
	// спец. элементы, которые можно выбрать в списке во всплывающей таблице
	
	private ExpandableListAdapter adapter;

	//** Получатель результата выбора из формы групп
	private ResultReceiver receiver = new ResultReceiver(null){
		// An empty GroupId marks a special item; its text becomes the value instead of a loaded
		// group. The listener runs only after the value is set.
		protected void onReceiveResult(int resultCode,Bundle resultData )
		{
			// Получить ID группы
			if (resultData.getString("GroupId").length() != 0)
				set(GoodGroup.Load(resultData.getString("GroupId")));
			else
				set(resultData.getString("SpecialItem"));
			// Обработать выбор группы
			if (SelectListener != null)
				SelectListener.onSelected(GoodGroupWidget.this);
		} 
	};

	public void setHint(String c)
	{
		super.setHint(c);
	}
}
