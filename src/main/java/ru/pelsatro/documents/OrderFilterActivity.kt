/*
 * Lets the user edit a GoodsFilter passed in through the Intent and returns the edited filter when
 * Back is pressed. onCreate reads the filter and document identifiers from the extras, keeps the
 * filter and the remember flag together in one Compose state, and loads the available property
 * values from the database in the background, merging in values the filter already holds. Content
 * shows two tabs: PageMain toggles the flags and the remember option, and PageProperties edits the
 * price range and the selections for each property. Every edit replaces State with a copy, and
 * getOutputIntent turns the final State into the result Intent, dropping selections that filter
 * nothing.
 */
package ru.pelsatro.documents

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.DrariLixMaterialActivity
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.resources.DrariLixTheme
import ru.pelsatro.documents.saleorder.GoodsFilter
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat
import ru.drarilix.common.ui.ComboboxMultiselectField
import ru.drarilix.common.ui.ComboboxRangeField
import ru.drarilix.common.ui.priceText
import ru.drarilix.common.ui.SingleLineListItem
import ru.drarilix.multiversion.dbobjects.FilterGoodGroup
import ru.drarilix.resources.R

private const val TAG = "OrderFilterActivity"

/**
 * Activity для установки условий фильтрации товаров и их свойств
 */
class OrderFilterActivity : DrariLixMaterialActivity() {
    /**
     * Extras are read under the name of each constant, so callers must put FILTER,
     * NAME_TABLE_DOC_HEADER, NAME_TABLE_DOC_TABLE and IDS_GOODS under exactly these strings or the
     * activity finishes at once; REMEMBER and NUMBER_DOC are optional.
     */
    enum class IntentInput {
        FILTER,
        REMEMBER,
        NAME_TABLE_DOC_HEADER,
        NAME_TABLE_DOC_TABLE,
        NUMBER_DOC,
        IDS_GOODS,
    }

    /**
     * getOutputIntent writes the result under the literal keys "FILTER" and "REMEMBER", which
     * equal the names of these constants, so a caller can read the result back with
     * IntentOutput.FILTER.name and IntentOutput.REMEMBER.name.
     */
    enum class IntentOutput {
        FILTER,
        REMEMBER,
    }

    /**
     * Runs in the constructor, before onCreate; the screen draws its own TopAppBar in TopBar.
     */
    init {
        setNoActionBar(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing required extra is logged, the activity finishes and onCreate returns before
        // setContent, so no UI is ever built from partial input.
        val filter: GoodsFilter = intent.getParcelableExtra(IntentInput.FILTER.name) ?: run {
            Log.e(TAG, "No filter")
            finish()
            return
        }
        // Without the extra the remember flag starts unchecked.
        val keepFilter: Boolean = intent.getBooleanExtra(IntentInput.REMEMBER.name, false)
        // Globals.CurrentDatabase must already be set: the two !! operators throw
        // NullPointerException if it is null.
        val drariLixContext = DrariLixContext(
            this,
            Globals.CurrentDatabase!!,
            Globals.CurrentDatabase!!.Database
        )
        val nameTableDocHeader: String = intent.getStringExtra(IntentInput.NAME_TABLE_DOC_HEADER.name) ?: run {
            Log.e(TAG, "No id of table doc header")
            finish()
            return
        }
        val nameTableDocTable: String =intent.getStringExtra(IntentInput.NAME_TABLE_DOC_TABLE.name) ?:  run {
            Log.e(TAG, "No id of table doc table")
            finish()
            return
        }
        // NUMBER_DOC is optional; -1 is passed on to getProperties when it is absent.
        val numberDoc: Int = intent.getIntExtra(IntentInput.NUMBER_DOC.name, -1)
        val idsGoods: Array<String> = intent.getStringArrayExtra(IntentInput.IDS_GOODS.name) ?: run {
            Log.e(TAG, "No ids goods")
            finish()
            return
        }

        setContent {
            // Both states are remembered once per composition; until the database load finishes,
            // properties stays null and the properties tab shows a progress indicator.
            val state = remember { mutableStateOf(State(filter, keepFilter)) }
            val properties: MutableState<Map<String, Set<String>>?> = remember { mutableStateOf(null) }

            // Keyed on Unit, so the load runs once when the content first enters composition, and
            // withContext moves the query off the main thread.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) {
                    val dbProperties = drariLixContext.dbModel.getProperties(
                        filter.filterGoodGroup,
                        nameTableDocHeader,
                        nameTableDocTable,
                        numberDoc,
                        idsGoods
                    ).toMutableMap()
                    // Values the incoming filter already selects are added to what the database
                    // returned, so a stored selection stays visible and removable even if the
                    // query no longer yields it. Example: database {"A": {"x"}} and filter {"A":
                    // {"y"}, "B": {"z"}} give {"A": {"x", "y"}, "B": {"z"}}.
                    for (filterProperty in filter.filterProperties) {
                        if (dbProperties[filterProperty.key] == null) {
                            dbProperties[filterProperty.key] = filterProperty.value
                        } else {
                            // The set from the database is copied into a mutable set before the
                            // values are added.
                            dbProperties[filterProperty.key] = dbProperties[filterProperty.key]!!.toMutableSet()
                                .also { it.addAll(filterProperty.value) }
                        }
                    }
                    properties.value = dbProperties
                }
            }

            DrariLixTheme {
                Content(state, properties)
            }
            // Back always ends the screen with RESULT_OK. If the property load has not finished
            // yet, the incoming filter's own properties are used to decide which selections are
            // complete.
            BackHandler {
                setResult(RESULT_OK, getOutputIntent(state.value, properties.value ?: filter.filterProperties)) // TODO понять, что что-то действительно изменилось
                finish()
            }
        }
    }

}

