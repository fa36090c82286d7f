/*
 * Runs one data-exchange task, picked by the intent action, and shows its progress text and
 * dialogs on screen. onCreate fills the server selector, registers exchangeCompleted as the
 * completion handler and calls doAction. doAction hands off to a launcher that builds a worker
 * with a fresh DrariLixContext, stores it in the DataExchangeThread field and starts it. Workers
 * call back through the synchronized AppendText, UpdateLastLine and Alert methods, which post
 * their work to the UI thread. prepareTask and finalTask override base-class hooks, and
 * prepareTask can block its calling thread on a dialog through wait/notify on the current worker
 * object. finish stops a live worker; otherwise it saves the chosen server and notifies a Report
 * caller.
 */
package ru.pelsatro.communication;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.DrariLixThread;
import ru.drarilix.common.widgets.OutlinedComboBoxWidget;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.documents.DocInfo;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.pelsatro.R;
import ru.pelsatro.documents.DocInfoFactory;
import ru.pelsatro.documents.DocUtil;

public class DataExchangeActivity extends ru.drarilix.multiversion.communication.DataExchangeActivity
{
	  /**
	   * Help page URI that both AlertError overloads parse and attach to every error alert.
	   */
	  private static String strUriHelp = "https://vendor.example/help/error_connection.htm";

	  /**
	   * Current worker. Each launcher sets it before start() so that the Stop button and finish
	   * can reach it. exchangeCompleted clears it, and prepareTask uses the object as the monitor
	   * for its dialog handshake. The field shares its name with its type.
	   */
	  protected DataExchangeThread DataExchangeThread = null;
	
	  /**
	   * Answer from the unsent-documents dialog. It is written under the worker's monitor and
	   * returned by prepareTask after its wait ends.
	   */
	  protected boolean result = false;

	  /**
	   * Loop condition for prepareTask's wait. It is set to true together with result by whichever
	   * UI-thread path answers.
	   */
	  private boolean answered = false;
	
	  /**
	   * Public result flag that finish checks. Only RESULT_OK leads finish to call send() on a
	   * Report caller's ResultReceiver.
	   */
	  public int resultCode = RESULT_CANCELED;
	
	  /**
	   * Taken from the "auto" extra. When it is true, prepareTask refuses a FullLoad that still
	   * has unsent documents instead of asking the user.
	   */
	  protected boolean auto = false;
	  
	  /**
	   * Can be called from worker threads, because the view change is posted to the UI thread.
	   * After the text is appended, the view scrolls to the bottom.
	   */
	  public synchronized void AppendText(final String s)
	  {
		  runOnUiThread(() -> {
              final TextView TextProgress = findViewById(R.id.TextProgress);
              TextProgress.append(s);
              // The cast requires the progress TextView's direct parent in the layout to be a
              // ScrollView.
              final ScrollView scroller = (ScrollView)TextProgress.getParent();
              scroller.requestLayout();
              // The scroll is posted so it runs after the layout pass has measured the new text.
              // An immediate fullScroll would use the old content height.
              scroller.post((Runnable) () -> scroller.fullScroll(ScrollView.FOCUS_DOWN));
          });
	  }
	  
	  /**
	   * Same steps as the String overload, but the appended text keeps its spans.
	   */
	  public synchronized void AppendText(final Spannable s)
	  {
		  runOnUiThread(() -> {
              final TextView TextProgress = findViewById(R.id.TextProgress);
              TextProgress.append(s);
              final ScrollView scroller = (ScrollView)TextProgress.getParent();
              scroller.requestLayout();
              scroller.post((Runnable) () -> scroller.fullScroll(ScrollView.FOCUS_DOWN));
          });
	  }

