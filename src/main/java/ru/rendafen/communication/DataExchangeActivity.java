/*
 * An Android screen that runs one data-exchange operation, chosen by the intent action, and shows
 * its progress as scrolling text. Each action either starts a worker thread stored in
 * DataExchangeThread or first asks the user to confirm in a dialog. The public text and alert
 * methods only post Messages to MsgHandler, so they may be called from any thread while the
 * TextView and dialogs are touched on the main thread. The Stop button and finish() ask a live
 * worker to stop. Once no worker is running, finish() saves the chosen server and, for reports,
 * notifies the caller.
 */
package ru.rendafen.communication;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import ru.rendafen.R;
import ru.rendafen.documents.DocInfo;

public class DataExchangeActivity extends DataExchangeActivityOldTheme
{
	/**
	 * Holds the worker for the current operation. Every start method assigns it before calling
	 * start(). finish() casts it to Thread to check isAlive(), and forceFinish() clears it so that
	 * finish() closes the screen instead of stopping the worker.
	 */
	private DataExchangeThread DataExchangeThread = null;
	/**
	 * Values for Message.what, switched on in MsgHandler.
	 */
	private static final int MESSAGE_TYPE_APPEND_TEXT = 0;
	private static final int MESSAGE_TYPE_ERROR = 1;
	private static final int MESSAGE_TYPE_MESSAGE = 2;
	private static final int MESSAGE_TYPE_REPLACE_LAST_LINE = 3;
	/**
	 * Request code that onActivityResult reacts to by deleting the returned file and closing this
	 * screen.
	 */
	public static final int REQUEST_CODE_CHANGE_REPORT_CLOSED = 2;
	private DataExchangeActivity ThisActivity;
	/**
	 * Becomes RESULT_OK when the user keeps an old report. finish() sends RESULT_OK to the
	 * ResultReceiver only when this field holds that value.
	 */
	public int resultCode = 0;
	private TextView TextProgress;
	/**
	 * Posts the text rather than touching the TextView directly, so a worker thread can call it.
	 * MsgHandler appends it on the main thread in posting order.
	 */
	public synchronized void AppendText(String Text)
	{		
		Message msg = new Message();
		msg.obj = Text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;	
		MsgHandler.sendMessage(msg);
	}

	public synchronized void AppendText(int ResourceId)
	{
		AppendText(getString(ResourceId));
	}
	
	public synchronized void AppendText(Spannable Text)	
	{
		Message msg = new Message();
		msg.obj = Text;
		msg.what = MESSAGE_TYPE_APPEND_TEXT;	
		MsgHandler.sendMessage(msg);
	}

	/**
	 * MsgHandler replaces everything after the last newline with this text, so progress counters
	 * can update in place instead of adding lines.
	 */
	public synchronized void UpdateLastLine(String Text)
	{
		Message msg = new Message();
		msg.obj = Text;
		msg.what = MESSAGE_TYPE_REPLACE_LAST_LINE;
		MsgHandler.sendMessage(msg);
	}

	/**
	 * A null title makes MsgHandler use the single-argument Log.alertError.
	 */
	public synchronized void AlertError(String Text)
	{
		Message msg = new Message();
		msg.obj = new MessageParams(null, Text);
		msg.what = MESSAGE_TYPE_ERROR;	
		MsgHandler.sendMessage(msg);
	}

	/**
	 * Immutable title and message pair carried in Message.obj for error and info alerts. A null
	 * title means no title is shown.
	 */
	class MessageParams
	{
		public final String title;
		public final String message;
		public MessageParams(String title, String message)
		{
			this.title = title;
			this.message = message;
		}
	}

	public synchronized void AlertError(String Title, String Text)
	{
		Message msg = new Message();
		msg.obj = new MessageParams(Title, Text);
		msg.what = MESSAGE_TYPE_ERROR;	
		MsgHandler.sendMessage(msg);
	}	

	/**
	 * Shows a plain informational dialog with a single OK button, built on the main thread.
	 */
	public synchronized void AlertMessage(String Text)
	{
		Message msg = new Message();
		msg.obj = new MessageParams(null, Text);
		msg.what = MESSAGE_TYPE_MESSAGE;	
		MsgHandler.sendMessage(msg);
	}

	public void setProgress(Float percent)
	{
  }

