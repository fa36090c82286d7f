package ru.pelsatro.documents.orderitem

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ru.drarilix.common.Formatter
import ru.drarilix.multiversion.dbobjects.Client
import ru.drarilix.multiversion.dbobjects.Good
import ru.drarilix.multiversion.dbobjects.GoodUnit
import ru.drarilix.multiversion.dbobjects.GoodWithBarcodePhotoOwner
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.photo.CarouselPhotosWidget
import ru.drarilix.resources.R

class OrderItemUi {

    companion object {

        data class UnitWithCoef(val unit: GoodUnit) {
            override fun toString(): String {
                val coef = Formatter.formatDoubleNoLocale(unit.coef, true, 0, 3)
                return "$unit (k=$coef)"
            }

            /**
             * Also equal to a bare GoodUnit, so looking up a GoodUnit in a list of these wrappers
             * finds its entry.
             */
            override fun equals(other: Any?) = when (other) {
                is UnitWithCoef -> unit == other.unit
                is GoodUnit -> unit == other
                else -> false
            }

            /**
             * Uses the wrapped unit's hash so that wrappers which compare equal also hash alike.
             */
            override fun hashCode() = unit.hashCode()
        }

        @Composable
        internal fun PhotosRow(
            contextDrariLix: DrariLixContext,
            options: OrderItemActivityCompose.Companion.Options,
            client: Client,
            good: Good,
            unit: GoodUnit,
        ) {
            // The update lambda is remembered on all five inputs, so the good is reloaded and set
            // on the widget again only when one of them changes.
            AndroidView(
                factory = { context ->
                    // Fall back to the Material light theme when the host theme is not Material 3
                    val value = TypedValue()
                    context.theme.resolveAttribute(com.google.android.material.R.attr.isMaterial3Theme, value, true)
                    val ctx: Context = if (value.data == 0) ContextThemeWrapper(context, R.style.MaterialLightTheme) else context
                    CarouselPhotosWidget(ctx).apply {
                        // Inside apply, save() is the widget's own method and runs on every
                        // selection.
                        setOnSelectedListener { save() }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                update = remember(contextDrariLix, good, client, unit, options) {
                    { widget ->
                        widget.set(GoodWithBarcodePhotoOwner(Good.load(contextDrariLix, good.Id, client.Id), unit))
                        widget.isEnabled = options.isEditable
                    }
                }
            )
        }
    }
}