/**
 * Builds the result Intent from the edited state. props supplies the full set of values for each
 * property, and a selection is compared with it only by size.
 */
internal fun getOutputIntent(
    state: State,
    props: Map<String, Set<String>?>
): Intent {
    val intent = Intent()
    // Keep only properties where something, but not every value, is selected
    val clearedFilter = state.filter.filterProperties.toMutableMap()
        .mapNotNull { entry ->
            if (
                entry.value.isNotEmpty() &&
                entry.value.size != (props[entry.key]?.size ?: 0)
            ) {
                entry.key to entry.value
            } else {
                null
            }
        }.toMap()
    // Only filterProperties is replaced; flags, price range, group and special items go out
    // exactly as edited.
    intent.putExtra("FILTER", state.filter.copy(filterProperties = clearedFilter))
    intent.putExtra("REMEMBER", state.remember)
    return intent
}

@Composable
internal fun Content(
    state: MutableState<State>,
    properties: MutableState<Map<String, Set<String>>?>
) {
    // Shows a tab row over one of two pages; the selected page index lives only in this
    // composition and starts at the first tab.
    Scaffold(topBar = { TopBar(state) }) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            val page = remember { mutableIntStateOf(0) }
            TabRow(selectedTabIndex = page.intValue) {
                Tab(
                    selected = page.intValue == 0,
                    onClick = { page.intValue = 0 },
                    text = { Text(stringResource(R.string.filter)) }
                )
                // True when a price bound or any property selection is set, so the properties tab
                // title turns tertiary to show that the tab holds active conditions. Example:
                // range (null, 100f) with no properties gives true.
                val pageIcon = state.value.filter.run {
                    !(
                            filterPriceRange.first == null
                                    && filterPriceRange.second == null
                                    && filterProperties.isEmpty()
                            )
                }
                Tab(
                    selected = page.intValue == 1,
                    onClick = { page.intValue = 1 },
                    text = {
                        Text(
                            stringResource(R.string.properties),
                            color = if (pageIcon) {
                                MaterialTheme.colorScheme.tertiary
                            } else {
                                Color.Unspecified
                            }
                        )
                    }
                )
            }
            // Page 1 receives the loaded properties, which may still be null while the database
            // query runs.
            when (page.intValue) {
                0 -> PageMain(state)
                1 -> PageProperties(state, properties.value)
            }
        }
    }
}

/**
 * Resets every condition the screen can edit. Nullable flags keep null so their rows stay hidden
 * in PageMain, and flags that had a value become false. filterGoodGroup, filterSpecialItems and
 * the remember choice are left unchanged.
 */
