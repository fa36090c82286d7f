@file:JvmName("MainFormKt")

package ru.pelsatro.app.main_form

import androidx.compose.runtime.Composable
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
