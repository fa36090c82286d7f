/*
 * A base tab screen for editing one document held in Doc. It tracks unsaved changes, saves the
 * document, sends it through a data exchange screen or marks it for background sending, prints its
 * forms, shows messages stored for the client, and checks how far the agent is from the client.
 * Barcodes come from an external scanner app or from a Bluetooth scanner thread. The modified
 * flag, Doc and Globals.CurrentDatabase.openedDoc (guarded by docSync) are the shared state.
 * setModified is called before updateTitle so the asterisk matches, and finish closes the screen
 * only after modified is cleared.
 */
package ru.quadato.documents;

import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixTabActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.quadato.R;
import ru.quadato.app.CameraActivity;
import ru.quadato.app.GalleryActivity;
import ru.quadato.app.ReportViewer;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbwidgets.AnketaWidget;
import ru.quadato.dbwidgets.GoodsActivity;

/**
 * onBarcodeScanned does nothing here and getGoodIdsForReport returns an empty array, so unless
 * they are overridden, scanned barcodes are dropped and reports get no goods.
 */
@SuppressWarnings({"all"})
public class TabDocActivity extends DrariLixTabActivity {

	// Every listener dereferences Doc, so it must be assigned before any of them can fire. Its
	// public fields FormAnswer, Client and Contract are reached by reflection only when its class
	// declares them.
	DrariLixDocument Doc;

	// True while there are unsaved changes. It adds the asterisk in updateTitle and makes finish
	// ask whether to save instead of closing.
	private boolean modified = false;

	// These request codes tell results apart in onActivityResult, so each must stay distinct.
	static final int REQUEST_CODE_BARCODE_SCANNED = 2;
	static final int REQUEST_CODE_IMPROVE_DOC = 3;
	static final int REQUEST_CODE_DOC_SENT = 4;
	static final int REQUEST_CODE_CATEGORIES = 5;

	// The check passes silently in the Normal edition, when the setting is off, or when the client
	// has no coordinates. It throws MessageException when there is no last GPS fix or when the
	// distance is over 300 m. A distance of 312.6 m rounds to 313 in the message, and exactly 300
	// m passes because the comparison is strict.
	public void checkClientLocation(Client client) throws MessageException {

		if (new AppPreferences(true).getEdition() == DrariLixEditionEnum.Normal)
			return;

		boolean checkLocation = UserSettings.INSTANCE.isAgentMustBeNearClient(Globals.CurrentDatabase.Database);
		if (!checkLocation)
			return;

		double latClient = client.getLatitude();
		double longClient = client.getLongitude();
		// A coordinate of exactly 0 on either axis counts as unset, so such a client is never
		// distance-checked.
		if (latClient == 0 || longClient == 0)
			return;

		if (GPSService.Companion.getLocationLastUsed() == null)
			throw new MessageException("Не удалось получить координаты вашего текущего местоположения. " +
					"Попробуйте улучшить условия приёма сигналов спутников и повторите попытку.");

		// distanceBetween writes the distance in metres into the first element of this array.
		float[] resultDistance = new float[1];
		android.location.Location.distanceBetween(
				latClient,
				longClient,
				GPSService.Companion.getLocationLastUsed().getLatitude(),
				GPSService.Companion.getLocationLastUsed().getLongitude(),
				resultDistance);
		if (resultDistance[0] > 300) {
			throw new MessageException("Вы находитесь слишком далеко от этого клиента. " +
					"(" + Integer.toString(Math.round(resultDistance[0])) + "м.)" +
					" Подойдите ближе и повторите попытку.");
		}
	}

