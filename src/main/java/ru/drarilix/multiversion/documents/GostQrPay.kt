/*
 * Shows a dialog with a payment QR code built from a payee's name, INN, bank details, purpose and
 * sum, plus a close button. GostQrPayDialog turns a 200 dp square into pixels using the screen
 * density and passes it, with the payment fields, to createQr. createQr joins the fields into one
 * string, encodes it with ZXing and paints the resulting matrix into a Bitmap. The bitmap is
 * rebuilt every time the dialog body runs, since nothing caches it.
 */
package ru.drarilix.multiversion.documents

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.drarilix.multiversion.dbobjects.BankDetails
import ru.drarilix.resources.DrariLixTheme
import ru.drarilix.resources.R
import kotlin.math.roundToInt

@Composable
fun GostQrPayDialog(
  firmOfficialName: String,
  inn: String,
  bankDetails: BankDetails,
  purpose: String,
  sum: Double,
  onClose: () -> Unit
) {
  // Dismissing the dialog by back press or an outside tap also calls onClose; the caller must stop
  // composing the dialog for it to disappear.
  Dialog(onDismissRequest = { onClose() }) {
    Card(
      modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(),
    ) {
      // Scrolling keeps the 200 dp code and the button reachable when the screen is shorter than
      // the content.
      Column(
        modifier = Modifier
          .padding(8.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Image(painter = painterResource(R.drawable.sbp), null, modifier = Modifier.size(24.dp))
        Text("Оплата по банку", style = MaterialTheme.typography.headlineSmall)
        // The density scope lets dp convert to pixels, so at density 2.0 the bitmap is 400x400 px
        // and still shows as 200 dp.
        with(LocalDensity.current) {

          Image(
            createQr(
              200.dp.toPx().roundToInt(),
              200.dp.toPx().roundToInt(),
              firmOfficialName,
              inn,
              bankDetails,
              purpose,
              sum
            ).asImageBitmap(), contentDescription = "Qr"
          )
        }
        val context = LocalContext.current
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top
        ) {
          TextButton(onClick = { onClose(); }, modifier = Modifier.padding(8.dp)) { Text("Закрыть") }
        }
      }
    }
  }

}

// Builds the payment QR code in the ST00012 format; the sum is encoded in kopecks
private fun createQr(
  width: Int,
  height: Int,
  firmOfficialName: String,
  inn: String,
  bankDetails: BankDetails,
  purpose: String,
  sum: Double,
): Bitmap {
  // The sum is scaled and rounded to whole kopecks: 123.45 * 100 gives 12345.000000000002 as a
  // Double, and roundToInt turns it into 12345.
  val data = listOf(
    "ST00012",
    "Name=$firmOfficialName",
    "PersonalAcc=${bankDetails.personalAccount}",
    "BankName=${bankDetails.bankName}",
    "BIC=${bankDetails.bic}",
    "CorrespAcc=${bankDetails.correspAcc}",
    "Sum=${(sum * 100).roundToInt()}",
    "Purpose=$purpose",
    "PayeeINN=$inn"
  ).joinToString("|")
  val writer = QRCodeWriter()
  // Level Q lets a scanner recover from roughly a quarter of damaged modules, and UTF-8 keeps
  // Cyrillic names and purposes intact; encode throws if the text cannot fit.
  val bitMatrix = writer.encode(
    data, BarcodeFormat.QR_CODE, width, height, mapOf(
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
      EncodeHintType.CHARACTER_SET to "utf-8"
    )
  )
  // The bitmap matches the requested size because ZXing scales the matrix, including its quiet
  // zone, to those dimensions.
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  for (x in 0 until width) {
    for (y in 0 until height) {
      // A set matrix cell is a dark module and becomes black; every other pixel is white.
      bitmap.setPixel(
        x,
        y,
        if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
      )
    }
  }
  return bitmap
}

@Composable
@Preview
private fun PreviewGostQrPay() {
  // Sample bank details for the preview only, filled with fixed test values.
  val bankDetails =
    BankDetails(
      "40802810000000000001",
      name = "АО \"ОТП Банк\" г. Москва",
      bic = "044525311",
      correspAcc = "30101810000000000311",
      kpp = arrayOf(12, 14, 18),
      inn = arrayOf(12, 14, 18)
    )
  val json = Json
  val str = json.encodeToString(bankDetails)
  DrariLixTheme {
    GostQrPayDialog(
      "ИП Петров Семён Андреевич",
      "123456789012",
      bankDetails,
      "Оплата по счёту №5 от 26.12.2015",
      123.45
    ) {}
  }
}
