/*
 * Lists today's open tasks grouped under client header rows that fold and unfold when tapped. The
 * adapter builds a flat list of rows, each client header followed by its tasks, from one database
 * query that drops tasks already reported or already covered by a same-day document, and photo
 * tasks for clients that already have a photo today. Folded state lives in the rows' hidden flags,
 * in the adapter's visible count and in a tab-separated id string saved to the database. The last
 * tapped client is saved as well and its header is preselected the next time the list is built.
 */
package ru.rendafen.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.drarilix.multiversion.Formatter;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;
import ru.rendafen.app.CameraActivity;
import ru.rendafen.dbobjects.Client;
import ru.rendafen.documents.TaskReportActivity;

public class TaskListWidget extends ListView {

    /**
     * Ids of unfolded clients, each prefixed by a tab, such as "\t5\t9"; loaded in init and saved
     * after every fold or unfold.
     */
    String unfoldedClients = "";

    public TaskListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Visible position of the last tapped client's header; the adapter constructor sets it, so
     * init must create the adapter before reading it.
     */
    int selectedIndex = -1;

    public void init() {
        // Without a database no adapter is set and the list stays empty.
        if (Globals.CurrentDatabase == null)
            return;

        unfoldedClients = Globals.CurrentDatabase.getUnfoldedClientsTasks();
        setAdapter(new TaskAdapter());

        if (selectedIndex >= 0)
            setSelection(selectedIndex);

        setOnItemClickListener(onTaskClicked);
    }

    AdapterView.OnItemClickListener onTaskClicked = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is a visible one; the adapter maps it to a row by skipping folded
            // tasks.
            Task selectedTask = (Task) parent.getItemAtPosition(position);