	// Shows one dialog per Messages row with TableID 1 and the client's Id. All dialogs are shown
	// at once, with nothing waiting on them. A null or void client shows nothing.
	void showClientMessages(Client client) {
		if (client == null)
			return;
		if (client.isVoid())
			return;

		Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
				"SELECT Author, Body FROM Messages " +
				"WHERE TableID=1 " + 
				"AND ObjectID=?"
			, new String[] { String.valueOf(client.Id) });
		while (cur.moveToNext()) {
			AlertDialogBuilder ad = new AlertDialogBuilder(this);
			ad.setTitle("Сообщение от " + cur.getString(0));
			ad.setMessage(cur.getString(1));
			ad.show();
		}
		cur.close();
	}
	
	// Runs restWork after the dialog for the last message is dismissed, or straight away when
	// there are no messages. A null or void client returns before restWork is ever run.
	void showClientMessages(Client client, final Runnable restWork) {
		if (client == null)
			return;
		if (client.isVoid())
			return;

		// Records whether a dismiss listener has taken over restWork, so the runnable runs once,
		// either from the dialog or at the end.
		boolean donedone = false;
		Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
				"SELECT Author, Body FROM Messages " +
				"WHERE TableID=1 " + 
				"AND ObjectID=?"
			, new String[] { String.valueOf(client.Id) });
		while (cur.moveToNext()) {
			AlertDialogBuilder ad = new AlertDialogBuilder(this);
			ad.setTitle("Сообщение от " + cur.getString(0));
			ad.setMessage(cur.getString(1));

			Dialog dialog = ad.create();

			// the last message continues the remaining work once dismissed
			if (cur.isLast()) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						restWork.run();
					}
				});
				donedone = true;
			}
			
			dialog.show();
		}
		cur.close();
		
		if (!donedone) {
			restWork.run();
		}
	}

	// The send flow copies the questionnaire answers into FormAnswer, refuses a document already
	// sent, and saves, stopping on a save error. It then opens the exchange screen with the
	// document Number and class name. The REQUEST_CODE_DOC_SENT result later marks the document as
	// sent.
	OnClickListener onSendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try	{
				// getField finds public fields only. A document without FormAnswer, or a screen
				// without the questionnaire view, throws here and the copy is skipped silently.
				Field formanswerfield = Doc.getClass().getField("FormAnswer");
				AnketaWidget anketa = (AnketaWidget)findViewById(R.id.anketaMain);
				formanswerfield.set(Doc, anketa.serialize());
			} catch (Exception e) {}

			if (Doc.Sent) {
				Log.alertError(TabDocActivity.this, "Документ уже выгружен!");
				return;
			}
			
			try	{
				Doc.Save();
			} catch (MessageException e) {
				Log.alertError(TabDocActivity.this, e.getMessage());
				return;
			}
			setModified(false);
			
			Intent intent = new Intent();
			intent.setClass(Globals.context, DataExchangeActivity.class);
			intent.setAction("SendDocument");
			intent.putExtra("DocID", Doc.Number);
			intent.putExtra("DocClass", Doc.getClass().getName());
			
			startActivityForResult(intent, REQUEST_CODE_DOC_SENT);
		}
	};

	// Toggles background sending. When the flag is already set, it is cleared and saved while Doc
	// is registered as openedDoc, and a save failure restores the flag, clears openedDoc and
	// leaves the document modified. Otherwise the flag is set and saved and the screen closes, and
	// a failure rolls the flag back.
	OnClickListener onBackgroundSendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			try	{
				Field formanswerfield = Doc.getClass().getField("FormAnswer");
				AnketaWidget anketa = (AnketaWidget)findViewById(R.id.anketaMain);
				formanswerfield.set(Doc, anketa.serialize());
			} catch (Exception e) {}

			if (Doc.Sent) {
				Log.alertError(TabDocActivity.this, "Документ уже выгружен!");
				return;
			}
			
			if (Doc.backgroundSend) {
				try	{
					// This takes the same lock that finish holds when it clears openedDoc, so
					// these writes do not interleave with that one.
					synchronized (Globals.CurrentDatabase.docSync) {
						Globals.CurrentDatabase.openedDoc = Doc;
						Doc.backgroundSend = false;
						Doc.Save();
					}
					setModified(false);
				} catch (MessageException e) {
					synchronized (Globals.CurrentDatabase.docSync) {
						Globals.CurrentDatabase.openedDoc = null;
					}
					Doc.backgroundSend = true;
					setModified(true);
					Log.alertError(TabDocActivity.this, e.getMessage());
					return;
				}
				updateTitle();
			}
			else {
				try	{
					Doc.backgroundSend = true;
					Doc.Save();
					// Clearing modified first makes finish skip the save prompt and close at once.
					setModified(false);
					finish();
				} catch (MessageException e) {
					Doc.backgroundSend = false;
					setModified(true);
					Log.alertError(TabDocActivity.this, e.getMessage());
					return;
				}
			}
		}
	};

	// Any requisite change marks the document modified and refreshes the title so the asterisk
	// appears.
	OnSelectedListener onSomeReqChanged = new OnSelectedListener() {
		@Override
		public void onSelected(View v) {
			setModified(true);
			updateTitle();
		}
	};

	// Client and Contract are read by reflection. A missing field or a null value is replaced by a
	// new empty object so an Id can still be passed. Returning false leaves the menu event
	// unconsumed.
	MenuItem.OnMenuItemClickListener onReportsClick	= new MenuItem.OnMenuItemClickListener() { 
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			
			Client client = null;
			try { client = (Client)Doc.getClass().getField("Client").get(Doc); }
			catch (Exception e) {}
			
			Contract contract = null;
			try { contract = (Contract)Doc.getClass().getField("Contract").get(Doc); }
			catch (Exception e) {}

			if (client == null)
				client = new Client();
			if (contract == null) 
				contract = new Contract();
			

			Intent intent = new Intent();
	    	intent.setClass(TabDocActivity.this, ReportViewer.class);
	    	intent.putExtra("Client", client.Id);
	    	intent.putExtra("Contract", contract.Id);
	    	intent.putExtra("GoodIds", getGoodIdsForReport());
	    	startActivity(intent);
 	    	
			return false; 
		}
	};
	
	String[] getGoodIdsForReport() {
		return new String[0];
	}
	
	// The category set is copied into an array for the intent, together with the header table Id
	// and whether the document is editable. The edited list returns under REQUEST_CODE_CATEGORIES.
	OnClickListener onCategoriesClick = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(TabDocActivity.this, CategoriesActivity.class);
			intent.putExtra("TableId", Doc.HeaderTable.Id);
			String[] categories = new String[Doc.Categories.size()];
			int i = 0;
			for (String category: Doc.Categories) {
				categories[i] = category;
				i++;
			}
			intent.putExtra("Categories", categories);
			intent.putExtra("Editable", Doc.Editable());

			startActivityForResult(intent, REQUEST_CODE_CATEGORIES);
		}
	};

	// Any result other than RESULT_OK is ignored, so a cancelled scan, send or category edit
	// changes nothing.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode != RESULT_OK)
			return;
		
		switch (requestCode) {

		case REQUEST_CODE_BARCODE_SCANNED:
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			// Characters other than word characters and spaces are stripped, so "4601-234 56"
			// becomes "4601234 56". A result left empty is not passed on.
			contents = contents.replaceAll("[^\\w\\ ]", "");
			if (contents.length() > 0) {
				onBarcodeScanned(contents, true);
			}
			
		}
		break;
		
		case REQUEST_CODE_IMPROVE_DOC:
			try {
				// The returned DocString is merged into the document, and any error is both logged
				// and shown.
				Doc.improveDoc(this, intent.getStringExtra("DocString"));
			} catch (MessageException e) {
				Log.logError(e);
				Log.alertError(this, e);
			}
			break;
		
		case REQUEST_CODE_DOC_SENT:
				// A successful exchange marks the document sent; a failure while saving that mark
				// is reported and the document stays marked modified.
				Doc.Sent = true;
				try	{
					Doc.Save();
					modified = false;
				} catch (MessageException e) {
					modified = true;
					Log.alertError(this, e.getMessage());
				}
				updateTitle();
		break;
		
		// Returned categories are thrown away when the document is not editable. Otherwise they
		// replace the whole set rather than being added to it.
		case REQUEST_CODE_CATEGORIES: {
			if (!Doc.Editable())
				return;
			String[] categories = intent.getStringArrayExtra("Categories");
			Doc.Categories.clear();
			for (String category: categories) {
				Doc.Categories.add(category);
			}
			setModified(true);
			updateTitle();
		} break;
		}
	}

	// Opens the system search bound to this component and returns false, leaving the event
	// unconsumed.
	OnMenuItemClickListener onSearchClick = new OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			searchManager.startSearch(null, false, getComponentName(), null, false);
			return false;
		}
	};

	// Created lazily on the first form printed with a nonzero count, then reused by later prints
	// on this screen.
	DocumentPrinter docPrinter = null;
	// Saves first and stops on failure. The dialog lists the forms with their remembered copy
	// counts. On print, every form's count is written back to the database, zeros included, and
	// each nonzero form is printed that many times from its PrnForms body under a wake lock. If
	// every count is zero, a notice is shown and the dialog stays open.
	void printDocument() {
		try	{
			Doc.Save();
			setModified(false);
		} catch (MessageException e) {
			Log.alertError(TabDocActivity.this, e.getMessage());
			return;
		}

		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.print_form_dialog_52);
		final ListView list = (ListView)dlg.findViewById(R.id.listForms);
		final Button button = (Button)dlg.findViewById(R.id.buttonPrint);
		list.setAdapter(new PrintFormsAdapter(dlg.getLayoutInflater()));

		dlg.setTitle("Выбор печатных форм");
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintFormsAdapter adapter = (PrintFormsAdapter)list.getAdapter();
				boolean errPrnForm = true;
				PowerManager powerManager = (PowerManager)TabDocActivity.this.getSystemService(Context.POWER_SERVICE);
				WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
				
				try {
					wakeLock.acquire();
					for (int i=0; i<adapter.getCount(); i++) {
						int count = adapter.counts.get(i).intValue();
						String prnFormName = adapter.items.get(i);
						Globals.CurrentDatabase.setPrinterFormCopyCount(Doc.HeaderTable.Id, prnFormName, count);
						if (count != 0) {
							errPrnForm = false;
							if (docPrinter == null) {
								// This screen is passed as the PrintableDocument, so the cast
								// succeeds only if the runtime class implements that interface.
								docPrinter = new DocumentPrinter(TabDocActivity.this, contextBase, (PrintableDocument)TabDocActivity.this);
							}
							
							String body = null;
							Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
									"SELECT Body FROM PrnForms WHERE " +
										"ObjectId=" + Integer.toString(Doc.HeaderTable.Id) + " AND " +
										"DESCR=? LIMIT 1"
								, new String[] { prnFormName });
							if (cur.moveToNext()) {
								body = cur.getString(0);
							}
							cur.close();
							
							// A form with no body row prints nothing but still counts as chosen,
							// because errPrnForm was already cleared.
							if (body != null) {
								for (int j=0; j<count; j++) {
									try {
										docPrinter.print(prnFormName, body);
									} catch (MessageException e) {
										if (docPrinter != null)
											docPrinter.interrupt();

										Log.trace(e);
										Log.logError(e);
										Log.alertError(TabDocActivity.this, e);

										dlg.dismiss();
										return;
									}
								}
							}
						}
					}
				} finally {
					// The finally block releases the wake lock on the early return after a print
					// error too.
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
				}

				if (errPrnForm) {
					AlertDialogBuilder ad = new AlertDialogBuilder(TabDocActivity.this);
					ad.setMessage("Вы ничего не выбрали");
					ad.show();
				}
				else {
					dlg.dismiss();
				}
			}
		});
		dlg.show();
		return;
	}

	// items and counts are parallel lists indexed by row, loaded from the PrnForms rows for the
	// document's table and its stored copy counts. Row buttons change counts in place, and the
	// print button reads them back.
	class PrintFormsAdapter extends BaseAdapter {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		LayoutInflater inflater = null;

		public PrintFormsAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			Cursor cur = Globals.CurrentDatabase.Database.rawQuery(
					"SELECT DESCR FROM PrnForms WHERE ObjectId=" + Integer.toString(Doc.HeaderTable.Id)
				, null);
			while (cur.moveToNext()) {
				String formName = cur.getString(0);
				int count = Globals.CurrentDatabase.getPrinterFormCopyCount(Doc.HeaderTable.Id, formName);
				items.add(formName);
				counts.add(count);
			}
			cur.close();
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
			// Row ids are unused, so every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup group) {
			if (view == null)
				view = inflater.inflate(R.layout.print_dialog_item_52, null);
			Button button = (Button)view.findViewById(R.id.buttonUp);
			button.setText(counts.get(pos).toString() + " экз.");
			((TextView)view.findViewById(R.id.textName)).setText(items.get(pos));
			
			// cycles the copy count through 0..2
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each press steps the count 0, 1, 2 and then back to 0, because 2 + 1 = 3 is
					// over the limit.
					int count = counts.get(pos) + 1;
					if (count > 2)
						count = 0;
					counts.set(pos, count);
					((Button)v).setText(Integer.toString(count) + " экз.");
				}
			});
			
			return view;
		}
	}

	// Only true stamps LastChangeTime. Clearing the flag keeps the last change time as it was.
	void setModified(boolean modified) {
		if (modified)
			Doc.LastChangeTime = new Date();

		this.modified = modified;
	}

	// The title is the app name, " - ", and the document description, plus "*" when modified. Both
	// send buttons are disabled once the document is sent, and the background button's label shows
	// whether background sending is on.
	void updateTitle() {
		String docName = DocInfo.fromClass(Doc.getClass()).Descr;
		String title = getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - " + docName;
		if (modified)
			title += "*";

		setTitle(title);

		Button button = (Button)findViewById(R.id.buttonSend);
		button.setEnabled(!Doc.Sent);

		button = (Button)findViewById(R.id.buttonBackgroundSend);
		button.setEnabled(!Doc.Sent);

		if (button != null)
			button.setText(
					Doc.backgroundSend ?
							"Отменить фоновую выгрузку" :
							"Фоновая выгрузка"
				);
	}
	
	// Builds a relative path in the goods photo folder from the description, with characters other
	// than word characters and whitespace removed, then a literal <DATE_TIME> token and the good
	// Id. A good "Milk 3.2%" with Id 17 gives "Milk 32_<DATE_TIME>_17.jpg" in that folder.
	void takeGoodPhoto(Good good) {
		
		String filePathPattern =
				"Товары/" + 
				good.Descr.replaceAll("[^\\w\\s]", "") +
				"_" +
				"<DATE_TIME>" + 
				"_" +
				good.Id + 
				".jpg";
		Intent intent = new Intent();
    	intent.setClass(TabDocActivity.this, CameraActivity.class);
    	intent.putExtra("FilePathPattern", filePathPattern);
    	intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
    	intent.putExtra("ObjectId", good.Id);
    	startActivity(intent);
	}

	// Collects the goods-folder photos whose names end in "_" plus the good Id plus ".jpg", which
	// is the tail takeGoodPhoto uses. It adds the first catalog picture in the viewing folder that
	// matches the good's picture name, then opens the gallery. Any exception is logged and shown.
	void showGoodPhotos(Good good) {
		try	{
			
			String filePathPattern = 
					"_" +
					good.Id + 
					".jpg";

			File dir = new File(Globals.CurrentDatabase.getPhotoDir(this) + "/" + "Товары");
			// Creating the folder first means list() finds a directory to read.
			dir.mkdirs();
			String[] files = dir.list();
			
			ArrayList<String> filePaths = new ArrayList<String>();
			for (int i=0; i<files.length; i++) {
				if (files[i].endsWith(filePathPattern))
					filePaths.add(dir.getPath() + "/" + files[i]);
			}
			
			dir = new File(Globals.CurrentDatabase.getPhotoDir(this) + "/" + "ТоварыПросмотр");
			dir.mkdirs();
			
			String name = good.getPicture();
			// The extension is dropped before matching, so "milk.png" is looked up as "milk". An
			// empty name skips the catalog lookup.
			int p = name.lastIndexOf('.');
			if (p != -1) {
				name = name.substring(0, p);
			}
			if (name.length() > 0) {
				File[] pictureFiles = dir.listFiles(new GoodsActivity.PictureFileFilter(name));
				if (pictureFiles.length > 0)
					filePaths.add(pictureFiles[0].getPath());
			}
			
			Intent intent = new Intent();
	    	intent.setClass(this, GalleryActivity.class);
	    	intent.putExtra("FilePaths", filePaths.toArray(new String[filePaths.size()]));
	    	startActivity(intent);
		}
    	catch (Exception e) {
    		Log.logError(e);
    		Log.alertError(TabDocActivity.this, e);
    	}
	}

	// The error dialog appears only when the last send left a non-empty message.
	void showSentMessage() {
		if (Doc.sentMessage.length() > 0) {
			AlertDialogBuilder ad = new AlertDialogBuilder(this);
			ad.setTitle("Ошибка");
			ad.setMessage("При выгрузке произошла ошибка:\n" + Doc.sentMessage);
			ad.show();
		}
	}

	// With unsaved changes, the user is asked whether to save. "Yes" copies the questionnaire,
	// saves, clears modified and calls finish again, which then takes the closing branch, but a
	// save error keeps the screen open. "No" drops the changes by clearing modified. Closing stops
	// the scanner thread and clears openedDoc under docSync.
	@Override
	public void finish() {
		if (modified) {
			AlertDialogBuilder ad = new AlertDialogBuilder(this);
			ad.setMessage("Сохранить?");
			
			ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						try	{
							Field formanswerfield = Doc.getClass().getField("FormAnswer");
							AnketaWidget anketa = (AnketaWidget)findViewById(R.id.anketaMain);
							formanswerfield.set(Doc, anketa.serialize());
						} catch (Exception e) {}
						
						Doc.Save();
						modified = false;
					} catch (MessageException e) {
						Log.alertError(TabDocActivity.this, e.getMessage());
						return;
					}
					finish();
				}
			});
	
			ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					modified = false;
					finish();
				}
			});
			ad.show();
		}
		else {
			if (scannerThread != null) {
				scannerThread.stopScanner();
				scannerThread = null;
			}
			synchronized (Globals.CurrentDatabase.docSync) {
					Globals.CurrentDatabase.openedDoc = null;
			}
			super.finish();
		}
	}

	// fromApp is true for a result from the camera scanner app and false for a line from the
	// Bluetooth scanner.
	void onBarcodeScanned(String barcode, boolean fromApp) {
	}

	// The scan intent is limited to the scanner app's package. If starting it throws, for example
	// because no activity handles it, the user is offered that app's market page. A scan result
	// returns as SCAN_RESULT under REQUEST_CODE_BARCODE_SCANNED.
	void startExternalBarcodeApp() {
		try {
		    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		    intent.setPackage("com.google.zxing.client.android");
		    startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNED);
		} catch(Exception e) {
			AlertDialogBuilder ad = new AlertDialogBuilder(this);
			ad.setMessage(
					"Не удалось запустить приложение ZXIng Сканер штрихкодов.\n" +
					"Хотите установить его из Маркета?");
			ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse ("market://details?id=com.google.zxing.client.android");
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(intent);
				}
			});
			ad.setNegativeButton("Нет", null);
			ad.show();
		} 
	}

	// Reads newline-terminated barcodes from the Bluetooth device whose address is stored in
	// preferences, and posts each one to onBarcodeScanned. As a daemon thread, it does not keep
	// the process alive.
	class ScannerThread extends Thread {
		BluetoothAdapter btAdapter = null;
		/**
		 * Bound to the main looper, so onBarcodeScanned runs on the UI thread.
		 */
		Handler handler = new Handler(Globals.context.getMainLooper());
		/**
		 * Volatile, so a stopScanner call from the UI thread is seen by the reading loop.
		 */
		volatile boolean started = true;
		BufferedReader reader;
		String barcode;
		BluetoothSocket scannerSocket = null;
		Object scannerSocketSync = new Object();

		public ScannerThread() {
			super();

			this.btAdapter = BluetoothAdapter.getDefaultAdapter();

			this.setDaemon(true);
		}

		/**
		 * Clears the flag and closes the socket under the socket lock. Closing a Bluetooth socket
		 * makes a blocked readLine throw IOException, which lets run end.
		 */
		public void stopScanner() {
			started = false;

			synchronized (scannerSocketSync) {
				try	{
					if (scannerSocket != null)
						scannerSocket.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Each failing step logs and returns false. Once a socket exists, a failure closes it and
		 * sets it back to null, so stopScanner has nothing to close.
		 */
		boolean connectScanner() {

			if (btAdapter == null) {
				Log.logError("Не удалось подключить сканер: не найден Bluetooth-адаптер");
				return false;
			}

			// Discovery is cancelled before connecting, because an active discovery slows
			// Bluetooth connections.
			btAdapter.cancelDiscovery();

			String deviceAddress = new AppPreferences(false).getExternalBarcodeScannerDeviceAddress();

			BluetoothDevice device = null;
			try {
				// A malformed or missing address makes getRemoteDevice throw, and the device is
				// left null.
				device = btAdapter.getRemoteDevice(deviceAddress);
			} catch (Exception e) {
			}

			if (device == null) {
				Log.logError("Не удалось подключить сканер: не найдено Bluetooth-устройство");
				return false;
			}

			synchronized (scannerSocketSync) {
				try	{
					// standard Serial Port Profile UUID
					scannerSocket = device.createRfcommSocketToServiceRecord(
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				} catch (IOException e) {
					Log.logError(e);
					return false;
				}

				try	{
					scannerSocket.connect();
				} catch (IOException e) {
					try	{
						scannerSocket.close();
					} catch (IOException e1) {
					}
					scannerSocket = null;
					Log.logError(e);
					return false;
				}

				try	{
					reader = new BufferedReader(new InputStreamReader(scannerSocket.getInputStream()));
				} catch (IOException e) {
					Log.logError(e);
					try	{
						scannerSocket.close();
					} catch (IOException e1) {
					}
					scannerSocket = null;
					return false;
				}
			}

			Log.logSystemEvent("Подключен сканер штрихкода");
			return true;
		}

		/**
		 * Connects once, with no retry. If the connection fails, the thread simply ends.
		 */
		public void run() {

			if (!connectScanner())
				return;

			// The outer loop ends when started is cleared or when the stream ends or fails.
			while (started) {
				try	{
					String line;
					while ((line = reader.readLine()) != null) {
						// Each posted runnable gets its own copy of the barcode, so a fast
						// following line cannot overwrite it before the main thread reads it.
						barcode = line.trim();
						final String scannedBarcode = barcode;
						if (line.length() == 0)
							continue;
						System.err.println(line);
						handler.post(new Runnable() {
							@Override
							public void run() {
								onBarcodeScanned(scannedBarcode, false);
							}
						});
					}
				} catch (IOException e) {
					Log.logError(e);
				}
				break;
			}
			// Closes the socket whether the stream ended or failed.
			stopScanner();
		}
	}

	// Stays null unless the external scanner preference is on. finish stops the thread and sets
	// this back to null.
	ScannerThread scannerThread = null;
	void attachExternalBarcodeScanner() {
		if (new AppPreferences(false).getUseExternalBarcodeScanner()) {
			scannerThread = new ScannerThread();
			scannerThread.start();
		}
	}
}
