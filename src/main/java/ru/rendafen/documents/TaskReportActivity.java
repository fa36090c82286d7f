/*
 * Shows and edits a report for one client task, backed by a TaskReportDocument whose Status,
 * Report and Photos fields are bound to widgets. onCreate either creates a report for a task or
 * loads an existing one, then wires the buttons and widgets. The do-task button opens the document
 * activity that matches the task type, and the cancel button marks the task as impossible. For new
 * reports the client location is checked and, when a user setting forbids reordering, so is
 * whether the client's earlier task that day is done. The result is kept in prevTaskCompleted,
 * which updateTitle reads to lock editing.
 */
package ru.rendafen.documents;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.rendafen.R;
import ru.rendafen.dbobjects.Task;
import ru.rendafen.dbwidgets.PhotosWidget;
import ru.rendafen.dbwidgets.SpinnerWidget;
import ru.rendafen.dbwidgets.TextWidget;

public class TaskReportActivity extends DocumentActivity {

	/**
	 * Typed reference to the document; onCreate also assigns it to the base class field so both
	 * work on the same object.
	 */
	TaskReportDocument Doc;
	
	final static int REQUEST_CODE_PHOTO_TAKED = 1;
	/**
	 * Starts true so that reports opened with "Open", which never run the order check, stay
	 * editable.
	 */
	boolean prevTaskCompleted = true;
	
	// Accepts photo file names that contain the given date as "_ddMMyyyy_"
	class PhotoDateFilter implements FilenameFilter
	{
		String date;
		
		public PhotoDateFilter(Date d) {
			java.util.Formatter f = new java.util.Formatter();
			// Date's day is one-based, its month is zero-based (hence +1) and its year counts from
			// 1900 (hence +1900); day 5 of month index 2 yields the digits 05 then 03, then the
			// four-digit year.
			f.format("%02d%02d%04d",d.getDate(),d.getMonth() + 1,d.getYear() + 1900);
			date = "_" + f.toString() + "_";
			f.close();
		}

		@Override
		public boolean accept(File file, String filename) {
			// A substring match, so the date may sit anywhere in the name as long as both
			// underscores surround it.
			return filename.contains(date);
		}

	}

	View.OnClickListener onCancelTaskClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sent documents must not change, so the click only shows an error.
			if (Doc.Sent) {
				Log.alertError(TaskReportActivity.this,"Документ уже выгружен!");
				return;
			}
			// Swaps the do/cancel buttons for the status region and forces the fixed status with
			// the spinner locked, so the user cannot pick another status.
			findViewById(R.id.regionDoCancel).setVisibility(View.GONE);
			findViewById(R.id.regionStatus).setVisibility(View.VISIBLE);
			
			SpinnerWidget sw = (SpinnerWidget) findViewById(R.id.spinnerStatus);
			sw.set("Невозможно выполнить");
			sw.setEnabled(false);

