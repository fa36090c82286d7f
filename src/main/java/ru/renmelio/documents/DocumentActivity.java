/*
 * Hosts the editing screen for a single document held in Doc: it saves it, sends it through a data
 * exchange screen, edits its categories, opens reports and print forms, manages photos of goods,
 * shows client messages and checks the agent's distance to a client. Child screens are started
 * with request codes, and their results come back through onActivityResult, which updates Doc. A
 * modified flag is kept together with Doc.LastChangeTime by setModified, shown as a trailing
 * asterisk by updateTitle, and checked by finish to offer saving. An optional Bluetooth scanner
 * thread reads barcode lines and hands them to onBarcodeScanned on the main thread.
 */
package ru.renmelio.documents;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.renmelio.R;
import ru.renmelio.app.CameraActivity;
import ru.renmelio.app.GalleryActivity;
import ru.renmelio.app.ReportViewer;
import ru.renmelio.communication.DataExchangeActivity;
import ru.renmelio.dbobjects.Client;
import ru.renmelio.dbobjects.Contract;
import ru.renmelio.dbobjects.Good;
import ru.renmelio.dbwidgets.AnketaWidget;
import ru.renmelio.dbwidgets.GoodsActivity;

public class DocumentActivity extends DrariLixMaterialActivity {
	
	/**
	 * The document being edited; every handler below assumes it is set before any of them runs.
	 */
	DrariLixDocument Doc;

	/**
	 * Request codes that onActivityResult switches on; each one matches a single
	 * startActivityForResult call.
	 */
	final static int REQUEST_CODE_BARCODE_SCANNED = 2;
	final static int REQUEST_CODE_IMPROVE_DOC = 3;
	final static int REQUEST_CODE_DOC_SENT = 4;
	final static int REQUEST_CODE_CATEGORIES = 5;
	
	/**
	 * True while Doc has unsaved changes; it drives the asterisk in the title and the save prompt
	 * in finish.
	 */
	private boolean modified = false;
	
	/**
	 * Created anew for each chosen print form, so it refers to the most recent print job.
	 */
	DocumentPrinter docPrinter = null;
		
	View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Copies the questionnaire answers into a public FormAnswer field when the document
			// class has one. Document types without that field, or a missing widget, end in the
			// ignored exception.
			try {
				Field f = Doc.getClass().getField("FormAnswer");
				
				AnketaWidget anketaW =
					(AnketaWidget) findViewById(R.id.anketaMain);
				
				f.set(Doc, anketaW.serialize());
			}
			catch (Exception e) {}
			
			// An already-sent document is refused after the answers have been copied, but before
			// it is saved.
			if (Doc.Sent) {
				Assert.alertError(DocumentActivity.this, "Документ уже выгружен!");
				return;
			}
			
			try {
				// A failed save shows its message and does not start sending, so Sent and modified
				// keep their values.
				Doc.Save();
			} catch (MessageException e) {
				Assert.alertError(DocumentActivity.this, e.getMessage());
				return;
			}
			
			setModified(false);
			
