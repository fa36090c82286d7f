/*
 * Composables that lay out a Material-style list row at a fixed height: 88 dp for three lines, 72
 * dp for two, 64 dp for one. Each row is an optional 40 dp leading icon, a weighted text area that
 * takes the remaining width, and trailing content. Each text slot gets its typography and content
 * color through composition locals, so callers can pass plain Text without styling it. The
 * checkbox and radio button show state only, because their callbacks are null, so clicks must be
 * handled through the caller's modifier.
 */
package ru.drarilix.common.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Three-line row. The 88 dp height is set before the caller's modifier is chained, so a height in
 * that modifier is constrained to 88 dp. With 12 dp padding top and bottom, at most 64 dp is left
 * for the content.
 */
@Composable
fun ThreeLineListItem(
    modifier: Modifier = Modifier,
    iconLeft: @Composable (() -> Unit)? = null,
    firstLine: @Composable () -> Unit,
    secondLine: @Composable () -> Unit,
    iconRight: @Composable (() -> Unit)? = null
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp)
            .then(modifier)
    ) {
        // This Row has no vertical alignment, so the leading icon sits at the top while the inner
        // Row centers the text and trailing icon.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = 24.dp,
                    bottom = 12.dp
                ),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            // A null iconLeft takes up no space at all, so the text starts right at the 16 dp
            // start padding.
            if (iconLeft != null) {
                Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    iconLeft()
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically

            ) {
                // weight(1f) lets the text column take all the width the trailing icon does not
                // need, which pushes iconRight to the end.
                Column(
                    modifier = Modifier
                        .weight(weight = 1f),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ProvideTextStyle(value = MaterialTheme.typography.bodyLarge) {
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                            firstLine()
                        }
                    }
                    ProvideTextStyle(value = MaterialTheme.typography.bodyMedium) {
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                            secondLine()
                        }
                    }
                }

                // iconRight is invoked safely, so a null slot adds nothing, but the 16 dp spacing
                // still applies only between children that are actually emitted.
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                    iconRight?.invoke()
                }
            }
        }
    }
}

/**
 * Two-line row. Padding and spacing can be overridden here, unlike the three-line item; with the
 * defaults, 72 - 12 - 12 = 48 dp of height remains. isSelected drives whichever control is turned
 * on, and if both flags are set, the checkbox and radio button show the same state.
 */
@Composable
fun TwoLineListItem(
    modifier: Modifier = Modifier,
    iconLeft: @Composable (() -> Unit)? = null,
    isSelectable: Boolean = false,
    isCheckable: Boolean = false,
    isSelected: Boolean = false,
    firstLine: @Composable () -> Unit,
    secondLine: @Composable () -> Unit,
    iconRight: @Composable (() -> Unit)? = null,
    paddings: PaddingValues = PaddingValues(
        start = 16.dp,
        top = 12.dp,
        end = 24.dp,
        bottom = 12.dp
    ),
    spacing: Dp = 16.dp,
) =
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .then(modifier),
    ) {
        // fillMaxSize together with CenterVertically centers the icon, text and controls inside
        // the padded 48 dp band.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddings),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconLeft != null) {
                Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    iconLeft()
                }
            }

            // The inner spacing is a fixed 8 dp, tighter than the outer spacing, so a checkbox
            // stays close to the text it marks.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // As in the single-line item, the display-only checkbox sits before the text.
                if (isCheckable) {
                    Checkbox(checked = isSelected, onCheckedChange = null)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProvideTextStyle(value = MaterialTheme.typography.bodyLarge) {
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                            firstLine()
                        }
                    }
                    ProvideTextStyle(value = MaterialTheme.typography.bodyMedium) {
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                            secondLine()
                        }
                    }
                }

                // The radio button is placed inside the onSurface provider after iconRight, so it
                // appears to the right of any trailing icon.
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                    iconRight?.invoke()

                    if (isSelectable) {
                        RadioButton(
                            selected = isSelected,
                            onClick = null
                        )
                    }
                }
            }
        }
    }


/**
 * Single-line row. The caller's modifier is chained before the 64 dp height, so padding or a
 * background from the caller sits outside the 64 dp box. The default 8 dp vertical padding leaves
 * 48 dp, enough for the 40 dp icon box.
 */
@Composable
fun SingleLineListItem(
    modifier: Modifier = Modifier,
    iconLeft: @Composable (() -> Unit)? = null,
    iconRight: @Composable (() -> Unit)? = null,
    isSelectable: Boolean = false,
    isCheckable: Boolean = false,
    isSelected: Boolean = false,
    paddings: PaddingValues = PaddingValues(start = 16.dp, top = 8.dp, end = 24.dp, bottom = 8.dp),
    content: @Composable () -> Unit,
) =
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .height(64.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddings),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            if (iconLeft != null) {
                Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    iconLeft()
                }
            }

            // The checkbox sits between the leading icon and the text, and it shares the 16 dp
            // spacing.
            if (isCheckable) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = null
                )
            }

            // TopStart alignment within a weighted Box keeps the content flush left while the Box
            // fills the free width.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ProvideTextStyle(value = MaterialTheme.typography.bodyLarge) {
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                        content()
                    }
                }
            }

            // Unlike the other two items, iconRight here is not wrapped in an onSurface provider,
            // so it takes the content color from the surrounding scope.
            iconRight?.invoke()

            if (isSelectable) {
                RadioButton(selected = isSelected, onClick = null)
            }
        }
    }

/**
 * Preview entry point; it renders an empty Surface and does not show any list item.
 */
@Preview
@Composable
fun Test() {
    Surface {
    }
}
