package ru.pelsatro.documents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.common.widgets.OutlinedTextWidget;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.Task;
import ru.drarilix.multiversion.documents.GoodsTableAdapter;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.documents.Warning;
import ru.drarilix.multiversion.manager.IconUtils;
import ru.drarilix.multiversion.photo.CarouselPhotosWidget;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.drarilix.resources.R;
import ru.pelsatro.dbwidgets.ClientActivity;
import ru.pelsatro.documents.pko.PKOActivity;
import ru.pelsatro.documents.saleorder.SaleOrderActivity;

public class TaskReportActivity extends DocumentActivity {
    protected TaskReportDocument Doc;
    private boolean prevTaskCompleted = true;

    protected void checkIsValidOrderTask() {
        prevTaskCompleted = true;
        if (UserSettings.INSTANCE.isDisableTaskReordering(db)) {
            final String dateString = Formatter.DateToServerString(Doc.Task_2.getDate());
            final String clientId = String.valueOf(Doc.Task_2.getClient().Id);
            String sql = "SELECT ID, Type, Extra\n" +
                    "FROM Tasks\n" +
                    "WHERE SUBSTR(Date,1,10)=?\n" +
                    "	AND Date<=?\n" +
                    "	AND Client=?\n" +
                    "ORDER BY Date,Type,ID\n";
            Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] {
                    dateString, Formatter.DateTimeToServerString(Doc.Task_2.getDate()), clientId});
            prevTaskCompleted = false;
            String previousTaskId = Doc.Task_2.Id;
            int previousTaskType = Doc.Task_2.getType();
            String previousTaskExtra = Doc.Task_2.getExtra();
            // Ищем задачу, идущую у этого клиента непосредственно перед текущей
            while (c.moveToNext() && !c.getString(0).equals(Doc.Task_2.Id)) {
                previousTaskId = c.getString(0);
                previousTaskType = c.getInt(1);
                previousTaskExtra = c.getString(2);
            }
            c.close();
            if (previousTaskId.equals(Doc.Task_2.Id))
                prevTaskCompleted = true;
            else {
                String previousTaskSql = "SELECT 1\n" +
                        "FROM TaskReports\n" +
                        "WHERE TaskReports.Task=?\n";
                List<String> previousTaskArgs = new ArrayList<>();
                previousTaskArgs.add(previousTaskId);
                switch (previousTaskType) {
                    case 0:
                        // Фото клиента за сегодня
                        try {
                            DocumentFile[] files = FileUtils.getDirDocumentFile(
                                    this, Globals.CurrentDatabase.getPhotoDirUri(this), "Клиенты").listFiles();
                            FilenameFilter filter = new PhotoDateFilter(Doc.Task_2.getDate());
                            for (DocumentFile file : files) {
                                if (filter.accept(null, file.getName())) {
                                    String[] parts = file.getName().split("_");
                                    if (parts.length == 5) {
                                        if (parts[3].equals(Doc.Task_2.getClient().Id))
                                            prevTaskCompleted = true;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // папку с фото прочитать не удалось => не проверяем и идем дальше
                        }
                        break;
                    case 16:
                        // Покупка
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM ReceiptInvoices WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(dateString);
                        break;
                    case 19:
                        // Анкета
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM Ankets WHERE Client=? AND Form=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(String.valueOf(previousTaskExtra));
                        previousTaskArgs.add(dateString);
                        break;
                    case 37:
                        // Инвентаризация
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM Inventories WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(dateString);
                        break;
                    case 14:
                        // Заказ
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM Orders WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(dateString);
                        break;
                    case 18:
                        // ПКО
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM PKOs WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(dateString);
                        break;
                    case 12:
                        // Реализация
                        previousTaskSql += "UNION ALL\n" +
                                "SELECT 1 FROM Invoices WHERE Client=? AND STRFTIME('%d.%m.%Y',DATE(Date/1000,'unixepoch'))=?\n";
                        previousTaskArgs.add(clientId);
                        previousTaskArgs.add(dateString);
                        break;
                }
                if (!prevTaskCompleted) {
                    c = Globals.CurrentDatabase.Database.rawQuery(previousTaskSql,
                            previousTaskArgs.toArray(new String[0]));
                    prevTaskCompleted = c.moveToFirst();
                    c.close();
                }
            }
        }
    }

    private RadioGroup.OnCheckedChangeListener onStatusChanged =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == -1)
                        return;
                    String[] reportStatuses = getResources().getStringArray(R.array.task_report_statuses);

