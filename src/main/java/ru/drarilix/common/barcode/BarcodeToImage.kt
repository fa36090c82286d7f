/*
 * Renders a string as an Android bitmap with ZXing, choosing the symbology from the content.
 * createImage tries EAN-13, then EAN-8, then Code 128, and falls back to QR. For the first three,
 * encodeAsBitmap draws the bars into a strip no taller than half the width, and a per-format
 * routine then writes readable digits or text over the bottom edge. Any exception from encoding or
 * drawing is returned as a failed Result.
 */
package ru.drarilix.common.barcode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.util.EnumMap
import kotlin.math.roundToInt
import ru.drarilix.common.MessageException

class BarcodeToImage {
    companion object {
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val BLACK = 0xFF000000.toInt()
        /**
         * For linear formats the height is min(width / 2, height); for example, width 400 and
         * height 300 gives 200. QR gets the full requested size. Code 128 accepts almost any
         * printable ASCII of 1 to 80 characters, so QR is reached mainly for empty, longer or
         * non-ASCII input.
         */
        fun createImage(barcode: String, width: Int, height: Int): Result<Bitmap> {
            if (isEan13(barcode)) {
                val top = (width / 2).coerceAtMost(height)
                return kotlin.runCatching {
                    encodeAsBitmap(barcode, BarcodeFormat.EAN_13, width, top).also {
                        drawEan13Digits(it, barcode)
                    }
                }
            } else if (isEan8(barcode)) {
                val top = (width / 2).coerceAtMost(height)
                return kotlin.runCatching {
                    encodeAsBitmap(barcode, BarcodeFormat.EAN_8, width, top).also {
                        drawEan8Digits(it, barcode)
                    }
                }
            } else if (isCode128(barcode)) {
                val top = (width / 2).coerceAtMost(height)
                return kotlin.runCatching {
                    encodeAsBitmap(barcode, BarcodeFormat.CODE_128, width, top).also {
                        drawCode128Symbols(it, barcode)
                    }
                }
            } else {
                return kotlin.runCatching {
                    encodeAsBitmap(barcode, BarcodeFormat.QR_CODE, width, height)
                }
            }
        }

        // The last character is the check digit of the preceding ones
        private fun checkStandardUPCEANChecksum(s: CharSequence): Boolean {
            val length = s.length
            if (length == 0) return false
            val check = s[length - 1].digitToIntOrNull() ?: -1
            return getStandardUPCEANChecksum(s.subSequence(0, length - 1)).getOrNull() == check
        }

        /**
         * Digits at odd distances from the right end are weighted by 3 and the others by 1; the
         * result brings the total to a multiple of 10. For example, with 400638133393 the weighted
         * total is 23*3 + 20 = 89, and (1000 - 89) % 10 = 1. Callers pass at most 12 digits, so
         * the sum stays below 1000 and the remainder is non-negative.
         */
        private fun getStandardUPCEANChecksum(s: CharSequence): Result<Int> {
            var length = s.length
            var sum = 0
            var i = length - 1
            while (i >= 0) {
                val digit = s[i] - '0'
                // Any non-digit character ends the calculation with a failure, not a partial sum.
                if (digit < 0 || digit > 9) return Result.failure(MessageException("Invalid barcode format"))
                sum += digit
                i -= 2
            }
            sum *= 3
            i = length - 2
            while (i >= 0) {
                val digit = s[i] - '0'
                if (digit < 0 || digit > 9) return Result.failure(MessageException("Invalid barcode format"))
                sum += digit
                i -= 2
            }
            return Result.success((1000 - sum) % 10)
        }

        private fun isEan13(barcode: String): Boolean {
            if (barcode.length != 13) return false
            return checkStandardUPCEANChecksum(barcode)
        }

        private fun isEan8(barcode: String): Boolean {
            if (barcode.length != 8) return false
            return checkStandardUPCEANChecksum(barcode)
        }

        /**
         * The code sets are tried in the order A, B, C, and the first one that fits every
         * character accepts the string.
         */
        private fun isCode128(barcode: String): Boolean {
            if (checkCode128(barcode, CODE_CODE_A)) return true
            if (checkCode128(barcode, CODE_CODE_B)) return true
            if (checkCode128(barcode, CODE_CODE_C)) return true
            return false
        }

        // Checks whether the contents can be encoded with the given Code 128 code set
        private fun checkCode128(contents: String, codeSet: Int): Boolean {
            val length = contents.length
            if (length !in 1..80) return false
            for (i in 0 until length) {
                val ch = contents[i]
                when (ch) {
                    // The FNC escape characters are above 127 but are allowed through this general
                    // ASCII check.
                    ESCAPE_FNC_1,
                    ESCAPE_FNC_2,
                    ESCAPE_FNC_3,
                    ESCAPE_FNC_4 -> {
                    }
                    else -> {
                        if (ch.code > 127) {
                            return false
                        }
                    }
                }
                when (codeSet) {
                    CODE_CODE_A ->
                        if (ch >= '`' && ch.code < 0x80 // not SP..'_'
                        ) {
                            return false
                        }
                    CODE_CODE_B -> {
                        // This also rejects strings that contain a space, so such strings go to
                        // code set A or fall through to QR.
                        if (ch <= ' ') return false // no control characters or space
                    }
                    CODE_CODE_C ->
                        if (ch < '0' || (ch >= ':' && ch.code < 0x80)
                            || ch == ESCAPE_FNC_2 || ch == ESCAPE_FNC_3 || ch == ESCAPE_FNC_4
                        ) {
                            return false
                        }
                }
            }
            return true
        }

        private fun drawEan13Digits(bmp: Bitmap, barcode: String) {
            val zeroBasedEan13 = barcode.padStart(13, '0')
            val w = bmp.width.toFloat()
            val h = bmp.height.toFloat()
            val c = Canvas(bmp)
            // first dark pixel on the middle row marks the left edge of the bars
            var i = 0
            // The low byte is the blue channel, which is nonzero on white pixels, so the scan
            // stops at the first black pixel. If the row has no black pixel, the offset falls back
            // to 0.
            while (i < bmp.width && (bmp.getPixel(i, bmp.height / 2) and 0xFF) != 0) i++
            if (i >= bmp.width) i = 0
            val offset = i.toFloat()
            // The module width assumes equal margins on both sides; for example, a 500-pixel
            // bitmap with a 10-pixel margin gives 480 / 47.5 ≈ 10.1, rounded to 10.
            val width = ((w - offset - offset) / 47.5f).roundToInt().toFloat()
            val textPaint = Paint().apply {
                color = BLACK
                typeface = Typeface.MONOSPACE
                textSize = 4 * width
                // The text is scaled horizontally so that one digit is about textSize / 1.3 wide,
                // which keeps each six-digit group inside its cleared band.
                textScaleX = textSize / measureText("1") / 1.3f
            }
            val bckPaint = Paint().apply { color = WHITE }
            // These two white rectangles erase the bars under the left and right halves up to 1.1
            // text heights. The third rectangle clears a lower strip across the whole width,
            // leaving the bars between the halves longer.
            c.drawRect(offset + 2 * width, h - 1.1f * textPaint.textSize, offset + 23 * width, h, bckPaint)
            c.drawRect(offset + 25 * width, h - 1.1f * textPaint.textSize, offset + 46 * width, h, bckPaint)
            c.drawRect(0f, h - 0.5f * textPaint.textSize, w, h, bckPaint)
            val hy = h - width
            // The first digit sits one text size to the left of the bars, clamped so that it does
            // not start at a negative x.
            val hx = (offset - textPaint.textSize).coerceAtLeast(0f)
            val hx2 = offset + 2 * width + width
            val hx3 = offset + 25 * width + width
            c.drawText(zeroBasedEan13.substring(0..0), hx, hy, textPaint)
            c.drawText(barcode.substring(1..6), hx2, hy, textPaint)
            c.drawText(barcode.substring(7..12), hx3, hy, textPaint)
        }

        private fun drawEan8Digits(bmp: Bitmap, barcode: String) {
            val zeroBasedEan8 = barcode.padStart(8, '0')
            val w = bmp.width.toFloat()
            val h = bmp.height.toFloat()
            val c = Canvas(bmp)
            // first dark pixel on the middle row marks the left edge of the bars
            var i = 0
            while (i < bmp.width && (bmp.getPixel(i, bmp.height / 2) and 0xFF) != 0) i++
            if (i >= bmp.width) i = 0
            val offset = i.toFloat()
            // The same approach as for EAN-13, with a different module count, produces two
            // four-digit groups.
            val width = ((w - offset - offset) / 33.5f).roundToInt().toFloat()
            val textPaint = Paint().apply {
                color = BLACK
                typeface = Typeface.MONOSPACE
                textSize = 4 * width
                textScaleX = textSize / measureText("1") / 1.3f
            }
            val bckPaint = Paint().apply { color = WHITE }
            c.drawRect(offset + 2 * width, h - 1.1f * textPaint.textSize, offset + 16 * width, h, bckPaint)
            c.drawRect(offset + 18 * width, h - 1.1f * textPaint.textSize, offset + 32 * width, h, bckPaint)
            c.drawRect(0f, h - 0.5f * textPaint.textSize, w, h, bckPaint)
            val hy = h - width
            val hx = offset + 2 * width + width
            c.drawText(zeroBasedEan8.substring(0..3), hx, hy, textPaint)
            c.drawText(zeroBasedEan8.substring(4..7), offset + 18 * width + width, hy, textPaint)
        }

        private fun drawCode128Symbols(bmp: Bitmap, barcode: String) {
            val c = Canvas(bmp)
            val bckPaint = Paint().apply { color = WHITE }
            val textPaint = Paint().apply {
                color = BLACK
                // The text size is one twentieth of the bitmap width; a 400-pixel bitmap gives 20.
                textSize = (bmp.width / 20f)
            }
            val textRect = Rect()
            textPaint.getTextBounds(barcode, 0, barcode.length, textRect)
            // The white band covers 1.2 times the measured text height at the bottom, so the label
            // does not overlap the bars.
            c.drawRect(0f, bmp.height.toFloat(), bmp.width - 1f, bmp.height - 1.2f * textRect.height(), bckPaint)
            c.drawText(
                barcode,
                (bmp.width - textRect.width()) / 2f,
                bmp.height.toFloat() - textRect.height() / 10,
                textPaint
            )
        }

        private fun encodeAsBitmap(contents: String, format: BarcodeFormat, imgWidth: Int, imgHeight: Int): Bitmap {
            // Hints stay null unless UTF-8 is needed, so EAN and Code 128 input, which is plain
            // ASCII, is always encoded without hints.
            val hints = guessAppropriateEncoding(contents)?.let {
                EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply { this[EncodeHintType.CHARACTER_SET] = it }
            }
            val bitMatrix = MultiFormatWriter().encode(contents, format, imgWidth, imgHeight, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val pixels = IntArray(width * height)
            // The matrix is copied row by row into a row-major array, with y * width as the start
            // of each row, and then set into the bitmap in one call. The bitmap takes the matrix
            // size, not the requested size.
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) BLACK else WHITE
                }
            }
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bmp.setPixels(pixels, 0, width, 0, 0, width, height)
            return bmp
        }

        // UTF-8 only when some character lies outside Latin-1
        private fun guessAppropriateEncoding(contents: CharSequence): String? {
            for (i in 0 until contents.length) {
                if (contents[i].code > 0xFF) {
                    return "UTF-8"
                }
            }
            return null
        }

        private const val CODE_CODE_A = 101
        private const val CODE_CODE_B = 100
        private const val CODE_CODE_C = 99

        private const val ESCAPE_FNC_1 = 241.toChar()
        private const val ESCAPE_FNC_2 = 242.toChar()
        private const val ESCAPE_FNC_3 = 243.toChar()
        private const val ESCAPE_FNC_4 = 244.toChar()
    }
}