            if (selectedTask.type == 0) {
                Intent intent = new Intent();

                // Type 0 rows open the camera for the row's client, passing the client id both as
                // object id and as client id.
                intent.setClass(Globals.context, CameraActivity.class);
                intent.putExtra("ObjectType", 1);
                intent.putExtra("ObjectId", selectedTask.client.Id);

                String clientDescr = selectedTask.client.Descr.replaceAll("", "");

                intent.putExtra("ClientId", selectedTask.client.Id);
                intent.putExtra("FilePathPattern", "Клиенты/" + clientDescr + "_<DATE_TIME>_" + selectedTask.client.Id + "_" + Globals.CurrentDatabase.getAgentCode() + ".jpg");
                getContext().startActivity(intent);

            } else if (selectedTask.type == 1) { // Client

                TaskAdapter adapter = (TaskAdapter) parent.getAdapter();
                Client selectedClient = adapter.getItem(position).client;
                // Toggles the tapped header and every task of the same client: the header's flag
                // only picks its icon and is left in hidden, while hideTask flips each task and
                // keeps the visible count right.
                boolean hidden = false;

                for (Task task : adapter.rows) {
                    if (task.client.Id != selectedClient.Id)
                        continue;

                    if (task.type == 1) {
                        task.hidden = !task.hidden;
                        hidden = task.hidden;
                    } else
                        adapter.hideTask(task, !task.hidden);
                }

                // Keeps the saved string in step with the rows: folding removes the client's key,
                // unfolding appends it.
                final String key = "\t" + selectedClient.Id;

                if (hidden) {
                    if (unfoldedClients.contains(key)) {
                        // The trailing tab makes the match exact: folding 5 in "\t5\t59" pads to
                        // "\t5\t59\t", replacing "\t5\t" gives "\t59\t", and dropping the last tab
                        // leaves "\t59".
                        String padded = (unfoldedClients + "\t").replace(key + "\t", "\t");
                        unfoldedClients = padded.substring(0, padded.length() - 1);
                    }
                } else
                    unfoldedClients += key;

                Globals.CurrentDatabase.setUnfoldedClientsTasks(unfoldedClients);

                // Refreshes the list so getCount and getItem reflect the new hidden flags.
                adapter.notifyDataSetChanged();

            } else {
                // Only these types open a new task report with the task id and its date in
                // milliseconds; any other type does nothing here.
                switch (selectedTask.type) {
                case 12:
                case 14:
                case 16:
                case 18:
                case 19:
                case 35:
                case 37:
                    Intent intent = new Intent();
                    intent.setClass(Globals.context, TaskReportActivity.class);
                    intent.putExtra("Task", selectedTask.id);
                    intent.putExtra("TaskDate", selectedTask.datetime.getTime());
                    intent.setAction("New");
                    getContext().startActivity(intent);
                    break;
                }
            }
            // Recorded for every tap, header rows included, so the next build preselects this
            // client's header.
            Globals.CurrentDatabase.setLastClientTask(selectedTask.client.Id);
        }
    };

    /**
     * One list row: a client header when type is 1, otherwise a task of that client; hidden marks
     * a folded header or a task under one.
     */
    class Task {
        String id;
        Date datetime = new Date();
        String descr;
        int type;
        String extra;
        Client client;
        boolean hidden = false;
        Date endDate = new Date();
        int color = 0;

        public String toString() {
            return descr;
        }
    }

    /**
     * rows holds every row in order, folded or not, while size counts only visible rows, headers
     * always included; getCount and getItem both depend on the two staying consistent.
     */
    class TaskAdapter extends BaseAdapter {

        ArrayList<ClientTasks> clients = new ArrayList<ClientTasks>();
        ArrayList<Task> rows = new ArrayList<Task>();

        class ClientTasks implements Comparable<ClientTasks> {
            Client client;
            ArrayList<Task> tasks = new ArrayList<Task>();

            @Override
            public int compareTo(ClientTasks another) {
                if (tasks.size() == 0 || another.tasks.size() == 0)
                    return client.Descr.compareTo(another.client.Descr);
                return tasks.get(0).datetime.compareTo(another.tasks.get(0).datetime);
            }
        }

        int size = 0;

        public TaskAdapter() {
            clients.clear();

            // A missing or closed database leaves both lists empty, so getCount returns 0.
            if (Globals.CurrentDatabase == null)
                return;

            if (Globals.CurrentDatabase.Database == null)
                return;

            if (!Globals.CurrentDatabase.Database.isOpen())
                return;

            HashMap<String, ClientTasks> clients_map = new HashMap<String, ClientTasks>();
            StringBuilder sb = new StringBuilder();

            try {
                // получить список идентификаторов клиентов, для которых есть фото за текущий день
                String photoPath = Globals.CurrentDatabase.getPhotoDir(getContext());
                photoPath += "/Клиенты";
                File directory = new File(photoPath);
                // Keeps only photos whose names contain the filter's date fragment; if the folder
                // cannot be listed, listFiles returns null and the exception from the loop is
                // swallowed, leaving no ids.
                File[] files = directory.listFiles(new PhotoDateFilter(Calendar.getInstance().getTime()));

                for (File f : files) {
                    // формат именования файлов [<Наименование>]_[ДатаВремя]_<IDКлиента>_<IDАгента>.jpg

                    String parts[] = f.getName().split("_");

                    // Only names splitting into exactly five parts are used, and the fourth part
                    // is taken as the client id.
                    if (parts.length != 5)
                        continue;

                    if (sb.length() > 0)
                        sb.append(',');

                    // Builds a quoted, comma-separated id list such as 'A','B' for the IN clause
                    // of the query.
                    sb.append("'" + parts[3] + "'");
                }
            } catch (Exception e) {
            }
            // sb = idКлиентов, для которых есть фото на текущий день
            try {
                // Selects tasks whose date starts with today's server-format date, that have no
                // task report, and for which the table joined for their type holds no document of
                // the same client on the same day; document dates are epoch milliseconds,
                // formatted as day.month.year to compare. Type 19 also needs the form to match
                // Extra, type 0 tasks of photographed clients are dropped, and ordering by date
                // puts clients in order of their earliest task.
                String query =

                    "SELECT Tasks.ID,Tasks.Date,Tasks.Client,Tasks.DESCR,Tasks" + ".Type,Tasks.Extra,Tasks.Color,Tasks.EndDate\n" +

                        "FROM Tasks\n" + "  LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID\n" +

                        "  LEFT OUTER JOIN Invoices ON Tasks.Type=12 AND Invoices" + ".Client=Tasks.Client AND SUBSTR(Tasks.Date,1,10)=STRFTIME('%d" + ".%m.%Y',DATE(Invoices.Date/1000,'unixepoch'))\n" +

                        "  LEFT OUTER JOIN Orders ON Tasks.Type=14 AND Orders.Client" + "=Tasks.Client AND SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y'," + "DATE(Orders.Date/1000,'unixepoch'))\n" +

                        "  LEFT OUTER JOIN PKOs ON Tasks.Type=18 AND PKOs.Client=Tasks" + ".Client AND SUBSTR(Tasks.Date,1,10)=STRFTIME('%d.%m.%Y'," + "DATE(PKOs.Date/1000,'unixepoch'))\n" +

                        "  LEFT OUTER JOIN ReceiptInvoices ON Tasks.Type=16 AND " + "ReceiptInvoices.Client=Tasks.Client AND SUBSTR(Tasks.Date,1," + "10)=STRFTIME('%d.%m.%Y',DATE(ReceiptInvoices.Date/1000,'unixepoch'" + "))\n" +

                        "  LEFT OUTER JOIN Ankets ON Tasks.Type=19 AND Ankets.Client" + "=Tasks.Client AND Ankets.Form=Tasks.Extra AND SUBSTR(Tasks.Date,1," + "10)=STRFTIME('%d.%m.%Y',DATE(Ankets.Date/1000,'unixepoch'))\n" +

                        "  LEFT OUTER JOIN Inventories ON Tasks.Type=37 AND Inventories" + ".Client=Tasks.Client AND SUBSTR(Tasks.Date,1,10)=STRFTIME('%d" + ".%m.%Y',DATE(Inventories.Date/1000,'unixepoch'))\n" +

                        "WHERE SUBSTR(Tasks.Date,1,10)='" + Formatter.DateToServerString(Calendar.getInstance().getTime()) + "'\n" + "  AND TaskReports.ID IS NULL\n" + "  AND Invoices.ID IS NULL\n" + "  AND Orders.ID IS NULL\n" + "  AND PKOs.ID IS NULL\n" + "  AND ReceiptInvoices.ID IS NULL\n" + "  AND Ankets.ID IS NULL\n" +

                        "  AND Inventories.ID IS NULL\n" +

                        "  AND NOT (Tasks.Type=0 AND Tasks.Client IN (" + sb + "))\n" +

                        "ORDER BY Tasks.Date, Tasks.Type,Tasks.ID";

                Cursor c = Globals.CurrentDatabase.Database.rawQuery(query, null);
                try {
                while (c.moveToNext()) {
                    String key = c.getString(2);
                    // Rows are grouped by client id; the first row of a client loads the client
                    // and adds a group, keeping the order of first appearance.
                    ClientTasks ct = clients_map.get(key);
                    if (ct == null) {
                        ct = new ClientTasks();
                        ct.client = Client.Load(key);
                        // A client that cannot be loaded is not cached, so all its rows are
                        // skipped, each retrying the load.
                        if (ct.client == null)
                            continue;
                        clients_map.put(key, ct);
                        clients.add(ct);
                    }
                    Task task = new Task();
                    task.id = c.getString(0);
                    task.datetime = Formatter.ServerDateToDateTime(c.getString(1));
                    task.descr = c.getString(3);
                    task.type = c.getInt(4);
                    task.extra = c.getString(5);
                    task.color = c.getInt(6);
                    task.endDate = Formatter.ServerDateToDateTime(c.getString(7));
                    task.client = ct.client;
                    ct.tasks.add(task);
                }
                } finally {
                    c.close();
                }
            } catch (Exception e) {
                // Query errors are swallowed; groups read before the failure are kept.
                e.getMessage();
            }

            size = 0;

            // Reset so a stale position is not reused when the last client is no longer listed.
            selectedIndex = -1;

            String lastClientTask = Globals.CurrentDatabase.getLastClientTask();

            // The first client starts unfolded and later ones start folded unless their id is
            // saved, so with clients A, B, C and "\tC" saved, A and C are open and B is folded.
            boolean dateChecked = false;
            for (ClientTasks task : clients) {
                // The trailing tab makes the match exact: id 1 is not found in "\t12\t".
                boolean clientView = (unfoldedClients + "\t").contains("\t" + task.client.Id + "\t");
                Task cTask = new Task();
                cTask.type = 1;
                cTask.descr = task.client.Descr;
                cTask.client = task.client;
                cTask.hidden = dateChecked;
                if (clientView)
                    cTask.hidden = false;
                rows.add(cTask);

                // size here equals the header's visible position, since it counts only the visible
                // rows added so far.
                if (lastClientTask.equals(task.client.Id))
                    selectedIndex = size;

                ++size;
                dateChecked = true;
                // Tasks under a folded header are marked hidden and not counted, but every task is
                // still added to rows.
                for (Task cTask2 : task.tasks) {
                    if (cTask.hidden)
                        cTask2.hidden = true;
                    else
                        ++size;
                    rows.add(cTask2);
                }
            }
        }

        public void hideTask(Task task, boolean hide) {
            // Returns early when the state already matches, so size changes only on a real toggle.
            if (task.hidden == hide)
                return;
            task.hidden = hide;
            if (task.hidden)
                --size;
            else
                ++size;
        }

        public int getCount() {
            return size;
        }

        public Task getItem(int position) {

            // Walks rows counting visible ones, skipping hidden tasks but never headers; with rows
            // H1, t1 hidden, H2, t2, position 1 yields H2.
            int j = 0;

            for (int i = 0; i < rows.size(); i++) {
                Task task = rows.get(i);
                if (task.type != 1 && task.hidden)
                    continue;

                if (j == position)
                    return task;
                j++;
            }

            // Reached only when position lies beyond the visible rows; it then indexes the full
            // list directly.
            return rows.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        class PhotoDateFilter implements FilenameFilter {

            /**
             * Fragment a photo file name must contain to pass the filter.
             */
            String date;

            public PhotoDateFilter(Date date) {
                java.util.Formatter fmt = new java.util.Formatter();
                // The Date getters return a zero-based month and years since 1900, hence the
                // offsets.
                fmt.format("", date.getDate(), date.getMonth() + 1, 1900 + date.getYear());
                // Wrapping in underscores ties the match to a field between name separators.
                this.date = "_" + fmt.toString() + "_";
                fmt.close();
            }

            public boolean accept(File dir, String filename) {
                return filename.contains(date);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view tree is built on each call; convertView is not reused.
            Task task = getItem(position);

            View view = null;

            float density = getContext().getResources().getDisplayMetrics().density;

            // Header rows show a plus icon when folded and a minus when open, then the client name
            // above one line of address truncated at its start.
            if (task.type == 1) {
                LinearLayout l = new LinearLayout(getContext());
                l.setOrientation(LinearLayout.HORIZONTAL);

                ImageView t = new ImageView(getContext());
                if (task.hidden)
                    t.setImageResource(R.drawable.plus);
                else
                    t.setImageResource(R.drawable.minus);
                // Sizes are density-independent units scaled to pixels, so 4 at density 2.0 gives
                // 8.
                t.setPadding(0, (int) (4 * density), 0, 0);

                LinearLayout d = new LinearLayout(getContext());
                d.setOrientation(LinearLayout.VERTICAL);
                d.setPadding((int) (5 * density), 0, 0, 0);
                TextView tv = new TextView(getContext());
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
                tv.setText(task.descr);
                TextView tv2 = new TextView(getContext());
                tv2.setTextAppearance(getContext(), R.style.TextAppearance_Small);
                tv2.setText(task.client.getAddress());
                tv2.setMaxLines(1);
                tv2.setSingleLine();
                tv2.setEllipsize(TextUtils.TruncateAt.START);
                d.addView(tv);
                d.addView(tv2);

                l.addView(t);
                l.addView(d);

                view = l;

            } else {

                LinearLayout l = new LinearLayout(getContext());
                l.setOrientation(LinearLayout.HORIZONTAL);
                ImageView icon = new ImageView(getContext());
                // The icon follows the task type; type 35 shows the photo icon only when its extra
                // text contains "Photo".
                switch (task.type) {
                case 12:
                case 14:
                case 16:
                    icon.setImageResource(R.drawable.do_document);
                    break;
                case 18:
                    icon.setImageResource(R.drawable.do_document);
                    break;
                case 35:
                    if (task.extra != null && task.extra.contains("Photo"))
                        icon.setImageResource(R.drawable.do_photo);
                    else
                        icon.setImageResource(R.drawable.do_action);
                    break;
                case 37:
                    icon.setImageResource(R.drawable.do_inventory);
                    break;
                case 19:
                    icon.setImageResource(R.drawable.do_anket);
                    break;
                default:
                    icon.setImageResource(R.drawable.do_action);
                    break;
                }
                l.addView(icon);
                TextView tv = new TextView(getContext());
                tv.setText(task.descr.replace("", "\n"));
                // The row is at least 40 units tall and shows at most five lines of text.
                tv.setMinimumHeight((int) (40 * density));
                tv.setMaxLines(5);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Small);
                // Zero means no custom colour; otherwise the alpha byte is forced to full, so
                // 0xFF0000 becomes 0xFFFF0000.
                if (task.color != 0)
                    tv.setTextColor(0xff000000 | task.color);
                l.addView(tv);
                view = l;
            }
            return view;
        }
    }
}
