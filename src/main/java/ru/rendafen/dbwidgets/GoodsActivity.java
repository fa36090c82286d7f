/*
 * Lists goods from the current database, filtered by a group-or-search widget and two checkbox
 * filters, and lets the user pick one or several goods, photograph a good, browse its photos, read
 * its long description or print the list. Every filter change goes through updateList, which
 * builds SQL in createQueryText, runs it and installs a fresh GoodsAdapter that reads rows from
 * the cursor by position. The launch action ("Select", "Multiselect" or none) decides how taps and
 * the OK/Cancel bar behave. finish stores the last search text in shared preferences, and onCreate
 * restores it as a filter entry.
 */
package ru.rendafen.dbwidgets;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.ExpressionEvaluator;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.rendafen.R;
import ru.rendafen.app.CameraActivity;
import ru.rendafen.app.Formatter;
import ru.rendafen.app.GalleryActivity;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbobjects.GoodGroup;
import ru.rendafen.dbobjects.Unit;

public class GoodsActivity extends DrariLixMaterialActivity {

	
	/**
	 * When true, createQueryText keeps only goods with Rest+Acts above zero. filterColored adds a
	 * nonzero Color condition. Only the filter dialog changes them, and updateList greys the
	 * filter button while both are false.
	 */
	boolean filterPresent = false;
	boolean filterColored = false;

	/**
	 * Created anew each time a print form is picked and stays null before the first print.
	 * onActivityResult forwards to it.
	 */
	DocumentPrinter docPrinter = null;

	/**
	 * A snapshot of one row built by getItem. selected is copied from the adapter's array, so
	 * writing it here does not change the selection.
	 */
	class GoodInfo {
		public Good good;
		public double rest;
		public double price;

		public boolean selected = false;
	}

	/**
	 * Cursor columns are 0 = good ID, 1 = rest, 2 = price, in the order createQueryText selects
	 * them. The row count is fixed at construction and selected runs parallel to the rows.
	 * Observer registration is a no-op, so updateList replaces the whole adapter instead of
	 * notifying it.
	 */
	class GoodsAdapter extends BaseAdapter {

		Context context;
		Cursor cursor;
		boolean[] selected;

		boolean multiChoice = false;
		int itemsCount = 0;

		/**
		 * Row to highlight after a view intent, or -1 for none. The delayed Runnable in getView
		 * resets it.
		 */
		int selectedItemIndex = -1;

		LayoutInflater inflater = (LayoutInflater) Globals.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public GoodsAdapter(Context context, Cursor cursor) {
			this.cursor = cursor;
			this.context = context;
			// With zero rows, selected is an empty array and getView is never called.
			itemsCount = cursor.getCount();

			selected = new boolean[itemsCount];
		}

		/**
		 * The cursor is released when updateList replaces the adapter, or when the adapter is
		 * collected.
		 */
		protected void finalize() throws Throwable {
			if (this.cursor != null) {
				this.cursor.close();
			}
			super.finalize();
		};

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Moves the shared cursor, so every call repositions it, and loads the Good by id each
		 * time.
		 */
		@Override
		public GoodInfo getItem(int position) {
			GoodInfo result = new GoodInfo();
			cursor.moveToPosition(position);
			result.good = Good.Load(cursor.getString(0));
			result.rest = cursor.getDouble(1);
			
			Unit defUnit = result.good.getDefaultUnit();
			double coef = (defUnit != null) ? defUnit.Coef : 1.0;
			// A missing default unit or a zero coefficient falls back to 1 so the price is not
			// zeroed. Example: price column 10 with coefficient 12 gives 120.
			coef = (coef != 0) ? coef : 1.0;
			
			result.price = cursor.getDouble(2) * coef;

			result.selected = selected[position];
			return result;
		}

		@Override
		public long getItemId(int position) {
			// Always 0. hasStableIds is false, and the click handlers work by position, not id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			GoodInfo info = getItem(position);

			// Recycled views are reused, so every field below is rewritten on each bind.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.good_ref_item_53, null);

			final View selectedView = convertView;	// Для отложенного сброса выделения

			TextView textView = (TextView) convertView
					.findViewById(R.id.textHeader);

			textView.setText(info.good.Descr);
			
			int color = info.good.getColor();
			// Resetting the appearance restores the default colour for rows without a colour,
			// since a recycled view may still carry a previous row's colour.
			textView.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Small);
			if ( color != 0 ){
				// The stored colour has no alpha byte. OR-ing 0xFF<<24 makes it opaque, e.g.
				// 0x00FF00 becomes 0xFF00FF00.
				textView.setTextColor(color | 0xFF << 24);
			}
			
