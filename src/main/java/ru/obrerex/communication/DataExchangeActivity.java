/*
 * Runs one data-exchange job for the action of the intent that started the activity, and shows its
 * progress. Most actions start a worker thread, which is kept in the DataExchangeThread field.
 * Some actions first ask the user to confirm: a full load when unsent data exists, an application
 * update, or a report that already exists. Workers report progress through the synchronized
 * AppendText, UpdateLastLine and Alert methods. Each of these posts a Message to a handler on the
 * main thread, which updates the scrolling progress text or shows a dialog. While a worker is
 * still alive, finish() only asks it to stop.
 */
package ru.obrerex.communication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.drarilix.common.Assert;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.DrariLixUncaughtExceptionHandler;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeActivityOldTheme;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.obrerex.R;
import ru.obrerex.documents.DocInfo;

public class DataExchangeActivity extends DataExchangeActivityOldTheme {
	/**
	 * When a child activity returns with this request code, onActivityResult deletes the file
	 * named in its "FilePath" extra, passes the result on to this activity's caller and closes.
	 */
	public final static int REQUEST_CODE_CHANGE_REPORT_CLOSED = 2; //Не изменять!

	/**
	 * The running worker, assigned by each start method just before start(). finish() and the Stop
	 * button send it StopExchange; null means there is nothing to stop.
	 */
	private DataExchangeThread DataExchangeThread = null;
	private TextView TextProgress;
	private DataExchangeActivity ThisActivity;
	/**
	 * Set to RESULT_OK when the user keeps an existing report. finish() reads it to decide whether
	 * to notify the report's ResultReceiver.
	 */
	public int resultCode = 0;
	/**
	 * Incremented on each press of the Stop button.
	 */
	private int threadStopCounter = 0;

	/**
	 * Carried in Message.obj for error and information dialogs. A null title selects the untitled
	 * form of the dialog.
	 */
	class MessageParams {
		public final String title;
		public final String message;

		public MessageParams(String pTitle, String pMessage) {
			title = pTitle;
			message = pMessage;
		}
	}

	/**
	 * Values of Message.what that tell handleMessage which UI update to perform.
	 */
	private final static int MESSAGE_TYPE_APPEND_TEXT = 0;
	private final static int MESSAGE_TYPE_ERROR = 1;
	private final static int MESSAGE_TYPE_MESSAGE = 2;
	private final static int MESSAGE_TYPE_REPLACE_LAST_LINE = 3;