private fun clearState(state: State): State {
    return state.copy(
        filter = state.filter.copy(
            filterPresent = false,
            filterHasPrice = if (state.filter.filterHasPrice != null) false else null,
            filterHistory = false,
            filterChannel = false,
            filterColored = false,
            filterSpecial = if (state.filter.filterSpecial != null) false else null,
            filterLowLabels = if (state.filter.filterLowLabels != null) false else null,
            filterProperties = emptyMap(),
            filterPriceRange = Pair(null, null)
        )
    )
}

@Composable
private fun TopBar(state: MutableState<State>) {
    // The only action, the close icon, clears the conditions through clearState; it does not leave
    // the screen.
    TopAppBar(
        title = {},
        actions = {
            IconButton(
                onClick = { state.value = clearState(state.value) }
            ) {
                Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.delete))
            }
        }
    )
}

@Composable
private fun PageMain(state: MutableState<State>) {
    // The flags scroll in their own column; the remember item sits after that column, outside the
    // scroll.
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Each row reads one flag from the current filter and writes back a full copy of State
            // with only that flag changed. Rows whose flag is null are skipped inside FilterRow.
            state.value.filter.run {
                FilterRow(
                    stringResource(R.string.present),
                    Color.Unspecified,
                    filterPresent
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterPresent = it)) }
                FilterRow(
                    stringResource(R.string.hasPlanHistory),
                    colorResource(R.color.unigreen),
                    filterHistory
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterHistory = it)) }
                FilterRow(
                    stringResource(R.string.hasSpecialPrice),
                    colorResource(R.color.purple),
                    filterSpecial
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterSpecial = it)) }
                FilterRow(
                    stringResource(R.string.hasPrice),
                    Color.Unspecified,
                    filterHasPrice
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterHasPrice = it)) }
                FilterRow(
                    stringResource(R.string.memberOfSaleChannel),
                    Color.Blue,
                    filterChannel
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterChannel = it)) }
                FilterRow(
                    stringResource(R.string.hasSpecialColor),
                    colorResource(R.color.orange),
                    filterColored
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterColored = it)) }
                FilterRow(
                    "Недостаточно маркировок",
                    Color.Unspecified,
                    filterLowLabels
                ) { state.value = state.value.copy(filter = state.value.filter.copy(filterLowLabels = it)) }
            }
        }
        // Tapping the row and tapping the checkbox both change the same remember field.
        ListItem(
            headlineContent = { Text(stringResource(R.string.rememberFilter)) },
            modifier = Modifier.clickable {
                state.value = state.value.copy(remember = !state.value.remember)
            },
            trailingContent = {
                Checkbox(
                    checked = state.value.remember,
                    onCheckedChange = { state.value = state.value.copy(remember = it) }
                )
            }
        )
    }
}

/**
 * Draws one checkable row for a flag; a tap sends the negation of the current value to
 * onCheckedChange.
 */
@Composable
private fun FilterRow(
    text: String,
    color: Color,
    checked: Boolean?,
    onCheckedChange: ((Boolean) -> Unit)
) {
    // Rows without a value are not shown
    checked ?: return

    SingleLineListItem(
        Modifier
            .height(48.dp)
            .clickable {
                onCheckedChange(!checked)
            },
        isCheckable = true,
        isSelected = checked
    ) { Text(text, color = color) }
}

/**
 * Parses every value as a number, accepting a comma as the decimal separator, and maps each number
 * to the original text. Returns null as soon as any value fails, so a property counts as numeric
 * only if all its values are. Example: {"12.5", "0,5"} gives {12.5f: "12.5", 0.5f: "0,5"}, and
 * {"2", "abc"} gives null. Texts that parse to the same number share one key, and the text added
 * last wins.
 */
private fun Set<String>.toNumbers(): Map<Float, String>? {
    val map = mutableListOf<Pair<Float, String>>()
    forEach { value ->
        val numberValue = value.replace(',', '.').toFloatOrNull()
            ?: return null
        map.add(numberValue to value)
    }
    return map.toMap()
}

/**
 * Shows the price range card and then one selector for each loaded property, or a progress
 * indicator while the properties are still null.
 */
