/*
 * Runs the app's main screen: the activity builds a MainFormState on creation and keeps it in
 * Compose state, and the companion's composables draw it as a top bar with an overflow menu, a
 * database row, a date and agent row, a task list and three grids of menu items. The controller
 * made during construction supplies the menu, filters it into groups and returns each new state
 * value. On every resume, refresh replaces the state. onResume also reapplies a changed theme,
 * picks or re-selects the database, and starts background sending, which onDestroy cancels.
 */
package ru.pelsatro.app.main_form

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.BottomAppBarDefaults
import androidx.compose.material3.BottomAppBarScrollBehavior
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.text.SimpleDateFormat
import java.util.Date
import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.common.Log
import ru.drarilix.common.PermissionsUtils
import ru.drarilix.common.ui.ComboboxField
import ru.drarilix.common.ui.ScrolloutScaffold
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.HelpBrowser
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.gps.GpsUtils
import ru.drarilix.multiversion.gps.InfoGpsActivity
import ru.drarilix.multiversion.manager.DBManager
import ru.drarilix.multiversion.messages.MessageUtils
import ru.drarilix.multiversion.preferences.AppPreferences
import ru.drarilix.multiversion.preferences.MainSettingsActivity
import ru.drarilix.print.R
import ru.drarilix.resources.DrariLixTheme
import ru.pelsatro.app.SummaryActivity
import ru.pelsatro.communication.DataExchange
import ru.pelsatro.dbwidgets.Task
import ru.pelsatro.dbwidgets.TaskList
import android.content.Context
import androidx.compose.ui.tooling.preview.Preview

@OptIn(ExperimentalMaterial3Api::class)
open class MainForm : DrariLixMaterialActivity() {
    /**
     * Set once in init through createController, so a subclass can supply its own controller. The
     * same instance is used by onResume and onDestroy and is passed to every composable that needs
     * it.
     */
    val controller: MainFormController54

    /**
     * Runs during construction, before any lifecycle callback, so the controller already exists
     * when onCreate, onResume and onDestroy use it. setNoActionBar gets true because the screen
     * draws its own TopAppBar in TopBar.
     */
    init {
        setNoActionBar(true)
        controller = createController()
    }

    /** The controller of this version's menu; a later version's form supplies its own. */
    protected open fun createController(): MainFormController54 = MainFormController54(this)

        /**
         * Both scrims are transparent, so the screen draws behind the status and navigation bars.
         * The status bar style follows the system light or dark mode, while the navigation bar is
         * always given the light style.
         */
        override fun enableDrariLixEdgeToEdge() {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                        lightScrim = android.graphics.Color.TRANSPARENT,
                        darkScrim = android.graphics.Color.TRANSPARENT,
                    ),
            navigationBarStyle = SystemBarStyle.light(
                        scrim = android.graphics.Color.TRANSPARENT,
                        darkScrim = android.graphics.Color.TRANSPARENT
                    )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the global reference is already in place while the
        // base activity creates itself.
        Globals.mainForm = this
        super.onCreate(savedInstanceState)

        // Null when there is no current database or its Database is null; otherwise the agent name
        // that DBManager reads through a DrariLixContext built on the global context.
        val dbName = Globals.CurrentDatabase?.Database?.let {
            DBManager.getAgentName(
                DrariLixContext(
                    Globals.context,
                    Globals.CurrentDatabase!!,
                    it
                )
            )
        }
        // Read only for its edition, which is appended to the title below.
        val settings = AppPreferences(false)
        // Version is taken from the package name, e.g. "ru.pelsatro" -> "5.4"
        val version = Globals.packageToVersion(javaClass.name)

