/*
 * Runs the sale order editing screen in Compose. The constructor creates the controller. onCreate
 * recovers or creates the order state and puts it in a saveable Compose state. A LaunchedEffect
 * then runs init2 once to apply the launching intent (a client, an import, a good to highlight)
 * and the goods group filter, and its result replaces that state. Content draws a top bar, a tab
 * row and the selected tab page, and a nested scroll connection slides the tab row and goods
 * header up by at most their combined height. Attached SaleOrderFragment instances may adjust the
 * initial state and receive new intents.
 */
package ru.pelsatro.documents.saleorder

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import ru.drarilix.common.AlertDialogBuilder
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.multiversion.documents.GoodsTableAdapter
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R
import ru.pelsatro.dbwidgets.AnketaWidget
import ru.pelsatro.documents.DocumentActivityHelper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import kotlin.coroutines.cancellation.CancellationException

/**
 * Subclasses override createController, initState, Content and GoodsTab to supply their own logic
 * and pages on the same frame.
 */
open class SaleOrderActivityCompose : DrariLixMaterialActivity() {

    /**
     * Exposed as a plain field for Java callers; built in the constructor, so
     * Globals.CurrentDatabase and its Database must both be non-null when the activity is
     * instantiated, or construction throws NullPointerException.
     */
    @JvmField
    val contextDrariLix: DrariLixContext
    protected val controller: SaleOrderController54<SaleOrderState54>

    init {
        // Content draws its own TopAppBar, so the inherited action bar is turned off.
        showActionBar = false
        val dbParms = Globals.CurrentDatabase!!
        contextDrariLix = DrariLixContext(this@SaleOrderActivityCompose, dbParms, dbParms.Database!!)
        // An open call from the constructor: an override runs before the subclass's own fields are
        // initialised, so it may use contextDrariLix (assigned just above) but not fields declared
        // in the subclass.
        controller = createController()
    }

    /** The logic of this version's screen; a later version's screen supplies its own. */
    protected open fun createController(): SaleOrderController54<SaleOrderState54> = SaleOrderController54(contextDrariLix)

    /** The tab shown, known once the content is composed. */
    private var selectedTab: MutableIntState? = null

