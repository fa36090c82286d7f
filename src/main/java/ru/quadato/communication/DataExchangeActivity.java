/*
 * Runs one data-exchange operation with a server, chosen by the intent action, and shows its
 * progress log. onCreate fills the server spinner, then dispatches to a method that starts a
 * worker thread, in some cases after a confirmation dialog, and stores it in DataExchangeThread.
 * Worker threads report back through AppendText, UpdateLastLine, AlertError and AlertMessage,
 * which only queue Messages; MsgHandler applies them to the views on the UI thread. finish() keeps
 * the activity open and asks the thread to stop while it is alive. Otherwise it saves the selected
 * server as the default and, for a report, notifies the caller's ResultReceiver.
 */
package ru.quadato.communication;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeActivityOldTheme;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.quadato.R;
import ru.quadato.documents.DocInfo;

public class DataExchangeActivity extends DataExchangeActivityOldTheme {
	/**
	 * Worker for the current operation; null until one is started or after forceFinish. Stop and
	 * finish() act on it, so each start method assigns it before calling start().
	 */
	private DataExchangeThread DataExchangeThread = null;
	private DataExchangeActivity ThisActivity;
	private TextView TextProgress; 

	public static final int REQUEST_CODE_CHANGE_REPORT_CLOSED = 2;
	
	/**
	 * Mirrors the result passed to setResult, so finish() can tell whether to notify a Report
	 * caller's ResultReceiver.
	 */
	public int resultCode = RESULT_CANCELED;

	/**
	 * Incremented on every Stop press.
	 */
	private int threadStopCounter = 0;
	
	/**
	 * Created during activity construction on the main thread, so it is bound to the main looper;
	 * every view change requested by a worker thread goes through it.
	 */
	private final Handler MsgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case MESSAGE_TYPE_APPEND_TEXT:
				TextProgress.append((CharSequence) msg.obj);
								
				// The progress TextView must sit directly inside a ScrollView, or this cast
				// throws.
				final ScrollView parent = (ScrollView) TextProgress.getParent();
				parent.requestLayout();
	            // The scroll is posted so it runs after the requested relayout, once the new
	            // text's height is counted.
	            parent.post(new Runnable() {
	                public void run() {
	                	parent.fullScroll(ScrollView.FOCUS_DOWN);
	                }
	            });
				
