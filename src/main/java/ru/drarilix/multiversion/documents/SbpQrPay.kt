/*
 * Shows a Compose dialog for paying through SBP by QR code. It picks one of three panels from its
 * arguments: a QR panel when url and status are both given, an error panel when an error is given,
 * and otherwise a loading spinner. The QR panel turns the url into a bitmap with ZXing, shows the
 * sum and status, and can share the url as text through the system chooser. Every button only
 * calls a caller callback, and the dialog keeps no state besides its scroll position, so the
 * caller must pass new url, status or error values to change what is shown.
 */
package ru.drarilix.multiversion.documents

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.roundToInt
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R

/**
 * Encodes content into a ZXing bit matrix at the requested size with error correction level Q. It
 * then copies the matrix cell by cell into an ARGB bitmap of the same width and height.
 */
private fun createQr(width: Int, height: Int, content: String): Bitmap {
    val matrix = QRCodeWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        width,
        height,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q),
    )

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) {
        // A set bit becomes a black pixel and a clear bit a white one. Both matrix[x, y] and
        // bitmap[x, y] take the column first, so the image is not transposed.
        for (y in 0 until height) bitmap[x, y] =
            if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return bitmap
}

/**
 * Wraps a plain-text ACTION_SEND intent in a chooser with no title, so the user can pick any app
 * that accepts text. The shared text is the comment, a newline, then the url; for example, "test
 * comment" and url u give "test comment\nu".
 */
private fun sendSbpUrl(context: Context, url: String, comment: String) {
    context.startActivity(
        Intent.createChooser(
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "${comment}\n${url}")
                type = "text/plain"
            },
            null,
        ),
    )
}

@Composable
fun SbpQrPayDialog(
    url: String?,
    comment: String,
    strSum: String,
    status: String?,
    error: String?,
    onRefreshStatus: () -> Unit,
    onCreateNew: () -> Unit,
    onClose: () -> Unit,
) {
    // A dismiss request from back or from a tap outside calls onClose, the same as the Close
    // button, so the caller decides whether the dialog goes away.
    Dialog(onDismissRequest = { onClose() }) {
        Card(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
            // Vertical scrolling lets the QR image, texts and buttons stay reachable when the card
            // is taller than the screen.
            Column(
                modifier = Modifier.padding(8.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.sbp),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp, 24.dp),
                )

                Text(
                    "Оплата СБП",
                    style = MaterialTheme.typography.headlineSmall,
                )

                // Branch order matters here. The success panel needs both url and status to be
                // non-null, so an error is shown only when one of them is null. If url and status
                // are both set, the error is ignored. A blank but non-null url still reaches the
                // success panel, which then shows no image.
                when {
                    url != null && status != null -> {
                        ContentSuccess(
                            url = url,
                            comment = comment,
                            status = status,
                            strSum = strSum,
                            onRefreshStatus = onRefreshStatus,
                            onCreateNew = onCreateNew,
                        )
                    }

                    error != null -> {
                        ContentError(
                            error = error,
                            onRefreshStatus = onRefreshStatus,
                            onCreateNew = onCreateNew,
                        )
                    }

                    else -> {
                        // The spinner box is 200 dp, the same size as the QR image that replaces
                        // it.
                        Box(
                            modifier = Modifier.size(200.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = { onClose() },
                        modifier = Modifier.padding(8.dp),
                    ) {
                        Text(stringResource(R.string.doc_action_close))
                    }
                }
            }
        }
    }
}

@Composable
private fun ContentError(
    error: String,
    onRefreshStatus: () -> Unit,
    onCreateNew: () -> Unit,
) {
    // Both buttons only forward to the callbacks, so any retry or new-payment logic belongs to the
    // caller.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            error,
            color = MaterialTheme.colorScheme.error,
        )

        OutlinedButton(
            modifier = Modifier.padding(8.dp),
            onClick = { onRefreshStatus() },
            border = BorderStroke(1.dp, color = MaterialTheme.colorScheme.primary),
        ) {
            Text(stringResource(R.string.doc_action_refresh))
        }
        OutlinedButton(
            modifier = Modifier.padding(8.dp),
            onClick = { onCreateNew() },
            border = BorderStroke(1.dp, color = MaterialTheme.colorScheme.primary),
        ) {
            Text(stringResource(R.string.doc_action_new))
        }
    }
}

@Composable
private fun ContentSuccess(
    url: String,
    comment: String,
    strSum: String,
    status: String,
    onRefreshStatus: () -> Unit,
    onCreateNew: () -> Unit,
) {
    // A QR code is made only for a non-blank url. A blank url leaves imageBitmap null, which hides
    // the image and disables the share button. The 200 dp side is turned into pixels with the
    // current density; at density 2.0 this gives a 400 by 400 px bitmap. The bitmap is built
    // during composition on each run of this function, because it is not remembered.
    val imageBitmap = if (url.isNotBlank()) {
        val density = LocalDensity.current
        createQr(
            width = with(density) { 200.dp.toPx().roundToInt() },
            height = with(density) { 200.dp.toPx().roundToInt() },
            content = url,
        )
    } else {
        null
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        imageBitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Qr",
            )
        }

        Spacer(Modifier.height(8.dp))

        Text(text = "К оплате $strSum")

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The 48 dp spacer matches the width of the IconButton's default touch target on the
            // right. This makes the weighted status text centre on the row rather than on the
            // space left of the icon.
            Spacer(Modifier.width(48.dp))
            Text(status, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)

            IconButton(onClick = { onRefreshStatus() }) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // The context is read here in composable scope because composition locals cannot be read
        // inside the onClick lambda.
        val context = LocalContext.current
        OutlinedButton(
            modifier = Modifier.padding(8.dp),
            enabled = url.isNotBlank(),
            onClick = { sendSbpUrl(context, url, comment) },
            border = BorderStroke(1.dp, color = MaterialTheme.colorScheme.primary),
        ) {
            // The label comes from doc_action_email, but the click opens the general share chooser
            // described in sendSbpUrl.
            Text(stringResource(R.string.doc_action_email))
        }

        OutlinedButton(
            modifier = Modifier.padding(8.dp),
            onClick = { onCreateNew() },
            border = BorderStroke(1.dp, color = MaterialTheme.colorScheme.primary),
        ) {
            Text(stringResource(R.string.doc_action_new))
        }
    }
}

/**
 * The preview passes a url and a status with no error, so it renders the success branch with a
 * generated QR image.
 */
@Preview
@Composable
private fun PreviewSbpQrPay() {
    DrariLixTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            SbpQrPayDialog(
                url = "https://яндекс.оплата",
                comment = "test comment",
                strSum = "100",
                status = "Новый",
                error = null,
                onRefreshStatus = {},
                onCreateNew = {},
                onClose = {},
            )
        }
    }
}
