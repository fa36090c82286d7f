/*
 * Hosts editing of one document held in Doc: saving it, sending it through the data exchange
 * screen or marking it for background upload, printing it with forms stored in the PrnForms table,
 * and opening reports, categories, photos and client messages. Most actions first copy the
 * questionnaire widget's answers into the document's FormAnswer field, then call Doc.Save, then
 * clear the modified flag. The modified flag drives the title asterisk and the save prompt in
 * finish. The document also registers with Globals.CurrentDatabase.openedDoc under the docSync
 * lock, and finish clears that entry. An optional Bluetooth scanner thread reads barcodes and
 * hands each one to the main thread, and GPS checks can close the screen or block an action.
 */
package ru.rendafen.documents;

import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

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
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.rendafen.R;
import ru.rendafen.app.CameraActivity;
import ru.rendafen.app.GalleryActivity;
import ru.rendafen.app.ReportViewer;
import ru.rendafen.communication.DataExchangeActivity;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.dbobjects.Contract;
import ru.rendafen.dbobjects.Good;
import ru.rendafen.dbwidgets.AnketaWidget;
import ru.rendafen.dbwidgets.GoodsActivity;

////////////////////// DocumentActivity ////////////////////////////////////////////////////////////

public class DocumentActivity extends DrariLixMaterialActivity {

	
	/**
	 * The document being edited; every handler and helper dereferences it, so it must be set
	 * before any of them run.
	 */
	DrariLixDocument Doc;
	/**
	 * Request codes that onActivityResult dispatches on.
	 */
	private static final int REQUEST_CODE_BARCODE_SCANNED = 2;
	private static final int REQUEST_CODE_IMPROVE_DOC = 3;
	private static final int REQUEST_CODE_DOC_SENT = 4;
	private static final int REQUEST_CODE_CATEGORIES = 5;
	/**
	 * Shows as a trailing asterisk in the title and makes finish ask whether to save; setModified
	 * also stamps LastChangeTime when it becomes true.
	 */
	private boolean modified = false;

	/**
	 * Created when a print form is chosen and interrupted if printing fails.
	 */
	DocumentPrinter docPrinter = null;