			Intent intent = new Intent();
			intent.setClass(Globals.context, DataExchangeActivity.class);
			intent.setAction("SendDocument");
			intent.putExtra("DocID", Doc.Number);
			intent.putExtra("DocClass", Doc.getClass().getName());
			// When this request returns OK, the REQUEST_CODE_DOC_SENT branch marks Doc as sent.
			startActivityForResult(intent, REQUEST_CODE_DOC_SENT);
			
		}
	};

	/**
	 * Throws only when the per-database setting requires nearness and the client has coordinates.
	 * A client whose latitude or longitude is exactly 0 is treated as having no coordinates and
	 * always passes.
	 */
	public void checkClientLocation(Client client) throws MessageException {

		boolean checkDistanceToClient = UserSettings.INSTANCE
				.isAgentMustBeNearClient(Globals.CurrentDatabase.Database);
		if (checkDistanceToClient) {
			double clientLatitude = client.getLatitude();
			double clientLongitude = client.getLongitude();
			if (clientLatitude != 0 && clientLongitude != 0) {
				if (GPSService.Companion.getLocationLastUsed() == null) {
					throw new MessageException(
							"Не удалось получить координаты вашего текущего местоположения. Попробуйте улучшить условия"
									+ " приёма сигналов спутников и повторите попытку.");
				} else {
					float distance[] = new float[1];
					// distanceBetween writes the distance in metres into distance[0].
					Location.distanceBetween(
							clientLatitude,
							clientLongitude,
							GPSService.Companion
									.getLocationLastUsed().getLatitude(),
							GPSService.Companion
								.getLocationLastUsed().getLongitude(),
							distance);
					// The limit is 500 metres. For example, 612.4 m fails, and Math.round puts
					// "612м." into the message.
					if (distance[0] > 500) {
						throw new MessageException(
								"Вы находитесь слишком далеко от этого клиента. ("
										+ Integer.toString(Math.round(distance[0]))
										+ "м.) Подойдите ближе и повторите попытку.");
					}
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent); 
	    
	    // A result other than RESULT_OK is dropped for every request code, so the branches below
	    // only ever see successful results.
	    if (resultCode != RESULT_OK) {
	    	return;
	    }
	    
	    switch (requestCode) {
	    	
	    case REQUEST_CODE_BARCODE_SCANNED:

	    	if (resultCode != RESULT_OK)
	    		return;
	    	
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Keeps only ASCII letters, digits, underscores and spaces, because \w is ASCII-only
            // by default. For example, "AB-12 3!" becomes "AB12 3".
            contents = contents.replaceAll("[^\\w\\ ]", "");
            onBarcodeScanned(contents, true);
	    	
	    	break;
	    	
	    case REQUEST_CODE_IMPROVE_DOC:
	    	
	    	try {
	    		Doc.improveDoc( this,  intent.getStringExtra("DocString"));
	    	} catch (MessageException e) {
				Assert.logError(e);
				Assert.alertError(this, e);
			}
	    	
	    	break;
	    	
	    case REQUEST_CODE_DOC_SENT:
	    	
	    	Doc.Sent = true;
	    	try {
				// A failed save here is ignored, yet the screen is still marked unmodified.
				Doc.Save();
			} catch (MessageException e) {}
	    	modified = false;
	    	updateTitle();
	    	
	    	break;
	    	
	    case REQUEST_CODE_CATEGORIES:
	    	
	    	// A read-only document ignores categories returned from the picker.
	    	if (!Doc.Editable())
	    		break;
	    	
	    	String[] categories = intent.getStringArrayExtra("Categories");
	    	// The returned array replaces the whole list instead of being merged into it.
	    	Doc.Categories.clear();
	    	for (String category : categories)
	    		Doc.Categories.add(category);
	    	
	    	setModified(true);
	    	updateTitle();
	    	
	    	break;
	    	
	    }
	    
	}
	
	/**
	 * Receives codes from camera scans (fromCamera true) and from ScannerThread (false), always on
	 * the main thread. Its body here is empty.
	 */
	void onBarcodeScanned(String barcode, boolean fromCamera) {
		
	}
	
	OnSelectedListener onSomeReqChanged = new OnSelectedListener() {
		@Override
		public void onSelected(View v) {
			setModified(true);
			updateTitle();
		}
	};
	
	MenuItem.OnMenuItemClickListener onReportsClick = 
		new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
		
			// Client and Contract are read by reflection from public fields. A missing field or a
			// value of another type leaves null, which is then replaced by a void object.
			Client currClient = null;
			try {
				currClient = (Client)
					Doc.getClass().getField("Client").get(Doc);
			} catch (Exception e) {}
			
			Contract currContract = null;
			try {
				currContract = (Contract)
					Doc.getClass().getField("Contract").get(Doc);
			} catch (Exception e) {}

			if (currClient == null)
				currClient = Client.getVoid();
			
			if (currContract == null)
				currContract = Contract.getVoid();
			
			// Reports need a real client; a void contract is still passed on, using its Id.
			if (currClient.isVoid()){
				Assert.alertError(DocumentActivity.this, "Не выбран клиент");
				return false;
			}
			
			Intent intent = new Intent();
			intent.setClass(DocumentActivity.this, ReportViewer.class);
			intent.putExtra("Client", currClient.Id);
			intent.putExtra("Contract", currContract.Id);
			startActivity(intent);
			
			// Returning false does not consume the menu click.
			return false;
			
		}
	
	}; 
	
	View.OnClickListener onCategoriesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(DocumentActivity.this, CategoriesActivity.class);
			intent.putExtra("TableId", Doc.HeaderTable.Id);

			// Copies the category collection into an array in iteration order, because the intent
			// extra needs a String[].
			String[] cats = new String[Doc.Categories.size()];
			
			int i = 0;
			for (String category : Doc.Categories)
				cats[i++] = category;
			
			intent.putExtra("Categories", cats);
			intent.putExtra("Editable", Doc.Editable());
			
			startActivityForResult(intent, REQUEST_CODE_CATEGORIES);
			
		}
	};
	
	MenuItem.OnMenuItemClickListener onSearchClick =
		new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			SearchManager searchManager = (SearchManager)
	    		getSystemService(Context.SEARCH_SERVICE);
		    // Opens the search UI with no initial query, aimed at this activity's component.
		    searchManager.startSearch(
		    		null, false, getComponentName(), null, false);
		    return false;
		}
		
	};
	
	void updateTitle() {
		
		String DocDescr = DocInfo.fromClass(Doc.getClass()).Descr;
		
		// For example, a document described as "Order" gives "<app name> - Order", or "<app name>
		// - Order*" while modified.
		String title =
			getResources().getText(R.string.app_name_main) + " - " + DocDescr;
		
		if (modified)
			title += "*";
		
		setTitle(title);
		
	}
	
	void setModified(boolean value) {
		
		// Only setting the flag stamps the change time. Clearing it after a save leaves the last
		// timestamp in place.
		if (value) {
			Doc.LastChangeTime = new Date();			
		}
		modified = value;
		
	}
	
	void takeGoodPhoto(Good good) {
		
		// Descr keeps ASCII word characters and whitespace only. For example, "Milk 1.5%" with Id
		// 42 gives "Товары/Milk 15_<DATE_TIME>_42.jpg". The <DATE_TIME> token is passed on
		// unexpanded.
		String FilePathPattern =
			"Товары/" +
			good.Descr.replaceAll("[^\\w\\s]", "") +
			"_<DATE_TIME>_" + good.Id +
			".jpg";
		
		Intent intent = new Intent();
		intent.setClass(this, CameraActivity.class);
		intent.putExtra("FilePathPattern", FilePathPattern);
		intent.putExtra("ObjectType",
			Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
		intent.putExtra("ObjectId", good.Id);
		startActivity(intent);
		
	}
	
	void showGoodPhotos(Good good) {
		
		try {
			
			// The "_<Id>.jpg" suffix matches names built by takeGoodPhoto. For Id 42, "x_42.jpg"
			// matches, but "x_142.jpg" does not, because the character before 42 is '1', not '_'.
			String suffix = "_" + good.Id + ".jpg";
			
			File dir = new File(
				Globals.CurrentDatabase.getPhotoDir(this) + "/Товары");
			// Creating the directory first lets list() return an array instead of null on a fresh
			// install.
			dir.mkdirs();
			String[] anotherFiles = dir.list(); 
			
			ArrayList<String> files = new ArrayList<String>();
			for (int i = 0; i < anotherFiles.length; i++) {
				if (anotherFiles[i].endsWith(suffix))
					files.add(dir.getPath() + "/" + anotherFiles[i]);
			}
			dir = new File(
				Globals.CurrentDatabase.getPhotoDir(this) + "/ТоварыПросмотр");
			dir.mkdirs();
			String picture = good.getPicture();
			// Removes the extension, so "milk.png" becomes "milk". A picture with no dot is used
			// as it stands.
			int p = picture.lastIndexOf('.');
			if (p != -1)
				picture = picture.substring(0, p);
			
			if (picture.length() > 0) { 
				File[] apicfiles = dir.listFiles(
					new GoodsActivity.PictureFileFilter(picture));
				// Only the first file that the filter accepts is added after the photos.
				if (apicfiles.length > 0)
					files.add(apicfiles[0].getPath());
			}
			
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			intent.putExtra("FilePaths", files.toArray(new String[files.size()]));
			
			startActivity(intent);
			
		} catch (Exception e) {
			Assert.logError(e);
			Assert.alertError(this, e);
			return;
		}

	}
	
	@Override
	public void finish() {
		
		// While modified, a dialog is shown instead. Both buttons clear the flag and call finish
		// again, which then takes the else branch. If saving fails, the screen stays open and
		// still modified.
		if (modified) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			
			adb.setMessage("Сохранить?");
			
			adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						
						Field f = Doc.getClass().getField("FormAnswer");
						
						AnketaWidget anketaW =
							(AnketaWidget) findViewById(R.id.anketaMain);
						
						f.set(Doc, anketaW.serialize());
					}
					catch (Exception e) {}
					
					try {
						Doc.Save();
						modified = false;
					} catch (MessageException e) {
						Assert.alertError(DocumentActivity.this, e.getMessage());
						return;
					}

					
					finish();
					
				}
			});
			
			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					modified = false;
					finish();		
				}
			});
			
			adb.show();
			
		} else {
			
			// The scanner is stopped only on the path that really closes the screen.
			if (scannerThread != null) {
				scannerThread.stopScanner();
				scannerThread = null;
			}
			
			super.finish();
			
		}
		
	}

	void printDocument() {

		try {
			// The document is saved before the list of forms is offered, so printing always uses
			// the stored state.
			Doc.Save();
			setModified(false);
		} catch (MessageException e) {
			Assert.alertError(this, e.getMessage());
			return;
		}
		
		final ArrayList<String> items = new ArrayList<String>();
		
		// Lists the names of the print forms registered for the document's header table, in the
		// order the query returns them.
		Cursor cursor =
			Globals.CurrentDatabase.Database.rawQuery(
				"SELECT DESCR FROM PrnForms WHERE ObjectId=" +
					Integer.toString(Doc.HeaderTable.Id), null);
		while (cursor.moveToNext())
			items.add(cursor.getString(0));
		cursor.close();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(
			items.toArray(new String[items.size()]),
			new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					
					// The activity instance must implement PrintableDocument, otherwise this cast
					// fails at run time.
					docPrinter =
						new DocumentPrinter(
							DocumentActivity.this,
							contextBase,
							(PrintableDocument) DocumentActivity.this);

					String name = items.get(which);
					
					String form = null;
					// The form body is looked up again by the chosen name. If no row matches,
					// nothing is printed and no message is shown.
					Cursor cursor =
						Globals.CurrentDatabase.Database.rawQuery(
							"SELECT Body FROM PrnForms WHERE ObjectId=" +
								Integer.toString(Doc.HeaderTable.Id) +
								" AND DESCR=? LIMIT 1", new String[] { name });
					if (cursor.moveToNext())
						form = cursor.getString(0);
					cursor.close();
					
					if (form != null) {
						try {
							docPrinter.print(name, form);
						} catch (MessageException e) {
							// A failed print interrupts the printer before the error is logged and
							// shown.
							if (docPrinter != null)
								docPrinter.interrupt();
							Assert.trace(e);
							Assert.logError(e);
							Assert.alertError(DocumentActivity.this, e);
						}
					}
	
				}
			});
	
		builder.show();
		
	}

	/**
	 * Shows one dialog for each message stored for the client under TableID 1; all of them open at
	 * once, stacked. A null or void client shows nothing.
	 */
	void showClientMessages(Client client) {
		
		String sql;
		Cursor cr;
		
		if (client == null)
			return;
		
		if (client.isVoid())
			return;

		sql =
			"SELECT Author, Body FROM Messages" +
			" WHERE TableID=1 AND ObjectID=?";

		cr = Globals.CurrentDatabase.Database.rawQuery(sql,
			new String[] { String.valueOf(client.Id) });
		
		while (cr.moveToNext()) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			
			adb.setTitle("Сообщение от " + cr.getString(0));
			adb.setMessage(cr.getString(1));
			
			final AlertDialog dialog = adb.create();
			
			dialog.show();
			
		}
		
		cr.close();
		
	}
	
	/**
	 * For a null or void client this returns without running restWork. With no messages, restWork
	 * runs at once on the calling thread.
	 */
	void showClientMessages(final Client client, final Runnable restWork) {
		
		String sql;
		Cursor cr;
		
		if (client == null)
			return;
		
		if (client.isVoid())
			return;

		sql =
			"SELECT Author, Body FROM Messages" +
			" WHERE TableID=1 AND ObjectID=?";

		cr = Globals.CurrentDatabase.Database.rawQuery(sql,
			new String[] { String.valueOf(client.Id) });
		
		boolean eventAdded = false; 
		
		while (cr.moveToNext()) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			
			adb.setTitle("Сообщение от " + cr.getString(0));
			adb.setMessage(cr.getString(1));
			
			final AlertDialog dialog = adb.create();
			
			// restWork runs once the last message is dismissed
			if (cr.isLast()) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						restWork.run();
					}
				});
				eventAdded = true;
			}
			
			dialog.show();
			
		}
		
		cr.close();
		
		if (!eventAdded)
			restWork.run();
		
	}

	
	
	/**
	 * Runs as a daemon, so it does not keep the process alive. It connects to the scanner address
	 * stored in preferences and posts each non-empty line to the main thread.
	 */
	class ScannerThread extends Thread {
		
		BufferedReader reader;
		BluetoothAdapter btAdapter = null;
		String barcode;
		/**
		 * Bound to the main looper so that onBarcodeScanned runs on the UI thread, not on this
		 * reader thread.
		 */
		Handler handler = new Handler(Globals.context.getMainLooper());
		
		public ScannerThread() {
			super();
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			setDaemon(true);
		}
		
		/**
		 * Written by stopScanner from the UI thread and read by run, so it is volatile.
		 */
		volatile boolean started = true;
		BluetoothSocket scannerSocket = null;
		/**
		 * Guards scannerSocket, so that a close from stopScanner cannot interleave with the socket
		 * being created or connected.
		 */
		final Object scannerSocketSync = new Object();
		
		public void stopScanner() {
			started = false;
			synchronized(scannerSocketSync) {
				// Closing the socket makes a blocked readLine fail, which lets run leave its loop.
				try { if (scannerSocket != null) scannerSocket.close(); }
				catch (IOException e) {}
			}
		}
		
		/**
		 * Returns true only when the socket is connected and reader is set. Every failure logs the
		 * reason and leaves scannerSocket null or never assigned.
		 */
		boolean connectScanner() {
			
			if (btAdapter == null) {
				Assert.logError(
					"Не удалось подключить сканер: не найден Bluetooth-адаптер");
				return false;
			}
			
			// Device discovery is cancelled before connecting because discovery slows down a
			// connection.
			btAdapter.cancelDiscovery();
			
			String scannerAddr =
				(new AppPreferences(false)).getExternalBarcodeScannerDeviceAddress();
			BluetoothDevice device = null;
			try {
				// An invalid stored address makes getRemoteDevice throw; the exception is
				// swallowed and the device stays null.
				device = btAdapter.getRemoteDevice(scannerAddr);
			} catch (Exception e) {}
			
			if (device == null) {
				Assert.logError(
					"Не удалось подключить сканер: не найдено Bluetooth-устройство");
				return false;
			}
			
			synchronized(scannerSocketSync) {
				
				// Serial Port Profile UUID
				try {
					scannerSocket = device.createRfcommSocketToServiceRecord(
						UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				} catch (IOException e) {
					Assert.logError(e);
					return false;
				}
					
				try {
					scannerSocket.connect();
				} catch (IOException e) {
					try { scannerSocket.close(); }
					catch (IOException ee) {}
					scannerSocket = null;
					Assert.logError(e);
					return false;
				}
				
				try {
					reader =
						new BufferedReader(
							new InputStreamReader(scannerSocket.getInputStream()));
				} catch (IOException e) {
					Assert.logError(e);
					try { scannerSocket.close(); }
					catch (IOException ee) {}
					scannerSocket = null;
					return false;
				}
				
			}
			
			Assert.logSystemEvent("Подключен сканер штрихкода");
			return true;
			
		}
		
		@Override
		public void run() {
			
			if (!connectScanner())
				return;
			
			// If stopScanner ran while the connection was being made, the flag is already false,
			// so the new socket is closed right away.
			if (!started) {
				stopScanner();
				return;
			}
			String line;
			
			while (started) {
				
				try {
					
					while ((line = reader.readLine()) != null) {
						
						final String code = line.trim();
						barcode = code;
						if (line.length() == 0)
							continue;						
						
						System.err.println(line);
						
						// The trimmed line is captured for the post, so a fast next line
						// cannot replace it before the post runs.
						handler.post(new Runnable() {
							@Override
							public void run() {
								onBarcodeScanned(code, false);
							}
						});
						
						
					}
										
				} catch (IOException e) {
				// A read error or end of stream (null) ends the loop and stops the scanner.
				e.getMessage();}
				// The outer loop always ends after one pass of reading; the scanner is not
				// reconnected.
				break;
				
			}
			
			stopScanner();
			
		}
		
	};
	/**
	 * Null while no scanner thread is running; finish stops it and clears the field.
	 */
	ScannerThread scannerThread = null;
	
	void attachExternalBarcodeScanner() {
		
		// The thread starts only when the preference enables an external scanner.
		if ((new AppPreferences(false)).getUseExternalBarcodeScanner()) {
			scannerThread = new ScannerThread();
			scannerThread.start();
		}
		
	}

}
