/*
 * Shows the selected client as a wide button that opens ClientsActivity for picking, with an
 * optional narrow clear button beside it. A pick comes back through the ResultReceiver, which
 * loads the client by id and passes it to set. set is the single place that updates the held
 * client, the shown text and, after Bind, the bound field of the bound object. The selection
 * listener is fired after a pick, after a clear that changes the id, and on update, but not on
 * Bind or updateWithoutEvents.
 */
package ru.quadato.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;
import ru.quadato.dbobjects.Client;

public class ClientWidget extends LinearLayout implements DrariLixWidget{

	private Button buttonValue;
	private Button buttonClear;
	private Client client = null;
	private OnSelectedListener SelectListener = null;
	private Object BindObject = null;
	private Field BindField = null;
	
	public ClientWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context, attrs);
	}

	public ClientWidget(Context context) {
		super(context);
		Init(context, null);
	}

	/**
	 * The clear button is built even when the clear_button attribute is false, so setEnabled can
	 * always reach it; only its addView depends on the attribute.
	 */
	void Init(Context ctx, AttributeSet attrs) {
		boolean ClearButton = false;
		if (attrs!=null) {
			TypedArray a = ctx.obtainStyledAttributes(attrs,R.styleable.DrariLix);
			ClearButton = a.getBoolean(R.styleable.DrariLix_clear_button, false);
			a.recycle();
		}
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		// With a weight sum of 100, the value button (weight 100) takes all the width left over by
		// the clear button, which has weight 0 and keeps its own wrapped width.
		this.setWeightSum(100f);
		
		buttonValue = new Button(getContext());
		buttonClear = new Button(getContext());
		
		buttonValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		buttonValue.setBackgroundResource(R.drawable.widget);
		buttonValue.setSingleLine();
		buttonValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 100;
		buttonValue.setLayoutParams(lp);
		buttonValue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a selection listener the picker is never opened, so the widget stays
				// read-only until setOnSelectedListener is called.
				if (SelectListener==null) return;
				Intent intent = new Intent();
				intent.setClass(Globals.context, ClientsActivity.class);
				intent.setAction("Select");
				// An empty id is sent when nothing is selected, so the picker gets a string in
				// either case.
				if (client==null)
					intent.putExtra("ClientId", "");
				else
					intent.putExtra("ClientId", client.Id);
				intent.putExtra("ResultReceiver", receiver);
			    getContext().startActivity(intent);
			}
		});
		
		buttonClear.setText("X");
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.weight = 0f;
		buttonClear.setLayoutParams(lp2);
		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old id is captured before set replaces the client, so the listener fires
				// only on a real change: clearing an already empty selection fires nothing.
				String id = client!=null ? client.Id : "";
				set(new Client());
				if (SelectListener!=null)
					if (!id.equals(client.Id))
						SelectListener.onSelected(ClientWidget.this);	
			}
		});
		
		addView(buttonValue);
		if (ClearButton) addView(buttonClear);
		
	}
	
	/**
	 * Created with a null Handler, so onReceiveResult may run on whatever thread sends the result;
	 * the returned id is turned into a Client through Client.Load before it is shown.
	 */
	private ResultReceiver receiver = new ResultReceiver(null) {
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			set(Client.Load(resultData.getString("ClientId")));
			if (SelectListener!=null) SelectListener.onSelected(ClientWidget.this);
		};
	};

	@Override
	public void Bind(Object bindObject, Field bindField)
			throws IllegalArgumentException, IllegalAccessException {
		BindObject = bindObject;
		BindField = bindField;
		set(bindField.get(bindObject));
	}
	
	/**
	 * Re-reads the bound field and fires the listener. Before Bind, BindField is null and the
	 * resulting exception is caught, so the call does nothing.
	 */
	public void update() {
		try {
			set(BindField.get(BindObject));
			if (SelectListener!=null)
				SelectListener.onSelected(this);
		} catch (Exception e) {
		}
	}
	
	public void updateWithoutEvents() {
		try {
			set(BindField.get(BindObject));
		} catch (Exception e) {
		}
	}
	
	public Client get() {
		return client;
	}
	
	/**
	 * The cast means anything other than a Client or null throws ClassCastException before the
	 * field is written; null shows an empty label.
	 */
	public void set(Object obj) {
		client = (Client)obj;
		if (BindObject!=null)
			try {
				BindField.set(BindObject, obj);
			} catch (Exception e) {
			}
		if (obj==null)
			buttonValue.setText("");
		else
			buttonValue.setText(client.Descr);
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
    public void setEnabled(boolean value) {
    	super.setEnabled(value);
    	buttonValue.setEnabled(value);
    	buttonClear.setEnabled(value);
    }

    @Override
	public void setHint(String s) {
		buttonValue.setHint(s);
	}

	@Override
	public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {
	}

    @Override
    public void setError(String error) {
    }

}