	/**
	 * Sends the document: copies the answers, refuses an already sent document, saves, then opens
	 * the exchange screen, whose OK result marks the document Sent.
	 */
	View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				// The field is looked up by reflection because only some document classes declare
				// it; a missing field or widget is silently ignored and the send goes ahead.
				Field fldFormAnswer = Doc.getClass().getField("FormAnswer");
				AnketaWidget anketaWidget = (AnketaWidget)(findViewById(R.id.anketaMain));
				fldFormAnswer.set(Doc, anketaWidget.serialize());
			} catch (Exception e) {}

			if (Doc.Sent) {
				Log.alertError(DocumentActivity.this, "Документ уже выгружен!");
				return;
			}

			try {
				// Saving before starting the exchange means a failed save stops the send, and the
				// exchange screen is started only once the save succeeds.
				Doc.Save(false);
			} catch (MessageException e1) {
				Log.alertError(DocumentActivity.this, e1.getMessage());
				return;
			}

			setModified(false);

			Intent intent = new Intent();
			intent.setClass(Globals.context, DataExchangeActivity.class);
			intent.setAction("SendDocument");
			// The exchange screen receives the document number and the runtime class name of the
			// document.
			intent.putExtra("DocID", Doc.Number);
			intent.putExtra("DocClass", Doc.getClass().getName());
			startActivityForResult(intent, REQUEST_CODE_DOC_SENT);
		}
	};

	/**
	 * Toggles background upload. When the flag is already set, it clears it, saves and stays open.
	 * Otherwise it sets it, saves and closes the screen.
	 */
	View.OnClickListener onBackgroundSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				Field fldFormAnswer = Doc.getClass().getField("FormAnswer");
				AnketaWidget anketaWidget = (AnketaWidget)(findViewById(R.id.anketaMain));
				fldFormAnswer.set(Doc, anketaWidget.serialize());
			} catch (Exception e) {}

			if (Doc.Sent) {
				Log.alertError(DocumentActivity.this, "Документ уже выгружен!");
				return;
			}

			if (Doc.backgroundSend) {
				try {
					// The openedDoc assignment, flag change and save share the docSync lock that
					// finish also takes to clear openedDoc.
					synchronized (Globals.CurrentDatabase.docSync) {
						Globals.CurrentDatabase.openedDoc = Doc;
						Doc.backgroundSend = false;
						Doc.Save(false);
					}
					setModified(false);
				} catch (MessageException e1) {
					// If the save fails, every change is rolled back: openedDoc cleared, flag
					// restored, document marked modified again.
					synchronized (Globals.CurrentDatabase.docSync) {
						Globals.CurrentDatabase.openedDoc = null;
					}
					Doc.backgroundSend = true;
					setModified(true);
					Log.alertError(DocumentActivity.this, e1.getMessage());
					return;
				}
				updateTitle();
			} else {
				try {
					// The flag is set before Save so that it is stored with the document; because
					// setModified(false) runs first, finish closes without asking.
					Doc.backgroundSend = true;
					Doc.Save(false);
					setModified(false);
					finish();
				} catch (MessageException e1) {
					Doc.backgroundSend = false;
					setModified(true);
					Log.alertError(DocumentActivity.this, e1.getMessage());
					return;
				}
			}
		}
	};

	/**
	 * Any change in a requisite widget marks the document modified and refreshes the title
	 * asterisk.
	 */
	OnSelectedListener onSomeReqChanged = new OnSelectedListener() {
		@Override
		public void onSelected(View view) {
			setModified(true);
			updateTitle();
		}
	};

	/**
	 * Opens reports for the document's Client and Contract fields, read by reflection. A missing
	 * field becomes an empty object, and a void client aborts with an alert.
	 */
	MenuItem.OnMenuItemClickListener onReportsClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem arg0) {
			Client cli = null;
			try {
				Field fldClient = Doc.getClass().getField("Client");
				cli = (Client)(fldClient.get(Doc));
			} catch (Exception e) {}

			Contract con = null;
			try {
				Field fldContract = Doc.getClass().getField("Contract");
				con = (Contract)(fldContract.get(Doc));
			} catch (Exception e) {}

			if (cli == null) {
				cli = new Client();
			}
			// An absent contract becomes an empty Contract, so its Id is passed as is.
			if (con == null) {
				con = new Contract();
			}

			if (cli.isVoid()) {
				Log.alertError(DocumentActivity.this, "Не выбран клиент");
				return false;
			}

			Intent intent = new Intent();
			intent.setClass(DocumentActivity.this, ReportViewer.class);
			intent.putExtra("Client", cli.Id);
			intent.putExtra("Contract", con.Id);
			startActivity(intent);
			return false;
		}
	};

	/**
	 * Passes the current categories as an array, together with whether the document is editable;
	 * the result is applied in the REQUEST_CODE_CATEGORIES branch.
	 */
	View.OnClickListener onCategoriesClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(DocumentActivity.this, CategoriesActivity.class);
			intent.putExtra("TableId", Doc.HeaderTable.Id);
			String[] selectedCategories = new String[Doc.Categories.size()];
			int i = 0;
			for (String curCat: Doc.Categories) {
				selectedCategories[i] = curCat;
				i++;
			}
			intent.putExtra("Categories", selectedCategories);
			intent.putExtra("Editable", Doc.Editable());
			startActivityForResult(intent, REQUEST_CODE_CATEGORIES);
		}
	};

	MenuItem.OnMenuItemClickListener onSearchClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			// Starts the system search for this activity with no initial query.
			searchManager.startSearch(null, false, getComponentName(), null, false);
			return false;
		}
	};


	/////////// Общие методы /////////////////////////////////////////////////////////////////////////

	void printDocument() {
		// Печатаем документ

		// Сохраняем документ
		try {
			// Printing always saves first; if the save fails nothing is printed.
			Doc.Save(false);
			setModified(false);
		} catch (MessageException e1) {
			Log.alertError(this, e1.getMessage());
			return;
		}

		// Получаем перечень форм для печати
		final ArrayList<String> items = new ArrayList<String>();
		SQLiteDatabase db = Globals.CurrentDatabase.Database;
		// The dialog shows the descriptions in cursor order, so the clicked index maps straight
		// back through items.get; with no rows the dialog lists nothing.
		Cursor cur = db.rawQuery("SELECT DESCR FROM PrnForms WHERE ObjectId="+Integer.toString(Doc.HeaderTable.Id), null);
		while (cur.moveToNext()) {
			items.add(cur.getString(0));
		}
		cur.close();

		// Пользователь выбирает из перченя нужную форму для печати
		AlertDialogBuilder alert = new AlertDialogBuilder(this);
		alert.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();

				// Пользователь выбрал печатную форму, печатаем
				docPrinter = new DocumentPrinter(DocumentActivity.this, contextBase, (PrintableDocument) DocumentActivity.this);
				String formName = items.get(item);
				SQLiteDatabase db = Globals.CurrentDatabase.Database;
				// The body is matched by table id and description with the description bound as a
				// parameter; LIMIT 1 takes the first row when descriptions repeat.
				Cursor cur = db.rawQuery("SELECT Body FROM PrnForms WHERE ObjectId="+Integer.toString(Doc.HeaderTable.Id)+" AND DESCR=? LIMIT 1", new String[] { String.valueOf(formName) });
				String formBody = null;
				if (cur.moveToNext()) {
					formBody = cur.getString(0);
				}
				cur.close();
				// A form whose body is missing is silently skipped.
				if (formBody == null) return;
				try {
					docPrinter.print(formName, formBody);
				} catch (MessageException e1) {
					if (docPrinter != null) {
						docPrinter.interrupt();
					}
					Log.trace(e1);
					Log.logError(e1);
					Log.alertError(DocumentActivity.this, e1);
				}
			}
		});
		alert.show();
	}

	/**
	 * Shows one dialog per stored message for the client; a null or void client shows nothing.
	 */
	void showClientMessages(Client aClient) {
		if (aClient == null) return;
		if (aClient.isVoid()) return;

		SQLiteDatabase db = Globals.CurrentDatabase.Database;
		String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID='"+aClient.Id+"'";
		Cursor cur = db.rawQuery(sql, null);
		while (cur.moveToNext()) {
			AlertDialogBuilder alert = new AlertDialogBuilder(this);
			alert.setTitle("Сообщение от "+cur.getString(0));
			alert.setMessage(cur.getString(1));
			alert.show();
		}
		cur.close();
	}

	void showSentMessage()
	{
		// The alert appears only when the document carries a non-empty upload error text.
		if (Doc.sentMessage.length()>0) {
			AlertDialogBuilder alert = new AlertDialogBuilder(this);
			alert.setTitle("Ошибка");
			alert.setMessage("При выгрузке произошла ошибка:\n"+Doc.sentMessage);
			alert.show();
		}
	}

	// Выводит сообщения по диалогам с клиентом, а затем выполняет restWork
	void showClientMessages(Client aClient, final Runnable restWork) {
		// Records whether the last dialog got the dismiss hook; for a null or void client the
		// method returns before restWork, so it is not run.
		boolean anyCall = false;
		if (aClient == null) return;
		if (aClient.isVoid()) return;

		SQLiteDatabase db = Globals.CurrentDatabase.Database;
		String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID='"+aClient.Id+"'";
		Cursor cur = db.rawQuery(sql, null);
		while (cur.moveToNext()) {
			AlertDialogBuilder alert = new AlertDialogBuilder(this);
			alert.setTitle("Сообщение от "+cur.getString(0));
			alert.setMessage(cur.getString(1));
			Dialog dlg = alert.create();
			// Only the last message's dialog runs restWork when dismissed. With three messages,
			// closing the third runs it; with none, restWork runs at once below.
			if (cur.isLast()) {
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						restWork.run();
					}
				});
				anyCall = true;
			}
			dlg.show();
		}
		cur.close();
		if (!anyCall) {
			restWork.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case REQUEST_CODE_BARCODE_SCANNED:
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				// Keeps only word characters and spaces, so "4601-234 5" becomes "4601234 5".
				contents = contents.replaceAll("[^\\w\\ ]", "");
				onBarcodeScanned(contents, true);
			}
			break;
		case REQUEST_CODE_IMPROVE_DOC: {
			try {
				// The string returned under DocString is handed to the document's improveDoc;
				// errors are logged and shown.
				String userNumber = data.getStringExtra("DocString");
				Doc.improveDoc(this, userNumber);
			} catch (MessageException e1) {
				Log.logError(e1);
				Log.alertError(this, e1);
			}
			break;
		}
		case REQUEST_CODE_DOC_SENT: {
			// The exchange screen's OK result marks the document sent. A save failure here is
			// ignored, and modified is cleared directly, so LastChangeTime is left unchanged.
			Doc.Sent = true;
			try {
				Doc.Save(false);
			} catch (MessageException e) {
			}
			modified = false;
			updateTitle();
			break;
		}
		case REQUEST_CODE_CATEGORIES: {
			// Categories are replaced wholesale, and only for an editable document.
			if (Doc.Editable()) {
				String[] selectedCategories = data.getStringArrayExtra("Categories");
				Doc.Categories.clear();
				for(String curCat: selectedCategories) {
					Doc.Categories.add(curCat);
				}
				setModified(true);
				updateTitle();
			}
			break;
		}
		}
	}

	void updateTitle() {
		DocInfo dinf = DocInfo.fromClass(Doc.getClass());
		String titl;
		// The title is the app name, " - ", then the document type's description, with "*"
		// appended while unsaved.
		titl = getResources().getText(ru.drarilix.print.R.string.app_name_main)+" - "+dinf.Descr;
		if (modified) titl += "*";
		setTitle(titl);

		Button sendBtn = (Button) findViewById(R.id.buttonSend);
		// Both upload buttons are disabled once the document is sent; the background button's
		// label follows the backgroundSend flag.
		sendBtn.setEnabled(!Doc.Sent);

		Button backBtn = (Button) findViewById(R.id.buttonBackgroundSend);
		backBtn.setEnabled(!Doc.Sent);

		if (backBtn != null)  backBtn.setText(Doc.backgroundSend ? "Отменить фоновую выгрузку" : "Фоновая выгрузка");
	}
	
	void setModified(boolean modValue) {
		if (modValue) {
			Doc.LastChangeTime = new Date();
		}
		modified = modValue;
	}
	
	void takeGoodPhoto(Good aGood) {
		// Non-word, non-space characters are dropped from the description and <DATE_TIME> is left
		// in the pattern for the camera screen. For example, "Milk 1.5%" with Id 42 gives
		// "Товары/Milk 15_<DATE_TIME>_42.jpg".
		String fpath = "Товары/"+aGood.Descr.replaceAll("[^\\w\\s]", "")+"_<DATE_TIME>_"+aGood.Id+".jpg";
		Intent intent = new Intent();
		intent.setClass(this, CameraActivity.class);
		intent.putExtra("FilePathPattern", fpath);
		intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
		intent.putExtra("ObjectId", aGood.Id);
		startActivity(intent);
	}

	void showGoodPhotos(Good aGood) {
		try {
			// Photos of a good are found by the "_Id.jpg" suffix that takeGoodPhoto builds.
			String search = "_"+aGood.Id+".jpg";
			File rootDir = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/Товары");
			// Creating the directory first means list() sees an existing directory.
			rootDir.mkdirs();
			String[] fileNames = rootDir.list();
			ArrayList<String> files = new ArrayList<String>();
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i].endsWith(search)) {
					files.add(rootDir.getPath()+"/"+fileNames[i]);
				}
			}
			// Файл с иконкой
			File iconDir = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/ТоварыПросмотр");
			iconDir.mkdirs();
			String pict = aGood.getPicture();
			// The extension is stripped so the filter matches the icon by base name, e.g.
			// "milk.png" becomes "milk".
			int p = pict.lastIndexOf('.');
			if (p != -1) pict = pict.substring(0, p);
			if (pict.length() > 0) {
				File[] pictFiles = iconDir.listFiles(new GoodsActivity.PictureFileFilter(pict));
				if (pictFiles.length > 0) {
					files.add(pictFiles[0].getPath());
				}
			}
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("FilePaths", files.toArray(new String[files.size()]));
			startActivity(intent);
		} catch (Exception e) {
			Log.logError(e);
			Log.alertError(this, e);
		}
	}

	/**
	 * While modified, asks to save. Yes copies answers and saves; Yes and No both clear modified
	 * and call finish again, which then takes the closing branch. That branch stops the scanner,
	 * releases openedDoc, clears the backup and closes.
	 */
	@Override
	public void finish() {
		// Если был ScannerThread, все отключаем
		if (modified) {
			AlertDialogBuilder alert = new AlertDialogBuilder(this);
			alert.setMessage("Сохранить?");
			alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						Field fldFormAnswer = Doc.getClass().getField("FormAnswer");
						AnketaWidget anketaWidget = (AnketaWidget)(findViewById(R.id.anketaMain));
						fldFormAnswer.set(Doc, anketaWidget.serialize());
					} catch (Exception e) {}

					try {
						Doc.Save(false);
						modified = false;
					} catch (MessageException e1) {
						Log.alertError(DocumentActivity.this, e1.getMessage());
						// On a failed save the prompt closes but the screen stays open with the
						// document still modified.
						return;
					}
					finish();
				}
			});
			alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					modified = false;
					finish();
				}
			});
			alert.show();
		} else {
			if (scannerThread != null) {
				scannerThread.stopScanner();
				scannerThread = null;
			}
			synchronized (Globals.CurrentDatabase.docSync) {
				Globals.CurrentDatabase.openedDoc = null;
			}
			Doc.ClearBackup();
			super.finish();
		}
	}

	private ScannerThread scannerThread = null;

	/**
	 * Connects to the configured Bluetooth scanner over RFCOMM, reads lines and posts each
	 * non-empty trimmed line to the main thread.
	 */
	class ScannerThread extends Thread {
		BluetoothAdapter btAdapter = null;
		final Handler handler = new Handler(Globals.context.getMainLooper());
		/**
		 * Volatile so a stopScanner call from the UI thread is seen by the reading thread.
		 */
		volatile boolean started = true;
		BufferedReader reader;
		String barcode;
		BluetoothSocket scannerSocket = null;
		/**
		 * Guards scannerSocket between connecting on this thread and closing from stopScanner.
		 */
		final Object scannerSocketSync = new Object();

		/**
		 * Closing the socket makes a blocked readLine throw, which ends run.
		 */
		public void stopScanner() {
			started = false;
			synchronized (scannerSocketSync) {
				try {
					if (scannerSocket != null)
						scannerSocket.close();
				} catch (IOException e) {
				}
			}
		}

		boolean connectScanner() {
			if (btAdapter == null) {
				Log.logError("Не удалось подключить сканер: не найден Bluetooth-адаптер");
				return false;
			}
			btAdapter.cancelDiscovery();
			// The device address comes from app preferences; an address the adapter rejects is
			// treated the same as no device.
			String deviceAddr = new AppPreferences(false).getExternalBarcodeScannerDeviceAddress();
			BluetoothDevice reader = null;
			try {
				reader = btAdapter.getRemoteDevice(deviceAddr);
			} catch(Exception e) {
			}
			if (reader == null) {
				Log.logError("Не удалось подключить сканер: не найдено Bluetooth-устройство");
				return false;
			}
			synchronized (scannerSocketSync) {
				try {
					scannerSocket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				} catch (IOException e) {
					Log.logError(e);
					return false;
				}
				try {
					// connect blocks while holding scannerSocketSync, so a concurrent stopScanner
					// waits until connect returns or fails.
					scannerSocket.connect(); //тут происходит соединение
				} catch (IOException e) {
					try {
						scannerSocket.close();
					} catch (IOException e2) {}
					scannerSocket = null;
					Log.logError(e);
					return false;
				}
				try {
					this.reader = new BufferedReader(new InputStreamReader(scannerSocket.getInputStream()));
				} catch (IOException e1) {
					Log.logError(e1);
					try {
						scannerSocket.close();
					} catch (IOException e2) {}
					scannerSocket = null;
					return false;
				}
			}
			Log.logSystemEvent("Подключен сканер штрихкода");
			return true;
		}

		public ScannerThread() {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Daemon, so the thread does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			if (!connectScanner()) {
				return;
			}
			// The inner loop ends at end of stream and an IOException breaks out too, so the outer
			// loop runs once per connection.
			while (started) {
				try {
					String s = null;
					while ((s = reader.readLine()) != null) {
						barcode = s.trim();
						// Copied to a final local so each posted task keeps its own code rather
						// than the shared barcode field.
						final String code = barcode;
						if (code.length() == 0) continue;
						System.err.println(s);
						// The handler uses the main looper, so onBarcodeScanned runs on the UI
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								onBarcodeScanned(code, false);
							}
						});
					}
					break;
				} catch (IOException e) {
					String smsg = e.getMessage();
					break;
				}
			}
			stopScanner();
		}
	}

	void attachExternalBarcodeScanner() {
		// The scanner thread starts only when the preference enables an external scanner.
		boolean externalBarcodeScanner = (new AppPreferences(false)).getUseExternalBarcodeScanner();
        if (externalBarcodeScanner) {
        	scannerThread = new ScannerThread();
			scannerThread.start();
        }
	}

	private void onBarcodeScanned(String contents, boolean fromEmulator) {};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		// Only new documents trigger the GPS check.
		if (action.equals("New")) {
			boolean gpsEnabled = checkGpsEnabled();
		}
	}

	private boolean checkGpsEnabled() {
		AppPreferences aprefs = new AppPreferences(false);
		// Only Pro and Demo editions check GPS. The first database with a positive scan period
		// decides: if the user setting requires GPS and the provider is off, a dialog is shown and
		// false is returned.
		if (aprefs.getEdition()==DrariLixEditionEnum.Pro ||
				aprefs.getEdition()==DrariLixEditionEnum.Demo) {
			DatabaseParams[] prefs = DatabaseParams.getAllDatabasePreferences();
			for (DatabaseParams dpref: prefs) {
				if (dpref.getGPSScanPeriod() > 0) {
					if (UserSettings.INSTANCE.isGpsMustBeEnabled(Globals.CurrentDatabase.Database)) {
						if (!((LocationManager) Globals.context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled( LocationManager.GPS_PROVIDER )) {
							AlertDialogBuilder alert = new AlertDialogBuilder(this);
							alert.setMessage("Необходимо включить GPS-приёмник!");
							alert.setPositiveButton("Настройки GPS", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(
											new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											0);
								}
							});
							alert.setNegativeButton("Отмена", null);
							Dialog dialog = alert.show();
							// Any dismissal, including after opening the settings, closes the
							// screen without the save prompt.
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									modified = false;
									finish();
								}
							});
							return false;
						}
						return true;
					}
					break;
				}
			}
			return true;
		}
		return true;
	}

	// Проверяет расстояние до клиента и выкидывает исключение, если оно слишком большое (кроме режима Normal)
	public void checkClientLocation(Client aClient) throws MessageException {
		// The Normal edition skips the check entirely.
		if (new AppPreferences(true).getEdition() == DrariLixEditionEnum.Normal) return;
		if (UserSettings.INSTANCE.isAgentMustBeNearClient(Globals.CurrentDatabase.Database)) {
			double cliLatitude = aClient.getLatitude();
			double cliLongitude = aClient.getLongitude();
			// A client with a zero latitude or longitude is not checked.
			if ((cliLatitude != 0) && (cliLongitude != 0)) {
				if (GPSService.Companion.getLocationLastUsed() == null) {
					throw new MessageException("Не удалось получить координаты вашего текущего местоположения. Попробуйте улучшить условия приёма сигналов спутников и повторите попытку.");
				} else {
					float[] results = new float[1];
					Location.distanceBetween(
							cliLatitude, 
							cliLongitude, 
							GPSService.Companion.getLocationLastUsed().getLatitude(),
							GPSService.Companion.getLocationLastUsed().getLongitude(),
							results);
					// Beyond 300 metres the action is refused; a distance of 412.6 is reported as
					// "(413м.)".
					if (results[0] > 300.0f) {
						throw new MessageException("Вы находитесь слишком далеко от этого клиента. ("+Integer.toString(Math.round(results[0]))+"м.) Подойдите ближе и повторите попытку.");
					}
				}
			}
		}
	}
}

////////////////////// DocumentActivity ////////////////////////////////////////////////////////////
