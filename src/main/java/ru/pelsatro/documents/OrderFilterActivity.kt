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

private const val TAG = "OrderFilterActivity"

/**
 * Activity для установки условий фильтрации товаров и их свойств
 */
class OrderFilterActivity : DrariLixMaterialActivity() {
    enum class IntentInput {
        FILTER,
        REMEMBER,
        NAME_TABLE_DOC_HEADER,
        NAME_TABLE_DOC_TABLE,
        NUMBER_DOC,
        IDS_GOODS,
    }

    enum class IntentOutput {
        FILTER,
        REMEMBER,
    }

    init {
        setNoActionBar(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The filter, both table names and the goods ids are required. If any of them is missing,
        // the activity logs it and closes without setting a result.
        val filter: GoodsFilter = intent.getParcelableExtra(IntentInput.FILTER.name) ?: run {
            Log.e(TAG, "No filter")
            finish()
            return
        }
        val keepFilter: Boolean = intent.getBooleanExtra(IntentInput.REMEMBER.name, false)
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
        // When no document number is passed, -1 goes to getProperties.
        val numberDoc: Int = intent.getIntExtra(IntentInput.NUMBER_DOC.name, -1)
        val idsGoods: Array<String> = intent.getStringArrayExtra(IntentInput.IDS_GOODS.name) ?: run {
            Log.e(TAG, "No ids goods")
            finish()
            return
        }

        setContent {
            // remember keeps the state for as long as this composition lives.
            val state = remember { mutableStateOf(State(filter, keepFilter)) }
            val properties: MutableState<Map<String, Set<String>>?> = remember { mutableStateOf(null) }

            LaunchedEffect(Unit) {
                // The property query runs on the IO dispatcher so the database read does not block
                // the UI thread. Until it finishes, properties stays null.
                withContext(Dispatchers.IO) {
                    val dbProperties = drariLixContext.dbModel.getProperties(
                        filter.filterGoodGroup,
                        nameTableDocHeader,
                        nameTableDocTable,
                        numberDoc,
                        idsGoods
                    ).toMutableMap()
                    // Values already chosen in the incoming filter are merged into the database
                    // values, so a selected value stays listed even when the current query no
                    // longer returns it. Where both sides have the same key, the result is the
                    // union of the two sets.
                    for (filterProperty in filter.filterProperties) {
                        if (dbProperties[filterProperty.key] == null) {
                            dbProperties[filterProperty.key] = filterProperty.value
                        } else {
                            // The set is copied into a mutable set before adding, so the set held
                            // by the database result is not changed in place.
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
            BackHandler {
                // If the back press comes before loading ends, properties is still null, so the
                // incoming filter's own properties are returned instead. The result is always
                // RESULT_OK, even when nothing was changed.
                setResult(RESULT_OK, getOutputIntent(state.value, properties.value ?: filter.filterProperties)) // TODO понять, что что-то действительно изменилось
                finish()
            }
        }
    }

}