    /**
     * A saved "State" parcelable is reused and marked isRestored. Otherwise the controller creates
     * a document with the first list view mode and the intent, and a failure there is returned, so
     * onCreate shows its error dialog instead of composing.
     */
    protected open fun initState(savedInstanceState: Bundle?): Result<SaleOrderState54> {
        val listViewModes = getListViewModes()
        val state = (savedInstanceState?.getParcelable<SaleOrderState54Parcelable>("State") as SaleOrderState54?)
            ?.copy(isRestored = true)
            ?: controller.createDoc(contextDrariLix, listViewModes[0], intent)
                .getOrElse { return Result.failure(it) }
        // восстановим предыдущий фильтр, если он был сохранен
        var newState = controller.restoreFilter(javaClass.name, state)

        // Each attached order fragment reworks the state in turn, receiving the previous
        // fragment's result.
        for (f in supportFragmentManager.fragments) {
            if (f is SaleOrderFragment) {
                newState = f.init(newState)
            }
        }
        return Result.success(newState)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Applies the intent only for a fresh document. For "New" it sets the client from the "Client"
     * extra or, when none is given, shows messages for a client already in the document. "Import"
     * saves the document, and every other action switches to the showHasCountOrder filter. Any
     * exception except cancellation is shown with Log.alertError, and the state built up to that
     * point is returned.
     */
    suspend fun init2(contextDrariLix: DrariLixContext, isRestoredFromBackup: Boolean, state: SaleOrderState54) :SaleOrderState54 {
        // Working copy; each step below returns a new state that replaces it.
        var newState = state.copy()
        try {
            var groupFilter = newState.filter.filterGoodGroup

            if (!isRestoredFromBackup) {
                if (intent.action == "New") {
                    // новый
                    val idClient = intent.getStringExtra("Client")
                    if (idClient == null) {
                        if (!state.doc.client.isVoid()) { // клиент не передан, но уже задан в документе
                            newState = controller.showClientMessages(newState)
                        }
                    } else {
                        val client = Client.load(contextDrariLix, idClient)
                        // The current questionnaire is serialised before setClient, so the client
                        // change can take the answers already entered; the Compose screen holds no
                        // questionnaire view, and then there are no answers.
                        val serAnketa = findViewById<AnketaWidget?>(ru.pelsatro.R.id.anketaMain)?.serialize() ?: ""
                        newState = controller.setClient(newState, client, serAnketa)
                    }
                    // Loaded under the fixed key "SaleOrderActivity", so subclasses share this
                    // last group filter even though restoreFilter is keyed per class.
                    groupFilter = getLastGoodGroup(contextDrariLix)
                } else {
                    if (intent.action == "Import") {
                        // импорт
                        state.doc.doSave(true) // сохранить документ
                        // Only the backup copy is stored, and leaving drops it: the imported document
                        // counts as changed, so leaving asks to save it.
                        newState = newState.copy(isModified = true)
                    }
                    // Any action other than "New", including "Import" and a plain open, starts
                    // with the showHasCountOrder filter and no group.
                    groupFilter = FilterGoodGroup(null, getString(R.string.showHasCountOrder))
                }
            }

            // пустой фильтр - показать все
            if (groupFilter.goodGroup == null && groupFilter.str == null) {
                groupFilter = FilterGoodGroup(null, getString(R.string.showAll))
            }

            // Runs on every path, restored ones included, so the goods list is always filtered by
            // the filter chosen above.
            newState = controller.setFilterGoodGroup(newState, groupFilter, false)
            val idGood = intent.getStringExtra("Good")
            if (idGood != null) {
                // init2 runs from a LaunchedEffect after the first composition, so selectedTab is
                // already set and the screen really switches to the goods tab.
                newState = highlightGood(newState, idGood)
            }
            DocumentActivityHelper.showSentMessage(contextDrariLix.context, newState.doc)
        } catch (ex: Exception) {
            // Cancellation must propagate so the effect's coroutine ends when it leaves
            // composition, instead of being reported as an error.
            if (ex is CancellationException) throw ex
            Log.alertError(this, ex)

        }
        return newState
    }

    /**
     * Four modes, each with a normal and a large row layout; index 0 (List) is the default that
     * initState uses.
     */
    fun getListViewModes(): Array<GoodsTableAdapter.ListViewMode> {
        return arrayOf(
            GoodsTableAdapter.ListViewMode.List(
                ru.pelsatro.R.layout.order_row_54,
                ru.pelsatro.R.layout.order_row_large_54,
                false, false
            ),
            GoodsTableAdapter.ListViewMode.ListIcon(
                ru.pelsatro.R.layout.order_row_icon_54,
                ru.pelsatro.R.layout.order_row_icon_large_54,
                false, false
            ),
            GoodsTableAdapter.ListViewMode.Thumbs(
                ru.pelsatro.R.layout.order_row_thumb_54,
                ru.pelsatro.R.layout.order_row_thumb_large_54,
                false, false
            ),
            GoodsTableAdapter.ListViewMode.Gallery(
                ru.pelsatro.R.layout.order_row_gallery_54,
                ru.pelsatro.R.layout.order_row_gallery_large_54,
                false, false
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure the dialog cannot be dismissed except through OK, which finishes the
        // activity; returning here means nothing is ever composed.
        val stateFull = initState(savedInstanceState).getOrElse {
            Log.logError(it)
            with(AlertDialogBuilder(this)) {
                setTitle(R.string.error)
                setMessage(if (it.message == null) it.toString() else it.message)
                setPositiveButton(R.string.ok) { _, _ ->
                    finish()
                }
                setCancelable(false)
                show()
            }
            return
        }
        // A backup is consulted only on a fresh start; after recreation the saved state is already
        // the current one.
        val stateBackup = if (savedInstanceState == null) controller.restoreBackup(stateFull)
        else stateFull

        setContent {
            // The initial value is used only on first composition; after recreation the saved
            // value wins over stateBackup.
            val state = rememberSaveable { mutableStateOf(stateBackup) }
            // Because state.value is read here, clearing the backup flag recomposes this lambda,
            // and only then are the effect and content entered.
            if (state.value.dialogsVisible.isVisibleBackup) return@setContent
            // Keyed on Unit, so init2 runs once per composition entry; its result replaces the
            // state as a whole. A recreated or restored document does not take the intent again.
            LaunchedEffect (Unit) {
                // Treated as restored when there is a saved bundle or when the state carries
                // isRestored.
                val newState = init2(contextDrariLix, savedInstanceState != null || state.value.isRestored, state.value)
                state.value = newState
            }
            DrariLixTheme {
                Content(state)
            }
        }
    }

    @Composable
    protected open fun Content(state: MutableState<SaleOrderState54>) {
        val tabsHeight = 56.dp
        val goodHeaderHeight = 66.dp
        val density = LocalDensity.current
        // Example: at density 2.0 the tab row is 112 px and the header 132 px, so the slide range
        // below is −244 to 0 px.
        val tabsHeightPx = with(density) { tabsHeight.roundToPx().toFloat() }
        val goodHeaderHeightPx = with(density) { goodHeaderHeight.roundToPx().toFloat() }

        // Plain remember, not saveable: the slide resets to 0 when the activity is recreated.
        val offsetYPx = remember { mutableFloatStateOf(0f) }

        // Nested scroll connection
        val nestedScrollConnection = remember {
            object : NestedScrollConnection {
                /**
                 * Takes scroll before the child list does. Example: offset −200, available −100
                 * gives new −244 and diff −44, so the list gets the remaining −56. Scrolling down
                 * first brings the bars back to 0 before the list scrolls.
                 */
                override fun onPreScroll(
                    available: Offset,
                    source: NestedScrollSource
                ): Offset {
                    val newOffset = (offsetYPx.floatValue + available.y).coerceIn(
                        -(tabsHeightPx + goodHeaderHeightPx), 0f
                    )

                    val diff = newOffset - offsetYPx.floatValue
                    offsetYPx.floatValue = newOffset
                    return Offset(0f, diff) // remove delta used
                }
            }
        }

        // Reading floatValue here recomposes Content on every offset change, moving the column and
        // page paddings together.
        val offsetDp = with(density) { offsetYPx.floatValue.toDp() }

        Scaffold(
            modifier = Modifier.nestedScroll(nestedScrollConnection),
            topBar = { TopSaleOrderBar(state, null) { (this as? SaleOrderActivity)?.printDoc() } },
            content = { paddingValues ->
                val selectedIndex = rememberSaveable { mutableIntStateOf(0) }
                selectedTab = selectedIndex

                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .offset(y = offsetDp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val countOrder = state.value.doc.clientAnketaForm
                    // The questionnaire tab is shown only when the client has a questionnaire form.
                    Tabs(selectedIndex, (countOrder?.length ?: 0) > 0)
                    // The goods header slides with the tab row and is shown only on the goods tab.
                    if (selectedIndex.intValue == 1) {
                        GoodsHeader54(
                            Modifier.padding(all = 4.dp),
                            contextDrariLix,
                            state,
                            controller
                        )
                    }
                }

                when (selectedIndex.intValue) {
                    // coerceAtLeast is needed because the offset can reach −122 dp while only 56
                    // dp is added here; padding may not be negative.
                    0 -> TabClient54(Modifier.padding(
                        top = (paddingValues.calculateTopPadding() + tabsHeight + offsetDp).coerceAtLeast(0.dp)),
                        contextDrariLix, state, controller)
                    // This sum cannot go below the scaffold's top padding, since the offset never
                    // exceeds tabsHeight plus goodHeaderHeight.
                    1 -> GoodsTab(Modifier.padding(
                        top = paddingValues.calculateTopPadding() + tabsHeight + goodHeaderHeight + offsetDp),
                        state)
                    2 -> TabOther54(state)
                    3 -> TabAnketa54(state)
                    else -> null
                }
            })
    }

    /** The goods tab; a later version's screen shows its own goods page. */
    @Composable
    protected open fun GoodsTab(modifier: Modifier, state: MutableState<SaleOrderState54>) {
        // Default goods page of this version, sharing the activity's context and controller.
        TabGoods54(modifier, contextDrariLix, state, controller)
    }

    /** Shows the goods tab with [idGood] singled out (the "Good" extra, a scan on the goods tab). */
    fun highlightGood(
        state: SaleOrderState54,
        idGood: String
    ): SaleOrderState54 {
        // Before first composition selectedTab is null; the tab switch is then skipped and only
        // the highlight is stored.
        selectedTab?.intValue = 1
        return state.copy(highlightedGood = idGood)
    }

    override fun finish() {
        super.finish()
    }

    private fun getLastGoodGroup(contextDrariLix: DrariLixContext): FilterGoodGroup {
        return contextDrariLix.dbParams.loadGoodGroupFilter(contextDrariLix, "SaleOrderActivity")
    }

    override fun onNewIntent(intent: Intent) {
        // передать интент фрагментам заказа
        for (f in supportFragmentManager.fragments) {
            if (f is SaleOrderFragment) {
                f.onNewIntent(intent)
            }
        }
        super.onNewIntent(intent)
    }

    fun alertClientIsEmpty() {
        // A long toast; the message resource is the caller's only feedback that the order has no
        // client.
        Toast.makeText(this, R.string.msgClientEmpty, Toast.LENGTH_LONG)
            .show()
    }
}

/**
 * Shows the document's description and icon from docInfo. Content passes a null scrollBehavior, so
 * the bar itself never collapses; only the tab row and header slide.
 */
@Composable
private fun TopSaleOrderBar(state: MutableState<SaleOrderState54>, scrollBehavior: TopAppBarScrollBehavior?, onPrint: () -> Unit) {
    TopAppBar(
        title = {
            Text(state.value.doc.docInfo.descr)
        },
        navigationIcon = {
            Image(
                painter = painterResource(state.value.doc.docInfo.drawableId),
                contentDescription = ""
            )
        },
        actions = {
            // The print action of the document screens: print forms and the buyer's check.
            TextButton(onClick = onPrint) { Text(stringResource(R.string.printer)) }
        },
        scrollBehavior = scrollBehavior
    )
}

/**
 * Tab indices are fixed at 0–3 and match the when in Content. The fourth tab is added only when
 * isShowAnketa is true. Each tab is 56 dp, the same as tabsHeight there, and zIndex keeps the
 * surface above its siblings.
 */
@Composable
fun Tabs(
    idxTab: MutableIntState,
    isShowAnketa: Boolean
) {
    Surface(
        modifier = Modifier.fillMaxWidth().zIndex(1f)
    ) {
        TabRow(selectedTabIndex = idxTab.intValue) {
            Tab(
                selected = idxTab.intValue == 0,
                onClick = { idxTab.intValue = 0 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.mnuHead))
            }
            Tab(selected = idxTab.intValue == 1,
                onClick = { idxTab.intValue = 1 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.titleTabMarkedItems))
            }
            Tab(selected = idxTab.intValue == 2,
                onClick = { idxTab.intValue = 2 },
                modifier = Modifier.height(56.dp)
            ) {
                Text(stringResource(R.string.mnuTabPgr))
            }
            if (isShowAnketa) {
                Tab(selected = idxTab.intValue == 3,
                    onClick = { idxTab.intValue = 3 },
                    modifier = Modifier.height(56.dp)
                ) {
                    Text(stringResource(R.string.titleTabAnketa))
                }
            }

        }
    }
}