	  /**
	   * Lets a worker rewrite its current progress line in place. Everything after the last
	   * character 10 is replaced by s. If there is no such character, the whole text is replaced.
	   */
	  public synchronized void UpdateLastLine(final String s)
	  {
		  runOnUiThread(() -> {
              final TextView TextProgress = findViewById(R.id.TextProgress);
              final CharSequence text = TextProgress.getText();
              if (text instanceof Spannable)
              {
                  // The text is copied into a builder so existing spans survive the edit. Example:
                  // with "Load" + char10 + "50%" and s = "60%", pos is 4, so characters 5 to the
                  // end become "60%".
                  final SpannableStringBuilder line = new SpannableStringBuilder(text);
                  final int pos = line.toString().lastIndexOf((char)10);
                  // If the text ends with the break character (pos equals length-1), s is appended
                  // as a new line. An empty text gives pos -1, which is not below -1, so s is
                  // appended as well.
                  if (pos < line.length() - 1)
                      line.replace(pos + 1, line.length(), s);
                  else
                      line.append(s);
                  TextProgress.setText(line);
              }
              else
              {
                  final String _text = text.toString();
                  // For plain text, the text is kept up to and including the last break character.
                  // If there is none, lastIndexOf gives -1, the kept prefix is empty, and s
                  // replaces everything.
                  TextProgress.setText(_text.substring(0, _text.lastIndexOf((char)10) + 1) + s);
              }
              final ScrollView scroller = (ScrollView)TextProgress.getParent();
              scroller.requestLayout();
              scroller.post((Runnable) () -> scroller.fullScroll(ScrollView.FOCUS_DOWN));
          });
	  }
	  
	  /**
	   * Shows the error dialog on the UI thread, so any thread may call it.
	   */
	  public synchronized void AlertError(final String s)
	  {
		  runOnUiThread(() -> Log.alertError(DataExchangeActivity.this, s, Uri.parse(strUriHelp)));
	  }

	  /**
	   * Same as above, with sUri passed on to Log.alertError ahead of the help URI.
	   */
	  public synchronized void AlertError(final String s, final String sUri)
	  {
		  runOnUiThread(() -> Log.alertError(DataExchangeActivity.this, s, sUri, Uri.parse(strUriHelp)));
	  }

	  public synchronized void AlertMessage(final String s)
	  {
		  runOnUiThread(() -> Log.alertMessage(DataExchangeActivity.this, null, s));
	  }
		  
	  /**
	   * Completion handler registered in onCreate. It runs on the UI thread, drops the worker
	   * reference, hides Stop, and closes the screen only if no progress text was shown.
	   */
	  public void exchangeCompleted()
	  {
		  runOnUiThread(() -> {
              // The reference is cleared while holding the same monitor that prepareTask's waiter
              // and dialog handlers lock.
              if (DataExchangeThread != null) synchronized(DataExchangeThread)
              {
                  DataExchangeThread = null;
              }
              final View ButtonStop = findViewById(R.id.ButtonStop);
              ButtonStop.setVisibility(View.GONE);
              final TextView TextProgress = findViewById(R.id.TextProgress);
              // Если сообщение было выведено, то не закрываем окно передачи данных
              if (TextProgress.getText().length() <= 0)
                  DataExchangeActivity.this.finish();
          });
	  }
	  
	  @Override
	  public void onCreate(final Bundle savedInstanceState)
	  {
	      super.onCreate(savedInstanceState);

	      // Every launcher reads Globals.CurrentDatabase, so the screen closes at once when no
	      // database is open.
	      if (Globals.CurrentDatabase == null)
	      {
	          finish();
	          return;
	      }

	      setContentView(R.layout.data_exchange_54);
	      findViewById(R.id.ButtonStop).setOnClickListener(OnStopClick);
          // The server list comes from the database and is preselected with its default server.
          // finish writes the user's choice back.
          OutlinedComboBoxWidget spinnerServer = findViewById(R.id.spinnerServer);
          spinnerServer.setItemsAdapter(new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, Globals.CurrentDatabase.getServers()));
          spinnerServer.set(Globals.CurrentDatabase.getDefaultServer());

	      setOnCompleteHandler(this::exchangeCompleted);

	      Intent i = getIntent();

		  auto = i.getBooleanExtra("auto", false);

