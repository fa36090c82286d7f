/*
 * A button for choosing a goods group. On creation it styles itself and preselects the first group
 * by Sort from Globals.CurrentDatabase. A click starts GroupsActivity with the current choice, the
 * special items and a result receiver. The receiver turns the reply into a new FilterGoodGroup,
 * passes it through set, and then notifies the selection listener. After Bind, set also writes
 * each value into the bound object's field by reflection.
 */
package ru.pelsatro.dbwidgets;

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

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.pelsatro.dbwidgets.groups.GroupsActivity;
import ru.drarilix.resources.R;
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup;
import ru.drarilix.multiversion.dbobjects.GoodGroup;

/**
 * Button that shows the current group and opens GroupsActivity on click; the value is a
 * FilterGoodGroup holding either a GoodGroup or a special-item String; at first neither (the
 * goods lists read it without a null check).
 */
public class GoodGroupWidget extends Button implements DrariLixWidget, View.OnClickListener
{
	private FilterGoodGroup goodGroup=new FilterGoodGroup(null, null);
	private OnSelectedListener SelectListener = null;
	private Object BindObject=null;
	private Field BindField=null;
	
	/**
	 * These are the extra entries offered besides real groups. Init replaces the empty default
	 * with one entry, and setSpecialItems can replace it before a click.
	 */
	private String[] specialItems = {};
	
	public GoodGroupWidget(Context context)
	{
		super(context);
		Init();
	}
	
	public GoodGroupWidget(Context context, AttributeSet a)
	{
		super(context, a);
		Init();
	}
	
	public GoodGroupWidget(Context context, AttributeSet a, int defStyle)
	{
		super(context, a, defStyle);
		Init();
	}

	void Init()
	{
		setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
		setOnClickListener(this);
		setGravity(Gravity.LEFT|Gravity.CENTER);
		setBackgroundResource(R.drawable.widget);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		specialItems = new String[]{"Показать все"};

		// По умолчанию устанавливаем первую группу
		Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID FROM GoodGroups ORDER BY Sort LIMIT 1", null);
		if(c.moveToFirst())
			set(new FilterGoodGroup(GoodGroup.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, c.getString(0)), null));
		c.close();
	}
	
	public void setSpecialItems(String[] value)
	{
		specialItems = value;
	};

	public String[] getSpecialItems()
	{
		return specialItems;
	};
	
	public void Bind(Object object, Field field)
		throws IllegalArgumentException, IllegalAccessException
	{
		BindObject = object;
		BindField = field;
		
		set(BindField.get(BindObject));
	}
	
	public FilterGoodGroup get()
	{
		return goodGroup;
	}

	public void set(Object value)
	{
		// A null value is accepted, but any type other than FilterGoodGroup throws
		// ClassCastException here.
		goodGroup = (FilterGoodGroup) value;
		
		// Пробуем записать _value в предустановленную переменную
		if(BindObject!=null)
		{
			try
			{
				// Any exception from the reflective write is swallowed, so the text below still
				// updates.
				BindField.set(BindObject, value);
			} catch (Exception e) {}
		}
		
		// The text shows the group's Descr if a group is set, otherwise the special-item string,
		// otherwise nothing.
		if(goodGroup==null)
			setText("");
		else if(goodGroup.getGoodGroup()!=null)
			setText(goodGroup.getGoodGroup().Descr);
		else
			setText(goodGroup.getStr()==null ? "" : goodGroup.getStr());
	}
	
    public void setOnSelectedListener(OnSelectedListener listener)
    {
    	SelectListener = listener;
    }
    
    public void setOnBeforeSelectListener(OnBeforeSelectListener listener)
    {
    	// Before-select listeners are not supported, and calling this always throws.
    	throw new UnsupportedOperationException();
    }
    
	/**
	 * Here, function-based binding and setError do nothing.
	 */
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter)
	{	}
	
	public void setError(String text)
	{	}
	
	/**
	 * Receives the pick from GroupsActivity: an empty GroupId means a special item was chosen,
	 * sent as its plain text.
	 */
	private ResultReceiver receiver = new
		ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// GroupsActivity must always put a GroupId string in the reply. A special item is
				// recognised only by that string being empty.
				if(resultData.getString("GroupId").length()!=0)
					set(new FilterGoodGroup(GoodGroup.load(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, resultData.getString("GroupId")), null));
				else
					set(new FilterGoodGroup(null, resultData.getString("SpecialItem")));
				
    			// The listener runs after set, so get() already returns the new choice.
    			if(SelectListener!=null)
    				SelectListener.onSelected(GoodGroupWidget.this);
			}
		};

	@Override
    public void onClick(View view)
    {
		Intent intent = new Intent();
		intent.setClass(getContext(), GroupsActivity.class);

		intent.putExtra("ResultReceiver", receiver);
		intent.putExtra("SpecialItems", specialItems);
		intent.putExtra("TableName", "GoodGroups");
		
		// The current choice is sent as either GroupId or SearchString, with the other left empty.
		// For example, after a special item is picked, the activity gets an empty GroupId and that
		// item's label as SearchString.
		if(goodGroup != null && goodGroup.getGoodGroup() != null)
		{
			intent.putExtra("GroupId", goodGroup.getGoodGroup().Id);
			intent.putExtra("SearchString", "");
		}
		else if(goodGroup != null && goodGroup.getStr() != null)
		{
			intent.putExtra("GroupId", "");
			intent.putExtra("SearchString", goodGroup.getStr());
		}
		else
		{
			intent.putExtra("GroupId", "");
			intent.putExtra("SearchString", "");
		}
		
		getContext().startActivity(intent);
    }

	@Override
	public void setHint(String value)
	{
		super.setHint(value);
	}

}