        // The title is a leading space, the app name, a space, the version and, when the edition's
        // text is not empty, a space and the edition. With the version "5.4" and an empty edition,
        // the result is " <app name> 5.4".
        val builder = StringBuilder(" ").append(getString(R.string.app_name_main)).apply {
            append(" ").append(version)
            settings.edition.toString().run { if (isNotEmpty()) append(" ").append(this) }
        }
        // Computed once here and put into the initial state. It is false when no database is
        // selected.
        val helpPresent =
            if (Globals.CurrentDatabase != null) Globals.CurrentDatabase!!.isHelpPresent(this)
            else false
        setContent {
            // The state is held with remember and not rememberSaveable, so a recreated activity
            // builds it again from scratch. taskGroups starts empty, which keeps the task list
            // hidden until a later state value fills it. dateCurrent is fixed when this value is
            // built.
            val state = remember {
                mutableStateOf(
                    MainFormState(
                        alert = null,
                        dbparams = Globals.CurrentDatabase,
                        isHelpPresent = helpPresent,
                        title = builder.toString(),
                        nameAgent = dbName,
                        dateCurrent = Date(),
                        menuItems = controller.prepareMenu(),
                        taskGroups = emptyArray(),
                    )
                )
            }
            // Fires on every ON_RESUME, including the first one after creation. The whole state
            // object is replaced, which recomposes everything that reads state.value.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                state.value = controller.refresh(state.value)
            }
            Content(controller, state)
        }
    }
    /**
     * Returns true after calling recreate when the theme style stored in preferences differs from
     * the one the current theme implies. onResume then stops, because the activity is about to be
     * rebuilt.
     */
    private fun applyThemeChange(): Boolean {
        val appPreferences: CommonAppPreferences = CommonAppPreferences(this, false)

        val outValue = TypedValue()
        theme.resolveAttribute(android.R.attr.colorBackground, outValue, true)

        // Blue channel of the background color decides whether the current theme is light
        val luminescence: Int = 0xff and outValue.data
        val themeId: Int =
            if (luminescence > 128) ru.drarilix.resources.R.style.MaterialLightThemeNoActionBar
            else ru.drarilix.resources.R.style.MaterialDarkThemeNoActionBar

        // The comparison is against the style returned by getMaterialTheme, so a preference change
        // made on another screen is picked up the next time this form resumes.
        return if (appPreferences.getMaterialTheme(this, true) != themeId) {
            recreate()
            true
        }
        else {
            false
        }
    }

    override fun onResume() {
        super.onResume()

        // Nothing else in onResume runs for an activity that is being recreated.
        if (applyThemeChange()) return

        // Same derivation as in onCreate. The class name "ru.pelsatro.app.main_form.MainForm"
        // gives "5.4". It is compared against the version stored with the current database.
        val version = Globals.packageToVersion(javaClass.name)

        // The cases below in order. With no databases, the current one is cleared. With databases
        // but no current one, the first is taken and selected, and onResume stops if
        // selectDatabase returns false. A current database whose stored version differs from this
        // form's version is selected again, and onResume stops there.
        val databases = DatabaseParams.getAllDatabasePreferences()!!
        if (databases.size == 0) Globals.CurrentDatabase = null
        if (Globals.CurrentDatabase == null && databases.size != 0) {
            Globals.CurrentDatabase = databases[0]
            if (!Globals.selectDatabase(Globals.CurrentDatabase!!.name)) return
        }
        if (Globals.CurrentDatabase != null) {
            // For example, a database stored with version "5.3" opened while this form derives
            // "5.4" goes through selectDatabase. The message, GPS and send steps are then skipped
            // on this resume.
            if (Globals.CurrentDatabase!!.version != version) {
                Globals.selectDatabase(Globals.CurrentDatabase!!.name)
                return
            }
        }

        // Reached only when there is no database, or when the current database's version equals
        // this form's version.
        MessageUtils.showNewMessages(this)
        GpsUtils.updateGpsRunConditions(this)
        // Paired with cancelBackgroundSend in onDestroy. Because it runs on every successful
        // resume, the controller may receive it many times within one activity's life.
        controller.scheduleBackgroundSend()
        MessageUtils.showNewMessages(this)
        // Broadcast on every successful resume, after messages and GPS conditions have been
        // updated.
        sendBroadcast(Intent(Globals.BADGE_DETECTED))
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy, while the controller and the activity are still
        // intact.
        controller.cancelBackgroundSend()
        super.onDestroy()
    }

    companion object {
        /**
         * Menu maps are keyed by the decimal string of a resource id; TopBar and DatabaseRow look
         * items up the same way. A resId with no entry in the map is silently ignored.
         */
        fun setMenuItemEnabled(
            items: Map<String, DrariLixMenuItem>, resId: Int, enabled: Boolean) {
            val item = items[resId.toString()]
            item?.setEnabled(enabled)
        }
        @Composable
        fun ItemButton(item: DrariLixMenuItem) {
            val ctx = LocalContext.current
            val density = LocalDensity.current
            val titleHeight = with(density){ 36.sp.toDp()  }
            // For a disabled item, each RGB channel becomes 0.25 × (R + G + B) and alpha is kept.
            // Pure red (1, 0, 0) becomes gray 0.25, and white becomes 0.75. An enabled item gets
            // the identity matrix. The filter is rebuilt only when a recomposition sees a
            // different item.enabled.
            val colorFilter = remember(item.enabled) {
                if (!item.enabled) ColorFilter.colorMatrix(
                    colorMatrix = ColorMatrix(
                        values = floatArrayOf(
                            .25f, .25f, .25f, 0f, 0f,
                            .25f, .25f, .25f, 0f, 0f,
                            .25f, .25f, .25f, 0f, 0f,
                            0f, 0f, 0f, 1f, 0f
                        )
                    )
                )
                else ColorFilter.colorMatrix(ColorMatrix())
            }
            // The interaction source is shared by focusable and collectIsFocusedAsState, so a cell
            // focused by keyboard or D-pad gets a 1 dp outline border.
            val interactSource = remember { MutableInteractionSource() }
            val selectedModifier = interactSource.collectIsFocusedAsState().run {
                if (value) Modifier
                    .border(width = 1.dp, color = MaterialTheme.colorScheme.outline)
                else Modifier
            }
            val haptic = LocalHapticFeedback.current
            // clickable is passed item.enabled, so a disabled cell ignores clicks. For an enabled
            // cell, the item's own click handler runs first, and then its intent, if any, is
            // started from the composition's context.
            Column(
                modifier = Modifier
                    .requiredWidth(88.dp)
                    .requiredHeight(68.dp + titleHeight)
                    .padding(4.dp)
                    .focusable(true, interactSource)
                    .then(selectedModifier)
                    .clickable(item.enabled) {
                        item.onMenuItemClick(item)
                        item.intent?.let { ctx.startActivity(it) }
                    },
                verticalArrangement = Arrangement.Absolute.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With iconRes of 0 only the title is shown. The badge appears only for counts
                // above zero, in tertiary colors.
                if (item.iconRes != 0)
                    BadgedBox(
                        badge = {
                            if (item.badge > 0) Badge(
                                containerColor = MaterialTheme.colorScheme.tertiary,
                                contentColor = MaterialTheme.colorScheme.onTertiary,
                            ) { Text(item.badge.toString()) }
                        },
                    ) {
                        Image(
                            painter = painterResource(item.iconRes),
                            contentDescription = item.title,
                            modifier = Modifier
                                .requiredSize(48.dp),
                            colorFilter = colorFilter,
                        )
                    }
                // At most three lines at a 12 sp line height; longer titles are cut off. The
                // cell's fixed height leaves about 36 sp for this text.
                Text(
                    item.title,
                    textAlign = TextAlign.Center, lineHeight = 12.sp,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        @Composable
        fun InfoRow(state: MainFormState) {
            val ctx = LocalContext.current
            val res = ctx.resources
            val fmt = android.text.format.DateFormat.getDateFormat(ctx)
            val fmtDay = SimpleDateFormat("EE", LocalConfiguration.current.locale)
            val dateInfo = String.format(
                "%s (%s)",
                fmt.format(state.dateCurrent),
                fmtDay.format(state.dateCurrent)
            )

            if (state.alert != null)
                Text(state.alert, modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error
                )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(dateInfo)
                Text(state.nameAgent ?: "")
            }
        }
        @Composable
        private fun CheckPermissions() {
            val haveBatteryExcludePermission = rememberSaveable { mutableStateOf<Boolean?>(null) }
            val haveBatteryOptimizationEnabled = rememberSaveable { mutableStateOf<Boolean?>(null) }

            val context = LocalContext.current

            // ACCESS_BACKGROUND_LOCATION exists from Android 10 (API 29), so on older versions
            // nothing is checked or logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val haveExclude = PermissionsUtils.checkSelfPermission(
                    context, "android.permission.ACCESS_BACKGROUND_LOCATION")
                val enabled = GpsUtils.isBatteryOptimizationEnabled(context)

                // The check runs while the composable composes, so a change is noticed only when
                // Content recomposes, not when the system setting changes.
                if (haveBatteryOptimizationEnabled.value != enabled) {
                    haveBatteryOptimizationEnabled.value = enabled
                    ru.drarilix.common.Log.logSystemEvent(
                        "Экономия заряда батареи " + if (enabled) "Включена" else "Отключена" )
                }

                if (haveBatteryExcludePermission.value != haveExclude) {
                    haveBatteryExcludePermission.value = haveExclude
                    ru.drarilix.common.Log.logSystemEvent(
                        "Разрешение постоянного определения местоположения " +
                                if (haveExclude == true) "Есть" else "Нет" )
                }
            }
        }
        @OptIn(ExperimentalMaterial3Api::class)
        @Composable
        internal fun Content(
            controller: MainFormController54,
            state: MutableState<MainFormState>
        ) {
            // Runs outside DrariLixTheme and emits no UI. It only logs changes in the permission and
            // battery state.
            CheckPermissions()
            DrariLixTheme {

                // The scroll behavior's nested scroll connection is attached to the scaffold, and
                // the same behavior object is passed to BottomBar.
                val scrollBehavior = BottomAppBarDefaults.exitAlwaysScrollBehavior()
                val scafScrollModifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection)
                ScrolloutScaffold(
                    modifier = scafScrollModifier,
                    topBar = {
                        TopBar(controller, state.value)
                    },
                    bottomBar = {
                        BottomBar(scrollBehavior)
                    }
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .consumeWindowInsets(padding)
                            .padding(horizontal = 4.dp, vertical = 0.dp)
                            .verticalScroll(rememberScrollState())
                            .fillMaxWidth()
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // DatabaseRow receives the mutable state itself, while InfoRow gets only
                        // the current value, because it only reads it.
                        DatabaseRow(controller, state)
                        InfoRow(state.value)

                        // The task list is hidden while an alert is shown or while there are no
                        // task groups.
                        if (state.value.alert == null &&
                            state.value.taskGroups.size != 0) {
                            HorizontalDivider()
                            // After a report is created, the state is rebuilt in two steps:
                            // updateTasks on the current value, then updateJournalBadge on that
                            // result. The final value is assigned back so the list and the badges
                            // recompose.
                            TaskList.TasksList(
                                state.value.taskGroups,
                                createTaskReport = { task: Task, status: String ->
                                    controller.createTaskReport(task, status)
                                    state.value = controller.updateJournalBadge(
                                        controller.updateTasks(state.value))
                                }
                            )
                        }
                        // Each of the three groups the controller returns gets a divider and a
                        // grid only when it is non-empty, so an empty group leaves no stray
                        // divider.
                        controller.getDocItems(state.value.menuItems).run {
                            if (size != 0) {
                                HorizontalDivider()
                                Items(this)
                            }
                        }
                        controller.getRefItems(state.value.menuItems).run {
                            if (size != 0) {
                                HorizontalDivider()
                                Items(this)
                            }
                        }
                        controller.getOtherItems(state.value.menuItems).run {
                            if (size != 0) {
                                HorizontalDivider()
                                Items(this)
                            }
                        }
                    }
                }
            }
        }
        @Composable
        private fun TopBar(
            controller: MainFormController54,
            state: MainFormState
        ) {
            val expanded = remember { mutableStateOf(false) }
            val ctx = LocalContext.current
            TopAppBar(
                title = { Text(state.title) },
                navigationIcon = {},
                actions = {
                    IconButton(
                        onClick = {
                            expanded.value = !expanded.value
                        }
                    ) {
                        Icon(
                            Icons.Default.MoreHoriz,
                            contentDescription = "Localized description"
                        )
                    }
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false },
                        content = {
                            DropdownMenuItem(
                                onClick = {
                                    expanded.value = false
                                    MenuDialog(
                                        ctx, ctx.getString(ru.drarilix.resources.R.string.trade),
                                        controller.getTradeItems(state.menuItems)
                                    ).show()
                                },
                                text = { Text("Торговля") }
                            )
                            DropdownMenuItem(
                                onClick = {
                                    expanded.value = false
                                    MenuDialog(
                                        ctx, ctx.getString(ru.drarilix.resources.R.string.dataExchange),
                                        controller.getDataExchangeItems(state.menuItems)
                                    ).show()
                                },
                                text = { Text("Обмен данными") }
                            )
                            DropdownMenuItem(
                                onClick = {
                                    expanded.value = false
                                    val settingsIntent = Intent()
                                    settingsIntent.setClass(ctx, MainSettingsActivity::class.java)
                                    ctx.startActivity(settingsIntent)
                                },
                                text = { Text("Настройки программы") }
                            )
                            DropdownMenuItem(
                                onClick = {
                                    expanded.value = false
                                    val intent = state.menuItems[ru.drarilix.resources.R.drawable.info.toString()]?.intent
                                    if (intent  != null) ctx.startActivity(intent)
                                },
                                text = { Text("Сведения о программе") }
                            )
                            if (state.isHelpPresent) {
                                // Offered only when the state says help is present; it opens
                                // HelpBrowser.
                                DropdownMenuItem(
                                    onClick = {
                                        expanded.value = false
                                        val intent = Intent(ctx, HelpBrowser::class.java)
                                        ctx.startActivity(intent)
                                    },
                                    text = { Text("Справка") }
                                )
                            }
                        }
                    )
                }
            )
        }
        @Composable
        private fun BottomBar(scrollBehavior: BottomAppBarScrollBehavior) {
            val ctx = LocalContext.current
            BottomAppBar {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    propagateMinConstraints = false,
                    contentAlignment = Alignment.Center,
                ) {
                    IconButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setClass(ctx, SummaryActivity::class.java)
                            ctx.startActivity(intent)
                        }
                    ) {
                        Icon(
                            painter = painterResource(ru.drarilix.resources.R.drawable.summary),
                            contentDescription = stringResource(ru.drarilix.resources.R.string.summary)
                        )
                    }
                }
            }
        }
        @Composable
        private fun DatabaseRow(
            controller: MainFormController54,
            state: MutableState<MainFormState>
        ) {
            // Both flags start false, so the location button shows error colors and the
            // location-off icon until effectLocation reports otherwise.
            val haveLocationService = remember { mutableStateOf(false) }
            val haveLocationPermission = remember { mutableStateOf(false) }
            val ctx = LocalContext.current
            // The key is the constant 0, so the loop starts once when DatabaseRow enters
            // composition and is cancelled when it leaves. Recompositions do not restart it.
            LaunchedEffect(0) { effectLocation(ctx, haveLocationService, haveLocationPermission) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The setup item is looked up by the setup_db drawable id and used as an android
                // MenuItem. Its intent is started only when the item exists and is enabled.
                FilledIconButton(
                    onClick = {
                        (state.value.menuItems[ru.drarilix.resources.R.drawable.setup_db.toString()] as MenuItem?)
                        ?.run { if (isEnabled) ctx.startActivity(intent) }
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
                    content = {
                        Icon(
                            painter = painterResource(ru.drarilix.resources.R.drawable.setup_db),
                            contentDescription = stringResource(R.string.settings)
                        )
                    }
                )
                // The list is read again from DatabaseParams each time the adapter is called, and
                // every entry is paired with null.
                ComboboxField (
                    modifier = Modifier.weight(1f),
                    label = stringResource(ru.drarilix.resources.R.string.labelDatabase),
                    value = state.value.dbparams,
                    adapter = {
                        DatabaseParams.getAllDatabasePreferences().map { it to null }.toTypedArray()
                    },
                    onChange = { databaseSettings ->
                        if ( databaseSettings != Globals.CurrentDatabase
                            && DataExchange.sendDocsInProgress.get()
                        )
                            Log.alertMessage(
                                ctx, "",
                                ctx.getString(ru.drarilix.resources.R.string.msgBackgroundSendInProgress))
                        else
                            Globals.selectDatabase((databaseSettings as DatabaseParams).name)
                    },
                )
                // The colors are tertiary only when both the location service and the permission
                // flags are true. The icon depends on the service flag alone, so with the service
                // on and no permission the button shows the location-on icon on an error
                // background.
                FilledIconButton(
                    onClick = { ctx.startActivity(Intent(ctx, InfoGpsActivity::class.java)) },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (haveLocationService.value && haveLocationPermission.value)
                                MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.error,
                        contentColor = if (haveLocationService.value && haveLocationPermission.value)
                            MaterialTheme.colorScheme.onTertiary else MaterialTheme.colorScheme.onError,
                    ),
                    content = {
                        Icon(
                            painter = painterResource(
                                if (haveLocationService.value)
                                    ru.drarilix.resources.R.drawable.ic_baseline_location_on
                                else
                                    ru.drarilix.resources.R.drawable.ic_baseline_location_off
                            ),
                            contentDescription = stringResource(ru.drarilix.resources.R.string.databases)
                        )
                    }
                )
            }
        }
        @OptIn(ExperimentalLayoutApi::class)
        @Composable
        private fun Items(items: Array<DrariLixMenuItem>) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround,
            ) { items.map { this@Companion.ItemButton(it) } }
        }
    }
}

@Preview
@Composable
fun PreviewItem() {
    // The long title with no spaces shows how the three-line limit and the fixed cell size handle
    // text that cannot wrap at word breaks.
    MainForm.ItemButton(
        DrariLixMenuItem()
            .apply {
                iconRes = R.drawable.goods
                title = "ТоварыТоварыТоварыТоварыТоварыТовары"
            }
    )
}

/**
 * Keeps the location flags of the main form current: whether the location is fresh (the GPS
 * service works) and whether the location permissions are granted. Runs until its coroutine is
 * cancelled.
 */
internal suspend fun effectLocation(
    context: Context,
    haveLocationService: MutableState<Boolean>,
    haveLocationPermission: MutableState<Boolean>
) {
    // When called from DatabaseRow's LaunchedEffect, the loop is cancelled together with that
    // effect, and it writes into the two flags that DatabaseRow reads for the location button.
    LocationPollingLoop(context, haveLocationService, haveLocationPermission).run()
}
