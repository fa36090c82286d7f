/*
 * Screen for editing one order line. It reads the good, unit, count, bonus, price, client stock
 * figures and plan formula from the launching intent and fills the widgets, then packs the edited
 * values into a result intent when it finishes. basePrice is kept per base unit: the shown price
 * is basePrice times the selected unit's Coef, and edits to the price field divide back by Coef.
 * Count and bonus edits recolour the stock line, client rest edits recompute the plan, and unit or
 * price type changes refresh both. Edit fields take input through the on-screen
 * DecimalKeyboardWidget, which is told which field has focus.
 */
package ru.rendafen.documents;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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
import ru.drarilix.common.MoneyUtils;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.DecimalKeyboardWidget;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.rendafen.R;
import ru.rendafen.app.Formatter;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.PriceType;
import ru.rendafen.dbobjects.Unit;
import ru.rendafen.dbwidgets.PhotosWidget;
import ru.rendafen.dbwidgets.PriceTypeWidget;
import ru.rendafen.dbwidgets.RequisitesWidget;
import ru.rendafen.dbwidgets.UnitWidget;

public class OrderItemActivity extends DrariLixMaterialActivity {

	double basePrice = 0; //Базовая цена за базовую единицу
	/**
	 * Plan formula from the "Plan" extra; when null, updateInfo clears the plan text and stops.
	 */
	String planExpr = "";
	public Good Good_2;
	public Unit Unit_2;
	/**
	 * When true, finish returns RESULT_CANCELED instead of the edited values.
	 */
	boolean cancelPressed = false;
	/**
	 * From the "Editable" extra, default true. False disables the count, bonus, client, unit and
	 * requisites widgets, and finish then returns RESULT_CANCELED without reading any field.
	 */
	boolean editable;

	/**
	 * Evaluates planExpr with Rest bound to the client rest field; finish closes it on both of its
	 * paths.
	 */
	ExpressionEvaluator PlanCalculator = new ExpressionEvaluator(this);
	
	/**
	 * When false, the stock line shows only the unit factor and updateRestColor returns before
	 * recolouring.
	 */
	boolean useRest = true;
	/**
	 * Warehouse stock in base units, compared against (count + bonus) * Coef in updateRestColor.
	 */
	double Rest = 0;
	
	//менеджер реквизитов
	public String requisites = "";