			setModified(true);
		}
	};
	
	View.OnClickListener onDoTaskClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (Doc.Sent) {
				Log.alertError(TaskReportActivity.this,"Документ уже выгружен!");
				return;
			}
			
			Intent intent = null;
			
			// Each known type opens its own "New" document for the task's client. Type 19 also
			// passes the task's Extra as the form, and 12 and 14 share one activity told apart by
			// DocType. Any other type starts nothing, yet the report still closes below.
			switch (Doc.Task_2.Type) {
			case 18: // ПКО
				intent = new Intent();
				intent.setClass(Globals.context, PKOActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.setAction("New");
				startActivity(intent);
				break;
			case 19: // Анкета
				intent = new Intent();
				intent.setClass(Globals.context, AnketaActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.putExtra("Form",Doc.Task_2.Extra);
				intent.setAction("New");
				startActivity(intent);
				break;
			case 37: // Инвентаризация
				intent = new Intent();
				intent.setClass(Globals.context, InventoryActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.setAction("New");
				startActivity(intent);
				break;
			case 12: // Реализация
				intent = new Intent();
				intent.setClass(Globals.context, SaleOrderActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.putExtra("DocType","Sale");
				intent.setAction("New");
				startActivity(intent);
				break;
			case 14: // Заказ
				intent = new Intent();
				intent.setClass(Globals.context, SaleOrderActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.putExtra("DocType","Order");
				intent.setAction("New");
				startActivity(intent);
				break;
			case 16: //Закупки
				intent = new Intent();
				intent.setClass(Globals.context, BuyActivity.class);
				intent.putExtra("Client",Doc.Task_2.Client_2.Id);
				intent.setAction("New");
				startActivity(intent);
				break;
			}
			
			// Clears the modified flag before closing, so this report is left unchanged when the
			// user moves on to the new document.
			setModified(false);
			finish();
		}
	};
	
	OnSelectedListener onSomeReqChanged = new OnSelectedListener() {
		@Override
		public void onSelected(View widget)
		{
			// Any change in a bound widget marks the report modified and re-evaluates which
			// controls are enabled.
			setModified(true);
			updateTitle();
		}
	};
	
	// Checks whether the client's previous task of the same day has been done
	void checkIsValidOrderTask ()
	{
		// Reset on each call; when the setting is off the flag stays true.
		prevTaskCompleted = true;
		if (UserSettings.INSTANCE.isDisableTaskReordering(Globals.CurrentDatabase.Database)) {
			String date = Formatter.DateToServerString(Doc.Task_2.Date);
			// Picks the client's tasks whose stored Date begins with the same day string and is
			// not later than this task, in date, type and id order.
			String querySomeTask = "SELECT ID, Type, Extra\n" +
					"FROM Tasks\n" +
					"WHERE SUBSTR(Date,1,10)=?\n" +
					"	AND Date<=?\n" +
					"	AND Client=?\n" +
					"ORDER BY Date,Type,ID\n";
			Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(querySomeTask, new String[] {
					date, Formatter.DateTimeToServerString(Doc.Task_2.Date), Doc.Task_2.Client_2.Id });
			// The loop stops at this task, so prevId ends as the row just before it. If this task
			// is first, prevId keeps its own id and the check passes. If this task is not among
			// the rows, prevId ends as the last row.
			String prevId = Doc.Task_2.Id;
			prevTaskCompleted = false;
			int type = Doc.Task_2.Type;
			String extra = Doc.Task_2.Extra;
			while (cursor.moveToNext() && !cursor.getString(0).equals(Doc.Task_2.Id)) {
				prevId = cursor.getString(0);
				type = cursor.getInt(1);
				extra = cursor.getString(2);
			}
			cursor.close();

			if (!(prevId.equals(Doc.Task_2.Id))) {
				// The base query looks for a report on the previous task. Each type case adds a
				// UNION ALL branch, so one matching row of either kind counts as completed.
				String queryDoc = "SELECT 1\n" +
						"FROM TaskReports\n" +
						"WHERE TaskReports.Task=?\n";
				ArrayList<String> docArgs = new ArrayList<String>();
				docArgs.add(prevId);
				switch (type) {
					case 0: // фото клиента
						// Photo tasks look in the client photo folder for files carrying today's
						// date (the current time, not the task date). A file counts when its name
						// splits on "_" into exactly five parts and the fourth is this client's
						// id. Any exception leaves the flag false, so the query below still runs.
						try {
							String photoDir = Globals.CurrentDatabase.getPhotoDir(this) + "/Клиенты";
							File photoDirFile = new File(photoDir);
							for (File p : photoDirFile.listFiles(new PhotoDateFilter(Calendar.getInstance().getTime()))) {
								String[] parts = p.getName().split("_");
								if (parts.length == 5 && parts[3].equals(Doc.Task_2.Client_2.Id)) {
									prevTaskCompleted = true;
								}
							}
						}
						catch (Exception e) {

						}
						break;
					case 12: // реализация
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM Invoices WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(date);
						break;
					case 14: // заказ
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM Orders WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(date);
						break;
					case 16: // поступления
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM ReceiptInvoices WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(date);
						break;
					case 37: // инвентаризация
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM Inventories WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(date);
						break;
					case 18: // ПКО
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM PKOs WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(date);
						break;
					case 19: // анкета
						queryDoc += "UNION ALL\n" +
								"SELECT 1 FROM Ankets WHERE Client=? AND Form=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
						docArgs.add(Doc.Task_2.Client_2.Id);
						docArgs.add(extra);
						docArgs.add(date);
						break;
				}
				// Skipped only when a matching photo was found. Types with no case run just the
				// base report query.
				if (!prevTaskCompleted) {
					Cursor cursor1 = Globals.CurrentDatabase.Database.rawQuery(queryDoc, docArgs.toArray(new String[docArgs.size()]));
					prevTaskCompleted = cursor1.moveToFirst();
					cursor1.close();
				}
			}
			else {
				prevTaskCompleted = true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Doc = new TaskReportDocument();
		// The base class reads the same document through its own field.
		super.Doc = Doc;
		
		Intent intent = this.getIntent();
		if (intent.getAction().equals("New")) 
		{
			Doc.New();
			// The task is loaded from the "Task" id and "TaskDate" extras; a missing date falls
			// back to 0 milliseconds.
			Doc.Task_2 = Task.Load(intent.getStringExtra("Task"), new Date(intent.getLongExtra("TaskDate",0)));
			Doc.Client_2 = Doc.Task_2.Client_2;
			
			// On a location error this shows a dialog that closes the activity.
			checkClient();
			
			setModified(true);
			checkIsValidOrderTask();
		}
		else if (intent.getAction().equals("Open")) 
		{
			int id = intent.getIntExtra("ID", 0);
			// A missing ID extra falls back to 0.
			Doc.Load(id);
		}
		
		setContentView(R.layout.task_report_53);

		TextView viewTaskDescr = (TextView) findViewById(R.id.textTaskDescr);
		viewTaskDescr.setText(Doc.Task_2.Descr);
		
		TextView viewClient = (TextView) findViewById(R.id.textClient);
		viewClient.setText(Doc.Client_2.Descr);
		
		TextView viewAddress = (TextView)findViewById(R.id.textClientAddress);
		viewAddress.setText(Doc.Client_2.getAddress());
		
		TextView viewEndDate = (TextView)findViewById(R.id.textEndDate);
		viewEndDate.setText(Formatter.formatDateLong(this,Doc.Task_2.EndDate));
		if (Doc.Task_2.Color != 0)
			viewEndDate.setTextColor(Doc.Task_2.Color | 0xFF000000);
		
		SpinnerWidget spinnerStatus = (SpinnerWidget) findViewById(R.id.spinnerStatus);
	    ArrayAdapter<CharSequence> adapterStatus = ArrayAdapter.createFromResource(
	            this, ru.drarilix.resources.R.array.task_report_statuses, android.R.layout.simple_spinner_item);
	    adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerStatus.setAdapter(adapterStatus);
		try {
			// Binds by reflection to the public Status field; a failure here is ignored silently,
			// unlike the Report binding below, which logs it.
			spinnerStatus.Bind(Doc, TaskReportDocument.class.getField("Status"));
		} catch (Exception e) {
		}
		spinnerStatus.setOnSelectedListener(onSomeReqChanged);
		
		TextWidget widgetReport = (TextWidget) findViewById(R.id.widgetReport);
		try {
			widgetReport.Bind(Doc, TaskReportDocument.class.getField("Report"));
		} catch (Exception e) {
			Log.logError(e);
		}
		widgetReport.setOnSelectedListener(onSomeReqChanged);
		
		Button buttonDoTask = (Button)findViewById(R.id.buttonDoTask);
		buttonDoTask.setOnClickListener(onDoTaskClick);
		
		Button buttonCancelTask = (Button)findViewById(R.id.buttonCancelTask);
		buttonCancelTask.setOnClickListener(onCancelTaskClick);
		
		Button buttonSend = (Button)findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(onSendClick);
		
		Button buttonBackgroundSend = (Button)findViewById(R.id.buttonBackgroundSend);
		buttonBackgroundSend.setOnClickListener(onBackgroundSendClick);
		
		// Photos are attached to the client, using its id and description.
		Doc.Photos.Descr = Doc.Client_2.Descr;
		Doc.Photos.Id = Doc.Client_2.Id;
		PhotosWidget widgetPhotos = (PhotosWidget) findViewById(R.id.widgetPhotos);
		widgetPhotos.setObject(35, Doc.Photos,"");
		// Any change to the photo list marks the report modified and saves it at once unless it is
		// sent; a MessageException from the save is ignored.
		widgetPhotos.setOnImageListChangedListener(new PhotosWidget.OnImageListChangedListener() {
			
			@Override
			public void onImageListChanged(String[] imageList) {
				try {
					onSomeReqChanged.onSelected(null);
					if (!Doc.Sent)
						Doc.Save(false);
				} catch (MessageException e) {
				}
			}
		});
		// The status region is shown for type 35 or when the status is already the impossible one;
		// otherwise the do/cancel buttons are shown.
		if (Doc.Task_2.Type == 35 || Doc.Status.equals("Невозможно выполнить")) {
			findViewById(R.id.regionDoCancel).setVisibility(View.GONE);
			findViewById(R.id.regionStatus).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.regionDoCancel).setVisibility(View.VISIBLE);
			findViewById(R.id.regionStatus).setVisibility(View.GONE);
		}
        if (intent.getAction().equals("New")) {
            showClientMessages(Doc.Client_2.Id);
        }

		// Only warns; the actual lock is applied by updateTitle through prevTaskCompleted.
		if (!prevTaskCompleted) {
			AlertDialogBuilder a = new AlertDialogBuilder(this);
			a.setMessage("Вы не выполнили предыдущее задание по этому клиенту.\nПриступить к этому заданию можно только после выполнения предыдущего.");
			a.show();
		}
		showSentMessage();
				
		// Resets the flag after setup, which also overrides the setModified(true) done for new
		// reports.
		setModified(false);
		updateTitle();
	}
	
	void showClientMessages(String clientId) {
		// Messages are matched on TableID 1 and the client id as ObjectID; each row opens its own
		// dialog, and no rows means no dialog.
		String queryMess = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";

		Cursor cursorMess = Globals.CurrentDatabase.Database.rawQuery(queryMess, new String[] { clientId });
		while (cursorMess.moveToNext()) {
			AlertDialogBuilder a = new AlertDialogBuilder(this);
			a.setTitle("Сообщение от "+cursorMess.getString(0));
			a.setMessage(cursorMess.getString(1));
			a.show();
		}
		cursorMess.close();
	}
	
	void checkClient ()
	{
		try {
			// Throws MessageException when the location check fails; then both OK and cancel close
			// the activity without marking it modified.
			checkClientLocation(Doc.Client_2);
		} catch (MessageException e) {
			AlertDialogBuilder a = new AlertDialogBuilder(this);
			a.setMessage(e.getMessage());
			a.setPositiveButton("ОК",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskReportActivity.this.setModified(false);
					TaskReportActivity.this.finish();
				}
			});
			a.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					TaskReportActivity.this.setModified(false);
					TaskReportActivity.this.finish();
				}
			});
			a.show();
			
		}
	}

	@Override
	void updateTitle ()
	{
		super.updateTitle();
		// The editable state comes from the document and is also forced off while the previous
		// task is incomplete.
		boolean editable = Doc.Editable();
		if (!prevTaskCompleted)
			editable = false;
		findViewById(R.id.widgetReport).setEnabled(editable);
		findViewById(R.id.widgetPhotos).setEnabled(editable);
		findViewById(R.id.spinnerStatus).setEnabled(editable);
		findViewById(R.id.buttonDoTask).setEnabled(editable);
		findViewById(R.id.buttonCancelTask).setEnabled(editable);
		// With the impossible status the status spinner stays locked, except for type 35 tasks,
		// where it follows editable.
		if (Doc.Task_2.Type != 35 && Doc.Status.equals("Невозможно выполнить"))
			findViewById(R.id.spinnerStatus).setEnabled(false);
	}

}