				break;
			case MESSAGE_TYPE_REPLACE_LAST_LINE:
				String text = TextProgress.getText().toString();
				// Keeps everything up to and including the last newline and replaces the rest,
				// e.g. "a\nb" becomes "a\n" + new text. With no newline pos is -1, so the whole
				// text is replaced.
				int pos = text.lastIndexOf('\n');
				String newText = text.substring(0, pos + 1);
				TextProgress.setText(newText + msg.obj.toString());
				final ScrollView parent2 = (ScrollView) TextProgress.getParent();
				parent2.requestLayout();
	            parent2.post(new Runnable() {
	                public void run() {
	                	parent2.fullScroll(ScrollView.FOCUS_DOWN);
	                }
	            });
				break;
			case MESSAGE_TYPE_ERROR:
				MessageParams error = (MessageParams) msg.obj;
				// A null title selects the one-argument alertError overload.
				if (error.title != null)
					Log.alertError(ThisActivity, error.title, error.message);
				else
					Log.alertError(ThisActivity, error.message);
				break;
			case MESSAGE_TYPE_MESSAGE:
				AlertDialogBuilder ad = new AlertDialogBuilder(DataExchangeActivity.this);
				MessageParams message = (MessageParams) msg.obj;
				ad.setMessage(message.message);
				if (message.title != null)
					ad.setTitle(message.title);
				// The button listener is null, so the button only dismisses the dialog.
				ad.setPositiveButton("\u041e\u041a", null);
				ad.show();
				break;
			}
		}		
	};

	@Override
	public synchronized void AppendText(String text){
		// Safe to call from a worker thread: it only queues a message, and the handler applies
		// messages in the order they were sent.
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;		
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AppendText(Spannable text){
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;		
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AppendText(int resourceId){
		// Resolves the resource on the caller's thread, then goes through the String overload.
		AppendText(getString(resourceId));
	}
	
	@Override
	public synchronized void UpdateLastLine(String text){
		// Used for lines updated in place, such as running counters, without growing the log.
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_REPLACE_LAST_LINE;		
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AlertError(String text){
		Message msg = new Message();
		msg.obj = new MessageParams(null, text);
		msg.what = MESSAGE_TYPE_ERROR;		
		MsgHandler.sendMessage(msg);
	}
	
	@Override
	public synchronized void AlertError(String title, String text){
		Message msg = new Message();
		msg.obj = new MessageParams(title, text);
		msg.what = MESSAGE_TYPE_ERROR;		
		MsgHandler.sendMessage(msg);
	}
	
	@Override
	public synchronized void AlertMessage(String text){
		Message msg = new Message();
		// Informational counterpart of AlertError: it is shown as a plain dialog with an OK-style
		// button rather than through Log.alertError.
		msg.obj = new MessageParams(null, text);
		msg.what = MESSAGE_TYPE_MESSAGE;		
		MsgHandler.sendMessage(msg);
	}
	
	/**
	 * Финиширование процедуры обмена
	 */
	@Override
	public void exchangeCompleted() {
		// Called from the worker thread, so hiding the Stop button is moved onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ButtonStop).setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void setProgress(final Float progress) {
	}
	
	@Override
	public void requestConnectionPassword(final Runnable onSuccess, final Runnable onFailure) {
		// Password prompts are not supported here; a worker that asks for one gets this exception.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_exchange_52);
        
		findViewById(R.id.ButtonStop).setOnClickListener(OnStopClick);
        
		//Заполняем спиннер серверами
		Spinner spinner = (Spinner) findViewById(R.id.spinnerServer); 
		ArrayAdapter<Communication.Server> spinnerArrayAdapter = 
				new ArrayAdapter<Communication.Server>(this, android.R.layout.simple_spinner_item, Globals.CurrentDatabase.getServers());
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice); 		
		spinner.setAdapter(spinnerArrayAdapter);
		
		//Выбираем текущий сервер
		Communication.Server defaultServer = Globals.CurrentDatabase.getDefaultServer();
		// Matches on descr rather than object identity, so the saved default is found even if
		// getServers returned fresh objects. The first match wins; with no match the spinner keeps
		// its first item.
		if (defaultServer != null)
			for (int i = 0; i < spinnerArrayAdapter.getCount(); i++)
				if (spinnerArrayAdapter.getItem(i).descr.equals(defaultServer.descr)) {
					spinner.setSelection(i);
					break;
				}
		
		ThisActivity = this;
		TextProgress = (TextView) findViewById(R.id.TextProgress);
		Intent intent = getIntent();
		// Each action starts at most one worker. An action not listed starts nothing, and the
		// screen only shows its title.
		String action = intent.getAction();
		
		//Полная загрузка
		if (action.equals("FullLoad"))
			fullLoad(intent);
		else
		//Получение отчета
		if (action.equals("Report"))
			getReport(intent);
		else
		//Получение маршрута
		if (action.equals("Route"))
			getRoute(intent);
		else
		//Отправка документа	
		if (action.equals("SendDocument"))
			sendDocument(intent);
		else
		//Обновление данных	
		if (action.equals("Update"))
			updateLoad(intent);
		else
		//Обновление программы
		if (action.equals("UpdateApplication"))
			updateApplication(intent);
		else
		//Отправка всех документов	
		if (action.equals("SendDocs"))
			sendDocs(intent);
		else
		//Загрузка по списку клиентов
		if (action.equals("LoadHistPlan"))
			loadHistPlan(intent);
		else
		//Отправка всех фотографий
		if (action.equals("SendPhotos"))
			sendPhotos(intent);
		else
		//Отправка лог-файла
		if (action.equals("SendErrorLog"))
			sendErrorLog(intent);
		else
		//Отправка лог-файла по почте
		if (action.equals("SendErrorLogByEMail"))
			sendErrorLogByEMail(intent);	
		else
		// Улучшение документа
		if (action.equals("ImproveDocument")) {
	        improveDocument(intent);
		}
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - " + "Обмен данными");
	};

	@Override
	public void finish() {
		// While the worker is alive, closing only asks it to stop and the activity stays open; a
		// later finish() or forceFinish() actually closes it.
		if (DataExchangeThread != null && ((Thread) DataExchangeThread).isAlive() ) {
			DataExchangeThread.StopExchange();
		} else {
			//Текущий выбранный сервер
			Communication.Server currentServer = (Communication.Server) ((Spinner) findViewById(R.id.spinnerServer)).getSelectedItem();
			if (currentServer != null) {
				// The server selected at close time becomes the default for the next exchange.
				Globals.CurrentDatabase.setDefaultServer(currentServer);
			}
			super.finish();
			Intent intent = getIntent();
			// Besides setResult, a Report caller that passed a "ResultReceiver" extra is notified
			// with RESULT_OK, but only if the report was marked successful.
			if (intent.getAction().equals("Report") && resultCode == RESULT_OK) {
				ResultReceiver resultReceiver = (ResultReceiver) intent.getParcelableExtra("ResultReceiver");
				if (resultReceiver != null)
					resultReceiver.send(RESULT_OK, null);
			}
		}
	};
	
	/**
	 * Класс WrapperClass, обеспечивающий совместный переход заголовка и текста сообщения
	 */
	class MessageParams {
		/**
		 * Null means the dialog has no title.
		 */
		public final String title;
		public final String message;
		
		public MessageParams(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}
	
	/**
	 * Полная загрузка
	 */
	private void fullLoad(Intent intent) {
		// A full load wipes local documents, so the user must confirm when unsent documents or
		// client coordinates exist; cancelling closes the activity.
		if (allDocsSent()) {
			startFullLoad();			
		} else {
			AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
			alertDialogBuilder.setTitle("Внимание!");
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setMessage("Есть не выгруженные данные (документы или координаты клиентов). Все они будут удалены!");
			alertDialogBuilder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					startFullLoad();
				}
			});
			alertDialogBuilder.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					finish();					
				}
			});
			alertDialogBuilder.show();
		};	
	}
	
	private void startFullLoad() {
		//Удаляем данные документов
    	DocInfo[] docsAll = DocInfo.getAll();
    	for (DocInfo docInfo : docsAll) {
    		// Local document headers and rows of every document type are deleted before the worker
    		// starts, so the load fills empty tables.
    		Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.HeaderTable.Name);
    		if (docInfo.TableTable != null)
    			Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.TableTable.Name);
    	}
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM SalesHelp");
		//Удаляем координаты клиентов
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
		//Удаляем список развернутых клиентов
		Globals.CurrentDatabase.setUnfoldedClientsTasks("");
		//Удаляем список ранее выполненных клиентов
		Globals.CurrentDatabase.setLastClientTask("");

		//Удаляем отчеты о выполнении
		try {
			// If the folder is missing, listFiles returns null; the resulting exception is only
			// logged and the load still starts.
			File[] files = new File(Globals.CurrentDatabase.getPhotoDir(this) + "/Отчеты о выполнении").listFiles();
			for (File file: files)
				file.delete();
		} catch (Exception e) {
			Log.logError(e);
		}

		//Загружаем все данные 
		FullLoadThread _DataExchangeThread = new FullLoadThread(this);
		// Assigned before start() so Stop and finish() can reach the thread as soon as it runs.
		DataExchangeThread = _DataExchangeThread;		
		_DataExchangeThread.start();
	}
		
	/**
	 * Обновление данных
	 */
	private void updateLoad(Intent intent) {
		UpdateLoadThread _DataExchangeThread = new UpdateLoadThread(this);
		DataExchangeThread = _DataExchangeThread;		
		_DataExchangeThread.start();

	}

    /**
     * Проверяет, что всё отправлено на сервер.
     *
     * @return true - если всё отправлено, иначе false
     */
    private boolean allDocsSent() {
        // Список документов
        StringBuilder sql = new StringBuilder();
        DocInfo[] docsAll = DocInfo.getAll();
        // Builds one UNION ALL query over all document header tables, e.g. with two types: "SELECT
        // 'A' FROM H1 WHERE Sent=0 UNION ALL SELECT 'B' FROM H2 WHERE Sent=0". Any returned row
        // means an unsent document.
        for (DocInfo docInfo : docsAll) {
	        if (sql.length() > 0)
		        sql.append("\nUNION ALL\n");
	        sql.append("\n")
			        .append("SELECT '").append(docInfo.DocClass.getName()).append("'\n")
			        .append("FROM ").append(docInfo.HeaderTable.Name).append("\n")
			        .append("WHERE Sent=0\n");
        }
        // Проверяем, есть ли документы
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sql.toString(), null);
        // moveToNext() returns false on an empty result, so ok is true only when no unsent
        // documents exist.
        boolean ok = !cursor.moveToNext();
        cursor.close();

        // Проверяем, отправлены ли на сервер локальные координаты
        cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT * FROM ClientsGPS", null);
        // Any row in ClientsGPS counts as coordinates not yet sent, whatever its contents.
        ok &= !cursor.moveToNext();
        cursor.close();

        return ok;
    }

    /**
     * Обновление программы
     */
    private void updateApplication(Intent intent) {
        // The update worker starts only after "Да"; "Нет" closes the activity without starting
        // anything.
        AlertDialogBuilder messageDialog = new AlertDialogBuilder(this);
        messageDialog.setMessage("При обновлении программы все документы будут удалены. Продолжить?");
        messageDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateAppThread _DataExchangeThread = new UpdateAppThread(DataExchangeActivity.this);
                DataExchangeThread = _DataExchangeThread;
                _DataExchangeThread.start();
            }
        });
        messageDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        messageDialog.show();
    }

	private final View.OnClickListener OnStopClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Stopping is a request to the worker; the activity stays open until finish() is
			// called again.
			threadStopCounter++;
			if (DataExchangeThread != null) {
				DataExchangeThread.StopExchange();
			}
		}
	};

	private void loadHistPlan(Intent intent) {
		// Client ids come from the "Clients" array extra; AutoClose defaults to false.
		HistPlanLoadThread loadThread = new HistPlanLoadThread(this, intent.getStringArrayExtra("Clients"));
		loadThread.setAutoClose(intent.getBooleanExtra("AutoClose", false));
		DataExchangeThread = loadThread;		
		loadThread.start();
	};
	private void startLoadReport(final String reportId, final String reportParams, final boolean autoClose) {
		GetReportThread loadThread = new GetReportThread(this, reportId, reportParams);
		loadThread.setAutoClose(autoClose);
		DataExchangeThread = loadThread;		
		loadThread.start();
	}	
	private void getReport(final Intent intent) {
		final String reportId = intent.getStringExtra("Id");
		final String clientId = intent.getStringExtra("ClientId");
		final String contractId = intent.getStringExtra("ContractId");
		final boolean autoClose = intent.getBooleanExtra("AutoClose", false);
		
		// The cached report file is named from the report, client and contract ids, then passed
		// through Globals.checkFileName.
		String outputFileName = reportId + "_" + clientId + "_" + contractId + ".htm"; 
		outputFileName = Globals.checkFileName(outputFileName);
		
		final String[] goodIds = intent.getStringArrayExtra("GoodIds");
		// A missing Start or End extra becomes the epoch date (time 0).
		final Date startDate = new Date(intent.getLongExtra("Start", 0));
		final Date endDate = new Date(intent.getLongExtra("End", 0));

		//Формируем одну строку goodsIds 
		StringBuilder strGoodIds = new StringBuilder();
		boolean firstItem = true;
		// Joins ids with the character of code 30 between them, e.g. ["A","B"] gives "A", that
		// character, then "B".
		for (String it: goodIds) {
			if (firstItem) 
				firstItem = false;
			else
				strGoodIds.append((char) 30);
			strGoodIds.append(it);
		};
		 	
		// Five tab-separated fields: client, contract, joined goods, start and end date as server
		// strings.
		final String reportParams = clientId + "\t" + contractId 
			+ "\t" + strGoodIds.toString() 
			+ "\t" + Formatter.DateTimeToServerString(startDate)
			+ "\t" + Formatter.DateTimeToServerString(endDate);
		
		// Only a report without goods checks for an earlier file; with goods it is always fetched
		// again.
		if (strGoodIds.length() == 0) { 
			File oldFileReport = new File(Globals.CurrentDatabase.getReportsDir() + "/" + outputFileName);
			if (oldFileReport.exists()) {
				AlertDialogBuilder dlg= new AlertDialogBuilder(this);
				Date oldDate = new Date(oldFileReport.lastModified());
				dlg.setMessage(
					"Отчёт уже был сформирован " + Formatter.formatDateTime(this, oldDate)); 
				dlg.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoadReport(reportId, reportParams, autoClose);
					}
				});
				// Keeping the old file marks the result OK without fetching; the activity closes
				// only if autoClose was requested.
				dlg.setNegativeButton("Старый", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						resultCode = RESULT_OK;
						if (autoClose)
							forceFinish();
					}
				});
				dlg.show();
				// Returns without fetching; the dialog buttons decide what happens next.
				return;
			}
		}
		startLoadReport(reportId, reportParams, autoClose);
	}
 
	/**
	* Получение маршрута
	* @param intent
	*/
	private void getRoute(Intent intent) {
		// Missing coordinates default to 0.
		double latitude = intent.getDoubleExtra("CurrentLatitude", 0);
		double longitude = intent.getDoubleExtra("CurrentLongitude", 0);
		String startClientId = intent.getStringExtra("FromClientId");
		String finishClientId = intent.getStringExtra("ToClientId");
		GetRouteThread getRouteThread = new GetRouteThread(this, latitude, longitude, startClientId, finishClientId); 
		// Route requests always close automatically, whatever the intent says.
		getRouteThread.setAutoClose(true);
		DataExchangeThread = getRouteThread;
		getRouteThread.start();
		
	}

	/**
	 * Отправка документа
	 */
	private void sendDocument(Intent intent) {
		// ID документа
		int docID = intent.getIntExtra("DocID", -1);
		
		// Класс документа
		Class<?> docClass = null;
		try {
			// If the class can't be loaded, the error is logged and the thread still starts with a
			// null class.
			docClass = Class.forName(intent.getStringExtra("DocClass"));
		} catch (Exception e) {
			Log.logError(e);
		}

		SendDocThread _sendDocThread = new SendDocThread(this, docID, docClass);
		DataExchangeThread = _sendDocThread;
		_sendDocThread.start();
	}


	/**
	 * Улучшение документа
	 */
	private void improveDocument(Intent intent) {
        // ID документа
        int docID = intent.getIntExtra("DocID", -1);

        // Класс документа
        Class<?> docClass = null;
        try {
            // Same class loading as sendDocument: a failure is logged and null is passed on.
            docClass = Class.forName(intent.getStringExtra("DocClass"));
        } catch (Exception e) {
            Log.logError(e);
        }

        ImproveDocThread thread = new ImproveDocThread(this, docID, docClass);
        DataExchangeThread = thread;
        thread.start();
    }

	/**
	 * Отправка всех документов
	 * @param intent
	 */
	private void sendDocs(Intent intent) {
		// The constructor without a document id or class is used to send all documents.
		SendDocThread _SendDocThread = new SendDocThread(this);
		DataExchangeThread = _SendDocThread;		
		_SendDocThread.start();
	}	
	
	private void sendErrorLog(Intent intent) {
		// Запускаем отправку отчетов
		SendErrorLogThread errorLogThread = new SendErrorLogThread(this);
		DataExchangeThread = errorLogThread;
		errorLogThread.start();
	}
	
	private void sendErrorLogByEMail(Intent intent) {
		File sourceFile = Globals.context.getDatabasePath("Log");
		if (!sourceFile.exists()) {
			AlertDialogBuilder messageBox = new AlertDialogBuilder(this);
			messageBox.setMessage("Лог-файл не содержит информации");
			messageBox.show();
		} else	
			try {
				// The log is copied to the temp directory, deleting any earlier copy first, and
				// shared from there through a file Uri.
				File destFile = new File(Globals.getTempDir() + "/Log");
				destFile.delete();
				destFile.createNewFile();
				byte[] buffer = new byte[0x10000];
				FileInputStream fileInput = new FileInputStream(sourceFile);
				FileOutputStream fileOutput = new FileOutputStream(destFile);
				// Copies in 64 KiB chunks until read returns no bytes (-1 at end of file).
				do {
					int b = fileInput.read(buffer);
					if (b > 0) {
						fileOutput.write(buffer, 0, b);
					} else
						break;
				} while (true);
				fileInput.close();
				fileOutput.close();

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("plain/text");
	            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
	            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error log from Android device");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, "Log-файл во вложении в формате SQLite.");
	            sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(Globals.context, destFile));
	            startActivity(Intent.createChooser(sendIntent, "Отправка лог-файла"));
	            // The activity closes right after the chooser opens and does not wait for the mail
	            // to be sent.
	            finish();
        
			} catch (MessageException e) {
				Log.alertError(this, e);
			} catch (IOException e) {
				Log.logError(e);
			}
	}

	/**
	 * Отправка всех фотографий
	 * @param intent
	 */
	private void sendPhotos(Intent intent) {
		SendPhotoThread _SendPhotoThread = new SendPhotoThread(this, true, true);
		DataExchangeThread = _SendPhotoThread;		
		_SendPhotoThread.start();
	}	
	
	/**
	 * Обработка результата запущенной activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_CHANGE_REPORT_CLOSED:
 		        // Deletes the file whose path the closed report screen returned, passes its result
 		        // on to this activity's caller, and closes.
 		        new File(data.getStringExtra("FilePath")).delete();
		        setResult(resultCode, data);
		        finish();
			break;
		}
		// The superclass is called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void forceFinish() {
		// Clearing the field makes finish() skip the running-thread check and close at once; the
		// worker itself is not asked to stop.
		DataExchangeThread = null;
		finish();
	}

	/**
	 * Message codes for MsgHandler's switch; each value must be distinct.
	 */
	private static final int MESSAGE_TYPE_APPEND_TEXT = 0;
	private static final int MESSAGE_TYPE_ERROR = 1;
	private static final int MESSAGE_TYPE_MESSAGE = 2;
	private static final int MESSAGE_TYPE_REPLACE_LAST_LINE = 3;
}
