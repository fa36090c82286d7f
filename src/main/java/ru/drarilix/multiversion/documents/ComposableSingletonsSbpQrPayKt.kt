/*
 * Keeps fixed composable lambdas as single shared instances: row-scoped text labels, an icon with
 * text, a refresh icon, and one call that renders SbpQrPayDialog with sample data. None of them
 * read state or take arguments, so each instance can be reused wherever it is passed.
 */
package ru.drarilix.multiversion.documents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal object `ComposableSingletons$SbpQrPayKt` {
    internal val `lambda$_1278845329`: @Composable RowScope.() -> Unit = {
      Text(text = "Сгенерировать новый QR")
    }

    internal val `lambda$_1797639690`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Обновить статус")
    }

    internal val `lambda$_336892901`: @Composable RowScope.() -> Unit = {
      Text(text = "Закрыть")
    }

    internal val `lambda$368650646`: @Composable RowScope.() -> Unit = {
      Text(text = "Обновить")
    }

    /**
     * Fills every parameter with fixed sample values and passes null as the fifth argument. It
     * wraps three empty lambdas in remember, so the same no-op callbacks survive recomposition.
     */
    internal val `lambda$97185525`: @Composable () -> Unit = {
      SbpQrPayDialog(
          "https://qr.nspk.ru/AD10007UB6V411T99HCOL2E0B8TIVE7Q?type=02&bank=100000000022&sum=1000&cur=RUB&crc=4FB2",
          "Оплата документа № от ", "1 234.05 руб.", "Ожидает оплаты", null,
          remember {
          {

          }
      }, remember {
          {

          }
      },
          remember {
          {

          }
      }
      )
    }

    /**
     * Renders the same text as lambda$_1278845329, but as a separate instance.
     */
    internal val `lambda$112750029`: @Composable RowScope.() -> Unit = {
      Text(text = "Сгенерировать новый QR")
    }

    internal val `lambda$2099015814`: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Outlined.Share, contentDescription = "Отправить")
      Text(text = "Отправить")
    }
}
