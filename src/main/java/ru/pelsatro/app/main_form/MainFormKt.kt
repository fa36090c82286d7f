@file:JvmName("MainFormKt")

package ru.pelsatro.app.main_form

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.tooling.preview.Preview
import ru.drarilix.resources.R

@Preview
@Composable
fun PreviewItem() {
    // Preview only; the item has no intent set.
    MainForm.ItemButton(
        DrariLixMenuItem()
            .apply {
                iconRes = R.drawable.goods
                // Long repeated title exercises how the button wraps or clips overflowing text.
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
    LocationPollingLoop(context, haveLocationService, haveLocationPermission).run()
}
