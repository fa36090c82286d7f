/*
 * Screen for a task report. init either starts a new report from the task named in the intent,
 * copying the task's client, or loads an existing report by ID. doTaskClick carries out the task.
 * Most task types launch the matching document activity with the task's client and id. The
 * coordinates type instead stores the last GPS fix for the client and sends the report at once.
 * After a successful path the activity clears its modified flag and closes, while a failed
 * coordinate step keeps it open. onOpenClientClick shows the report's client card.
 */
package ru.belrorex.documents;

import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.Task;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.pelsatro.R;
import ru.belrorex.dbwidgets.ClientActivity;
import ru.belrorex.documents.pko.PKOActivity;
import ru.belrorex.documents.saleorder.SaleOrderActivity;

public class TaskReportActivity extends ru.pelsatro.documents.TaskReportActivity {

    @Override
    public void initHelper() {
        // Builds the helper from this package's DocumentActivityHelper; its onSendClick is used
        // when coordinates are taken.
        helper = new DocumentActivityHelper(this, client);
    }

    @Override
    protected void onOpenClientClick() {
        Intent intent = new Intent();
        intent.setClass(this, ClientActivity.class);
        // The client id comes from Client_2, which init copies from the task for new reports;
        // loaded reports carry it from the loader.
        intent.putExtra("ClientId", Doc.Client_2.Id);
        startActivity(intent);
    }

    @Override
    protected boolean init() {

        // The blank document is created first so its DocInfo is available for the Open branch.
        Doc = new TaskReportDocument(new DrariLixContext(this, dbParams, db));

        Intent intent = getIntent();

        if (intent.getAction().equals("New")) {
            Doc.New();
            // The task is found by its id and date; the date arrives as epoch milliseconds and is
            // formatted as a server date, and a missing TaskDate extra gives 0.
            Doc.Task_2 = Task.Companion.load(
                    dbParams, db,
                    intent.getStringExtra("Task"),
                    Formatter.DateToServerString(new Date(intent.getLongExtra("TaskDate", 0))));
            // The report's client is taken from the task, so the task must have one.
            Doc.Client_2 = Doc.Task_2.getClient();
            setModified(true);
            checkIsValidOrderTask();
        } else if (intent.getAction().equals("Open")) {
            int id = intent.getIntExtra("ID", 0);
            // Opening replaces Doc with the loaded instance; a missing ID extra yields 0.
            Doc = (TaskReportDocument) Doc.getDocInfo().getLoad().invoke(contextDrariLix, id);
        }

        // setDoc runs after the branch so the parent receives whichever instance init ended with.
        super.setDoc(Doc);
        setContentView(R.layout.task_report_54);

        return true;
    }


    @Override
    protected void doTaskClick() {
        // A report already sent cannot start its task: an alert is shown and the screen stays
        // open.
        if (Doc.getSent()) {
            Log.alertError(this, getString(ru.drarilix.resources.R.string.msgDocAlreadySent));
            return;
        }

        // Every launching case passes the task's client and task id. Types 12 and 14 both open
        // SaleOrderActivity and differ only in DocType "Sale" or "Order". Unlisted types launch
        // nothing but still close the screen.
        switch (Doc.Task_2.getType()) {
        case 12: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, SaleOrderActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            intent.putExtra("DocType", "Sale");
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        case 14: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, SaleOrderActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            intent.putExtra("DocType", "Order");
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        case 16: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, BuyActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        case 18: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, PKOActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        case 19: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, AnketaActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            // Type 19 also passes the task's extra text as the form to fill.
            intent.putExtra("Form", Doc.Task_2.getExtra());
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        // Only the extra "GPS" acts here. An early return on failure keeps the screen open behind
        // the dialog, and any other extra just closes the screen.
        case Task.TASK_REPORT_TYPE: { // получение координат клиента
            switch (Doc.Task_2.getExtra()) {
            case "GPS":
                if (!onTakeCoordinatesClick()) return;
                break;
            }
            break;
        }
        case 37: {
            Intent intent = new Intent();
            intent.setClass(Globals.context, InventoryActivity.class);
            intent.putExtra("Client", Doc.Task_2.getClient().Id);
            intent.putExtra("Task", Doc.Task_2.Id);
            intent.setAction("New");
            startActivity(intent);
            break;
        }
        }

        // Reached after any launch or successful coordinate step: the modified flag is cleared,
        // then the screen closes.
        setModified(false);
        finish();
    }

    /**
     * Returns true only after the coordinates are written and the report is sent; each refusal
     * shows a dialog and returns false.
     */
    private boolean onTakeCoordinatesClick() {
        // A client counts as located when either coordinate is non-zero, e.g. latitude 0 with
        // longitude 37.6. Overwriting it is refused unless the client-coordinates setting is on.
        if ((Doc.Client_2.getLatitude() != 0 || Doc.Client_2.getLongitude() != 0) &&
                !UserSettings.INSTANCE.isGetClientCoordinatesEnabled(db)) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(ru.drarilix.resources.R.string.error);
            builder.setMessage(ru.drarilix.resources.R.string.msgClientCoordinatesExists);
            builder.show();
            return false;
        }
        Calendar now = Calendar.getInstance();
        // The last fix must be at most five minutes old, e.g. one used 6 minutes ago (360000 ms)
        // exceeds the 300000 ms limit. A null location is refused too, which the check also covers
        // before it is used below.
        if (now.getTimeInMillis() - GPSService.Companion.getTimeLastUsed() > TimeUnit.MINUTES.toMillis(5) ||
                GPSService.Companion.getLocationLastUsed() == null) {

            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage(ru.drarilix.resources.R.string.msgNoGpsSignal);
            builder.setPositiveButton(ru.drarilix.resources.R.string.ok, null);
            builder.show();
            return false;
        }

        Location l = GPSService.Companion.getLocationLastUsed();
        // INSERT OR REPLACE overwrites a conflicting row with the client's photo-owner id instead
        // of failing.
        String aQuery = "INSERT OR REPLACE INTO ClientsGPS(ID,Latitude,Longitude) VALUES('" +
                Doc.Client_2.getIdPhotoOwner() + "'," +
                Double.toString(l.getLatitude()) + "," +
                Double.toString(l.getLongitude()) + ")";
        Globals.CurrentDatabase.Database.execSQL(aQuery);

        String[] TaskReportStatuses =
                getResources().getStringArray(ru.drarilix.resources.R.array.task_report_statuses);
        // The first entry of task_report_statuses becomes the report status.
        Doc.Status = TaskReportStatuses[0];
        // The in-memory client gets the same coordinates, so later checks see it as located.
        Doc.Client_2.setCoordinate(l.getLatitude(), l.getLongitude());
        String template = getResources().getString(ru.drarilix.resources.R.string.template_message_coordinate);
        // The report text is the coordinate template filled with latitude, then longitude.
        Doc.Report = String.format(template,
                String.valueOf(l.getLatitude()),
                String.valueOf(l.getLongitude()));
        // The report is sent right away through the helper, before the confirmation toast appears.
        helper.onSendClick();

        Toast toast = Toast.makeText(this, ru.drarilix.resources.R.string.msgClientCoordinatesSaved, Toast.LENGTH_SHORT);
        toast.show();

        return true;
    }

}