@Composable
private fun PageProperties(
    state: MutableState<State>,
    properties: Map<String, Set<String>>?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        FilterPriceRange(state.value.filter.filterPriceRange) {
            state.value = state.value.copy(
                filter = state.value.filter.copy(
                    filterPriceRange = it
                )
            )
        }
        if (properties != null) {
            // A property with one value or none is not shown. Selecting its only value would match
            // the full set anyway, and getOutputIntent would drop it.
            properties.forEach { entry ->
                if (entry.value.size < 2) return@forEach
                // Numeric properties get a range selector over their parsed numbers; all others
                // get a multiselect over the raw strings.
                val numberValues = entry.value.toNumbers()
                if (numberValues != null) {
                    val format = remember { DecimalFormat("0.###") }
                    // The range field works in Floats. The current selection is parsed back from
                    // its stored strings, and the adapter offers the numbers in ascending order.
                    // Example: {"12.5", "2", "3", "0,5", "0"} offers 0, 0.5, 2, 3, 12.5.
                    ComboboxRangeField(
                        modifier = Modifier.fillMaxWidth(),
                        label = entry.key,
                        values = (state.value.filter.filterProperties[entry.key] ?: emptySet())
                            .toNumbers()?.keys?.toSet() ?: emptySet(),
                        adapter = { numberValues.keys.sorted() },
                        formatter = format,
                        isShowClearButton = true
                    ) {
                        // Clearing the field removes the key entirely rather than storing an empty
                        // set.
                        val filterProperties = state.value.filter.filterProperties.toMutableMap()
                        if (it.isEmpty()) {
                            filterProperties.remove(entry.key)
                        } else {
                            // Each chosen number is mapped back to its original text, so choosing
                            // 0.5 stores "0,5" exactly as the database supplied it.
                            filterProperties[entry.key] = it.map { value ->
                                numberValues[value]!!
                            }.toSet()
                        }
                        state.value = state.value.copy(
                            filter = state.value.filter.copy(
                                filterProperties = filterProperties
                            )
                        )
                    }
                } else {
                    // The adapter pairs each sorted value with null, and the callback converts the
                    // chosen items back to strings with toString.
                    ComboboxMultiselectField(
                        modifier = Modifier.fillMaxWidth(),
                        label = entry.key,
                        values = state.value.filter.filterProperties[entry.key]
                            ?: emptySet(),
                        adapter = { entry.value.sorted().map { it to null } },
                        isShowClearButton = true
                    ) {
                        // As in the range branch, an empty choice removes the key.
                        val filterProperties = state.value.filter.filterProperties.toMutableMap()
                        if (it.isEmpty()) {
                            filterProperties.remove(entry.key)
                        } else {
                            filterProperties[entry.key] = it.map { value -> value.toString() }.toSet()
                        }
                        state.value = state.value.copy(
                            filter = state.value.filter.copy(
                                filterProperties = filterProperties
                            )
                        )
                    }
                }
            }
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Edits the lower and upper price bounds as two text fields; either bound may be null, meaning no
 * limit on that side.
 */
@Composable
private fun FilterPriceRange(range: Pair<Float?, Float?>, onRangeChange: (Pair<Float?, Float?>) -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.labelPrice),
            modifier =  Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The format uses the default locale's decimal separator and keeps up to two fraction
            // digits.
            val format = remember { DecimalFormat("0.##") }
            // The typed text is kept while it still parses to the current bound, so a trailing
            // decimal separator stays on screen. A bound changed elsewhere rebuilds the text.
            val firstText = remember { mutableStateOf("") }
            val secondText = remember { mutableStateOf("") }

            // Clearing the text sets the lower bound to null and leaves the upper bound as it is.
            OutlinedTextField(
                value = priceText(firstText.value, range.first, format),
                onValueChange = {
                    if (it.isBlank()) {
                        firstText.value = it
                        onRangeChange(null to range.second)
                    } else {
                        // Input that cannot be parsed is ignored and the bound keeps its previous
                        // value. Because the field text is only stored after a successful parse,
                        // the rejected text does not stay on screen.
                        runCatching {
                            // DecimalFormat.parse throws ParseException when the text does not
                            // start with a number, and runCatching swallows it; a leading number
                            // followed by other characters is still accepted.
                            val newValue = format.parse(it)
                            if (newValue != null) {
                                firstText.value = it
                                onRangeChange(newValue.toFloat() to range.second)
                            }
                        }
                    }
                },
                modifier = Modifier
                    .weight(0.5f),
                label = {},
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                )
            )
            // Mirrors the first field for the upper bound; clearing it sets the bound to null.
            OutlinedTextField(
                value = priceText(secondText.value, range.second, format),
                onValueChange = {
                    if (it.isBlank()) {
                        secondText.value = it
                        onRangeChange(range.first to null)
                    } else {
                        runCatching {
                            val newValue = format.parse(it)
                            if (newValue != null) {
                                secondText.value = it
                                onRangeChange(range.first to newValue.toFloat())
                            }
                        }
                    }
                },
                modifier = Modifier.weight(0.5f),
                label = {},
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                )
            )
        }
    }
}

