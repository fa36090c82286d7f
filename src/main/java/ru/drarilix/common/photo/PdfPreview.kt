package ru.drarilix.common.photo

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlin.math.min

/** Renders the first page of a PDF as a preview image. */
object PdfPreview {

    /** The first page scaled to fit reqWidth x reqHeight on white, or null for an empty document. */
    @JvmStatic
    fun makePreview(pfd: ParcelFileDescriptor, reqWidth: Int, reqHeight: Int): Bitmap? {
        PdfRenderer(pfd).use { renderer ->
            if (renderer.pageCount == 0) return null
            renderer.openPage(0).use { page ->
                val scale = if (reqWidth > 0 && reqHeight > 0)
                    min(reqWidth.toFloat() / page.width, reqHeight.toFloat() / page.height) else 1f
                val w = (page.width * scale).toInt().coerceAtLeast(1)
                val h = (page.height * scale).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                return bitmap
            }
        }
    }
}