	/**
	 * On-screen keyboard; the focus listeners hand it the focused EditText, or null, so its keys
	 * edit that field.
	 */
	DecimalKeyboardWidget keybMain = null ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_item_53);
		keybMain = ((DecimalKeyboardWidget)findViewById(R.id.keybMain));
		Intent intent = getIntent();
		// Every later step reads Good_2's fields, so the good must load from the GoodId extra.
		Good_2 = Good.Load(intent.getStringExtra("GoodId"));
		Log.logUserAction("Редактирование товара " +Good_2.Descr);
		// The unit is looked up for this good by the UnitId extra.
		Unit_2 = Unit.Load(Good_2.Id, intent.getStringExtra("UnitId"));
		double count = intent.getDoubleExtra("Count", 0);
		// Bonus, ClientRest and ClientFacing stay null when their extra is absent, so the matching
		// field is left blank rather than showing 0.
		Double bonus = intent.hasExtra("Bonus")?new Double(intent.getDoubleExtra("Bonus",0)):null;
		Double clientRest = intent.hasExtra("ClientRest")?new Double(intent.getDoubleExtra("ClientRest",0)):null;
		boolean useClientRestFacing = intent.getBooleanExtra("UseClientRestFacing", true);
		if (!useClientRestFacing) {
			findViewById(R.id.rowClientRestFacing).setVisibility(View.GONE);
		}
		boolean useHistoryPlan = intent.getBooleanExtra("UseHistoryPlan", true);
		if (!useHistoryPlan) {
			findViewById(R.id.rowHistoryPlan).setVisibility(View.GONE);
		}		
		useRest = intent.getBooleanExtra("UseRest", true);
		if (!useRest) {
			TextView textRest1 = (TextView)findViewById(R.id.textRest1);
			textRest1.setText("");
		}		
		boolean useBonus = intent.getBooleanExtra("UseBonus", true);
		if (!useBonus){
			findViewById(R.id.EditBonus).setVisibility(View.GONE);
			findViewById(R.id.TextBonus).setVisibility(View.GONE);
		}
		Double clientFacing = intent.hasExtra("ClientFacing")?new Double(intent.getDoubleExtra("ClientFacing",0)):null;
		if(intent.hasExtra("Requisites")){
			requisites = intent.getStringExtra("Requisites");
		}		
		// Price per base unit; updateEditPrice multiplies it by the unit Coef for display.
		basePrice = intent.getDoubleExtra("BasePrice",0);
		planExpr = intent.getStringExtra("Plan");
		editable = intent.getBooleanExtra("Editable", true);
		boolean priceEditable = intent.getBooleanExtra("PriceEditable", true);
		
		
		UnitWidget unitWidget = (UnitWidget)findViewById(R.id.WidgetUnit);
		unitWidget.set(Unit_2);
		unitWidget.setOnSelectedListener(OnUnitChanged);
		unitWidget.setEnabled(editable);
		
		((TextView)findViewById(R.id.TextGoodName)).setText(Good_2.getFullName());
		
		((TextView)findViewById(R.id.textHistory)).setText(Html.fromHtml(intent.getStringExtra("History")==null?"":intent.getStringExtra("History")));
		
		TextView editPrice = (TextView)findViewById(R.id.editPrice);
		editPrice.setEnabled(priceEditable);
		editPrice.setFocusable(priceEditable);
		// Filled before the text listener is attached, so this first fill does not run
		// onPriceChanged.
		updateEditPrice();
		editPrice.setOnFocusChangeListener(onPriceFocusChanged);
		editPrice.addTextChangedListener(onPriceChanged);
		// The touch listener and noVKeybListener together keep the system keyboard away, so input
		// comes through keybMain.
		editPrice.setOnTouchListener(onKeybDisabledCtrlTouch);
		editPrice.setKeyListener(noVKeybListener);
		
		PriceTypeWidget widgetPriceType = (PriceTypeWidget)findViewById(R.id.widgetPriceType);
		widgetPriceType.set(PriceType.Load(intent.getStringExtra("PriceTypeId")));
		//Виджет типа цен отключаем если отключено редактирование цены
		widgetPriceType.setEnabled(priceEditable);
		widgetPriceType.setFocusable(priceEditable);
		widgetPriceType.setOnSelectedListener(onPriceTypeChanged);
		
		EditText editCount = (EditText)findViewById(R.id.EditCount);
		// A zero count is left blank unless ShowZeroCount is set, so the user types into an empty
		// field.
		if (intent.getBooleanExtra("ShowZeroCount", false) || (count != 0)) {
			editCount.setText(Formatter.formatDoubleTrimZeros(count));
		}
		// Goods without fractional quantities get integer-only input; bonus and the client fields
		// below follow the same rule.
		if (Good_2.getFract()) {
			editCount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else {
			editCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editCount.setEnabled(editable);
		editCount.setFocusable(editable);
		editCount.addTextChangedListener(onCountChanged);
		editCount.setOnTouchListener(onKeybDisabledCtrlTouch);
		editCount.setKeyListener(noVKeybListener);
		editCount.setOnFocusChangeListener(onEditFocusChanged);
		// Focus goes to the count only when it can be edited.
		if (editable) {
			editCount.requestFocus();
		}

		EditText editBonus = (EditText)findViewById(R.id.EditBonus);
		if ((bonus != null) && (bonus.doubleValue() != 0)) {
			editBonus.setText(Formatter.formatDoubleTrimZeros(bonus.doubleValue()));
		}
		if (Good_2.getFract()) {
			editBonus.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else {
			editBonus.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editBonus.setEnabled(editable);
		editBonus.setFocusable(editable);
		// Bonus shares onCountChanged because the stock check uses count plus bonus.
		editBonus.addTextChangedListener(onCountChanged);
		editBonus.setOnTouchListener(onKeybDisabledCtrlTouch);
		editBonus.setKeyListener(noVKeybListener);
		editBonus.setOnFocusChangeListener(onEditFocusChanged);
		
		
		EditText editClientRest = (EditText)findViewById(R.id.EditClientRest);
		if (clientRest != null) {
			editClientRest.setText(Formatter.formatDoubleTrimZeros(clientRest));
		}
		if (Good_2.getFract()) {
			editClientRest.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else {
			editClientRest.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editClientRest.setEnabled(editable);
		editClientRest.setFocusable(editable);
		// Client rest feeds the plan formula, so its edits rerun updateInfo.
		editClientRest.addTextChangedListener(onClientRestChanged);
		editClientRest.setOnTouchListener(onKeybDisabledCtrlTouch);
		editClientRest.setKeyListener(noVKeybListener);
		editClientRest.setOnFocusChangeListener(onEditFocusChanged);

		EditText editClientFacing = (EditText)findViewById(R.id.EditClientFacing);
		if (clientFacing != null) {
			editClientFacing.setText(Formatter.formatDoubleTrimZeros(clientFacing));
		}
		if (Good_2.getFract()) {
			editClientFacing.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else {
			editClientFacing.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editClientFacing.setEnabled(editable);
		editClientFacing.setFocusable(editable);
		// Client facing has no text watcher: it affects neither the stock colour nor the plan.
		editClientFacing.setOnTouchListener(onKeybDisabledCtrlTouch);
		editClientFacing.setKeyListener(noVKeybListener);
		editClientFacing.setOnFocusChangeListener(onEditFocusChanged);
		
		
		TextView TextLongDescr = (TextView)findViewById(R.id.textLongDescr);
		TextLongDescr.setText(Good_2.getLongDescr().replace((char)0x0F, '\n'));
		
		RequisitesWidget viewRequisites = (RequisitesWidget)findViewById(R.id.viewReq);
		// -1 when the intent carries no TableId.
		viewRequisites.tableID = intent.getIntExtra("TableId", -1);
		viewRequisites.setEnabled(editable);
		
		try {
			// Binds the widget to the public field requisites by reflection. getField finds only
			// public fields, so renaming or hiding that field lands in the catch, which only logs.
			viewRequisites.Bind(this, this.getClass().getField("requisites"));
			viewRequisites.linkedObject = this;
		} catch (Exception e) {
			Log.logError(e);
		}
		((PhotosWidget)findViewById(R.id.widgetPhotos)).setObject(4, Good_2, "");
		
		// Rest must be set before updateRestColor, which compares against it.
		Rest = intent.getDoubleExtra("Rest", 0);
		updateRestColor();
		updateInfo();
		showGoodMessages();
	}

    /** Обновляем фото при возврате на экран */
    @Override
    protected void onResume(){
        super.onResume();
        ((PhotosWidget)findViewById(R.id.widgetPhotos)).updatePhotos();
    }
	
	void showGoodMessages() {
		String sql = "SELECT Author, Body FROM Messages WHERE TableID=4 AND ObjectID=?";
        // Opens one alert per message stored for this good, in cursor order; the cursor is closed
        // after the loop.
        Cursor rs = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] { String.valueOf(Good_2.Id) });
        while(rs.moveToNext()){
        	AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        	dialogBuilder.setTitle("Сообщение от " + rs.getString(0));
        	dialogBuilder.setMessage(rs.getString(1));
        	dialogBuilder.show();
        }
        rs.close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only calls super; extras of a new intent are not applied to the screen.
		super.onNewIntent(intent);
	}
	
	
	//Кейлисенер, подавляющий ввод с клавиатуры в Edit-ы; по Back закрывает окно
	KeyListener noVKeybListener = new KeyListener() {
		
		public boolean onKeyOther(View view, Editable text, KeyEvent event) {
			// Returning true consumes every key, so hardware typing never reaches the edit fields.
			return true;
		}
		
		public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
			return true;
		}
		
		public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
            // Back is consumed too, so it must finish the activity here; on an editable screen
            // finish then returns the edited values with RESULT_OK.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                OrderItemActivity.this.finish();
            }
			return true;
		}
		
		public void clearMetaKeyState(View view, Editable content, int states) {
		}
		
		// Input type 0 marks the field as taking no text input, which keeps the soft keyboard from
		// opening.
		public int getInputType() {
			return 0;
		}
		
	};	

	//Тригер на нажатие ктрла. Нужен чтобы Request focus на эдитбоксы при неактивном виджете.
	//Также нужно чтоб при нажатии на edit вновь отображался курсор после ухода фокуса.
	View.OnTouchListener onKeybDisabledCtrlTouch = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			// The touch is swallowed by returning true, so focus and the cursor are restored by
			// hand. The cast needs every view using this listener to be an EditText.
			v.requestFocus();
			((EditText)v).setCursorVisible(true);
			return true;
		}
	};
	
	//фокус перешёл на какой-то ввод
	View.OnFocusChangeListener onEditFocusChanged = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// null tells the keyboard that no field is active.
			keybMain.onEditFocused(hasFocus?((EditText)v):null);
		}
	};
	
	//Счётчик изменён
	TextWatcher onCountChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateRestColor();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	//Цена изменена
	TextWatcher onPriceChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable editable) {
			// Converts the price typed for the current unit back to a per-base-unit price: 120
			// typed with Coef 12 gives basePrice 10, then roundMoney rounds it. Text that fails to
			// parse leaves basePrice unchanged.
			UnitWidget unitWidget = (UnitWidget)findViewById(R.id.WidgetUnit);
			try {
				String s = editable.toString().replaceAll("", "");
				double d = CommonFormats.INSTANCE.getFormatSum().parse(s).doubleValue();
				basePrice = d / unitWidget.get().Coef;
				basePrice = MoneyUtils.Companion.roundMoney(basePrice);
			} catch (Exception e) {
			}
		}
	};
	
	//Фокус цены изменился
	View.OnFocusChangeListener onPriceFocusChanged = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			keybMain.onEditFocused(hasFocus?((EditText)v):null);
			// On leaving the field the text is rewritten from basePrice as a formatted price; that
			// rewrite fires onPriceChanged again, which reparses it.
			if (!hasFocus) {
				updateEditPrice();
			}
		}
	};
	
	//Остаток у клиента изменён
	TextWatcher onClientRestChanged = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateInfo();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void afterTextChanged(Editable editable) {
		}
	};
	
	//Изменилась единица измерения
	OnSelectedListener OnUnitChanged = new OnSelectedListener() {
		
		@Override
		public void onSelected(View v) {
			UnitWidget unitWidget = (UnitWidget)findViewById(R.id.WidgetUnit);
			// Unit_2 must change first, since the three refreshes read it. basePrice stays as it
			// is, so the shown price scales with the new Coef.
			Unit_2 = unitWidget.get(); 
			updateEditPrice();
			updateRestColor();
			updateInfo();
		}
	};

	//Изменился тип цены
	OnSelectedListener onPriceTypeChanged = new OnSelectedListener() {
		
		@Override
		public void onSelected(View v) {
			PriceType pt = ((PriceTypeWidget)OrderItemActivity.this.findViewById(R.id.widgetPriceType)).get();
			// Resets basePrice from the good's price for the chosen type, discarding any manual
			// price edit.
			basePrice = Good_2.getPrice(pt.Id);
			updateEditPrice();
			updateInfo();
		}
	};
	

	//Обновление цены с учётом единиц измерения
	void updateEditPrice() {
		UnitWidget unitWidget = (UnitWidget)findViewById(R.id.WidgetUnit);
		TextView editPrice = (TextView)findViewById(R.id.editPrice);			
		// Example: basePrice 10 with Coef 12 shows 120.
		double e = basePrice * unitWidget.get().Coef;
		String formatted = Formatter.formatSum(getResources(), e, true, false);
		editPrice.setText(formatted);
	}
	
	//Подбор цвета остатка
	void updateRestColor() {
		// The stock text is rewritten on every call; both labels are recoloured only when useRest.
		TextView textRest1 = (TextView)findViewById(R.id.textRest1);
		TextView textRest2 = (TextView)findViewById(R.id.textRest2);
		//есть остаток
		if (useRest) {
			//только если есть остаток пытаемся выводить его в виде округлённых нижнее целое если Fract=false
			textRest2.setText(Formatter.formatGoodCount(Rest, Good_2, Unit_2, true, false, true) + "" + Formatter.formatDoubleTrimZeros(Unit_2.Coef) + ")");
		} else {
			//если не используется расчёт остатка то только текущая единица измерения
			textRest2.setText("" + Formatter.formatDoubleTrimZeros(Unit_2.Coef) + ")");
		}	
			
		//Ничего не делаем если остаток не показывается
		if(!useRest)
			return;
		
		EditText editCount = (EditText)findViewById(R.id.EditCount);
		EditText editBonus = (EditText)findViewById(R.id.EditBonus);
		// Count and bonus stay 0 when their field is empty or does not parse.
		double count = 0;
		try {
			//Пытаемся получить количество
			String s = editCount.getText().toString().replaceAll("", "");
			count = CommonFormats.INSTANCE.getFormatSum().parse(s).doubleValue();
		} catch (Exception e) {
		}
		//Пытаемся получить бонус
		double bonus = 0;
		try {
			String s = editBonus.getText().toString().replaceAll("", "");
			bonus = CommonFormats.INSTANCE.getFormatSum().parse(s).doubleValue();
		} catch (Exception e) {
		}
		//Расчитываем количество с учётом единиц измерения и подбираем цвет
		int color;
		// Count and bonus are in the selected unit, so they are scaled by Coef to compare with
		// Rest in base units: count 3, bonus 1 and Coef 12 give 48, shown red when Rest is below
		// 48.
		if ((count + bonus) * Unit_2.Coef > Rest) {
			color = Color.RED;
		} else {
			// Otherwise the theme's foreground colour is used, matching normal text.
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
			color = typedValue.data;
		}
		textRest1.setTextColor(color);
		textRest2.setTextColor(color);
	}
		
	
	
	
	//Расчёт и показ планового объёма
	void updateInfo() {
		TextView textPlan = (TextView)findViewById(R.id.textPlan);
		// Cleared first so an old plan is not left on screen when evaluation fails.
		textPlan.setText("");
		if(planExpr == null)
			return;
		EditText editClientRest = (EditText)findViewById(R.id.EditClientRest);
		double rest = 0;
		boolean error = false;
		
		try {
			String s = editClientRest.getText().toString().replaceAll("", "");
			rest = CommonFormats.INSTANCE.getFormatSum().parse(s).doubleValue();
		} catch (Exception e) {
			if(planExpr.contains(""))  {
				error = true;
				textPlan.setText("Остаток ?");
			}
		}
		if(!error) {
			// Exposes the client rest to the formula as the variable Rest.
			PlanCalculator.setVariable("Rest", "", rest);
			try {
				if (planExpr!= null && planExpr.length()>0) {
					String res = PlanCalculator.evaluate(planExpr);
					// The result comes back as text in the server number format. Negative plans
					// become 0, and for whole-unit goods the value is rounded to the nearest
					// whole, so 2.6 shows as 3; any exception leaves the plan text empty.
					double plan = Math.max(0, CommonFormats.INSTANCE.getFormatDoubleToServer().parse(res).doubleValue());
					double roundedPlan = Good_2.getFract()?plan:Math.round(plan);
					textPlan.setText(Formatter.formatGoodCount(roundedPlan, Good_2, Unit_2, false, false, true) + " " + Unit_2.Descr);
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void finish() {
		// A read-only screen never returns values.
		if (!editable) {
			setResult(RESULT_CANCELED);
			PlanCalculator.close();
			super.finish();
			return;
		}
		
		if (cancelPressed) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			String qty = ((EditText)findViewById(R.id.EditCount)).getText().toString().replaceAll("", "");
			String bonus = ((EditText)findViewById(R.id.EditBonus)).getText().toString().replaceAll("", "");
			String clientRest = ((EditText)findViewById(R.id.EditClientRest)).getText().toString().replaceAll("", "");
			String clientFacing = ((EditText)findViewById(R.id.EditClientFacing)).getText().toString().replaceAll("", "");
			result.putExtra("BasePrice", basePrice);
			// HasCount tells an empty field from an entered 0; Count and Bonus fall back to 0.0
			// when unparsable.
			result.putExtra("HasCount", (qty.length() > 0));
			try {
				result.putExtra("Count", CommonFormats.INSTANCE.getFormatWeight().parse(qty).doubleValue());
			} catch (Exception e) {
				result.putExtra("Count", 0.0);
			}
			try {
				result.putExtra("Bonus", CommonFormats.INSTANCE.getFormatWeight().parse(bonus).doubleValue());
			} catch (Exception e) {
				result.putExtra("Bonus", 0.0);
			}
			try {
				// ClientRest and ClientFacing are left out of the result when their text does not
				// parse, so those extras are absent rather than 0.
				result.putExtra("ClientRest", CommonFormats.INSTANCE.getFormatWeight().parse(clientRest).doubleValue());
			} catch (Exception e) {
			}
			try {
				result.putExtra("ClientFacing", CommonFormats.INSTANCE.getFormatWeight().parse(clientFacing).doubleValue());
			} catch (Exception e) {
			}
			// The unit chosen on screen is returned, so the caller receives count and bonus in
			// that unit.
			result.putExtra("UnitId", Unit_2.Id);
			result.putExtra("Requisites", ((RequisitesWidget)findViewById(R.id.viewReq)).get());
			setResult(RESULT_OK, result);
		}
		PlanCalculator.close();
		
		super.finish();
	}
	
	
}
