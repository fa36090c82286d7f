package ru.quadato.documents;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.CommonFormats;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.quadato.R;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.PriceType;
import ru.quadato.dbobjects.Unit;
import ru.quadato.dbwidgets.PhotosWidget;
import ru.quadato.dbwidgets.PriceTypeWidget;
import ru.quadato.dbwidgets.RequisitesWidget;
import ru.quadato.dbwidgets.UnitWidget;

public class OrderItemActivity extends DrariLixMaterialActivity
{
	Good good;
	Unit unit;
	boolean editable;
	double basePrice = 0.0,Rest;
	String planExpr = "";
	boolean cancelPressed = false;
	ExpressionEvaluator PlanCalculator = new ExpressionEvaluator(this);
	boolean useRest = true;

	public String requisites = "";

	/** Called when the activity is first created. */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_item_52);
		Intent intent = getIntent();
		
		good = Good.Load(intent.getStringExtra("GoodId"));
		Log.logUserAction("Редактирование товара " + good.Descr);
		unit = Unit.Load(good.Id, intent.getStringExtra("UnitId"));
		double count = intent.getDoubleExtra("Count", 0.0);
		Double bonus = intent.hasExtra("Bonus") ? new Double(intent.getDoubleExtra("Bonus", 0.0)) : null;
		Double clientRest = intent.hasExtra("ClientRest") ? new Double(intent.getDoubleExtra("ClientRest", 0.0)) : null;
		if (!intent.getBooleanExtra("UseClientRestFacing", true))
			findViewById(R.id.rowClientRestFacing).setVisibility(View.GONE);

		if (!intent.getBooleanExtra("UseHistoryPlan", true))
			findViewById(R.id.rowHistoryPlan).setVisibility(View.GONE);

		if (!intent.getBooleanExtra("UseRest", true))
		{
			useRest = false;
			((TextView)findViewById(R.id.textRest1)).setText("");
		}
		
		if (!intent.getBooleanExtra("UseBonus", true))
		{
			findViewById(R.id.EditBonus).setVisibility(View.GONE);
			findViewById(R.id.TextBonus).setVisibility(View.GONE);
		}
		
		Double clientFacing = intent.hasExtra("ClientFacing") ? new Double(intent.getDoubleExtra("ClientFacing", 0.0)) : null;
		if (intent.hasExtra("Requisites"))
			requisites = intent.getStringExtra("Requisites");
		basePrice = intent.getDoubleExtra("BasePrice", 0.0);
		planExpr = intent.getStringExtra("Plan");
		editable = intent.getBooleanExtra("Editable", true);
		boolean priceEditable = intent.getBooleanExtra("PriceEditable", true);
		
		UnitWidget uw = (UnitWidget)findViewById(R.id.WidgetUnit);
		uw.set(unit);
		uw.setOnSelectedListener(OnUnitChanged);
		uw.setEnabled(editable);
		
		((TextView)findViewById(R.id.TextGoodName)).setText(good.getFullName());
		((TextView)findViewById(R.id.textHistory)).setText(intent.getStringExtra("History"));

		TextView et = (TextView) findViewById(R.id.editPrice);
		et.setEnabled(priceEditable);
		et.setFocusable(priceEditable);
		updateEditPrice();
		et.setOnFocusChangeListener(onPriceFocusChanged);
		et.addTextChangedListener(onPriceChanged);
		et.setOnTouchListener(onKeybDisabledCtrlTouch);
		et.setKeyListener(noVKeybListener);

		PriceTypeWidget ppt = (PriceTypeWidget) findViewById(R.id.widgetPriceType);
		PriceType pt = PriceType.Load(intent.getStringExtra("PriceTypeId"));
		ppt.set(pt);
		ppt.setEnabled(priceEditable);
		ppt.setFocusable(priceEditable);
		ppt.setOnSelectedListener(onPriceTypeChanged);

		EditText e = (EditText) findViewById(R.id.EditCount);
		if (intent.getBooleanExtra("ShowZeroCount", false) || (count != 0.0))
			e.setText(ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(count));
		if (good.getFract())
			e.setInputType(InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.setEnabled(editable);
		e.setFocusable(editable);
		e.addTextChangedListener(onCountChanged);
		e.setOnTouchListener(onKeybDisabledCtrlTouch);
		e.setKeyListener(noVKeybListener);
		if (editable)
			e.requestFocus();

		e = (EditText) findViewById(R.id.EditBonus);
		if (bonus != null && bonus .doubleValue() != 0.0)
			e.setText(ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(bonus.doubleValue()));
		if (good.getFract())
			e.setInputType(InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.setEnabled(editable);
		e.setFocusable(editable);
		e.addTextChangedListener(onCountChanged);
		e.setOnTouchListener(onKeybDisabledCtrlTouch);
		e.setKeyListener(noVKeybListener);

		e = (EditText) findViewById(R.id.EditClientRest);
		if (clientRest != null)
			e.setText(ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(clientRest.doubleValue()));
		if (good.getFract())
			e.setInputType(InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.setEnabled(editable);
		e.setFocusable(editable);
		e.addTextChangedListener(onClientRestChanged);
		e.setOnTouchListener(onKeybDisabledCtrlTouch);
		e.setKeyListener(noVKeybListener);

		e = (EditText) findViewById(R.id.EditClientFacing);
		if (clientFacing != null)
			e.setText(ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(clientFacing.doubleValue()));
		if (good.getFract())
			e.setInputType(InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.setEnabled(editable);
		e.setFocusable(editable);
		e.setOnTouchListener(onKeybDisabledCtrlTouch);
		e.setKeyListener(noVKeybListener);
		
		((TextView)findViewById(R.id.textLongDescr)).setText(good.getLongDescr().replace('\u000f', '\n'));
		RequisitesWidget rw = (RequisitesWidget)findViewById(R.id.viewReq);
		rw.tableID = intent.getIntExtra("TableId",-1);
		rw.setEnabled(editable);
		try
		{
			rw.Bind(this, getClass().getField("requisites"));
		}
		catch (Exception ex)
		{
			Log.logError(ex);
		}

		((PhotosWidget)findViewById(R.id.widgetPhotos)).setObject(4, good, "");
		Rest = intent.getDoubleExtra("Rest", 0.0);
		updateRestColor();
		updateInfo();
		showGoodMessages();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		((PhotosWidget)findViewById(R.id.widgetPhotos)).updatePhotos();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	void showGoodMessages()
	{
		String sql = "SELECT Author, Body FROM Messages WHERE TableID=4 AND ObjectID=?";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { String.valueOf(good.Id) });
		while (c.moveToNext())
		{
			AlertDialogBuilder b = new AlertDialogBuilder(this);
			b.setTitle("Сообщение от " + c.getString(0));
			b.setMessage(c.getString(1));
			b.show();
		}
		c.close();
	}
	
	void updateRestColor()
	{
		TextView tvRest1 = (TextView)findViewById(R.id.textRest1);
		TextView tvRest2 = (TextView)findViewById(R.id.textRest2);

		if (useRest)
		{
			String restStr = ru.quadato.app.Formatter.formatGoodCount(Rest, good, unit, true, false, true) + "" +
			ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(unit.Coef) + ")";
			tvRest2.setText(restStr);
		}else
		{
			tvRest2.setText("" + ru.drarilix.multiversion.Formatter.formatDoubleTrimZeros(unit.Coef) + ")");
		}
		if (!useRest)
			return;

		EditText e1 = (EditText)findViewById(R.id.EditCount);
		EditText e2 = (EditText)findViewById(R.id.EditBonus);
		double d = 0;
		try
		{
			String Value = e1.getText().toString().replaceAll("", "");
			d = CommonFormats.INSTANCE.getFormatSum().parse(Value).doubleValue();
		}
		catch (Exception ex) {}
		double d1 = 0;
		try
		{
			String Value = e2.getText().toString().replaceAll("", "");
			d1 = CommonFormats.INSTANCE.getFormatSum().parse(Value).doubleValue();
		}
		catch (Exception ex) {}

		int newColor;
		if ((d + d1) * unit.Coef > Rest)
			newColor = 0xFFFF0000;
		else
		{
			// Получим цвет основного переднего плана по умолчанию
			TypedValue a = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.colorForeground, a, true);
			newColor = a.data;
		}
		tvRest1.setTextColor(newColor);
		tvRest2.setTextColor(newColor);
	}

	KeyListener noVKeybListener = new KeyListener() {
		@Override
		public int getInputType()
		{
			return 0;
		}
		@Override
		public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event)
		{
			return true;
		}
		@Override
		public boolean onKeyDown(View view, Editable text, int keyCode,	KeyEvent event)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				finish();
			return true;
		}
		@Override
		public boolean onKeyOther(View view, Editable text, KeyEvent event)
		{
			return true;
		}
		@Override
		public void clearMetaKeyState(View view, Editable content, int states)
		{
		}
	};

	View.OnTouchListener onKeybDisabledCtrlTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			v.requestFocus();
			((EditText)v).setCursorVisible(true);
			return true;
		}
	};

	TextWatcher onCountChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateRestColor();
		}
		@Override
		public void afterTextChanged(Editable s) { }
	};

	TextWatcher onPriceChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void afterTextChanged(Editable s)
		{
			UnitWidget uw = (UnitWidget)findViewById(R.id.WidgetUnit);
			try
			{
				String Value = s.toString().replaceAll("", "");
				double val = CommonFormats.INSTANCE.getFormatSum().parse(Value).doubleValue();
				basePrice = val / uw.get().Coef;

				basePrice = Math.round(basePrice * 100) / 100.0;
			}
			catch (Exception e)
			{
			}
		}
	};

	View.OnFocusChangeListener onPriceFocusChanged = new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
				updateEditPrice();
		}
	};

	TextWatcher onClientRestChanged = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateInfo();
		}
		@Override
		public void afterTextChanged(Editable s) { }
	};

	OnSelectedListener OnUnitChanged = new OnSelectedListener()
	{
		@Override
		public void onSelected(View view)
		{
			UnitWidget w = (UnitWidget)findViewById(R.id.WidgetUnit);
			unit = w.get();
			updateEditPrice();
			updateRestColor();
			updateInfo();
		}
	};

	OnSelectedListener onPriceTypeChanged = new OnSelectedListener()
	{
		@Override
		public void onSelected(View view)
		{
			PriceType pt = ((PriceTypeWidget)findViewById(R.id.widgetPriceType)).get();
			basePrice = good.getPrice(pt.Id);
			updateEditPrice();
			updateInfo();
		}
	};

	void updateEditPrice()
	{
		UnitWidget uw = (UnitWidget)findViewById(R.id.WidgetUnit);
		TextView et = (TextView) findViewById(R.id.editPrice);
		double price = basePrice * uw.get().Coef;
		et.setText(Formatter.formatSum(getResources(), price, true, false));
	}
	
	void updateInfo()
	{
		TextView n = (TextView)findViewById(R.id.textPlan);
		n.setText("");
		if (planExpr == null)
			return;
		EditText e = (EditText)findViewById(R.id.EditClientRest);
		boolean pauseResolve = false;
		double ClientRestValue;
		try
		{
			String Value = e.getText().toString().replaceAll("", "");
			ClientRestValue = CommonFormats.INSTANCE.getFormatSum().parse(Value).doubleValue();
		}
		catch (Exception ex)
		{
			if (planExpr.contains(""))
			{
				n.setText("Остаток ?");
				pauseResolve = true;
			}
			ClientRestValue = 0;
		}
		if (pauseResolve)
			return;
		PlanCalculator.setVariable("Rest", "", ClientRestValue);
		try
		{
			if (planExpr != null && planExpr.length() > 0)
			{
				String Value = PlanCalculator.evaluate(planExpr);
				double d = CommonFormats.INSTANCE.getFormatDoubleToServer().parse(Value).doubleValue();
				d = Math.max(0, d);
				if (!good.getFract())
					d = Math.round(d);
				n.setText(ru.quadato.app.Formatter.formatGoodCount(d, good, unit, false, false, true) +
					" " + unit.Descr
				);
			}
		}
		catch (Exception ex) { }
	}
	
	@Override
	public void finish()
	{
		if (!editable)
		{
			setResult(RESULT_CANCELED);
			PlanCalculator.close();
			super.finish();
			return;
		}
		
		if (cancelPressed)
			setResult(RESULT_CANCELED);
		else
		{
			Intent intent = new Intent();
			String Value1 = ((EditText)findViewById(R.id.EditCount)).getText().toString().replaceAll("", "");
			String Value2 = ((EditText)findViewById(R.id.EditBonus)).getText().toString().replaceAll("", "");
			String Value3 = ((EditText)findViewById(R.id.EditClientRest)).getText().toString().replaceAll("", "");
			String Value4 = ((EditText)findViewById(R.id.EditClientFacing)).getText().toString().replaceAll("", "");
			intent.putExtra("BasePrice", basePrice);
			intent.putExtra("HasCount", Value1.length() > 0);
			try
			{
				intent.putExtra("Count", CommonFormats.INSTANCE.getFormatWeight().parse(Value1).doubleValue());
			}
			catch (Exception e)
			{
				intent.putExtra("Count", 0.0);
			}

			try
			{
				intent.putExtra("Bonus", CommonFormats.INSTANCE.getFormatWeight().parse(Value2).doubleValue());
			}
			catch (Exception e)
			{
				intent.putExtra("Bonus", 0.0);
			}

			try
			{
				intent.putExtra("ClientRest", CommonFormats.INSTANCE.getFormatWeight().parse(Value3).doubleValue());
			}
			catch (Exception e) {}
			
			try
			{
				intent.putExtra("ClientFacing", CommonFormats.INSTANCE.getFormatWeight().parse(Value4).doubleValue());
			}
			catch (Exception e) {}
			intent.putExtra("UnitId", unit.Id);
			intent.putExtra("Requisites", ((RequisitesWidget)findViewById(R.id.viewReq)).get());
			setResult(RESULT_OK, intent);
		}
		PlanCalculator.close();
		super.finish();
	}
}