	/**
	 * Created while the activity is being constructed on the main thread, so it is bound to the
	 * main Looper. handleMessage therefore runs where views may be changed, which is why worker
	 * threads send all updates through here.
	 */
	private final Handler MsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_TYPE_APPEND_TEXT:
					TextProgress.append(msg.obj.toString());
					// Casts the progress view's direct parent to ScrollView, so the layout must
					// nest TextProgress directly inside a ScrollView.
					final ScrollView parent = (ScrollView) TextProgress.getParent();
					parent.requestLayout();
					// The scroll is posted so it runs after the layout requested above, once the
					// new text height is known; scrolling right away could stop short of the new
					// line.
					parent.post(new Runnable() {
						@Override
						public void run() {
							parent.fullScroll(View.FOCUS_DOWN);
						}
					});
					break;
				case MESSAGE_TYPE_ERROR: {
					MessageParams messageParams = (MessageParams) msg.obj;
					if (messageParams.title != null)
						Assert.alertError(ThisActivity, messageParams.title, messageParams.message);
					else
						Assert.alertError(ThisActivity, messageParams.message);
				}
				break;
				case MESSAGE_TYPE_MESSAGE: {
					AlertDialog.Builder builder = new AlertDialog.Builder(DataExchangeActivity.this);
					MessageParams messageParams = (MessageParams) msg.obj;
					builder.setMessage(messageParams.message);
					if (messageParams.title != null)
						builder.setTitle(messageParams.title);
					builder.setPositiveButton("ОК", null);
					builder.show();
					break;
				}
				case MESSAGE_TYPE_REPLACE_LAST_LINE:
					String messages = TextProgress.getText().toString();
					// Keeps everything up to and including the last newline, then adds the new
					// text. For example, "Loading\n50%" with obj "75%" becomes "Loading\n75%".
					// With no newline, lastIndexOf returns -1, so the whole text is replaced.
					String messagesWithoutLastLine = messages.substring(0,  messages.lastIndexOf('\n') + 1);
					TextProgress.setText(messagesWithoutLastLine + msg.obj.toString());
					final ScrollView parentView = (ScrollView) TextProgress.getParent();
					parentView.requestLayout();
					parentView.post(new Runnable() {
						@Override
						public void run() {
							parentView.fullScroll(View.FOCUS_DOWN);
						}
					});
					break;
			}
		}
	};

	/**
	 * Called from worker threads. It posts the text instead of touching the view, because views
	 * may only be changed on the UI thread.
	 */
	@Override
	public synchronized void AppendText(String text) {
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AppendText(Spannable text) {
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AppendText(int resId) {
		AppendText(getString(resId));
	}

	@Override
	public synchronized void UpdateLastLine(String text) {
		Message msg = new Message();
		msg.obj = text;
		msg.what = MESSAGE_TYPE_REPLACE_LAST_LINE;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AlertError(String message) {
		Message msg = new Message();
		msg.obj = new MessageParams(null, message);
		msg.what = MESSAGE_TYPE_ERROR;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AlertError(String title, String message) {
		Message msg = new Message();
		msg.obj = new MessageParams(title, message);
		msg.what = MESSAGE_TYPE_ERROR;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public synchronized void AlertMessage(String message) {
		Message msg = new Message();
		msg.obj = new MessageParams(null, message);
		msg.what = MESSAGE_TYPE_MESSAGE;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public void exchangeCompleted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ButtonStop).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void requestConnectionPassword(Runnable onAllowRetry, Runnable onForbidRetry) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default handler for the whole process, so it also covers worker threads
		// started below.
		Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());
		setContentView(R.layout.data_exchange_50);
		findViewById(R.id.ButtonStop).setOnClickListener(OnStopClick);
		ThisActivity = this;
		// TextProgress must be set before the dispatch below, because a worker may post messages
		// as soon as it starts.
		TextProgress = (TextView) findViewById(R.id.TextProgress);
		Intent intent = getIntent();
		String action = intent.getAction();
		// The action string selects the job. An action not listed here starts nothing and leaves
		// an empty progress screen.
		if (action.equals("FullLoad"))
			fullLoad(intent);
		else if (action.equals("Report"))
			getReport(intent);
		else if (action.equals("SendDocument"))
			sendDocument(intent);
		else if (action.equals("Update"))
			updateLoad(intent);
		else if (action.equals("UpdateApplication"))
			updateApplication(intent);
		else if (action.equals("SendDocs"))
			sendDocs(intent);
		else if (action.equals("LoadHistPlan"))
			loadHistPlan(intent);
		else if (action.equals("SendPhotos"))
			sendPhotos(intent);
		else if (action.equals("SendErrorLog"))
			sendErrorLog(intent);
		else if (action.equals("SendErrorLogByEMail"))
			sendErrorLogByEMail(intent);
		else if (action.equals("ImproveDocument"))
			improveDocument(intent);

		setTitle(getResources().getText(R.string.app_name_main) + " - Обмен данными");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is handled here; other codes go straight to super.
		if (requestCode == REQUEST_CODE_CHANGE_REPORT_CLOSED) {
			new File(data.getStringExtra("FilePath")).delete();
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Client IDs come from the "Clients" extra, and auto-close defaults to false when the extra is
	 * absent.
	 */
	private void loadHistPlan(Intent intent) {
		String[] clientIDs = intent.getStringArrayExtra("Clients");
		HistPlanLoadThread thread = new HistPlanLoadThread(this, clientIDs);
		thread.setAutoClose(intent.getBooleanExtra("AutoClose", false));
		DataExchangeThread = thread;
		thread.start();
	}

	/**
	 * Builds one UNION ALL query with a SELECT per document type, returning that type's class name
	 * for every header row with Sent=0. For two types with header tables A and B it reads "SELECT
	 * 'x' FROM A WHERE Sent=0 UNION ALL SELECT 'y' FROM B WHERE Sent=0". Any row at all in
	 * ClientsGPS also counts as unsent. The method returns true only if both queries return no
	 * rows.
	 */
	private boolean allDocsSent() {
		StringBuilder sql = new StringBuilder();
		Cursor crs;
		DocInfo[] docClasses = DocInfo.getAll();
		for (DocInfo docInfo : docClasses) {
			// The separator goes only between parts, never before the first one.
			if (sql.length() > 0)
				sql.append("\nUNION ALL\n");
			sql.append("\n");
			sql.append("SELECT '");
			sql.append(docInfo.DocClass.getName());
			sql.append("'\n");
			sql.append("FROM ");
			sql.append(docInfo.HeaderTable.Name);
			sql.append("\n");
			sql.append("WHERE Sent=0\n");
		}
		crs = Globals.CurrentDatabase.Database.rawQuery(sql.toString(), null);
		// Only whether a first row exists matters, so the row contents are not read.
		boolean empty = !(crs.moveToNext());
		crs.close();
		crs = Globals.CurrentDatabase.Database.rawQuery("SELECT * FROM ClientsGPS", null);
		empty &= !(crs.moveToNext());
		crs.close();
		return empty;
	}

	/**
	 * A full load wipes local data, so the user is asked first when anything is unsent; Cancel
	 * closes the activity without loading.
	 */
	private void fullLoad(Intent intent) {
		// Если есть невыгруженные документы то спросить про то, что все они будут удалены
		if (!allDocsSent()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Внимание!");
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage("Есть не выгруженные данные (документы или координаты клиентов). Все они будут удалены!");
			alert.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startFullLoad();
				}
			});
			alert.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
		} else
			startFullLoad();
	}

	/**
	 * Clears every document header and line table, plus SalesHelp and ClientsGPS, on the UI thread
	 * before the worker starts. The load therefore begins from empty tables.
	 */
	private void startFullLoad() {
		DocInfo[] docClasses = DocInfo.getAll();
		for (DocInfo docInfo : docClasses) {
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.HeaderTable.Name);
			if (docInfo.TableTable != null)
				Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.TableTable.Name);
		}
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM SalesHelp");
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");

		// Удаление старых отчётов
		try {
			// listFiles returns null when the folder does not exist. The resulting exception is
			// caught and logged like any other deletion failure, so the load still starts.
			for (File file : (new File(Globals.CurrentDatabase.getPhotoDir(this) + "/" + "Отчеты о выполнении")).listFiles()) {
				file.delete();
			}
		} catch (Exception e) {
			Assert.logError(e);
		}

		// Начать полную загрузку
		FullLoadThread thread = new FullLoadThread(this);
		DataExchangeThread = thread;
		thread.start();
	}

	private void updateLoad(Intent intent) {
		UpdateLoadThread thread = new UpdateLoadThread(this);
		DataExchangeThread = thread;
		thread.start();
	}

	/**
	 * The worker is created only on "Yes", so DataExchangeThread stays null until then; "No"
	 * closes the activity.
	 */
	private void updateApplication(Intent intent) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String msg = "При обновлении программы все документы будут удалены. Продолжить?";
		dialog.setMessage(msg);
		dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UpdateAppThread thread = new UpdateAppThread(DataExchangeActivity.this);
				DataExchangeThread = thread;
				thread.start();
			}
		});
		dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Shared by the refresh button and the path where no report file exists yet.
	 */
	private void startLoadReport(final String ReportID, final String ReportParams,
	                             final boolean AutoClose) {
		GetReportThread thread = new GetReportThread(DataExchangeActivity.this, ReportID, ReportParams);
		thread.setAutoClose(AutoClose);
		DataExchangeThread = thread;
		thread.start();
	}

	private void getReport(Intent intent) {
		final String ReportID = intent.getStringExtra("Id");
		final String ClientID = intent.getStringExtra("ClientId");
		final String ContractID = intent.getStringExtra("ContractId");
		// A missing Start or End extra defaults to 0, the epoch.
		final Date BeginDate = new Date(intent.getLongExtra("Start", 0));
		final Date EndDate = new Date(intent.getLongExtra("End", 0));
		final boolean AutoClose = intent.getBooleanExtra("AutoClose", false);
		// The dates are not part of the file name, so any earlier file for the same report, client
		// and contract triggers the prompt below.
		final String FileName = Globals.checkFileName(ReportID + "_"
				+ ClientID + "_"
				+ ContractID + ".htm");
		// Tab-separated parameters in this order: client, contract, start and end, with the dates
		// formatted for the server.
		final String ReportParams = ClientID + "\t" + ContractID + "\t" +
				Formatter.DateTimeToServerString(BeginDate) + "\t" +
				Formatter.DateTimeToServerString(EndDate);
		File f = new File(Globals.CurrentDatabase.getReportsDir() + "/" + FileName);
		if (f.exists()) {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setMessage("Отчёт уже был сформирован "
					+ Formatter.formatDateTime(DataExchangeActivity.this,
					new Date(f.lastModified())));
			d.setPositiveButton("Обновить",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							startLoadReport(ReportID, ReportParams, AutoClose);
						}
					});
			d.setNegativeButton("Старый",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Keeping the old file counts as success, so finish() will notify the
							// receiver. Without AutoClose the activity stays open.
							setResult(RESULT_OK);
							resultCode = RESULT_OK;
							if (AutoClose)
								forceFinish();
						}
					});
			d.show();
		} else
			startLoadReport(ReportID, ReportParams, AutoClose);
	}

	private void sendDocument(Intent intent) {
		// DocID defaults to -1. If the "DocClass" name is missing or cannot be loaded, the error
		// is logged and the worker receives a null class.
		int DocID = intent.getIntExtra("DocID", -1);
		Class docClass;
		try {
			docClass = Class.forName(intent.getStringExtra("DocClass"));
		} catch (Exception e) {
			Assert.logError(e);
			docClass = null;
		}
		SendDocThread thread = new SendDocThread(this, DocID, docClass);
		DataExchangeThread = thread;
		thread.start();
	}

	private void improveDocument(Intent intent) {
		int docID = intent.getIntExtra("DocID", -1);
		Class docClass;
		try {
			docClass = Class.forName(intent.getStringExtra("DocClass"));
		} catch (Exception e) {
			Assert.logError(e);
			docClass = null;
		}
		ImproveDocThread thread = new ImproveDocThread(this, docID, docClass);
		DataExchangeThread = thread;
		thread.start();
	}

	private void sendDocs(Intent intent) {
		// Uses the no-argument constructor, unlike sendDocument, which passes one document's ID
		// and class.
		SendDocThread thread = new SendDocThread(this);
		DataExchangeThread = thread;
		thread.start();
	}

	private void sendErrorLog(Intent intent) {
		SendErrorLogThread thread = new SendErrorLogThread(this);
		DataExchangeThread = thread;
		thread.start();
	}

	private void sendErrorLogByEMail(Intent intent) {
		// Copies the log file from the database path into the temp folder and offers it through a
		// share chooser as an email attachment. When the file does not exist, only a dialog is
		// shown and the activity stays open.
		File f = Globals.context.getDatabasePath("Log");
		if (!f.exists()) {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setMessage("Лог-файл не содержит информации");
			d.show();
			return;
		}
		try {
			String dstFileName = Globals.getTempDir() + "/" + "Log";
			File dstFile = new File(dstFileName);
			dstFile.delete();
			dstFile.createNewFile();
			byte[] buffer = new byte[65536];
			int bufferLength;
			FileInputStream srcFileRdr = new FileInputStream(f);
			try {
				FileOutputStream dstFileWrtr = new FileOutputStream(dstFile);
				try {
					// Copies in 64 KB chunks until read stops returning bytes. The nested finally
					// blocks close both streams even when the copy fails.
					while ((bufferLength = srcFileRdr.read(buffer)) > 0) {
						dstFileWrtr.write(buffer, 0, bufferLength);
					}
				} finally {
					dstFileWrtr.close();
				}
			} finally {
				srcFileRdr.close();
			}
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("plain/text");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error log from Android device");
			mailIntent.putExtra(Intent.EXTRA_TEXT, "Log-файл во вложении в формате SQLite.");
			mailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(Globals.context, dstFile));
			startActivity(Intent.createChooser(mailIntent, "Отправка лог-файла"));
			// Closes as soon as the chooser is launched. On failure, the catch blocks below show
			// an error and the activity stays open.
			finish();
		} catch (MessageException e) {
			Assert.alertError(this, e);
		} catch (IOException e) {
			Assert.logError(e);
			Assert.alertError(this, "Не удалось скопировать лог-файл: " + e.getMessage());
		}
	}

	private void sendPhotos(Intent intent) {
		SendPhotoThread thread = new SendPhotoThread(this, true, true);
		DataExchangeThread = thread;
		thread.start();
	}

	/**
	 * Clears the worker reference first, so finish() skips the stop branch and closes even while
	 * the worker is still running.
	 */
	public void forceFinish() {
		DataExchangeThread = null;
		finish();
	}

	@Override
	public void finish() {
		// With a live worker, this call only asks it to stop and the activity stays open. Closing
		// needs a later finish() once the thread has ended, or forceFinish().
		if ((DataExchangeThread != null) && ((Thread) DataExchangeThread).isAlive())
			DataExchangeThread.StopExchange();
		else {
			Intent intent = getIntent();
			// For reports, an optional ResultReceiver passed in the intent is notified, but only
			// when resultCode is RESULT_OK.
			if (intent.getAction().equals("Report")) {
				if (this.resultCode == RESULT_OK) {
					ResultReceiver ReportReceiver =
							(ResultReceiver) intent.getParcelableExtra("ResultReceiver");
					if (ReportReceiver != null)
						ReportReceiver.send(RESULT_OK, null);
				}
			}
			super.finish();
		}
	}

	/**
	 * Only requests a stop; closing the activity is left to finish().
	 */
	private final View.OnClickListener OnStopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			threadStopCounter++;
			if (DataExchangeThread != null)
				DataExchangeThread.StopExchange();
		}
	};
}