			textView = (TextView) convertView.findViewById(R.id.textRest);
			textView.setText("Нал: " + Formatter.formatGoodCount( info.rest, info.good, info.good.getDefaultUnit(), true,false,true));

			textView = (TextView) convertView.findViewById(R.id.textPrice);
			textView.setText("Цена: "
					+ Formatter.formatSum(getResources(), info.price, true, false));

			CheckBox checkMark = (CheckBox) convertView
					.findViewById(R.id.checkMark);
			checkMark.setOnCheckedChangeListener(onGoodChecked);
			// The tag is set before setChecked. The listener fired by setChecked on a recycled
			// checkbox then writes to this row's slot with the value it already holds.
			checkMark.setTag(Integer.valueOf(position));
			if (multiChoice) {
				checkMark.setVisibility(View.VISIBLE);
				checkMark.setChecked(selected[position]);
			} else {
				checkMark.setVisibility(View.GONE);
			}
			
			// The Runnable clears selectedItemIndex, so only the first bind of that row shows the
			// pressed state.
			if ( position == selectedItemIndex )	// Отложенный сброс выделения
				parent.postDelayed(
						new Runnable(){public void run(){selectedView.setPressed(true);selectedItemIndex=-1;}}
						, 200);

			return convertView;
		}

		@Override
		public int getCount() {
			return itemsCount;
		}