	@Override
	public void requestConnectionPassword(Runnable onSuccess,Runnable onCancel)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Hides the Stop button through runOnUiThread, because the caller may be on another thread.
	 */
	public void exchangeCompleted()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ButtonStop).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Created as a field during construction, so it is bound to the main thread's looper, and
	 * every handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak") private final Handler MsgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MESSAGE_TYPE_ERROR:
				// ThisActivity must already be set by onCreate before any error message arrives.
				MessageParams Params = (MessageParams)msg.obj;
				if (Params.title != null)
					Log.alertError(ThisActivity, Params.title, Params.message);
				else
					Log.alertError(ThisActivity, Params.message);
				break;
			case MESSAGE_TYPE_APPEND_TEXT:
				TextProgress.append(msg.obj.toString());
				
				// Скроллим до конца текста
				 final ScrollView sv = (ScrollView) TextProgress.getParent();
				 // The scroll is posted after requestLayout so that fullScroll runs once the new
				 // text is measured. Called immediately, it would scroll to the old bottom.
				 sv.requestLayout();
				 sv.post(new Runnable(){            
					 public void run(){            
							  sv.fullScroll(ScrollView.FOCUS_DOWN);
					 }     
				 });
				break;
			case MESSAGE_TYPE_REPLACE_LAST_LINE:
				String oldText = TextProgress.getText().toString();
				// Keeps text up to and including the last newline. Example: "Load\n10%" gives
				// lastIndexOf = 4, so the kept part is "Load\n" and "20%" makes "Load\n20%". With
				// no newline, -1 + 1 = 0, so the whole text is replaced.
				oldText = oldText.substring(0, oldText.lastIndexOf('\n') + 1);
				TextProgress.setText(oldText + msg.obj.toString());

				// Скроллим до конца текста
				 final ScrollView sv1 = (ScrollView) TextProgress.getParent();
				 sv1.requestLayout();
				 sv1.post(new Runnable(){            
					 public void run(){            
							  sv1.fullScroll(ScrollView.FOCUS_DOWN);
					 }     
				 });
				break;
			case MESSAGE_TYPE_MESSAGE:
				AlertDialogBuilder Alert = new AlertDialogBuilder(DataExchangeActivity.this);
				MessageParams messageParams = (MessageParams)msg.obj;
				Alert.setMessage(messageParams.message);
				if (messageParams.title != null)
					Alert.setTitle(messageParams.title);
				// A null listener means the button only dismisses the dialog.
				Alert.setPositiveButton("ОК", null);
				Alert.show();
				break;
				
			}
		}
	};

	/**
	 * Counts Stop presses and is only incremented here. Each press asks the worker to stop again,
	 * if one is set.
	 */
	private int threadStopCounter = 0;
	private final View.OnClickListener OnStopClick = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					threadStopCounter++;
					
					if (DataExchangeThread != null)
					{
						DataExchangeThread.StopExchange();
					}
				}
			};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_exchange_53);

		View StopButton = findViewById(R.id.ButtonStop);
		StopButton.setOnClickListener(OnStopClick);

		Spinner spinnerServer = (Spinner)findViewById(R.id.spinnerServer);
		// Fills the server spinner from the current database's server list.
		ArrayAdapter<Communication.Server> adapter = new ArrayAdapter<Communication.Server> (this, android.R.layout.simple_spinner_item, Globals.CurrentDatabase.getServers());
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spinnerServer.setAdapter(adapter);
		Communication.Server defaultServer = Globals.CurrentDatabase.getDefaultServer();
		// Preselects the first server whose descr equals the default server's descr. If nothing
		// matches, or there is no default, the spinner keeps its first item.
		if (defaultServer != null)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				Communication.Server s = adapter.getItem(i);
				if (s.descr.equals(defaultServer.descr))
				{
					spinnerServer.setSelection(i);
					break;
				}
			}
		}
		
		// Set before any operation is dispatched below, because MsgHandler passes it to
		// Log.alertError.
		ThisActivity = this;
		
		TextProgress = (TextView)findViewById(R.id.TextProgress);

		Intent intent = getIntent();
		String action = intent.getAction();
		// Dispatches on the intent action. An action that matches none of these starts nothing and
		// leaves an empty progress screen.
		if (action.equals("FullLoad"))
			fullLoad(intent);
		else if (action.equals("Report"))
			getReport(intent);
		else if (action.equals("Route"))
			getRoute(intent);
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
		
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Обмен данными");
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When the child screen opened with this code returns, the file named by its FilePath
		// extra is deleted. Its result is then passed on to this screen's caller and this screen
		// closes.
		if (requestCode == REQUEST_CODE_CHANGE_REPORT_CLOSED) {
				File f = new File(intent.getStringExtra("FilePath"));
				f.delete();
				setResult(resultCode, intent);
				finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void loadHistPlan(Intent intent)
	{
		String[] clients = intent.getStringArrayExtra("Clients");
		// AutoClose defaults to false when the caller omits it.
		HistPlanLoadThread thread = new HistPlanLoadThread(this, clients);
		thread.setAutoClose(intent.getBooleanExtra("AutoClose", false));
		DataExchangeThread = thread;
		thread.start();
	}
	
	/**
	 * Returns true only when no document header table has a row with Sent=0 and ClientsGPS is
	 * empty. The loop builds one query joined by UNION ALL. Example with two document types:
	 * "SELECT 'A' FROM H1 WHERE Sent=0 UNION ALL SELECT 'B' FROM H2 WHERE Sent=0". Any returned
	 * row means unsent data.
	 */
	private boolean allDocsSent()
	{
		final StringBuilder sb = new StringBuilder();
		for (final DocInfo docInfo: DocInfo.getAll())
		{
			if (sb.length() > 0)
				sb.append("\nUNION ALL\n");
			sb.append("\n");
			sb.append("SELECT '");
			sb.append(docInfo.DocClass.getName());
			sb.append("'\n");
			sb.append("FROM ");
			sb.append(docInfo.HeaderTable.Name);
			sb.append("\n");
			sb.append("WHERE Sent=0\n");
		}
		Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(sb.toString(), null);
		boolean result = !cursor.moveToNext();
		cursor.close();

		cursor = Globals.CurrentDatabase.Database.rawQuery("SELECT * FROM ClientsGPS", null);
		// The non-short-circuit & makes no difference here, because the second query has already
		// run. Only its first row is checked.
		result = result & !cursor.moveToNext();
		cursor.close();

		return result;
	}
	
	private void fullLoad(Intent intent)
	{
		// A full load wipes local documents, so when unsent data exists the user must confirm.
		// Cancelling closes the screen.
		if (allDocsSent())
			startFullLoad();
		else
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle("Внимание!");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Есть не выгруженные данные (документы или координаты клиентов). Все они будут удалены!");
			builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startFullLoad();
				}
			});
			builder.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			builder.show();
	    
		}
	}

	/**
	 * Photos of task reports already sent are deleted. The remaining report photos move to the
	 * clients folder. All document tables, SalesHelp, ClientsGPS and saved client-task state are
	 * then cleared before FullLoadThread starts.
	 */
	private void startFullLoad()
	{
		try
		{
    	  // Errors in photo handling are logged by the outer catch and do not stop the table
    	  // clearing below.
    	  Cursor cursor = Globals.CurrentDatabase.Database.rawQuery("select Photo from TaskReportPhotos where Sent=1",null);
    	  File fSrc = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/"+"Отчеты о выполнении");
    	  while (cursor.moveToNext())
    	  {
    		  try
    		  {
    	    	 // Each file is handled in its own try, so one failed delete is logged and the
    	    	 // loop goes on.
    	    	 File f = new File(fSrc.getPath()+"/"+cursor.getString(0));
    	    	 f.delete();
    		  }
    		  catch (Exception ex)
    		  {
    			  Log.logError(ex);
    		  }
    	  }
    	  cursor.close();
    	  
    	  File fDest = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/"+"Клиенты");
    	  File[] files = fSrc.listFiles();
    	  for (File f: files)
    	  	try
    		{
    			f.renameTo(new File(fDest.getPath()+"/"+f.getName()));
    		}
    		catch (Exception ex)
    		{
    			Log.logError(ex);
    		}
		}
		catch (Exception ex)
		{
			Log.logError(ex);
		}
    	  
		// Every document type's header table is cleared. Its line table is cleared only when the
		// type has one.
		for (final DocInfo docInfo: DocInfo.getAll())
		{
			Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.HeaderTable.Name);
			if (docInfo.TableTable != null)
				Globals.CurrentDatabase.Database.execSQL("DELETE FROM " + docInfo.TableTable.Name);
		}
			
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM SalesHelp");
		Globals.CurrentDatabase.Database.execSQL("DELETE FROM ClientsGPS");
		Globals.CurrentDatabase.setUnfoldedClientsTasks("");
		Globals.CurrentDatabase.setLastClientTask("");

		FullLoadThread thread = new FullLoadThread(this);
		DataExchangeThread = thread;
		thread.start();		
	}

	private void updateLoad(Intent intent)
	{
		UpdateLoadThread thread = new UpdateLoadThread(this);
		DataExchangeThread = thread;
		thread.start();				
	}

	private void updateApplication(Intent intent)
	{
		// Runs UpdateAppThread only after the user confirms that documents will be deleted.
		// Declining closes the screen.
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage("При обновлении программы все документы будут удалены. Продолжить?");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				UpdateAppThread thread = new UpdateAppThread(DataExchangeActivity.this);
				DataExchangeThread = thread;
				thread.start();				
			}
		});
		builder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.show();
	}
	
	private void startLoadReport(String id, String requestString, boolean autoClose)
	{
		GetReportThread thread = new GetReportThread(this, id, requestString);
		thread.setAutoClose(autoClose);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	private void getReport(Intent intent)
	{
		final String id = intent.getStringExtra("Id");
		final String idClient = intent.getStringExtra("ClientId");
		final String idContract = intent.getStringExtra("ContractId");
		final String[] idGoods = intent.getStringArrayExtra("GoodIds");
		// A missing Start or End extra gives a date at epoch 0.
		final Date start = new Date(intent.getLongExtra("Start", 0));
		final Date end = new Date(intent.getLongExtra("End", 0));
		final boolean autoClose = intent.getBooleanExtra("AutoClose", false);
		
		// The cached report file name is built from the report, client and contract ids.
		String fileName = Globals.checkFileName(id + "_" + idClient + "_" + idContract + ".htm");
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s: idGoods)
		{
			if (!first)
				sb.append('\u001E');
			else
				first = false;
			sb.append(s);
		}
		// Five tab-separated fields in order: client id, contract id, joined goods, start and end
		// as server date-time strings.
		final String requestString = idClient + "\t" + idContract + "\t" + sb.toString() + "\t" + Formatter.DateTimeToServerString(start) + "\t" + Formatter.DateTimeToServerString(end);
		
		// A cached report is offered only when no goods were given. If its file exists, the user
		// picks between refreshing it and keeping the old one. Keeping it sets RESULT_OK, and the
		// screen closes only when AutoClose is set.
		if (sb.length() == 0)
		{
			File file = new File(Globals.CurrentDatabase.getReportsDir() + "/" + fileName);
			if (file.exists())
			{
				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setMessage("Отчёт уже был сформирован " + Formatter.formatDateTime(this, new Date(file.lastModified())));
				builder.setPositiveButton("Обновить", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						startLoadReport(id, requestString, autoClose);
					}
				});
				builder.setNegativeButton("Старый", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(Activity.RESULT_OK);
						resultCode = Activity.RESULT_OK;
						if (autoClose)
							forceFinish();
					}
				});
				builder.show();
			}
			else
				startLoadReport(id, requestString, autoClose);
		}
		else
			startLoadReport(id, requestString, autoClose);
	}
	
	private void getRoute(Intent intent)
	{
		// Missing coordinates default to 0. The route thread is always set to close the screen
		// automatically.
		double currentLatitude = intent.getDoubleExtra("CurrentLatitude", 0);
		double currentLongitude = intent.getDoubleExtra("CurrentLongitude", 0);
		String fromClientId = intent.getStringExtra("FromClientId");
		String toClientId = intent.getStringExtra("ToClientId");
		GetRouteThread thread = new GetRouteThread(this, currentLatitude, currentLongitude, fromClientId, toClientId);
		thread.setAutoClose(true);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	private void sendDocument(Intent intent)
	{
		// DocID defaults to -1. If the class named by DocClass can't be loaded, the error is
		// logged and the thread still starts, with a null class.
		int docId = intent.getIntExtra("DocID", -1);
		Class<?> docClass = null;
		try
		{
			docClass = Class.forName(intent.getStringExtra("DocClass"));
		}
		catch (Exception ex)
		{
			Log.logError(ex);
		}
		SendDocThread thread = new SendDocThread(this, docId, docClass);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	private void improveDocument(Intent intent)
	{
		int docId = intent.getIntExtra("DocID", -1);
		Class<?> docClass = null;
		try
		{
			docClass = Class.forName(intent.getStringExtra("DocClass"));
		}
		catch (Exception ex)
		{
			Log.logError(ex);
		}
		ImproveDocThread thread = new ImproveDocThread(this, docId, docClass);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	private void sendDocs(Intent intent)
	{
		// The no-argument constructor is used here, unlike sendDocument, which passes one
		// document's id and class.
		SendDocThread thread = new SendDocThread(this);
		DataExchangeThread = thread;
		thread.start();				
	}

	private void sendErrorLog(Intent intent)
	{
		SendErrorLogThread thread = new SendErrorLogThread(this);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	private void sendErrorLogByEMail(Intent intent)
	{
		// The log is a database file. When it does not exist, a message is shown and the screen
		// stays open.
		File logFile = Globals.context.getDatabasePath("Log");
		if (!logFile.exists())
		{
			AlertDialogBuilder alert = new AlertDialogBuilder(this);
			alert.setMessage("Лог-файл не содержит информации");
			alert.show();
			return;
		}
		
		try
		{
			// Копируем лог-файл из папки БД во временную папку
			File fileTo = new File(Globals.getTempDir() + "/Log");
			// The temp copy is removed first so that each send attaches a fresh copy.
			fileTo.delete();
			fileTo.createNewFile();
			
			// The file is copied in 64 KiB chunks. read returns -1 at end of file, which ends the
			// loop. Both streams close in finally blocks even if copying fails.
			byte[] buff = new byte[64 * 1024];
			FileInputStream in = new FileInputStream(logFile);
			try
			{
				FileOutputStream out = new FileOutputStream(fileTo);
				try
				{
					int len;
					while ((len = in.read(buff)) > 0)
					  out.write(buff, 0, len);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}

			// Отсылаем по e-mail'у копию файла из временной папки
			Intent sendIntent = new Intent(Intent.ACTION_SEND);  
			sendIntent.setType("plain/text");  
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });  
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error log from Android device");  
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Log-файл во вложении в формате SQLite.");   
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(Globals.context, fileTo));  
			  
			startActivity(Intent.createChooser(sendIntent, "Отправка лог-файла"));  
				
			finish();
		}
		catch (MessageException e)
		{
			Log.alertError(this, e);
		}
		catch (IOException e)
		{
			Log.logError(e);
			Log.alertError(this, "Ошибка копирования лог-файла: " + e.getMessage());
		}
		
	}
	
	private void sendPhotos(Intent intent)
	{
		SendPhotoThread thread = new SendPhotoThread(this, true, true);
		DataExchangeThread = thread;
		thread.start();				
	}
	
	/**
	 * Clearing the worker first makes finish() take its closing branch instead of only asking a
	 * worker to stop.
	 */
	public void forceFinish()
	{
		DataExchangeThread = null;
		finish();
	}
	
	@Override
	public void finish()
	{
		// While the worker is alive, finish() only asks it to stop and the screen stays open. A
		// later call, after the worker ends, actually closes it.
		if (DataExchangeThread != null && ((Thread) DataExchangeThread).isAlive())
			DataExchangeThread.StopExchange();
		else
		{
			// The server chosen in the spinner becomes the database default when the screen
			// closes.
			Spinner spinnerServer = (Spinner)findViewById(R.id.spinnerServer);
			Communication.Server selectedServer = (Communication.Server)spinnerServer.getSelectedItem();
			if (selectedServer != null)
				Globals.CurrentDatabase.setDefaultServer(selectedServer);
			
			super.finish();
			Intent intent = getIntent();
			// For a Report action, the caller's ResultReceiver, if one was passed, is sent
			// RESULT_OK once resultCode holds that value.
			if (intent.getAction().equals("Report"))
				if (resultCode == Activity.RESULT_OK)
				{
					ResultReceiver rec = intent.getParcelableExtra("ResultReceiver");
					if (rec != null)
						rec.send(Activity.RESULT_OK, null);
				}
		}
	}
}
