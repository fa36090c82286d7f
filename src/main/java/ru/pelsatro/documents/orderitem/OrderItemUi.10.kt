package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.drarilix.multiversion.database.GoodRest
import ru.drarilix.multiversion.dbobjects.Firm
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.Storage
import ru.drarilix.multiversion.dbwidgets.StorageField
import ru.drarilix.multiversion.documents.DrariLixContext

class OrderItemUi {
    companion object {
        // Stock field and, when storages are used, the storage picker side by side; otherwise an empty half.
        @Composable
        internal fun PresenceRowPortrait(
            contextDrariLix: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            firm: Firm,
            good: Good,
            unit: GoodUnit,
            storage: Storage,
            isStorageInTable: Boolean,
            presence: GoodRest?,
            onStorageChanged: (Storage) -> Unit
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Equal weights split the row width evenly once the 8 dp gap between the two
                // children is taken out.
                PresenceField(
                    Modifier.weight(0.5f),
                    contextDrariLix,
                    good,
                    unit,
                    presence
                )
                // The empty Box takes the other 0.5 weight, so the stock field keeps half the row
                // width whether or not the storage picker is shown.
                if (options.isUseStorage) {
                    // The third argument is true, making the picker read-only, when either the
                    // document or its storage is not editable.
                    StorageField(
                        Modifier.weight(0.5f),
                        contextDrariLix,
                        !options.isEditable || !options.isStorageEditable,
                        options.idDoc,
                        firm,
                        good,
                        unit,
                        storage,
                        onStorageChanged = { storage1 -> onStorageChanged(storage1) })
                } else Box(modifier = Modifier.weight(0.5f))
            }
        }
    }
}
