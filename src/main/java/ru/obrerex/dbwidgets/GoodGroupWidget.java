/*
 * Shows the chosen goods group, or a special label, as a dropdown-style button and lets the user
 * pick another one. A click starts GoodGroupsActivity with the current choice and a
 * ResultReceiver. The activity answers through that receiver, which stores the result with set and
 * then notifies the selection listener. After Bind, every set also writes the value into the bound
 * object's field, so the field and the button text stay in step.
 */
package ru.obrerex.dbwidgets;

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
import ru.obrerex.dbobjects.GoodGroup;

public class GoodGroupWidget extends Button implements DrariLixWidget, View.OnClickListener {

	public GoodGroupWidget(Context context) {
		super(context);
		Init();
	}

	public GoodGroupWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public GoodGroupWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	/**
	 * Holds either a GoodGroup or a special-item String picked in the list; onClick branches on
	 * which one it is.
	 */
	private Object goodGroup = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	private String[] specialItems = new String[0];
	private ExpandableListAdapter adapter;
	
	void Init()
	{
		this.setOnClickListener(this);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// The widget starts with one special item; callers can replace the list through
		// setSpecialItems before the user clicks.
		specialItems = new String[]{"Показать все"};
		// Select the first group by default
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(
				"SELECT ID FROM GoodGroups ORDER BY Sort LIMIT 1", null);
		// Init runs from every constructor, so Globals.CurrentDatabase must be open before the
		// widget is created; with an empty table the value stays null and the text stays unset.
		if (c.moveToFirst())
			set((Object) GoodGroup.Load(c.getString(0)));
		c.close();

	}
	
	public void setSpecialItems(String[] items)
	{
		specialItems = items;
	}

	public String[] getSpecialItems()
	{
		return specialItems;
	}

	@Override
	public void Bind(Object obj, Field f) throws IllegalArgumentException,
			IllegalAccessException {
		// The target is recorded first so that the following set call writes the field's current
		// value straight back and displays it.
		BindObject = obj;
		BindField = f;
		set(f.get(obj));
	}

	@Override
	public Object get() {
		return goodGroup;
	}

	@Override
	public void set(Object value) {
		goodGroup = value;
		if (BindObject != null)
			try {
				BindField.set(BindObject, value);
			} catch (Exception e) {
			}
		if (value == null){
			this.setText("");
		}else {
			this.setText(value.toString());
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		// Устанавливаем обработчик события, возникающего при изменении
		// значения
		SelectListener = listener;
	}

	@Override
	public void setOnBeforeSelectListener(OnBeforeSelectListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(getContext(), ru.obrerex.dbwidgets.GoodGroupsActivity.class);
		// The receiver travels as a parcelable extra; the activity sends its result through it
		// instead of returning an activity result.
		intent.putExtra("ResultReceiver", receiver);
		intent.putExtra("SpecialItems", specialItems);
		intent.putExtra("TableName", "GoodGroups");
		if (goodGroup instanceof GoodGroup){
			intent.putExtra("GroupId", goodGroup == null ? "" : ((GoodGroup)goodGroup).Id);
			intent.putExtra("SearchString", "");
		}else if (goodGroup instanceof String){
			intent.putExtra("GroupId", "");
			intent.putExtra("SearchString", goodGroup.toString());
		}else{
			intent.putExtra("GroupId", "");
			intent.putExtra("SearchString", "");
		}
		getContext().startActivity(intent);
	}

	private ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// An empty GroupId means the user picked a special item, whose label then becomes the
			// value.
			if (resultData.getString("GroupId").length()!=0){
				set(GoodGroup.Load(resultData.getString("GroupId")));
			}else {
				set(resultData.getString("SpecialItem"));
			}
			if (SelectListener != null) {
				SelectListener.onSelected(GoodGroupWidget.this);
			}
		}
	};

	public void setHint(String hint)
	{
		super.setHint(hint);
	}
}
