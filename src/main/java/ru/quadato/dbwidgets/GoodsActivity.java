package ru.quadato.dbwidgets;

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
import ru.quadato.R;
import ru.quadato.app.CameraActivity;
import ru.quadato.app.Formatter;
import ru.quadato.app.GalleryActivity;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.GoodGroup;
import ru.quadato.dbobjects.Unit;

public class GoodsActivity extends DrariLixMaterialActivity {
	
	boolean filterPresent = false;
	boolean filterColored = false;
	DocumentPrinter docPrinter = null;
	
	class GoodInfo {
		public Good good;
		public double rest;
		public double price;
		public boolean selected = false;
	}
	
	public static class PictureFileFilter implements FileFilter {

		String picture;
		
		public PictureFileFilter(String _picture) {
			picture = _picture;
		}

		@Override
		public boolean accept(File file) {
			String s = file.getName();
			int pos = s.lastIndexOf('.');
			if (pos==-1) return false;
            s = s.substring(0,pos);
            return s.equals(picture);
		}
		
	}
	
	class GoodsAdapter extends BaseAdapter {
		
		Cursor cursor;
		Context context;
		boolean multiChoice = false;
		boolean[] selected;
		int itemsCount = 0;
		
		public GoodsAdapter(Context context, Cursor cursor) {
			super();
			this.cursor = cursor;
			this.context = context;
			this.itemsCount = cursor.getCount();
			this.selected = new boolean[itemsCount];
		}

		@Override
		protected void finalize() throws Throwable {
			if (cursor!=null) cursor.close();
			super.finalize();
		}

