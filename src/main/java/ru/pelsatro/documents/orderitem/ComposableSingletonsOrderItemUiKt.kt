/*
 * Holds composable lambdas that draw one icon or one text label each, as fields of a single
 * object. Each read returns the same lambda instance until the field is reassigned. Every lambda
 * that reads a drawable or string through painterResource or stringResource must run inside
 * composition. The fields are internal vars, so any code in the module can replace one, and every
 * later reader then gets the replacement.
 */
package ru.pelsatro.documents.orderitem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.drarilix.resources.R

@Suppress("ktlint")
object `ComposableSingletons$OrderItemUiKt` {
  /**
   * The AutoMirrored back arrow flips in right-to-left layouts; a null contentDescription leaves
   * it unannounced to accessibility services.
   */
  @Suppress("ktlint")
  internal var `lambda$_1827070077`: @Composable() () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
      }

  /**
   * Icons drawn from drawables are pinned to 24.dp, while the imageVector icons in this object
   * take their default size.
   */
  @Suppress("ktlint")
  internal var `lambda$1841401333`: @Composable() () -> Unit = {
        Icon(
          painter = painterResource(R.drawable.keyboard_hide),
          contentDescription = stringResource(R.string.hide_keyboard),
          modifier = Modifier.size(24.dp)
        )
      }

  @Suppress("ktlint")
  internal var `lambda$1167908958`: @Composable() () -> Unit = {
        Icon(
          painter = painterResource(R.drawable.ic_qr_code),
          contentDescription = stringResource(R.string.scan_label),
          modifier = Modifier.size(24.dp)
        )
      }

  @Suppress("ktlint")
  internal var `lambda$_1788566083`: @Composable() () -> Unit = {
        Icon(
          painter = painterResource(R.drawable.ic_remove_from_cart),
          contentDescription = null,
          modifier = Modifier.size(24.dp)
        )
      }

  @Suppress("ktlint")
  internal var `lambda$_450073828`: @Composable() () -> Unit = {
        Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = null)
      }

  /**
   * Text labels read their wording from string resources, so they follow the device locale.
   */
  @Suppress("ktlint")
  internal var `lambda$_605537979`: @Composable() () -> Unit = {
        Text(text = stringResource(R.string.scan_label_no_check))
      }

  @Suppress("ktlint")
  internal var `lambda$_1451303684`: @Composable() () -> Unit = {
        Text(text = stringResource(R.string.remove_label))
      }

  @Suppress("ktlint")
  internal var `lambda$_356477251`: @Composable() () -> Unit = {
        Text(text = stringResource(R.string.remove_all_labels))
      }

  /**
   * The RowScope receiver lets this lambda fill a Row-scoped content slot. Its text is a literal
   * rather than a resource, so it stays the same in every locale, and maxLines = 1 keeps it on one
   * line.
   */
  @Suppress("ktlint")
  internal var `lambda$1429369457`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Завершить", maxLines = 1)
      }

  /**
   * These yes and no labels are separate instances from the identical pair below, so editing one
   * pair leaves the other unchanged.
   */
  @Suppress("ktlint")
  internal var `lambda$1265330251`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.yes))
      }

  @Suppress("ktlint")
  internal var `lambda$_1625767859`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.no))
      }

  @Suppress("ktlint")
  internal var `lambda$928920787`: @Composable() () -> Unit = {
        Text(text = stringResource(R.string.deleteItem))
      }

  @Suppress("ktlint")
  internal var `lambda$_579658054`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.yes))
      }

  @Suppress("ktlint")
  internal var `lambda$401296760`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.no))
      }

  /**
   * This is a literal string like the one above, so a translation must be made here and not in the
   * resources.
   */
  @Suppress("ktlint")
  internal var `lambda$_477848270`: @Composable() () -> Unit = {
        Text(text = "Удалить все отсканированные марки?")
      }

  /**
   * This is a RowScope lambda, so it fits a Row-scoped slot rather than a plain content slot.
   */
  @Suppress("ktlint")
  internal var `lambda$771200781`: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.ok))
      }
}