                    if (checkedId == ru.pelsatro.R.id.radioStatusCompleted) {
                        // Проверка местоположения клиента
                        try {
                            checkClientLocation(Doc.Client_2);
                        } catch (MessageException ex) {
                            Log.alertError(TaskReportActivity.this,ex);
                            group.clearCheck();
                            return;
                        }

                        Doc.Status = reportStatuses[0];
                    } else
                        Doc.Status = reportStatuses[1];

                    setModified(true);
                    updateTitle();
                }
            };

    protected boolean init() {
        Doc = new TaskReportDocument(new DrariLixContext(this, dbParams, db));
        Intent intent = getIntent();
        if (intent.getAction().equals("New")) {
            Doc.New();
            Doc.Task_2 = Task.Companion.load(dbParams, db, intent.getStringExtra("Task"),
                    Formatter.DateToServerString(new Date(intent.getLongExtra("TaskDate", 0L))));
            Doc.Client_2 = Doc.Task_2.getClient();
            setModified(true);
            checkIsValidOrderTask();
        } else if (intent.getAction().equals("Open")) {
            int docId = intent.getIntExtra("ID", 0);
            Doc = (TaskReportDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, docId);
        }
        super.setDoc(Doc);
        setContentView(ru.pelsatro.R.layout.task_report_54);
        return true;
    }

    @Override
    protected GoodsTableAdapter.ListViewMode[] getListViewModes() {
        return new GoodsTableAdapter.ListViewMode[] {};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!init()) return;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(IconUtils.getIconTaskResId(Doc.Task_2.getType(), Doc.Task_2.getExtra()));
        }
        Intent intent = getIntent();

        TextView sometext;
        sometext = (TextView)findViewById(ru.pelsatro.R.id.textTaskDescr);
        sometext.setText(Doc.Task_2.Descr);
        sometext = (TextView)findViewById(ru.pelsatro.R.id.textClient);
        sometext.setText(Doc.Client_2.Descr);
        sometext = (TextView)findViewById(ru.pelsatro.R.id.textClientAddress);
        sometext.setText(Doc.Client_2.getAddress());

        sometext = (TextView)findViewById(ru.pelsatro.R.id.textEndDate);
        sometext.setText(Formatter.formatDateLong(this, Doc.Task_2.getEndDate()));
        if (Doc.Task_2.getColor() != 0)
            sometext.setTextColor(0xFF000000 | Doc.Task_2.getColor());

        RadioGroup radioStatuses = (RadioGroup)findViewById(ru.pelsatro.R.id.radioStatuses);
        String[] reportStatuses = getResources().getStringArray(R.array.task_report_statuses);
        if (Doc.Status.equals(reportStatuses[0]))
            radioStatuses.check(ru.pelsatro.R.id.radioStatusCompleted);
        else if (Doc.Status.equals(reportStatuses[1]))
            radioStatuses.check(ru.pelsatro.R.id.radioStatusImpossible);
        else
            radioStatuses.clearCheck();
        radioStatuses.setOnCheckedChangeListener(onStatusChanged);

        OutlinedTextWidget widgetReport = (OutlinedTextWidget) findViewById(ru.pelsatro.R.id.widgetReport);
        try {
            widgetReport.Bind(() -> { return Doc.Report; }, (value) -> { Doc.Report = (String) value; return Unit.INSTANCE;});

        } catch (Exception ex) {
            Log.logError(ex);
        }
        widgetReport.setOnSelectedListener(onSomeReqChanged);

        Button buttonOpenClient = (Button)findViewById(ru.pelsatro.R.id.buttonOpenClient);
        buttonOpenClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenClientClick();
            }
        });
        final Button buttonDoTask = (Button)findViewById(ru.pelsatro.R.id.buttonDoTask);
        buttonDoTask.setOnClickListener(onDoTaskClick);
        final Button buttonCancelTask = (Button)findViewById(ru.pelsatro.R.id.buttonCancelTask);
        buttonCancelTask.setOnClickListener(onCancelTaskClick);

        findViewById(ru.pelsatro.R.id.buttonSend).setOnClickListener(onSendClick);
        findViewById(ru.pelsatro.R.id.buttonBackgroundSend).setOnClickListener(onBackgroundSendClick);
        findViewById(ru.pelsatro.R.id.buttonStopBackgroundSend).setOnClickListener(onStopBackgroundSendClick);

        CarouselPhotosWidget widgetPhotos = (CarouselPhotosWidget)findViewById(ru.pelsatro.R.id.widgetPhotos);
        widgetPhotos.set(Doc);
        widgetPhotos.setOnSelectedListener(new OnSelectedListener() {
            @Override
            public void onSelected(View itemView) {
                onSomeReqChanged.onSelected(null);
            }
        });


        if (((Doc.Task_2.getType() == 35 && !Doc.Task_2.getExtra().equals("GPS")) ||
                    Doc.Status.equals(getResources().getStringArray(R.array.task_report_statuses)[1]))) {
            findViewById(ru.pelsatro.R.id.regionDoCancel).setVisibility(View.GONE);
            findViewById(ru.pelsatro.R.id.regionStatus).setVisibility(View.VISIBLE);
            findViewById(ru.pelsatro.R.id.widgetPhotos).setVisibility(View.VISIBLE);
        } else {
            findViewById(ru.pelsatro.R.id.regionDoCancel).setVisibility(View.VISIBLE);
            findViewById(ru.pelsatro.R.id.regionStatus).setVisibility(View.GONE);
            findViewById(ru.pelsatro.R.id.widgetPhotos).setVisibility(View.GONE);
        }

        if (intent.getAction().equals("New")) {
            showClientMessages(Doc.Client_2.Id);
        }

        if (!prevTaskCompleted) {
            AlertDialogBuilder alert = new AlertDialogBuilder(this);
            alert.setMessage(R.string.msgPreviousTaskNotCompleted);
            alert.show();
        }
        showSentMessage();

        setModified(false);
        updateTitle();
        onUpdateWorkTime();
    }

    protected void onOpenClientClick() {
        Intent intent = new Intent();
        intent.setClass(this, ClientActivity.class);
        intent.putExtra("ClientId", Doc.Client_2.Id);
        startActivity(intent);
    }

    @Override
    public void trySaveDoc(List<Warning> warnings) throws Exception {
        super.trySaveDoc(warnings);
        ((CarouselPhotosWidget)findViewById(ru.pelsatro.R.id.widgetPhotos)).save();
    }

    protected void doTaskClick() {
        if (Doc.getSent()) {
            Log.alertError(this,getString(R.string.msgDocAlreadySent));
            return;
        }
        Intent intent;
        switch (Doc.Task_2.getType()){
            case 19:	// Анкета
                intent = new Intent();
                intent.setClass(Globals.context, AnketaActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("Form", Doc.Task_2.getExtra());
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
            case 37:	// Инвентаризация
                intent = new Intent();
                intent.setClass(Globals.context, InventoryActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
            case 16:	// Покупка
                intent = new Intent();
                intent.setClass(Globals.context, BuyActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
            case 14:	// Заказ
                intent = new Intent();
                intent.setClass(Globals.context, SaleOrderActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("DocType", "Order");
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
            case 12:	// Реализация
                intent = new Intent();
                intent.setClass(Globals.context, SaleOrderActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("DocType", "Sale");
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
            case 18:	// ПКО
                intent = new Intent();
                intent.setClass(Globals.context, PKOActivity.class);
                intent.putExtra("Client", Doc.Task_2.getClient().Id);
                intent.putExtra("Task", Doc.Task_2.Id);
                intent.setAction("New");
                startActivity(intent);
                break;
        }
        setModified(false);
        this.finish();
    }

    private final OnBeforeSelectListener onBeforeStatusChanged = new OnBeforeSelectListener() {
        @Override
        public boolean onBeforeSelect(View view, Object value) {
            String[] reportStatuses = getResources().getStringArray(R.array.task_report_statuses);
            if (!value.equals(reportStatuses[0]))
                return true;

            // Проверка местоположения клиента
            try {
                checkClientLocation(Doc.Client_2);
            } catch (MessageException ex) {
                Log.alertError(TaskReportActivity.this,ex);
                return false;
            }
            return true;
        }
    };

    private final OnSelectedListener onSomeReqChanged =
            new OnSelectedListener() {
                @Override
                public void onSelected(View view) {
                    setModified(true);
                    updateTitle();
                }
            };

    private final View.OnClickListener onDoTaskClick =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTaskClick();
                }
            };

    private final View.OnClickListener onCancelTaskClick =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Doc.getSent()) {
                        Log.alertError(TaskReportActivity.this,getString(R.string.msgDocAlreadySent));
                        return;
                    }
                    String[] reportStatuses = getResources().getStringArray(R.array.task_report_statuses);
                    Doc.Status = reportStatuses[1];

                    findViewById(ru.pelsatro.R.id.regionDoCancel).setVisibility(View.GONE);
                    findViewById(ru.pelsatro.R.id.regionStatus).setVisibility(View.VISIBLE);
                    findViewById(ru.pelsatro.R.id.widgetPhotos).setVisibility(View.VISIBLE);
                    RadioGroup radioStatuses = (RadioGroup)findViewById(ru.pelsatro.R.id.radioStatuses);
                    radioStatuses.check(ru.pelsatro.R.id.radioStatusImpossible);
                    radioStatuses.setEnabled(false);
                    findViewById(ru.pelsatro.R.id.radioStatusCompleted).setEnabled(false);
                    findViewById(ru.pelsatro.R.id.radioStatusImpossible).setEnabled(false);

                    setModified(true);
                }
            };

    private void showClientMessages(String clientId) {
        String sql = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
        Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql, new String[] {String.valueOf(clientId)});
        AlertDialogBuilder alert;
        while (c.moveToNext()) {
            alert = new AlertDialogBuilder(this);
            alert.setTitle(getString(R.string.msgMessageFrom) + " " + c.getString(0));
            alert.setMessage(c.getString(1).replace("\u000B", "\n"));
            alert.show();
        }
        c.close();
    }

    class PhotoDateFilter implements FilenameFilter {
        final String date;
        public PhotoDateFilter(Date date) {
            java.util.Formatter strFormat = new java.util.Formatter();
            strFormat.format("%02d%02d%04d",
                    date.getDate(),
                    date.getMonth()+1,
                    date.getYear()+1900);
            this.date = "_" + strFormat.toString() + "_";
            strFormat.close();
        }
        @Override
        public boolean accept(File dir, String name) {
            return name.contains(date);
        }
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();

        boolean allowEdits = Doc.Editable();
        if (!prevTaskCompleted)
            allowEdits = false;

        findViewById(ru.pelsatro.R.id.widgetReport).setEnabled(allowEdits);
        findViewById(ru.pelsatro.R.id.radioStatuses).setEnabled(allowEdits);
        findViewById(ru.pelsatro.R.id.radioStatusCompleted).setEnabled(allowEdits);
        findViewById(ru.pelsatro.R.id.radioStatusImpossible).setEnabled(allowEdits);
        findViewById(ru.pelsatro.R.id.buttonDoTask).setEnabled(allowEdits);
        findViewById(ru.pelsatro.R.id.buttonCancelTask).setEnabled(allowEdits);

        if (!(Doc.Task_2.getType() == 35 ||
                !Doc.Status.equals(getResources().getStringArray(R.array.task_report_statuses)[1]))) {
            findViewById(ru.pelsatro.R.id.radioStatuses).setEnabled(false);
            findViewById(ru.pelsatro.R.id.radioStatusCompleted).setEnabled(false);
            findViewById(ru.pelsatro.R.id.radioStatusImpossible).setEnabled(false);
        }

        findViewById(ru.pelsatro.R.id.widgetPhotos).setEnabled(allowEdits);
    }

}