		CompoundButton.OnCheckedChangeListener onGoodChecked = new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Integer itemIndex = (Integer) buttonView.getTag();
				// onOKClick later reads this array through getItem.
				selected[itemIndex.intValue()] = isChecked;
			}};
		
		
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
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
	}

	/**
	 * Attached only for the "Select" action. It sends the tapped good's id under "ClientId" to the
	 * caller's ResultReceiver, then finishes even when no receiver was passed.
	 */
	AdapterView.OnItemClickListener onGoodSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GoodInfo info = (GoodInfo) parent.getItemAtPosition(position);
			Intent intent = getIntent();
			final String action = intent.getAction();
			if (action != null && action.equals("Select")) {
				if (info != null) {
					Bundle data = new Bundle();
					data.putString("ClientId", info.good.Id);
					ResultReceiver receiver = (ResultReceiver) intent
							.getParcelableExtra("ResultReceiver");
					if (receiver != null) {
						receiver.send(Activity.RESULT_OK, data);
					}
				}
			}
			finish();
		}
	};

	/**
	 * Walks every row through getItem, which loads each Good, and collects checked ids in list
	 * order. "GoodIds" is an empty array when nothing is checked.
	 */
	View.OnClickListener onOKClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			ArrayList<String> goodIds = new ArrayList<String>();
			
			ListView listView = (ListView) findViewById(R.id.listGoods);
			GoodsAdapter adapter = (GoodsAdapter) listView.getAdapter();
	 		for( int i = 0; i < adapter.getCount(); i++ ){
	 			GoodInfo info = adapter.getItem(i);
	 			if ( info.selected ){
	 				goodIds.add(info.good.Id);
	 			}
	 		}
		
	 		String[] arr = new String[goodIds.size()];
	 		Bundle data = new Bundle(); 
    		data.putStringArray("GoodIds", goodIds.toArray(arr));
    	    ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra("ResultReceiver");
    	    if (receiver != null){
    	    	receiver.send(Activity.RESULT_OK, data);
    	    }
			
			finish();
		}
		
	};

	View.OnClickListener onCancelClick = new View.OnClickListener(){
		
		@Override
		public void onClick(View view) {
			finish();
		}};
	
	/**
	 * The dialog shows the current flag values, and the history and channel boxes are disabled.
	 * dlg keeps the shown dialog so the positive button can read its checkboxes.
	 */
	View.OnClickListener onFilterClick = new View.OnClickListener(){

		Dialog dlg = null;
		
		@Override
		public void onClick(View view) {
			AlertDialogBuilder builder = new AlertDialogBuilder(GoodsActivity.this);
			LayoutInflater inflater = (LayoutInflater)Globals.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.order_filter_53, null);
			builder.setView(layout);
			
			CheckBox check = (CheckBox)layout.findViewById(R.id.checkPresent);
			check.setChecked(filterPresent);
			check = (CheckBox)layout.findViewById(R.id.checkColored);
			check.setChecked(filterColored);
			
			check = (CheckBox)layout.findViewById(R.id.checkHistory);
			check.setEnabled(false);
			check = (CheckBox)layout.findViewById(R.id.checkChannel);
			check.setEnabled(false);
			
			builder.setPositiveButton("ОК", onFilterChanged);
			dlg = builder.show();
		}

		DialogInterface.OnClickListener onFilterChanged = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Reads from the stored dlg rather than the DialogInterface argument, then reloads
				// with the new flags.
				filterPresent = ((CheckBox)dlg.findViewById(R.id.checkPresent)).isChecked();
				filterColored = ((CheckBox)dlg.findViewById(R.id.checkColored)).isChecked();
				
				updateList();
			}};
		
	};
	
	/**
	 * Fires when a group or special item is picked in the widget. The dialog handler of the same
	 * name inside onFilterClick is a separate field.
	 */
	OnSelectedListener onFilterChanged = new OnSelectedListener () {

		@Override
		public void onSelected(View view) {
			updateList();
		}
	};
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_53);

		((GoodGroupWidget) findViewById(R.id.widgetFilter)).setOnSelectedListener(onFilterChanged);

		ListView listView = (ListView) findViewById(R.id.listGoods);
		registerForContextMenu(listView);
		
		// Фильтр
		findViewById(R.id.buttonFilter).setOnClickListener(onFilterClick);
		
		GoodGroupWidget filter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
		
		// Mode 0 opens the "GoodsActivity" preferences privately. A non-empty saved search becomes
		// the first special item, ahead of the fixed "Показать все" entry; otherwise only that
		// entry is offered.
		SharedPreferences prefs = Globals.context.getSharedPreferences("GoodsActivity", 0);

		String savedSearch = prefs.getString("LastSearch", "");
		if ( savedSearch.length() > 0 )
			filter.setSpecialItems(new String[]{savedSearch, "Показать все"});
		else
			filter.setSpecialItems(new String[]{"Показать все"});

		// Starts the system search aimed at this activity. The query comes back through
		// onNewIntent as ACTION_SEARCH, the same path as the "Поиск" menu item.
		findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchManager.startSearch(null, false, GoodsActivity.this.getComponentName(), null, false);
				}
		});
		
		Intent intent = getIntent();
		final String action = intent.getAction();
		// With no action, no item click listener is set, so tapping a row does nothing.
		if (action != null) {
			if (action.equals("Select")) {
				listView.setOnItemClickListener(onGoodSelected);
			} else
				if ( action.equals("Multiselect") ){
					// showButtons
					View bar = findViewById(R.id.layoutButtons);
					// The button bar's height is switched to WRAP_CONTENT so it takes the size of
					// its buttons.
					ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					
					Button button = (Button) findViewById(R.id.buttonCancel);
					button.setOnClickListener(onCancelClick);
					
					button = (Button) findViewById(R.id.buttonOK);
					button.setOnClickListener(onOKClick);
				}
		}

		// Runs after the special items are set, because createQueryText reads the widget's current
		// value.
		updateList();
		setTitle(getResources().getText(
				ru.drarilix.print.R.string.app_name_main)
				+ " - Товары");
	}

	public void finish() {

		GoodGroupWidget filter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
		String[] specials = filter.getSpecialItems();
		
		// Saves only when a search entry sits beside the show-all entry. Example: {"milk",
		// "Показать все"} stores "milk"; {"Показать все"} leaves the stored value as it was. The
		// empty put is overwritten by the second put in the same editor.
		if ( specials != null && specials.length > 1 ){
			SharedPreferences prefs = Globals.context.getSharedPreferences("GoodsActivity", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LastSearch", "");
			editor.putString("LastSearch", specials[0]);
			editor.commit();
		}		
		
		super.finish();
	};
	
	
	protected void onNewIntent(Intent intent) {

	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Strips every character except word characters and spaces, e.g. "a-b 'c'" becomes "ab
			// c". The result becomes the active search entry.
			String query = intent.getStringExtra(SearchManager.QUERY);
			
			// Удаляем все символы, кроме букв, цифр и пробелов
			String sqlquery = query.replaceAll("[^\\w\\ ]", "");
			
			// Обновляем фильтр
			GoodGroupWidget filter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
			filter.setSpecialItems(new String[]{sqlquery, "Показать все"});
			filter.set(sqlquery); 	// Делает активным пункт поиска
			
			updateList();
	    }
		else if ( Intent.ACTION_VIEW.equals(intent.getAction())){
			// The intent's data string is used directly as a good id.
			String goodId = intent.getDataString();
			if ( goodId == null ) return;
			
			Good good = Good.Load(goodId);
			// Filters by the good's group, reloads, then scans rows linearly with equals to find
			// the good.
			GoodGroup group = good.getGroup();

			// Обновляем фильтр
			GoodGroupWidget filter = (GoodGroupWidget) findViewById(R.id.widgetFilter);
			filter.set(group);
			updateList();

			ListView listView = (ListView)findViewById(R.id.listGoods);
			GoodsAdapter adapter = (GoodsAdapter)listView.getAdapter();
			int itemIndex = -1;
			for ( int i = 0; i < adapter.getCount(); i++ ){
				GoodInfo info = adapter.getItem(i);
				if ( info.good.equals(good) ){
					itemIndex = i;
					break;
				}
			}
			// On a match, the list scrolls there and the row gets the delayed pressed highlight
			// from getView.
			if ( itemIndex >= 0 ){
				listView.setSelection(itemIndex);
				adapter.selectedItemIndex = itemIndex;
			}
			else {
				// Если элемент не найден в списке
				// Устанавливаем фильтр по наименованию
				// Обновляем фильтр
				String sqlquery = good.Descr;
				GoodGroupWidget filterGroup = (GoodGroupWidget) findViewById(R.id.widgetFilter);
				filterGroup.setSpecialItems(new String[]{sqlquery, "Показать все"});
				filterGroup.set(sqlquery); 	// Делает активным пункт с наименованием
				updateList();							
			}
		}
	    
		super.onNewIntent(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// onContextItemSelected dispatches by these exact titles, so a rename must change both
		// places.
		menu.add("Сделать фото");
		menu.add("Смотреть фото");
		menu.add("Описание");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ListView listView = (ListView) findViewById(R.id.listGoods);
		GoodInfo goodInfo = (GoodInfo) listView.getAdapter().getItem(info.position);

		if (item.getTitle().equals("Сделать фото")) {
			// The description loses underscores and characters other than word characters and
			// whitespace, so underscores only separate the parts. Example: Descr "Tea_Green!" with
			// id 42 gives "Товары/TeaGreen_<DATE_TIME>_42.jpg". The "_42.jpg" ending is what
			// "Смотреть фото" matches.
			String filePathPattern = "Товары/"
					+ goodInfo.good.Descr.replaceAll("_|[^\\w\\s]", "")
					+ "_<DATE_TIME>_" + goodInfo.good.Id + ".jpg";

			Intent intent = new Intent();
			intent.setClass(this, CameraActivity.class);
			intent.putExtra("FilePathPattern", filePathPattern);
			intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables
					.get("Goods").Id);
			intent.putExtra("ObjectId", goodInfo.good.Id);
			startActivity(intent);
		} else if (item.getTitle().equals("Смотреть фото")) {

			try {
				// Photos are matched by this id suffix alone, whatever comes before it.
				String postfix = "_" + goodInfo.good.Id + ".jpg";
				File dir = new File(Globals.CurrentDatabase.getPhotoDir(this) + "/Товары");
				dir.mkdirs();

				ArrayList<String> photoList = new ArrayList<String>();

				String[] files = dir.list();
				for (int i = 0; i < files.length; i++) {
					String filename = files[i];
					if (filename.endsWith(postfix)) {
						photoList.add(dir.getPath() + "/" + filename);
					}
				}

				// Добавляем картинку товара, если она имеется на устройстве
				dir = new File( Globals.CurrentDatabase.getPhotoDir(this) + "/ТоварыПросмотр");
				dir.mkdirs();

				String pictureName = goodInfo.good.getPicture();
				// Example: "img01.png" becomes "img01". An empty picture name skips the lookup.
				int dotIndex = pictureName.lastIndexOf('.');
				if ( dotIndex != -1 )
					pictureName = pictureName.substring(0, dotIndex);
				
				if ( pictureName.length() > 0 ){
					FileFilter filter = new PictureFileFilter( pictureName );
					File[] filteredFiles = dir.listFiles(filter);
					if ( filteredFiles.length > 0 )
						photoList.add(filteredFiles[0].getPath());
				}
				
				
				Intent intent = new Intent();

				intent.setClass(this, GalleryActivity.class);
				intent.putExtra(
						"FilePaths",
						photoList
								.toArray(new String[photoList.size()]));
				startActivity(intent);
			} catch (Exception error) {
				// Any failure while gathering files or launching the gallery is logged and shown
				// to the user.
				Log.logError(error);
				Log.alertError(this, error);
			}

		} else if (item.getTitle().equals("Описание")) {
			AlertDialogBuilder dlgb = new AlertDialogBuilder(this);
			// Occurrences of the character '\017' in the long description are turned into line
			// breaks.
			dlgb.setMessage(goodInfo.good.getLongDescr().replace('\017', '\n'));
			dlgb.show();
		}

		return super.onContextItemSelected(item);
	}
	
	// Создание текста запроса списка товаров с учётом фильтров
	String createQueryText(){
		// Whatever the widget holds is checked below: a String is a search or the show-all entry,
		// a GoodGroup is a group, and anything else adds no condition.
		Object filter = ((GoodGroupWidget) findViewById(R.id.widgetFilter)).get();
		
		// COALESCE gives 0 when neither join finds a price row. The column order must match
		// GoodsAdapter.getItem and Printable.
		String query = "SELECT ID,Rest+Acts, COALESCE(PricesSel.Price,PricesDef.Price,0) FROM Goods"
			+ "   LEFT OUTER JOIN Prices AS PricesSel ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='"+Globals.CurrentDatabase.getDefaultPriceType()+"'))"
			+ "   LEFT OUTER JOIN Prices AS PricesDef ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='"+Globals.CurrentDatabase.getDefaultPriceType()+"')) <WHERE>"
			+ " ORDER BY Sort";

		// Starts with the stock condition and replaces it with a bare "1=1" when filterPresent is
		// off, so each later clause can begin with AND.
		String where = "WHERE 1=1 AND Goods.Rest+Goods.Acts>0 ";
		if ( !(filterPresent) )
			where = "WHERE 1=1";
		
		if ( filterColored )
			where += " AND Goods.Color<>0 ";
		
		if(filter instanceof String){
			if ( !filter.equals("Показать все") ){
				// Quotes are doubled, spaces become wildcards and the text is lowercased. Example:
				// "Green Tea" becomes "%green%tea%", matched against Goods.Extra.
				String name = '%' + filter.toString().replace("'", "''").replace(" ", "%").toLowerCase() + '%';
				where += " AND Goods.Extra LIKE '" + name + "'";
			}
		}
		else if(filter instanceof GoodGroup){
			where += " AND PARENT='"+((GoodGroup) filter).Id + "'";
		}
		query = query.replace("<WHERE>", where);
		return query;
	}
	
	/**
	 * Each call runs a new query. The old adapter's cursor is closed only after the list holds the
	 * new adapter, so the list never points at a closed cursor.
	 */
	void updateList() {
		ListView listView = (ListView) findViewById(R.id.listGoods);

		String query = createQueryText();
		
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, null);
		
		GoodsAdapter adapter = new GoodsAdapter(this, cursor);

		Intent intent = getIntent();
		final String action = intent.getAction();
		if (action != null && action.equals("Multiselect")) {
			adapter.multiChoice = true;
		}		
		
		Object oldAdapter = listView.getAdapter();
		listView.setAdapter(adapter);
		if ( oldAdapter instanceof GoodsAdapter && ((GoodsAdapter) oldAdapter).cursor != null )
			((GoodsAdapter) oldAdapter).cursor.close();
		
		ImageButton filterButton = (ImageButton)findViewById(R.id.buttonFilter);
		if ( filterColored || filterPresent ){
			filterButton.clearColorFilter();
		}
		else {
			// Each output colour channel becomes 0.3·(R+G+B) while alpha is kept, which greys the
			// icon. Example: pixel (200,100,50) becomes 105 in all three channels.
			ColorMatrix matrix = new ColorMatrix();
			float mul = 0.3f;
			matrix.set(new float[]{
					  mul, mul, mul, 0, 0
					, mul, mul, mul, 0, 0
					, mul, mul, mul, 0, 0
					,   0,   0,   0, 1, 0 });
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
			filterButton.setColorFilter(colorFilter);						
		}
	}
	
	// ====================================================================
	// DocumentPrinter.onExternalAppFinished()
	// ====================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwarded for every request code whenever a printer exists.
		if ( docPrinter != null )
			docPrinter.onExternalAppFinished();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item = menu.add("Поиск");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchManager.startSearch(null, false, GoodsActivity.this.getComponentName(), null, false);
				return false;
			}});
		
		
		item = menu.add("Печать");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final ArrayList<String> listFormNames = new ArrayList<String>();

				// Lists the names of forms whose ObjectId is 4, in query order. The chosen index
				// maps back to this list.
				Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT DESCR FROM PrnForms WHERE ObjectId=4", null);
				while(cursor.moveToNext()){
					listFormNames.add(cursor.getString(0));
				}
				cursor.close();
				
				AlertDialogBuilder builder = new AlertDialogBuilder(GoodsActivity.this);
				builder.setItems(listFormNames.toArray(new String[listFormNames.size()]),
						new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// Printable runs createQueryText when constructed, so the printout
								// follows the filters active at the moment a form is picked.
								Printable printable = new Printable();
								docPrinter = new DocumentPrinter(GoodsActivity.this, contextBase, printable);
								
								String docFormName = listFormNames.get(which);
								// Quotes in the name are doubled, and the first matching Body is
								// used. When there is no body, print is not called.
								Cursor formCursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Body FROM PrnForms WHERE ObjectId=4 AND DESCR='"+String.valueOf(docFormName).replace("'", "''")+"' LIMIT 1", null);
								String docFormText = null;
								if( formCursor.moveToNext() ){
									docFormText = formCursor.getString(0);
								}
								formCursor.close();
								
								if ( docFormText != null ){
									try {
										docPrinter.print("Товары", docFormText);
									} catch (MessageException e) {
										// After a MessageException, the printer is interrupted and
										// the error is traced, logged and shown.
										if(docPrinter!=null)
											docPrinter.interrupt();
										Log.trace(e);
										Log.logError(e);
										Log.alertError(GoodsActivity.this, e);
									}
								}
								
							}});
				builder.show();
				return false;
			}});
		
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Owns a separate cursor from the same query, closed in onComplete. Rows are read by position
	 * in setDocRowVariables.
	 */
	class Printable implements PrintableDocument {

		Cursor c;
		
		public Printable(){
			String query = createQueryText();
			c = Globals.CurrentDatabase.Database.rawQuery(query, null);
		}
		
		@Override
		public void onStartDocument(ExpressionEvaluator eval, String result) {
		}

		@Override
		public void onComplete() {
			if ( c != null )
				c.close();
		}

		@Override
		public void onStartPage(int pageNumber, ExpressionEvaluator eval) {
		}

		@Override
		public int getRowCount() {
			return c.getCount();
		}

		@Override
		public void setDocHeaderVariables(ExpressionEvaluator eval) {
		}

		@Override
		public void setDocFooterVariables(ExpressionEvaluator eval) {
		}

		@Override
		public void setPageHeaderVariables(ExpressionEvaluator eval) {
		}

		@Override
		public void setPageFooterVariables(ExpressionEvaluator eval) {
		}

		@Override
		public void setDocRowVariables(int position, ExpressionEvaluator eval) {
			c.moveToPosition(position);
			Good good = Good.Load(c.getString(0));
			Unit baseUnit = good.getBaseUnit();
			Unit defaultUnit = good.getDefaultUnit();
			
			eval.setVariable("Good", "Descr", good.Descr);
			// Unlike getItem, Price here is the raw column, not scaled by the default unit
			// coefficient. Rest is given both raw and formatted.
			eval.setVariable("Good", "Rest", c.getDouble(1));
			eval.setVariable("Good", "RestDefBase", Formatter.formatGoodCount(c.getDouble(1),good,defaultUnit,false,false,true));
			eval.setVariable("Good", "Price", c.getDouble(2));
			// A missing unit yields an empty name and a coefficient of 1.0.
			eval.setVariable("Good", "BaseUnit", (baseUnit!=null)?baseUnit.Descr:"");
			eval.setVariable("Good", "DefaultUnit", (defaultUnit!=null)?defaultUnit.Descr:"");
			eval.setVariable("Good", "BaseUnit.Coef", (baseUnit!=null)?baseUnit.Coef:1.0);
			eval.setVariable("Good", "DefaultUnitCoef", (defaultUnit!=null)?defaultUnit.Coef:1.0);
		}
	}
	
	/**
	 * Accepts a file when its name up to the last dot equals the picture name exactly, and rejects
	 * names without a dot. Example: for "img01", "img01.jpg" passes, but "img01.v2.jpg" compares
	 * "img01.v2" and fails.
	 */
	public static class PictureFileFilter implements FileFilter{

		String picture = null;
		
		public PictureFileFilter( String pictureName ){
			picture = pictureName;	
		}

		@Override
		public boolean accept(File pathname) {
			String fileName = pathname.getName();
			int dotIndex = fileName.lastIndexOf('.');
			if ( dotIndex  == -1 )
				return false;

			return fileName.substring(0, dotIndex).equals(picture);
		}
	}
	
	
}
