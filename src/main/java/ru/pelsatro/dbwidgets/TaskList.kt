/*
 * Draws client task groups as a Compose list of cards and handles what the user does with them.
 * TasksList draws one TaskCard per ClientTasks group. Each card shows the client's name, an
 * optional time and the address, expands to show its tasks on click, and holds the GroupMenu.
 * Tapping a task calls onTaskClick, which starts a camera or report activity and then records the
 * client as having the last task. The "impossible" action, from GroupMenu or onMenuItemClick,
 * warns about photo tasks that have no report yet, then asks for one text and passes it to
 * createTaskReport for every task in the group.
 */
package ru.pelsatro.dbwidgets

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import androidx.compose.ui.graphics.toArgb
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.gps.GpsUtils
import ru.drarilix.multiversion.manager.IconUtils
import ru.drarilix.multiversion.photo.CameraActivity
import ru.drarilix.multiversion.preferences.UserSettings
import ru.pelsatro.R
import ru.pelsatro.documents.TaskReportActivity

/**
 * Holds only a companion object, so callers use every member as TaskList.name without an instance.
 */
class TaskList {

    companion object {

        /**
         * Функция обработки нажатия на задачу
         *
         * @param context контекст
         * @param t задача
         */
        fun onTaskClick(context: Context, t: Task) {

            // Type 0 opens the camera, and the listed codes open a report activity. Any other type
            // starts nothing, but it still reaches the setLastClientTask call at the end.
            when (t.type) {

                0 -> {
                    val intent = Intent()
                    intent.setClass(Globals.context, CameraActivity::class.java)
                    // ObjectId and ClientId both get the client's Id, so the photo is attached to
                    // the client itself.
                    intent.putExtra("ObjectType", 1)
                    intent.putExtra("ObjectId", t.client.Id)
                    intent.putExtra("ClientId", t.client.Id)

                    // Keeps at most the first 10 characters of the description, then removes
                    // underscores and any character that is neither a word character nor
                    // whitespace. For example, "Acme, Inc. Ltd" is cut to "Acme, Inc." and becomes
                    // "Acme Inc". Removing underscores keeps the name from adding extra separators
                    // to the underscore-separated pattern below.
                    val clientName = t.client.Descr.substring(0, 10.coerceAtMost(t.client.Descr.length))
                        .replace("_|[^\\w\\s]".toRegex(), "")
                    val clientId = t.client.Id
                    val agentCode = Globals.CurrentDatabase!!.agentCode
                    // <DATE_TIME> is put into the extra as literal text. This code does not
                    // replace it.
                    val filePattern = "Клиенты/${clientName}_<DATE_TIME>_${clientId}_${agentCode}.jpg"
                    intent.putExtra("FilePathPattern", filePattern)

                    context.startActivity(intent)
                }

                12, 14, 16, 35, 37, 18, 19 -> {
                    val intent = Intent()

                    // The activity class is first looked up by name in the documents package
                    // derived from the current database version. If no such class exists, the
                    // local TaskReportActivity is used, so c is never null at the setClass call.
                    var c: Class<*>?
                    val activityPath = "${Globals.versionToPackage(Globals.CurrentDatabase!!.version)}.documents"
                    try {
                        c = Class.forName("$activityPath.TaskReportActivity")
                    } catch (e: ClassNotFoundException) {
                        c = TaskReportActivity::class.java
                    }
                    intent.setClass(Globals.context, c!!)

                    // The task date is sent as epoch milliseconds, and the "New" action is set on
                    // the intent.
                    intent.putExtra("Task", t.id)
                    intent.putExtra("TaskDate", t.datetime.time)
                    intent.action = "New"
                    context.startActivity(intent)
                }
            }
            // Runs after every branch, including types that started no activity. CurrentDatabase
            // must be non-null here, or the !! throws.
            Globals.CurrentDatabase!!.setLastClientTask(t.client.Id)
        }

        /**
         * A menu item of a client's tasks in the calendar's list (TaskAdapter) does what the same
         * item of the task card's menu does here.
         */
        fun onMenuItemClick(context: Context, tasks: ClientTasks, itemId: Int, createTaskReport: (Task, String) -> Unit) {
            // Only these four item ids do anything. Any other id is ignored.
            val c = tasks.client
            when (itemId) {
                ru.drarilix.resources.R.id.impossible -> {
                    // hasPhoto only shows a warning toast. The dialog below opens whatever it
                    // finds.
                    hasPhoto(context, tasks)
                    onDoAllTaskClick(context, tasks, createTaskReport)
                }
                ru.drarilix.resources.R.id.google_maps -> startRoute(context, ru.drarilix.resources.R.string.noAppGoogleMap) {
                    GpsUtils.getGoogleMapsRouteIntent(c.latitude, c.longitude) }
                ru.drarilix.resources.R.id.yandex_nav -> startRoute(context, ru.drarilix.resources.R.string.noAppYandexNavi) {
                    GpsUtils.getYandexNaviRouteIntent(c.latitude, c.longitude) }
                ru.drarilix.resources.R.id.yandex_maps -> startRoute(context, ru.drarilix.resources.R.string.noAppYandexMap) {
                    GpsUtils.getYandexMapsRouteIntent(c.latitude, c.longitude) }
            }
        }

        /**
         * The intent is built inside the try block, so a failure while building it is caught as
         * well as a missing app. Either way, the user sees the centered noApp message instead of a
         * crash.
         */
        private fun startRoute(context: Context, noApp: Int, intent: () -> Intent) {
            try {
                context.startActivity(intent())
            } catch (ex: Throwable) {
                val toast = Toast.makeText(context, noApp, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }

        /**
         * Функция отрисовки отдельной задачи на экране
         *
         * @param task задача
         */
        @Composable
        private fun TaskItem(task: Task) {
            val ctx = LocalContext.current
            // The icon resource is chosen from both the task's type and its extra value.
            val icon = IconUtils.getIconTaskResId(task.type, task.extra)
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clickable { onTaskClick(ctx, task) }
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    modifier = Modifier.requiredSize(48.dp),
                    painter = painterResource(id = icon),
                    contentDescription = null
                )
                Text(text = task.descr)
            }
        }

        /**
         * Функция обработчик нажатия на кнопку 'Выполнить все'
         *
         * @param context контекст
         * @param group группа задач
         * @param createTaskReport лямбда-функция создания отчета
         */
        private fun onDoAllTaskClick(
            context: Context,
            group: ClientTasks,
            createTaskReport: (Task, String) -> Unit
        ) {
            val inflater = LayoutInflater.from(context)
            // The layout is inflated without a parent because it only becomes the dialog's custom
            // view.
            val root = inflater.inflate(R.layout.input_report, null )
            val inputText = root.findViewById<View>(R.id.input_text) as TextView

            val model = AlertDialogBuilder(context)
            // No listener is given here. The real click handler is attached in the show listener
            // below, after the dialog's button exists.
            model.setPositiveButton(ru.drarilix.resources.R.string.ok, null)
            model.setView(root)
            model.setCancelable(true)
            model.setOnDismissListener { }

            val dialog = model.create()

            dialog.setOnShowListener {
                // The positive button is looked up only once the dialog is shown. If the lookup
                // returns null, no handler is set.
                val b = AlertDialogBuilder.getButton(dialog, DialogInterface.BUTTON_POSITIVE)
                b?.setOnClickListener {
                    // An empty report creates nothing and shows a toast. The dialog stays open,
                    // so the user can fill in the field and retry.
                    if (inputText.text.isNotEmpty()) {
                        // Every task in the group gets a report with the same text. With an empty
                        // group, no report is created, but the dialog still closes.
                        for (t in group.tasks) {
                            createTaskReport(t, inputText.text.toString())
                        }
                    } else {
                        val toast = Toast.makeText(context, ru.drarilix.resources.R.string.taskNotCompletReportFileld, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        return@setOnClickListener
                    }

                    // Dismisses only after all reports have been created.
                    dialog.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * Функция проверки наличия фотографии для задачи на фотографию
         *
         * @param context контекст
         * @param task группа задач
         */
        private fun hasPhoto(context: Context, task: ClientTasks) {
            // The left join finds the client's tasks whose Extra is "Photo" and that have no
            // TaskReports row, that is, photo tasks without a report.
            val sql ="""SELECT TASKS.ID FROM TASKS 
                                            LEFT OUTER JOIN TaskReports ON TaskReports.Task=Tasks.ID 
                                            WHERE TASKS.Extra="Photo" AND
                                            TaskReports.ID IS NULL AND 
                                            TASKS.Client=?"""
            val row = Globals.CurrentDatabase!!.Database.rawQuery(sql, arrayOf(task.client.Id))
            // Any matching row triggers the toast. This check only warns and does not change which
            // tasks the dialog reports on.
            if (row.count != 0) {
                val toast = Toast.makeText(context, ru.drarilix.resources.R.string.taskPhotoCreateSingly, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            // The cursor is closed after its count has been read, whether or not the toast was
            // shown.
            row.close()
        }

        /**
         * Функция отрисовки меню со списком задач
         *
         * @param tasks список задач
         * @param createTaskReport лямбда-функция создания отчета
         */
        @Composable
        private fun GroupMenu(tasks: ClientTasks, createTaskReport: (Task, String) -> Unit) {
            val ctx = LocalContext.current
            var expanded by remember { mutableStateOf(false) }
            // The route-app menu is a separate menu. The "create route" item closes the first menu
            // and opens this one.
            var expandedRoute by remember { mutableStateOf(false) }

            IconButton(
                onClick = { expanded = !expanded },
                content = {
                    Icon(Icons.Outlined.MoreVert, contentDescription = null)

                    // Меню размещены внутри кнопки, чтобы раскрываться от неё
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        DropdownMenuItem(
                            text = { Text(ctx.getString(ru.drarilix.resources.R.string.createRoute)) },
                            onClick = {
                                expanded = false
                                expandedRoute = true
                            },
                            enabled = tasks.client.latitude != 0.0 || tasks.client.longitude != 0.0
                        )
                        DropdownMenuItem(
                            text = { Text(ctx.getString(ru.drarilix.resources.R.string.impossibleTask)) },
                            onClick = {
                                hasPhoto(ctx, tasks)
                                onDoAllTaskClick(ctx, tasks, createTaskReport)
                                expanded = false
                            }
                        )
                    }

                    DropdownMenu(expanded = expandedRoute, onDismissRequest = { expandedRoute = false }) {
                        // Each route item closes the route menu whether or not the app started.
                        // When no app handles the intent, a centered toast is shown instead.
                        DropdownMenuItem(
                            text = { Text(ctx.getString(ru.drarilix.resources.R.string.mapOfGoogle)) },
                            onClick = {
                                try {
                                    ctx.startActivity(
                                        GpsUtils.getGoogleMapsRouteIntent(
                                            tasks.client.latitude,
                                            tasks.client.longitude
                                        )
                                    )
                                } catch (ex: Throwable) {
                                    val toast = Toast.makeText(ctx, ru.drarilix.resources.R.string.noAppGoogleMap, Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                                expandedRoute = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text(ctx.getString(ru.drarilix.resources.R.string.mapOfYandexNavi)) },
                            onClick = {
                                try {
                                    ctx.startActivity(
                                        GpsUtils.getYandexNaviRouteIntent(
                                            tasks.client.latitude,
                                            tasks.client.longitude
                                        )
                                    )
                                } catch (ex: Throwable) {
                                    val toast = Toast.makeText(ctx, ru.drarilix.resources.R.string.noAppYandexNavi, Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                                expandedRoute = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text(ctx.getString(ru.drarilix.resources.R.string.mapOfYandexMap)) },
                            onClick = {
                                try {
                                    ctx.startActivity(
                                        GpsUtils.getYandexMapsRouteIntent(
                                            tasks.client.latitude,
                                            tasks.client.longitude
                                        )
                                    )
                                } catch (ex: Throwable) {
                                    val toast = Toast.makeText(ctx, ru.drarilix.resources.R.string.noAppYandexMap, Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                                expandedRoute = false
                            }
                        )
                    }
                }
            )
        }

        /**
         * Функция отрисовки списка задач
         *
         * @param tasks список задач
         * @param createTaskReport лямбда-функция создания отчета
         */
        @Composable
        private fun TaskCard(tasks: ClientTasks, createTaskReport: (Task, String) -> Unit) {
            // blendARGB with ratio 0.25 takes 75% of onBackground and 25% of background. With
            // black on white, each channel becomes 0·0.75 + 255·0.25, truncated to 63, which gives
            // a dark gray for the address line.
            val secondaryColor = ColorUtils.blendARGB(
                MaterialTheme.colorScheme.onBackground.toArgb(),
                MaterialTheme.colorScheme.background.toArgb(),
                0.25f
            )

            // Each card keeps its own expanded state across recompositions.
            var taskDetailVisible by remember { mutableStateOf(false) }
            // The setting is read once while the card stays in composition, because remember has
            // no key. A change made later does not show until the card is composed again.
            val showTime = remember { UserSettings.isShowTaskTime(Globals.CurrentDatabase!!.Database) }
            val context = LocalContext.current
            val descr = if (showTime) {
                buildAnnotatedString {
                    // The time is drawn at 0.85 em in front of the client's name, with a space
                    // between them.
                    withStyle(SpanStyle(fontSize = 0.85.em)) { append(Formatter.formatTime(context, tasks.datetime)) }
                    append(" "); append(tasks.client.Descr)
                }
            } else {
                buildAnnotatedString { append(tasks.client.Descr) }
            }
            val modifier = Modifier
                .fillMaxWidth()
                .clickable { taskDetailVisible = !taskDetailVisible }
            val colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                contentColor = MaterialTheme.colorScheme.onBackground
            )
            val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            Card(modifier = modifier, colors = colors, border = border) {
                Column(modifier = Modifier.fillMaxSize()) {

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {

                        Column(modifier = Modifier.weight(1f)) {
                            // Setting minLines and maxLines both to 2 gives every card the same
                            // title height, whether the name is short or long.
                            Text(
                                text = descr,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 2,
                                minLines = 2
                            )

                            // The factory sets the color, line limit and ellipsis once. The update
                            // lambda only reassigns the address text on recomposition.
                            AndroidView(
                                factory = {
                                    TextView(it).apply {
                                        text = tasks.client.address
                                        setTextColor(secondaryColor)
                                        maxLines = 1
                                        // Truncating at the start keeps the end of a long address
                                        // visible.
                                        ellipsize = TextUtils.TruncateAt.START
                                    }
                                },
                                update = { it.text = tasks.client.address }
                            )
                        }

                        // The menu sits outside the weighted column, so the title and address take
                        // the remaining width.
                        GroupMenu(tasks = tasks, createTaskReport = createTaskReport)
                    }

                    // The task rows are drawn only while the card is expanded, indented by 20 dp.
                    if (taskDetailVisible) {
                        HorizontalDivider()
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp)
                        ) {
                            tasks.tasks.forEachIndexed { i, t ->
                                if (i != 0) { HorizontalDivider() }
                                TaskItem(task = t)
                            }
                        }
                        HorizontalDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Absolute.Right,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // This button collapses the card, just like tapping the card again.
                            IconButton(
                                onClick = { taskDetailVisible = false },
                                content = { Icon(Icons.Outlined.MoreVert,contentDescription = null) }
                            )
                        }
                    }
                }
            }
        }

        /**
         * Функция формирования списка задач
         *
         * @param taskGroups массив групп задач
         * @param createTaskReport лямбда-функция создания отчета
         */
        @Composable
        fun TasksList(taskGroups: Array<ClientTasks>, createTaskReport: (Task, String) -> Unit) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty array draws an empty column. The cards are spaced 8 dp apart.
                for (r in taskGroups) { TaskCard(tasks = r, createTaskReport = createTaskReport) }
            }
        }
    }
}