		private LayoutInflater inflater = 
				(LayoutInflater)Globals.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		CompoundButton.OnCheckedChangeListener onGoodChecked = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selected[((Integer)buttonView.getTag()).intValue()] = isChecked;
			}
		};
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public GoodInfo getItem(int position) {
			GoodInfo gi = new GoodInfo();
			cursor.moveToPosition(position);
            gi.good = Good.Load(cursor.getString(0));
			gi.rest = cursor.getDouble(1);
			Unit u = gi.good.getDefaultUnit();
			double defCoef = u!=null? u.Coef : 1.0;
			defCoef = defCoef == 0.0? 1.0 : defCoef;
			gi.price = cursor.getDouble(2) * defCoef;
			gi.selected = selected[position];
			return gi;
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
			GoodInfo gi = getItem(position);
			
            View ItemView;
            if (convertView == null) ItemView = inflater.inflate(R.layout.good_ref_item_52, null);
            else ItemView = convertView;

            TextView view;

            view = (TextView) ItemView.findViewById(R.id.textHeader);
            view.setText(gi.good.Descr);
            int c = gi.good.getColor();
            view.setTextAppearance(context, ru.drarilix.resources.R.style.TextAppearance_Small);
            if (c != 0)
              	view.setTextColor(0xFF000000 | c);

            ((TextView) ItemView.findViewById(R.id.textRest)).setText("Нал: "+Formatter.formatGoodCount(gi.rest, gi.good, gi.good.getDefaultUnit(), true, false, true));
            TextView t = ((TextView) ItemView.findViewById(R.id.textPrice));
            t.setText("Цена: "+ru.drarilix.multiversion.Formatter.formatSum(getResources(), gi.price, true, false));
            
            CheckBox cb = (CheckBox)ItemView.findViewById(R.id.checkMark);
            cb.setOnCheckedChangeListener(onGoodChecked);
            cb.setTag(Integer.valueOf(position));
            if (multiChoice) {
            	cb.setVisibility(View.VISIBLE);
            	cb.setChecked(selected[position]);
            } else {
            	cb.setVisibility(View.GONE);
            }
            
            return ItemView;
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

		public int getCount() {
			
			return itemsCount;
		}
		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_52);
        
        GoodGroupWidget w =(GoodGroupWidget) findViewById(R.id.widgetFilter);
        w.setOnSelectedListener(onFilterChanged);
        
        ListView list = (ListView) findViewById(R.id.listGoods);
        registerForContextMenu(list);
        
        ((ImageButton)findViewById(R.id.buttonFilter)).setOnClickListener(onFilterClick);
        
        w = (GoodGroupWidget) findViewById(R.id.widgetFilter);
        
        SharedPreferences settings = Globals.context.getSharedPreferences("GoodsActivity", 0);
		String LastSearch = settings.getString("LastSearch","");
        if (LastSearch.length()>0) 
        	w.setSpecialItems(new String[]{LastSearch, "Показать все"});
        else
        	w.setSpecialItems(new String[]{"Показать все"});
        
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action!=null) {
			if (action.equals("Select")) {
				list.setOnItemClickListener(onGoodSelected);
			} else if (action.equals("Multiselect")) {
				View v = findViewById(R.id.layoutButtons);
				ViewGroup.LayoutParams p = v.getLayoutParams();
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				findViewById(R.id.buttonCancel).setOnClickListener(onCancelClick);
				findViewById(R.id.buttonOK).setOnClickListener(onOKClick);
			}
		}
        
        updateList();
        
		this.setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main)+ " - Товары");
		
    }
    
    @Override
    public void finish() {
    	GoodGroupWidget w = (GoodGroupWidget) findViewById(R.id.widgetFilter);
        String[] specialItems = w.getSpecialItems();
        
        if ((specialItems!=null)&&(specialItems.length>1)) {
            SharedPreferences settings = Globals.context.getSharedPreferences("GoodsActivity", 0);
            SharedPreferences.Editor e = settings.edit();
            e.putString("LastSearch", "");
            e.putString("LastSearch", specialItems[0]);
            e.commit();
        }
    	
    	super.finish();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            
            query = query.replaceAll("[^\\w\\ ]","");
            
            String[] specialItems = new String[]{query, "Показать все"};
            GoodGroupWidget w = (GoodGroupWidget) findViewById(R.id.widgetFilter);
            w.setSpecialItems(specialItems);
            w.set(query);
            updateList();
        }    	
    	
        super.onNewIntent(intent);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add("Сделать фото");
		
		menu.add("Смотреть фото");

	    menu.add("Описание");

	}
	
	@SuppressWarnings("all")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo m = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		ListView list = (ListView)findViewById(R.id.listGoods);
    	GoodsAdapter adapter = (GoodsAdapter)list.getAdapter();
    	GoodInfo gi = adapter.getItem(m.position);
		
		Intent intent;

		if (item.getTitle().equals("Сделать фото")) {
			String template =
					"Товары" +
					"/" +
					gi.good.Descr.replaceAll("_|[^\\w\\s]", "") + 
					"_<DATE_TIME>" +
					"_" +
					gi.good.Id +
					".jpg";
			intent = new Intent();
            intent.setClass(this, CameraActivity.class);
            
            intent.putExtra("FilePathPattern", template);
            intent.putExtra("ObjectType", 
            		Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
            intent.putExtra("ObjectId", gi.good.Id);
            startActivity(intent);
		} else if (item.getTitle().equals("Смотреть фото")) {
            try {
                String postfix = "_"+gi.good.Id+".jpg";
                File dir = new File(Globals.CurrentDatabase.getPhotoDir(GoodsActivity.this)+"/Товары");
                dir.mkdirs();
                String[] photos = dir.list();
                ArrayList<String> fullPhotoNames = new ArrayList<String>();
                for (int i=0; i<photos.length; i++) {
                    if (photos[i].endsWith(postfix)) {
                        fullPhotoNames.add(dir.getPath()+"/"+photos[i]);
                    }
                }
                
                File previewsDir = new File(Globals.CurrentDatabase.getPhotoDir(GoodsActivity.this)+"/ТоварыПросмотр");
                previewsDir.mkdirs();
                
        		String picName = gi.good.getPicture();
        		int pos = picName.lastIndexOf('.');
        		if (pos!=-1) picName = picName.substring(0, pos);
        		if (picName.length()>0) {
        			File[] previews = previewsDir.listFiles(new PictureFileFilter(picName));
        			if (previews.length>0) {
        				fullPhotoNames.add(previews[0].getPath());
        			}
        		}
                
                intent = new Intent();
                intent.setClass(GoodsActivity.this, GalleryActivity.class);
                intent.putExtra("FilePaths", fullPhotoNames.toArray(new String[fullPhotoNames.size()]));
                startActivity(intent);
            } catch(Exception e) {
                Log.logError(e);
                Log.alertError(GoodsActivity.this, e);
            }
		} else if (item.getTitle().equals("Описание")) {
            AlertDialogBuilder b = new AlertDialogBuilder(GoodsActivity.this);
            b.setMessage(gi.good.getLongDescr().replace('\u000f', '\n'));
            b.show();
		}
		
		return super.onContextItemSelected(item);
	}
	
    AdapterView.OnItemClickListener onGoodSelected = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			GoodInfo gi = (GoodInfo)adapter.getItemAtPosition(position);
			
			Intent intent = getIntent();
			
			if (( intent.getAction()!=null)&&(intent.getAction().equals("Select"))
					&&(gi!=null)) {
				Bundle res = new Bundle();
				res.putString("ClientId", gi.good.Id);
				ResultReceiver receiver = intent.getParcelableExtra("ResultReceiver");
				if (receiver!=null) receiver.send(Activity.RESULT_OK, res);
			}
			
			GoodsActivity.this.finish();
		}
	};
	
	View.OnClickListener onOKClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ArrayList<String> goodIds = new ArrayList<String>();
			ListView list = (ListView)findViewById(R.id.listGoods);
	    	GoodsAdapter adapter = (GoodsAdapter) list.getAdapter();
	    	for (int i=0; i<adapter.getCount(); i++) {
	    		GoodInfo gi = adapter.getItem(i);
	    		if (gi.selected) goodIds.add(gi.good.Id);
	    	}
	    	
	    	String[] goodIdsArray = new String[goodIds.size()];
			Bundle res = new Bundle();
			res.putStringArray("GoodIds", goodIds.toArray(goodIdsArray));
			ResultReceiver receiver = getIntent().getParcelableExtra("ResultReceiver");
			if (receiver!=null) receiver.send(Activity.RESULT_OK, res);
			 
			GoodsActivity.this.finish();
		}
	};
	
	View.OnClickListener onCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			GoodsActivity.this.finish();
		}
	};
	
    OnSelectedListener onFilterChanged = new OnSelectedListener() {
		
		@Override
		public void onSelected(View view) {
            updateList();
		}
	};
	
	View.OnClickListener onFilterClick = new View.OnClickListener() {

		Dialog dlg = null;
		
		DialogInterface.OnClickListener onFilterChanged = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				filterPresent = ((CheckBox)dlg.findViewById(R.id.checkPresent)).isChecked();
				filterColored = ((CheckBox)dlg.findViewById(R.id.checkColored)).isChecked();
				updateList();
			}
		};
		
		@Override
		public void onClick(View v) {
			AlertDialogBuilder b = new AlertDialogBuilder(GoodsActivity.this);
			
			LayoutInflater inflater = (LayoutInflater)Globals.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View filterLayout = inflater.inflate(R.layout.order_filter_52, null);
			b.setView(filterLayout);
			
			((CheckBox)filterLayout.findViewById(R.id.checkPresent)).setChecked(filterPresent);
			((CheckBox)filterLayout.findViewById(R.id.checkColored)).setChecked(filterColored);
			((CheckBox)filterLayout.findViewById(R.id.checkHistory)).setEnabled(false);
			((CheckBox)filterLayout.findViewById(R.id.checkChannel)).setEnabled(false);
			
			b.setPositiveButton("ОК", onFilterChanged);
			
			dlg = b.show();
		}
	};
    
    class Printable implements PrintableDocument {
    	
    	Cursor cursor;
    	
    	public Printable(){
    		String q = createQueryText();
    		cursor = Globals.CurrentDatabase.Database.rawQuery(q, null);
    	}

		@Override
		public int getRowCount() {
			return cursor.getCount();
		}

		@Override
		public void setDocRowVariables(int rowNum,
				ExpressionEvaluator evaluator) {
			cursor.moveToPosition(rowNum);
            Good good = Good.Load(cursor.getString(0));
            double rest = cursor.getDouble(1);
            double price = cursor.getDouble(2);
            Unit baseUnit = good.getBaseUnit();
            Unit defaultUnit = good.getDefaultUnit();
			
            evaluator.setVariable("Good", "Descr", good.Descr);
            evaluator.setVariable("Good", "Rest", rest);
            evaluator.setVariable("Good", "RestDefBase", Formatter.formatGoodCount(rest, good, defaultUnit, false, false, true));
            evaluator.setVariable("Good", "Price", price);
            evaluator.setVariable("Good", "BaseUnit", baseUnit!=null?baseUnit.Descr:"");
            evaluator.setVariable("Good", "DefaultUnit", defaultUnit!=null?defaultUnit.Descr:"");
            evaluator.setVariable("Good", "BaseUnit.Coef", baseUnit!=null?baseUnit.Coef:1);
            evaluator.setVariable("Good", "DefaultUnitCoef", defaultUnit!=null?defaultUnit.Coef:1);
            
		}

		@Override
		public void setPageHeaderVariables(ExpressionEvaluator evaluator) {}

		@Override
		public void setDocHeaderVariables(ExpressionEvaluator evaluator) {}

		@Override
		public void setDocFooterVariables(ExpressionEvaluator evaluator) {}

		@Override
		public void setPageFooterVariables(ExpressionEvaluator evaluator) {}

		@Override
		public void onComplete() {
			cursor.close();
		}

		@Override
		public void onStartDocument(ExpressionEvaluator evaluator, String formUid) {}

		@Override
		public void onStartPage(int pageNum, ExpressionEvaluator evaluator) {}
    	
    }

    String createQueryText() {
		GoodGroupWidget w = (GoodGroupWidget)findViewById(R.id.widgetFilter);
		Object filter = w.get();
                
        String sQuery =
			"SELECT ID,Rest+Acts, " +
			"COALESCE(PricesSel.Price,PricesDef.Price,0) "+
			"FROM Goods" +
			"   LEFT OUTER JOIN Prices AS PricesSel ON ((PricesSel.Good=Goods.ID) AND (PricesSel.PriceType='"+Globals.CurrentDatabase.getDefaultPriceType()+"'))"+
			"   LEFT OUTER JOIN Prices AS PricesDef ON ((PricesDef.Good=Goods.ID) AND (PricesDef.PriceType='"+Globals.CurrentDatabase.getDefaultPriceType()+"')) " +
			"<WHERE> ORDER BY Sort";

		String sWhere;
		
		if (filterPresent) {
			sWhere = "WHERE 1=1 AND Goods.Rest+Goods.Acts>0 ";
		} else {
			sWhere = "WHERE 1=1";
		}
		
		if (filterColored) {
			sWhere += " AND Goods.Color<>0 ";
		}
		
		if (filter instanceof String) {
			if (!filter.equals("Показать все")) {
				String searchStr = "%" + filter.toString().replace(" ", "%").toLowerCase() + "%";
				sWhere += " AND Goods.Extra LIKE '" + searchStr + "'";
			}
		} else {
			if (filter instanceof GoodGroup)
				sWhere += " AND PARENT='" + ((GoodGroup)filter).Id + "'";
		}
			
		sQuery = sQuery.replace("<WHERE>", sWhere);
		return sQuery;
    }
    
    void updateList() {
        ListView list = (ListView)findViewById(R.id.listGoods);
        
        String sQuery = createQueryText();
                 
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sQuery, null);

    	GoodsAdapter adapter = new GoodsAdapter(GoodsActivity.this, cursor);
    	
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action!=null) {
			if (action.equals("Multiselect")) {
				adapter.multiChoice = true;
			} 
		}
        
        GoodsAdapter oldAdapter = (GoodsAdapter)list.getAdapter();
        list.setAdapter(adapter);
        if (oldAdapter!=null && oldAdapter.cursor!=null) {
        	oldAdapter.cursor.close();
        	oldAdapter.cursor = null;
        }
        
        // кнопка фильтра серая, если фильтр не задан
        ImageButton fb = (ImageButton)findViewById(R.id.buttonFilter);
        if (!filterColored && !filterPresent) {
        	float mat[] = {
        			0.3f,0.3f,0.3f,0,0,
        			0.3f,0.3f,0.3f,0,0,
        			0.3f,0.3f,0.3f,0,0,
        			0,     0,     0,    1,0
        	};
        	ColorMatrix grayMatrix = new ColorMatrix(mat);
        	fb.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
        } else {
        	fb.clearColorFilter();
        }
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (docPrinter!=null) docPrinter.onExternalAppFinished();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Поиск").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE); 
				manager.startSearch(null, false, getComponentName(), null, false); 
				
				return false; 
			}
		});
		
		menu.add("Печать").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				final ArrayList<String> items = new ArrayList<String>();
				
				Cursor cursor =	Globals.CurrentDatabase .Database.rawQuery(
									"SELECT DESCR FROM PrnForms WHERE ObjectId=4", null);
				while(cursor.moveToNext()) {
					items.add(cursor.getString(0));
				}
				cursor.close();
				
				AlertDialogBuilder b = new AlertDialogBuilder(GoodsActivity.this);
				
				DialogInterface.OnClickListener onDocSelect = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Printable doc = new Printable();

						docPrinter = new DocumentPrinter(GoodsActivity.this, contextBase, doc);
						
						String spreadsheetData = null;
						
						String otFileName = items.get(which);
						
						Cursor formCursor = Globals.CurrentDatabase.Database.rawQuery("SELECT Body FROM PrnForms WHERE ObjectId=4 AND DESCR=? LIMIT 1", new String[]{otFileName});
						if (formCursor.moveToNext()) {
							spreadsheetData = formCursor.getString(0);
						}
						formCursor.close();
						
						if (spreadsheetData!=null) {
							
							try {
								docPrinter.print("Товары", spreadsheetData);
							} catch (MessageException e) {
								if (docPrinter!=null) docPrinter.interrupt();
								Log.trace(e);
								Log.logError(e);
								Log.alertError(GoodsActivity.this, e);
							}
						} else {
							doc.cursor.close();
						}
						
					}
				};
				
				b.setItems(items.toArray(new String[items.size()]), onDocSelect);
				
				b.show();
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
    
}