		  // Starts the task right away in onCreate, so each launcher runs on the UI thread.
		  doAction(i.getAction(), i);
	  }

	  protected void doAction(final String action, Intent i)
	  {
	      // The intent must carry an action, because a switch on a null String throws
	      // NullPointerException. An unknown action starts nothing and leaves the screen open.
	      switch (action)
	      {
	      case "Update":
	          updateLoad(i);
	          break;
	      case "SendPhotos":
	          sendPhotos(i);
	          break;
	      case "SendErrorLog":
	          sendErrorLog(i);
	          break;
	      case "FullLoad":
	          fullLoad(i);
	          break;
	      case "ImproveDocument":
	          improveDocument(i);
	          break;
	      case "SendDocs":
	          sendDocs(i);
	          break;
	      case "SendDocument":
	          sendDocument(i);
	          break;
	      case "Route":
	          getRoute(i);
	          break;
	      case "LoadPhotos":
	          loadPhotos(i);
	          break;
	      case "Report":
	          getReport(i);
	          break;
	      case "UpdateApplication":
	          updateApplication(i);
	          break;
	      case "LoadHistPlan":
	          loadHistPlan(i);
	          break;
	      case "SendErrorLogByEMail":
	          sendErrorLogByEMail(i);
	          break;
	      default:
	          break;
	      }
	  }

	  @Override
	  protected void onActivityResult(final int reqCode, final int resultCode, final Intent intentData)
	  {
	      switch (reqCode)
	      {
	      // For request code 6, a result with data causes the file named by the "FilePath" extra
	      // to be deleted and the result to be passed on before closing. A null intent does
	      // nothing. The superclass always sees the result.
	      case 6:
	          if (intentData != null)
	          {
	              new File(intentData.getStringExtra("FilePath")).delete();
	              setResult(resultCode, intentData);
	              finish();
	          }
	          break;
	      }
	      super.onActivityResult(reqCode, resultCode, intentData);
	  }

      /**
       * Loads data for the client ids given in the "Clients" extra. The "AutoClose" extra defaults
       * to false.
       */
      private void loadHistPlan(Intent i)
	{
		String[] ClientIdList = i.getStringArrayExtra("Clients");
      HistPlanLoadThread histPlanLoadThread = new HistPlanLoadThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, ClientIdList);
      histPlanLoadThread.setAutoClose(i.getBooleanExtra("AutoClose", false));
      DataExchangeThread = histPlanLoadThread;
      histPlanLoadThread.start();
	}

	  protected void fullLoad(Intent i)
	  {
	      // Same launcher pattern as the other actions: a new context, the field set before
	      // start(), and the worker started.
	      FullLoadThread fullLoadThread = new FullLoadThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
	      DataExchangeThread = fullLoadThread;
	      fullLoadThread.start();
	  }

	  protected void updateLoad(Intent i)
	  {
	      UpdateLoadThread updateLoadThread = new UpdateLoadThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
	      DataExchangeThread = updateLoadThread;
	      updateLoadThread.start();
	  }

	  private void updateApplication(Intent i)
	  {
		  // Asks for confirmation before the update. Yes starts UpdateAppThread and No closes the
		  // screen.
		  AlertDialogBuilder builder = new AlertDialogBuilder(this); 
		  builder.setMessage(ru.drarilix.resources.R.string.msgUpdateDeleteDocs);
		  DialogInterface.OnClickListener dialogYesClickListener = (dialog, which) -> {
			  UpdateAppThread updateAppThread = new UpdateAppThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
			  DataExchangeThread = updateAppThread;
			  updateAppThread.start();
		  };
		  builder.setPositiveButton(ru.drarilix.resources.R.string.yes, dialogYesClickListener);
		  DialogInterface.OnClickListener dialogNoClickListener = (dialog, which) -> finish();
		  builder.setNegativeButton(ru.drarilix.resources.R.string.no, dialogNoClickListener);
		  // No dialog is shown on a closing activity, so the task silently does not start.
		  if (isFinishing()) return;
		  builder.show();
	  }

      /**
       * Shared by both paths of getReport, a fresh download or the user choosing "update" over a
       * cached file.
       */
      private void startLoadReport(String reportId, String params, String filename, ResultReceiver resultReceiver, boolean autoclose) 
	  {
	      GetReportThread getReportThread = new GetReportThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, reportId, params, filename, resultReceiver);
	      getReportThread.setAutoClose(autoclose);
	      DataExchangeThread = getReportThread;
	      getReportThread.start();
	  }

      private void getReport(Intent i)
	  {
        String id = i.getStringExtra("Id");
		  String clientId = i.getStringExtra("ClientId");
		  String contractId = i.getStringExtra("ContractId");
		  String storageId = i.getStringExtra("StorageId");
		  String[] goodIds = i.getStringArrayExtra("GoodIds");
		  // A missing Start or End extra becomes the epoch date, since the default is 0.
		  Date start = new Date(i.getLongExtra("Start", 0));
		  Date end = new Date(i.getLongExtra("End", 0));
		  ResultReceiver result = i.getParcelableExtra("ResultReceiver");
		  boolean autoclose = i.getBooleanExtra("AutoClose", false);
		  String filename = i.getStringExtra("Filename");
		  // Joins the good ids with char 30 and no leading separator. Example: ["A","B","C"] gives
		  // "A" + c30 + "B" + c30 + "C". An empty array leaves goods empty.
		  StringBuilder goods = new StringBuilder();
          {
              boolean first = true;
              for (String good : goodIds)
              {
                  if (!first)
                      goods.append((char) 30);
                  else
                      first = false;
                  goods.append(good);
              }
          }
		  // Builds six tab-separated fields: client, contract, goods, start, end, storage. A null
		  // String extra is appended as the text "null".
		  StringBuilder params = new StringBuilder();
		  params.append(clientId);
		  params.append("\t");
		  params.append(contractId);
		  params.append("\t");
		  params.append(goods.toString());
		  params.append((char) 9);
		  params.append(Formatter.DateTimeToServerString(start));
          params.append("\t");
		  params.append(Formatter.DateTimeToServerString(end));
		  params.append((char) 9);
		  params.append(storageId);
		  // The cache is consulted only for reports without goods. An existing file of that name
		  // in the reports directory triggers the choice between updating it and showing it as is.
		  if (goods.length() == 0) {
		      File f = new File(Globals.CurrentDatabase.getReportsDir() + "/" + filename);
		      if (f.exists()) {
		          AlertDialogBuilder builder = new AlertDialogBuilder(this);
		          // The message is formatted with the cached file's modification time.
		          builder.setMessage(String.format(Globals.context.getString(ru.drarilix.resources.R.string.msgReportAlreadyLoaded), Formatter.formatDateTime(this, new Date(f.lastModified()))));
		          DialogInterface.OnClickListener updateListener = (dialog, which) -> {
                      startLoadReport(id, params.toString(), filename, result, autoclose);
                  };
		          builder.setPositiveButton(ru.drarilix.resources.R.string.reportUpdate, updateListener);
		          // Showing the old report counts as success. The flag is set both as the activity
		          // result and in the resultCode field, so that finish notifies the
		          // ResultReceiver.
		          DialogInterface.OnClickListener showListener = (dialog, which) -> {
                      setResult(Activity.RESULT_OK);
                      resultCode = Activity.RESULT_OK;
                      if (autoclose)
                          forceFinish();
                  };
		          builder.setNegativeButton(ru.drarilix.resources.R.string.reportShowOld, showListener);
		          if (isFinishing()) return;
		          builder.show();
		          return;
		      }
		  }
          startLoadReport(id, params.toString(), filename, result, autoclose);
	  }

	  private void getRoute(Intent i)
	  {
		  // Missing coordinates default to 0. The route worker always auto-closes.
		  double currentLatitude = i.getDoubleExtra("CurrentLatitude", 0);
		  double currentLongitude = i.getDoubleExtra("CurrentLongitude", 0);
		  String fromClientId = i.getStringExtra("FromClientId"); 
		  String toClientId = i.getStringExtra("ToClientId");
		  GetRouteThread getRouteThread = new GetRouteThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, currentLatitude, currentLongitude, fromClientId, toClientId);
		  getRouteThread.setAutoClose(true);
          DataExchangeThread = getRouteThread;
		  getRouteThread.start();
	  }

	  protected void sendDocument(Intent i)
	  {
	      // Defaults to -1 when the "DocID" extra is absent.
	      int docId = i.getIntExtra("DocID", -1);

		  Class<?> classDoc;
		  // If the class name cannot be resolved, the failure is logged and the worker gets a null
		  // class instead of the activity failing.
		  try {classDoc = Class.forName(i.getStringExtra("DocClass"));}
		  catch (Exception ex)	{
			  Log.logError(ex);
			  classDoc = null;
		  }

          SendDocThread sendDocThread = new SendDocThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, docId, classDoc);
          DataExchangeThread = sendDocThread;
	      sendDocThread.start();
	  }

	public void improveDocument(Intent i) {
		int docId = i.getIntExtra("DocID", -1);

		Class<?> classDoc;
		try {
			classDoc = Class.forName(i.getStringExtra("DocClass"));
		} catch (Exception ex) {
			Log.logError(ex);
			classDoc = null;
		}
		// Unlike sendDocument, the resolved class, possibly null, is turned into a DocInfo before
		// the worker is built.
		DocInfo docInfo = new DocInfoFactory().fromClass(Globals.CurrentDatabase, classDoc);

		ImproveDocThread improveDocThread = new ImproveDocThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, docId, docInfo);
		DataExchangeThread = improveDocThread;
		improveDocThread.start();
	}

	  protected void sendDocs(Intent i)
	  {
	      // Built without a document id or class.
	      SendDocThread sendDocThread = new SendDocThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
          DataExchangeThread = sendDocThread;
	      sendDocThread.start();
	  }

	  private void sendErrorLog(Intent i)
	  {
	      SendErrorLogThread sendErrorLogThread = new SendErrorLogThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
	      DataExchangeThread = sendErrorLogThread;
	      sendErrorLogThread.start();
	  }

	  private void sendErrorLogByEMail(Intent i)
	  {
		  // Shares the database file "Log" through an ACTION_SEND chooser. If the file is missing,
		  // only a message is shown and the screen stays open.
		  File file = Globals.context.getDatabasePath("Log");
		  if (!file.exists())
		  {
			  AlertDialogBuilder builder = new AlertDialogBuilder(this);
			  builder.setMessage(ru.drarilix.resources.R.string.msgLogEmpty);
			  builder.show();
		  }
		  else
		  {
			  try 
			  {
				  // Any earlier copy is deleted first, so the new copy starts from an empty file.
				  File temp = new File(Globals.getTempDir() + "/" + "Log");
				  temp.delete();
				  temp.createNewFile();
				  // Copies in 64 KiB chunks. read returns -1 at end of stream, and the loop stops
				  // on any length of zero or less.
				  byte[] bytes = new byte[65536];
				  try (FileInputStream fis = new FileInputStream(file);
				       FileOutputStream fos = new FileOutputStream(temp))
				  {
					  while (true)
					  {
						  int len = fis.read(bytes);
						  if (len <= 0) break;
						  fos.write(bytes, 0, len);
					  }
					  fis.close();
					  fos.close();
				  }

			      final String recipients = "support@vendor.example";
		          Intent sendIntent = new Intent(Intent.ACTION_SEND);
		          sendIntent.setType("plain/text");
		          sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipients});
		          sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error log from Android device");
		          sendIntent.putExtra(Intent.EXTRA_TEXT, "Log-файл во вложении в формате SQLite.");
		          // The file URI from FileUtils goes in EXTRA_STREAM.
		          Uri uri = FileUtils.getFileUri(this, temp);
		          sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		          // разрешаем другим приложениям чтение по этому адресу
		          sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		          startActivity(Intent.createChooser(sendIntent, Globals.context.getString(ru.drarilix.resources.R.string.sendLog)));
		          // The screen closes only after the chooser has been started successfully.
		          finish();
			  }
			  catch(MessageException me) 
			  {
				  // On either failure the error is shown and the screen stays open.
				  Log.alertError(this, me);
			  }
			  catch(IOException ioe) 
			  {
				  Log.logError(ioe);
				  Log.alertMessage(this, null, ioe.toString());
			  }
		  }
	  }

	  /**
	   * Also started from finalTask's Yes button with an empty intent, which this launcher
	   * ignores.
	   */
	  public void loadPhotos(Intent i)
	  {
	      LoadPhotoThread loadPhotoThread = new LoadPhotoThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
	      DataExchangeThread = loadPhotoThread;
	      loadPhotoThread.start();
	  }

	  protected void sendPhotos(Intent i)
	  {
	      SendPhotoThread sendPhotoThread = new SendPhotoThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this);
	      DataExchangeThread = sendPhotoThread;
	      sendPhotoThread.start();
	  }

	  @Override
	  public boolean prepareTask(String action)
	  {
		  // Only FullLoad and Update are checked for unsent documents. Every other action
		  // proceeds.
		  if (!action.equals("FullLoad") && !action.equals("Update"))
			  return true;

		  if (DocUtil.INSTANCE.allDocsSent(Globals.CurrentDatabase, Globals.CurrentDatabase.Database))
			  return true;

		  // With the send-before-load setting on, a nested send worker runs to completion on this
		  // thread before the check is repeated. Its id is -1 for FullLoad and -2 for Update.
		  if (UserSettings.INSTANCE.isSendDocsBeforeLoad(Globals.CurrentDatabase.Database))
		  {
			  SendDocThread thSendDoc = new SendDocThread(new DrariLixContext(DataExchangeActivity.this, Globals.CurrentDatabase, Globals.CurrentDatabase.Database), DataExchangeActivity.this, action.equals("FullLoad") ? -1 : -2, null);
			  thSendDoc.setShowCompleteMessage(false);
			  // The nested worker temporarily becomes the current worker, so that Stop and finish
			  // act on it. The previous worker is restored after the join.
			  DataExchangeThread prev = DataExchangeThread;
			  DataExchangeThread = thSendDoc;
			  thSendDoc.start();
			  // An interrupted join is ignored and the check below still runs.
			  try {thSendDoc.join();}	catch (InterruptedException e) {}
			  DataExchangeThread = prev;
		  }

		  if (DocUtil.INSTANCE.allDocsSent(Globals.CurrentDatabase, Globals.CurrentDatabase.Database))
			  return true;

		  // При полной загрузке и неотправленных документах спрашиваем пользователя, продолжать ли
		if (action.equals("FullLoad"))
		{
			if (auto)
				return false;
			else
			{
				// Reset before the dialog is posted, so that an answer left from an earlier call
				// is not reused.
				answered = false;
				runOnUiThread(() -> {
                  AlertDialogBuilder alertBuilder = new AlertDialogBuilder(DataExchangeActivity.this);
                  alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                  alertBuilder.setMessage(ru.drarilix.resources.R.string.msgNotSendFound);
                  DialogInterface.OnClickListener okClick = (dialog, which) -> {
                      // Each answer path stores the result and notifies while holding the monitor
                      // of whatever object the field holds at that moment.
                      if (DataExchangeThread != null) synchronized(DataExchangeThread)
                      {
                          result = true;
                          answered = true;
                          DataExchangeThread.notify();
                      }
                  };
                  alertBuilder.setPositiveButton(ru.drarilix.resources.R.string.continueWork, okClick);
                  DialogInterface.OnClickListener cancelClick = (dialog, which) -> {
                      if (DataExchangeThread != null) synchronized(DataExchangeThread)
                      {
                          result = false;
                          answered = true;
                          DataExchangeThread.notify();
                      }
                  };
                  alertBuilder.setNegativeButton(ru.drarilix.resources.R.string.cancel, cancelClick);
                  // The dialog cannot be dismissed by back or an outside touch. Only its two
                  // buttons or the finishing branch below release the waiting thread.
                  alertBuilder.setCancelable(false);
                  Dialog alert = alertBuilder.create();
                  alert.setCanceledOnTouchOutside(false);
                  // On a closing activity, the answer "no" is sent at once without showing
                  // anything.
                  if (isFinishing())
                  {
                      if (DataExchangeThread != null) synchronized(DataExchangeThread)
                      {
                          result = false;
                          answered = true;
                          DataExchangeThread.notify();
                      }
                      return;
                  }
                  alert.show();
              });
				// The worker thread blocks here until a dialog button or the isFinishing branch on
				// the UI thread calls notify on the same DataExchangeThread object. The answered
				// flag records a notify sent before this wait begins, so it is not lost.
				synchronized(DataExchangeThread)
				{
					try {while (!answered) DataExchangeThread.wait();}
					catch (InterruptedException e) {}
				}
				return result;
			}
		}
		else if (action.equals("Update"))
			return DocUtil.INSTANCE.allDocsSent(Globals.CurrentDatabase, Globals.CurrentDatabase.Database);
		  // Reached only when the action is Update. That branch returns a fresh allDocsSent check,
		  // so Update with unsent documents is refused without a dialog.
		  return true;
	  }
	
	  @Override
	  public void finalTask(String action, String result)
	  {
		// Извлекаем из ответа количество новых и старых фото
	      String[] split = result.split(getString(ru.drarilix.resources.R.string.identifier_fhoto_regex));
          int newPhotos = 0, olderPhotos = 0;
          for (String element : split) {
              if (element.contains(getString(ru.drarilix.resources.R.string.identifier_fhoto_new))) {
                  try {
                      // All non-digits are removed before parsing. Example: "x 3 of 10" becomes
                      // "310". A piece with no digits throws on the empty string, which is logged,
                      // and the count stays 0.
                      newPhotos = Integer.parseInt(element.replaceAll("[^0-9]", ""));
                  } catch (Throwable ignore) {Log.logError(ignore);
                  }
              } if (element.contains(getString(ru.drarilix.resources.R.string.identifier_fhoto_old))) {
                  try {
                      olderPhotos = Integer.parseInt(element.replaceAll("[^0-9]", ""));
                  } catch (Throwable ignore) {Log.logError(ignore);
                  }
              }
          }
          // The sum of both counts is stored in the database as the queued photo size.
          int photoInQue = newPhotos + olderPhotos;
          Globals.CurrentDatabase.savePhotoNewSize(photoInQue);
          // Shows the result and asks whether to load photos now. Yes starts LoadPhotoThread.
          // Later shows a message and completes the exchange.
          runOnUiThread(() -> {
              AlertDialogBuilder builder = new AlertDialogBuilder(DataExchangeActivity.this);
              builder.setMessage(result + "\n" + Globals.context.getString(ru.drarilix.resources.R.string.msgDoLoad));
              DialogInterface.OnClickListener dialogYesClickListener = (dialog, which) -> loadPhotos(new Intent());
              builder.setPositiveButton(ru.drarilix.resources.R.string.yes, dialogYesClickListener);
              DialogInterface.OnClickListener dialogNoClickListener = (dialog, which) -> {
                  AlertMessage(Globals.context.getString(ru.drarilix.resources.R.string.msgToLoadPhotos) + "\r\n" + Globals.context.getString(ru.drarilix.resources.R.string.msgLoadComplete));
                  exchangeCompleted();
              };
              builder.setNegativeButton(ru.drarilix.resources.R.string.later, dialogNoClickListener);
              // A closing activity skips the question and only runs the completion steps.
              if (isFinishing())
              {
                  exchangeCompleted();
                  return;
              }
              builder.show();
          });
	  }
	  
	  /**
	   * Asks the current worker to stop. It does nothing when no worker is stored.
	   */
	  private final View.OnClickListener OnStopClick = v -> {
          if (DataExchangeThread != null)
              DataExchangeThread.StopExchange();
      };

      /**
       * Public route to the finish override below.
       */
      public void forceFinish() {
          finish();
      }
	
	  @Override
	  public void finish() 
	  {
	      // The parent's finish runs first. The rest is skipped when no database is open.
	      super.finish();
	      if (Globals.CurrentDatabase == null)
              return;
	      // An exchange thread that finishes the screen itself (forceFinish) has done its work.
	      if ((DataExchangeThread != null) && DataExchangeThread.getThread().isAlive()
	              && DataExchangeThread.getThread() != Thread.currentThread())
	      {
	          // Returns early after asking the worker to stop, skipping the server save and the
	          // Report notification.
	          DataExchangeThread.StopExchange();
	          return;
	      }
          // get() can return null when nothing is selected, and then the stored default is left
          // unchanged.
          Communication.Server server = ((Communication.Server)((OutlinedComboBoxWidget) findViewById(R.id.spinnerServer)).get());
          if (server != null)
              Globals.CurrentDatabase.setDefaultServer(server);
          Intent i = getIntent();
          // Notifies the Report caller only when resultCode was set to RESULT_OK, and only if it
          // supplied a ResultReceiver.
          if (i.getAction().equals("Report") && (resultCode == Activity.RESULT_OK))
          {
              ResultReceiver result = i.getParcelableExtra("ResultReceiver");
              if (result != null)
                  result.send(Activity.RESULT_OK, null);
          }
    }

	  /**
	   * Asks for the connection password on the UI thread. On OK it saves the password and runs
	   * okAction on a new DrariLixThread, off the UI thread.
	   */
	  public void requestConnectionPassword(final Runnable okAction, final Runnable cancelAction)
	  {
		  // The password is saved before okAction starts. cancelAction runs on the UI thread,
		  // including when the activity is already closing and the dialog is never shown.
		  runOnUiThread(() -> {
              final AlertDialogBuilder builder = new AlertDialogBuilder(DataExchangeActivity.this);
              builder.setTitle(ru.drarilix.resources.R.string.password);
              final EditText passwordEdit = new EditText(DataExchangeActivity.this);
              passwordEdit.setSingleLine();
              passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
              builder.setView(passwordEdit);
              DialogInterface.OnClickListener okClick = (dialog, which) -> {
                  Globals.CurrentDatabase.setConnectionPassword(passwordEdit.getText().toString());
                  new DrariLixThread(okAction).start();
              };
              builder.setPositiveButton(ru.drarilix.resources.R.string.ok, okClick);
              DialogInterface.OnClickListener cancelClick = (dialog, which) -> cancelAction.run();
              builder.setNegativeButton(ru.drarilix.resources.R.string.cancel, cancelClick);
              if (isFinishing())
              {
                  cancelAction.run();
                  return;
              }
              builder.show();
          });
	  }
}