@Composable
@Preview(
    device = "spec:width=411dp,height=731dp,dpi=410,isRound=false," +
            "chinSize=0dp,orientation=portrait"
)
/**
 * Preview of the flags page; every flag is non-null, so all seven rows are drawn.
 */
private fun PreviewMain() {
    val state = remember {
        mutableStateOf(
            State(
                filter = GoodsFilter(
                    filterPresent = false,
                    filterHasPrice = false,
                    filterHistory = true,
                    filterChannel = false,
                    filterColored = false,
                    filterSpecial = false,
                    filterLowLabels = false,
                    filterGoodGroup = FilterGoodGroup(null, null),
                    filterSpecialItems = emptyArray(),
                    filterProperties = emptyMap(),
                    filterPriceRange = Pair(null, null)
                ),
                remember = false
            )
        )
    }
    PageMain(state)
}

@Composable
@Preview(
    device = "spec:width=411dp,height=731dp,dpi=410,isRound=false," +
            "chinSize=0dp,orientation=portrait"
)
/**
 * Preview of the properties page: Test1 has non-numeric values and gets a multiselect, and Test2
 * parses completely, including "0,5", so it gets a range field.
 */
private fun PreviewProperties() {
    val state = remember {
        mutableStateOf(
            State(
                filter = GoodsFilter(
                    filterPresent = false,
                    filterHasPrice = false,
                    filterHistory = true,
                    filterChannel = false,
                    filterColored = false,
                    filterSpecial = false,
                    filterLowLabels = false,
                    filterGoodGroup = FilterGoodGroup(null, null),
                    filterSpecialItems = emptyArray(),
                    filterProperties = emptyMap(),
                    filterPriceRange = Pair(null, null)
                ),
                remember = false
            )
        )
    }
    // linkedMapOf keeps insertion order, so the fields appear as Test1 then Test2.
    val properties = linkedMapOf(
        "Test1" to setOf("qwerty qwerty qwerty qwerty qwerty qwerty", "asdfgh", "zxcvbnm"),
        "Test2" to setOf("12.5", "2", "3", "0,5", "0")
    )
    DrariLixTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            PageProperties(state, properties)
        }
    }
}

@Composable
@Preview(device = Devices.PIXEL_5)
private fun PreviewAll() {
    val state = remember {
        mutableStateOf(
            State(
                filter = GoodsFilter(
                    filterPresent = false,
                    filterHasPrice = false,
                    filterHistory = true,
                    filterChannel = false,
                    filterColored = false,
                    filterSpecial = false,
                    filterLowLabels = false,
                    filterGoodGroup = FilterGoodGroup(null, null),
                    filterSpecialItems = emptyArray(),
                    filterProperties = emptyMap(),
                    filterPriceRange = Pair(null, null)
                ),
                remember = false
            )
        )
    }
    val properties = remember {
        mutableStateOf<Map<String, Set<String>>?>(
            mapOf(
                "Test1" to setOf(
                    "qwerty qwerty qwerty qwerty qwerty qwerty",
                    "asdfgh",
                    "zxcvbnm"
                ),
                "Test2" to setOf("12.5", "2", "3", "0,5", "0"),
                "Test3" to setOf("12.5", "2", "3", "0,5", "0")
            )
        )
    }
    DrariLixTheme {
        Content(state, properties)
    }
}
