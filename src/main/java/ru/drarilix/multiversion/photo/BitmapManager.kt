/*
 * Turns file paths and content Uris into Bitmaps: image previews fitted to a requested box, PDF
 * and barcode previews, and full images capped at 2048 pixels a side. All work sits in the
 * companion object, which shares an LruCache of weakly held bitmaps. Every cache access is locked
 * on the cache itself. Synchronous calls decode on the caller's thread. Async calls answer from
 * the cache at once, or decode on a lazily created thread pool and post the result to the main
 * looper, either to a callback or to a CompletableFuture.
 */
package ru.drarilix.multiversion.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java9.util.concurrent.CompletableFuture
import kotlin.math.roundToInt
import ru.drarilix.common.Log
import ru.drarilix.common.RunnableParametrized
import ru.drarilix.common.barcode.BarcodeToImage
import ru.drarilix.common.photo.PdfPreview

class BitmapManager(context: Context) {
    companion object {
        private var instance: BitmapManager? = null
        /**
         * Created on the first async cache miss and shared by all later requests; a cached pool
         * adds threads as needed.
         */
        private var threadPool: ExecutorService? = null
        /**
         * Holds 50 entries, counted by entry and not by bytes. Preview keys are the path plus
         * "_WxH", and full-image keys are the bare Uri string. Values are WeakReferences, so an
         * entry can outlive its collected Bitmap, and readers treat a cleared reference as a miss.
         */
        private val cache by lazy {
            LruCache<String, WeakReference<Bitmap>>(50)
        }

        @Deprecated("")
        fun createPreviewFromImage(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            try {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                options.inSampleSize = 1
                // Doubles the sample size while both halved sides still exceed the request, so the
                // decode never drops below the box. For 4000x3000 against 500x500: 2000 and 1500
                // exceed 500, giving 2; 1000 and 750 do too, giving 4; 500 does not, so it stops
                // at 4 and decodes about 1000x750.
                while ((options.outWidth / options.inSampleSize / 2) > reqWidth && (options.outHeight / options.inSampleSize / 2) > reqHeight) {
                    options.inSampleSize *= 2
                }
                options.inJustDecodeBounds = false
                var bitmap: Bitmap? = BitmapFactory.decodeFile(path, options)
                // Fits the decoded bitmap inside the box while keeping its aspect ratio. In the
                // example, min(0.5, 0.667) is 0.5, which gives 500x375. A bitmap smaller than the
                // box is enlarged, because the scale can exceed 1.
                val scale = Math.min(
                    reqWidth.toDouble() / bitmap!!.width,
                    reqHeight.toDouble() / bitmap.height
                )
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    Math.round(bitmap.width * scale).toInt(),
                    Math.round(bitmap.height * scale).toInt(),
                    false
                )
                return bitmap
            } catch (e: Exception) {
                Log.logError(e)
                return null
            }
        }

        /**
         * Uses the same two-pass decode and fit as the path version, but reads through the content
         * resolver. Returns null when the resolver gives no descriptor or any step throws.
         */
        private fun createPreviewFromImage(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int
        ): Bitmap? {
            try {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                val pfd = context.contentResolver.openFileDescriptor(path, "r") ?: return null
                val fd = pfd.fileDescriptor
                BitmapFactory.decodeFileDescriptor(fd, null, options)
                options.inSampleSize = 1
                while ((options.outWidth / options.inSampleSize / 2) > reqWidth && (options.outHeight / options.inSampleSize / 2) > reqHeight) {
                    options.inSampleSize *= 2
                }
                options.inJustDecodeBounds = false
                var bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options)
                pfd.close()
                val scale = Math.min(
                    reqWidth.toDouble() / bitmap.width,
                    reqHeight.toDouble() / bitmap.height
                )
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).roundToInt(),
                    (bitmap.height * scale).roundToInt(),
                    false
                )
                return bitmap
            } catch (e: Exception) {
                Log.logError(e)
                return null
            }
        }

        /**
         * Unlike the preview loop, this one keeps going while either halved side is still at least
         * the request, so one side may stay above it. For 5000x4000 against 2048: the halves are
         * 2500 and 2000; at 1 the width passes, giving 2; at 2 neither 1250 nor 1000 passes, so
         * the result is 2.
         */
        private fun getSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
            var inSampleSize = 1

            // An image already within the request on both sides is decoded at full resolution.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Вычисляем самое большое значение inSampleSize, которое является степенью двойки
                // и оставляет хотя бы одну из сторон не меньше заданных reqWidth и reqHeight.
                while (halfHeight / inSampleSize >= reqHeight || halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * Decodes a Uri so that neither side exceeds 2048. It reads the bounds first, lets a
         * power-of-two sample size remove most of the excess during decode, and trims the rest
         * with a filtered scale.
         */
        private fun loadFullImage(
            context: Context,
            path: Uri,
        ): Bitmap? {
            try {
                val pfd = context.contentResolver.openFileDescriptor(path, "r") ?: return null
                val fd = pfd.fileDescriptor

                // максимальный размер фото
                val REQUESTED_WIDTH = 2048
                val REQUESTED_HEIGHT = 2048
                val options = BitmapFactory.Options()

                options.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(fd, null, options)

                // Устанавливаем флаг, что снова можем декодировать картинку
                options.inJustDecodeBounds = false

                // Расчет inSampleSize
                options.inSampleSize = getSampleSize(
                    options.outWidth,
                    options.outHeight,
                    REQUESTED_WIDTH,
                    REQUESTED_HEIGHT
                )

                // Декодируем bitmap с inSampleSize, установленным выше
                var bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options)
                pfd.close()

                // Continuing the 5000x4000 case, the decode gives about 2500x2000, and the scale
                // is min(0.8192, 1.024) = 0.8192, so the result is 2048x1638. The scale is applied
                // only below 1, so small images are never enlarged.
                val scale = Math.min(
                    REQUESTED_WIDTH / bitmap.width.toDouble(), REQUESTED_HEIGHT / bitmap.height.toDouble()
                )

                bitmap = if (scale < 1) Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).roundToInt(),
                    (bitmap.height * scale).roundToInt(),
                    true
                ) else bitmap
                return bitmap
            } catch (e: Exception) {
                Log.logError(e)
                return null
            }

        }

        /**
         * The barcode value is taken from the Uri's host part. With no host, or when
         * BarcodeToImage yields no image, the result is null.
         */
        private fun createPreviewFromBarcode(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int,
        ): Bitmap? {
            val host = path.host ?: return null
            val b = BarcodeToImage.createImage(host, reqWidth, reqHeight)
            return b.getOrNull()
        }

        private fun createPreviewFromPdf(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int
        ): Bitmap? {
            return try {
                val pfd = context.contentResolver.openFileDescriptor(path, "r")
                // A null descriptor fails the non-null assertion and, like any other error, is
                // logged and turned into null; use closes the descriptor once the preview is made.
                pfd!!.use { PdfPreview.makePreview(it, reqWidth, reqHeight) }
            } catch (e: Exception) {
                Log.logError(e)
                null
            }
        }

        private fun createPreviewFromPdf(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            return try {
                val pfd = ParcelFileDescriptor.open(
                    File(path),
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
                val bitmap = pfd.use { PdfPreview.makePreview(it, reqWidth, reqHeight) }
                pfd.close()
                bitmap
            } catch (e: Exception) {
                Log.logError(e)
                null
            }
        }

        /**
         * Chooses by a case-sensitive ".pdf" suffix; every other path goes to the deprecated file
         * decoder.
         */
        private fun createPreviewImage(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            return if (path.endsWith(".pdf")) createPreviewFromPdf(
                path,
                reqWidth,
                reqHeight
            ) else createPreviewFromImage(path, reqWidth, reqHeight)
        }

        fun createPreviewImage(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int
        ): Bitmap? {
            val pathString = path.toString()
            return if (pathString.endsWith(".pdf")) {
                createPreviewFromPdf(
                    context,
                    path,
                    (reqWidth * 1.0).roundToInt(),
                    (reqHeight * 1.0).roundToInt()
                )
            } else if (pathString.startsWith("barcode://")) {
                createPreviewFromBarcode(
                    context,
                    path,
                    (reqWidth * 1.0).roundToInt(),
                    (reqHeight * 1.0).roundToInt()
                )
            }
            else {
                createPreviewFromImage(
                    context,
                    path,
                    (reqWidth * 1.0).roundToInt(),
                    (reqHeight * 1.0).roundToInt()
                )
            }
        }

        fun getFromCache(path: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
            // With both sizes positive the key is the path plus, for example, "_300x200", which
            // matches preview entries. Otherwise it is the bare Uri string that loadFullImage
            // stores under.
            val key = path.toString() + if (reqWidth > 0 && reqHeight > 0) "_${reqWidth}x$reqHeight" else ""
            val cacheBitmap: Bitmap?
            synchronized(cache) { cacheBitmap = cache[key]?.get() }
            if (cacheBitmap != null) {
                return cacheBitmap
            }
            return null
        }

        fun createPreviewImage(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int,
            isUseCache: Boolean
        ): Bitmap? {
            // With caching off, this is a plain decode on the caller's thread.
            if (!isUseCache) return createPreviewImage(context, path, reqWidth, reqHeight)
            val key = path.toString() + "_" + reqWidth + "x" + reqHeight
            var cacheBitmap: Bitmap?
            synchronized(cache) { cacheBitmap = cache[key]?.get() }
            if (cacheBitmap != null) {
                return cacheBitmap
            }
            // A miss decodes synchronously and stores the result even when it is null. A null
            // reference reads as a miss, so the next call decodes again.
            cacheBitmap = createPreviewImage(context, path, reqWidth, reqHeight)
            synchronized(cache) { cache.put(key, WeakReference(cacheBitmap)) }
            return cacheBitmap
        }

        fun loadFullImage(
            context: Context,
            path: Uri,
            isUseCache: Boolean
        ): Bitmap? {
            if (!isUseCache) return loadFullImage(context, path)
            // The bare Uri string is the key, so getFromCache called with a zero size finds these
            // full images.
            val key = path.toString()
            var cacheBitmap: Bitmap?
            synchronized(cache) { cacheBitmap = cache[key]?.get() }
            if (cacheBitmap != null) {
                return cacheBitmap
            }
            cacheBitmap = loadFullImage(context, path)
            synchronized(cache) { cache.put(key, WeakReference(cacheBitmap)) }
            return cacheBitmap
        }

        /**
         * Serves path-based previews. A cache hit runs onCompleted right away on the caller's
         * thread and returns the bitmap. A miss queues the decode, returns null, and runs
         * onCompleted later on the main thread. The cache is read even when useCache is false,
         * because that flag only controls storing.
         */
        private fun createPreviewAsyncChache(
            path: String,
            reqWidth: Int,
            reqHeight: Int,
            useCache: Boolean,
            onCompleted: (Bitmap?) -> Unit
        ): Bitmap? {
            var cacheBitmap: Bitmap?
            val key = path + "_" + reqWidth + "x" + reqHeight
            synchronized(cache) { cacheBitmap = cache[key]?.get() }
            if (cacheBitmap != null) {
                onCompleted(cacheBitmap)
                return cacheBitmap
            }
            if (threadPool == null) {
                threadPool = Executors.newCachedThreadPool()
            }
            threadPool!!.submit {
                val bitmap = createPreviewImage(path, reqWidth, reqHeight)
                if (useCache) synchronized(cache) { cache.put(key, WeakReference(bitmap)) }
                // Posting to the main looper lets callbacks touch views, as AsyncImageView does
                // with the result.
                Handler(Looper.getMainLooper()).post { onCompleted(bitmap) }
            }
            return null
        }

        /**
         * Follows the same hit, miss and posting flow as the path version, but decodes through the
         * content-resolver createPreviewImage.
         */
        private fun createPreviewAsyncChache(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int,
            useCache: Boolean,
            onCompleted: (Bitmap?) -> Unit
        ): Bitmap? {
            var cacheBitmap: Bitmap?
            val key = path.toString() + "_" + reqWidth + "x" + reqHeight
            synchronized(cache) { cacheBitmap = cache[key]?.get() }
            if (cacheBitmap != null) {
                onCompleted(cacheBitmap)
                return cacheBitmap
            }
            if (threadPool == null) {
                threadPool = Executors.newCachedThreadPool()
            }
            threadPool!!.submit {
                val bitmap = createPreviewImage(context, path, reqWidth, reqHeight)
                if (useCache) synchronized(cache) { cache.put(key, WeakReference(bitmap)) }
                Handler(Looper.getMainLooper()).post { onCompleted(bitmap) }
            }
            return null
        }

        /**
         * Returns true only when the cache answered, which means onCompleted has already run;
         * false means it will run later on the main thread.
         */
        fun createPreviewAsync(
            path: String, reqWidth: Int, reqHeight: Int,
            useCache: Boolean,
            onCompleted: RunnableParametrized<Bitmap?>
        ): Boolean {
            return createPreviewAsyncChache(path, reqWidth, reqHeight, useCache) { bitmap: Bitmap? ->
                onCompleted.run(bitmap)
            } != null
        }

        fun createPreviewAsync(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int,
            useCache: Boolean,
            onCompleted: RunnableParametrized<Bitmap?>
        ): Boolean {
            return createPreviewAsyncChache(
                context,
                path,
                reqWidth,
                reqHeight,
                useCache
            ) { bitmap: Bitmap? ->
                onCompleted.run(bitmap)
            } != null
        }

        /**
         * Adapts the callback to a future, and a null bitmap completes it exceptionally with
         * "Image not found". On a cache hit the future is already complete when it is returned.
         */
        fun createPreviewAsync(
            path: String,
            reqWidth: Int,
            reqHeight: Int,
            useCache: Boolean
        ): CompletableFuture<Bitmap> {
            val future: CompletableFuture<Bitmap> = CompletableFuture()
            createPreviewAsync(
                path,
                reqWidth, reqHeight,
                useCache,
            ) { bitmap: Bitmap? ->
                if (bitmap != null) {
                    future.complete(bitmap)
                } else {
                    future.completeExceptionally(Exception("Image not found"))
                }
            }
            return future
        }

        /**
         * Uri counterpart of the future wrapper, with the same handling of a null result and of
         * cache hits.
         */
        fun createPreviewAsync(
            context: Context,
            path: Uri,
            reqWidth: Int,
            reqHeight: Int,
            useCache: Boolean,
        ): CompletableFuture<Bitmap> {
            val future: CompletableFuture<Bitmap> = CompletableFuture()
            createPreviewAsync(
                context,
                path,
                reqWidth, reqHeight,
                useCache,
            ) { bitmap: Bitmap? ->
                if (bitmap != null) {
                    future.complete(bitmap)
                } else {
                    future.completeExceptionally(Exception("Image not found"))
                }
            }
            return future
        }

        /**
         * Creates the instance on the first call and returns that same object afterwards, so
         * contexts passed in later calls are not used.
         */
        fun getInstance(context: Context): BitmapManager? {
            if (instance == null) {
                instance = BitmapManager(context)
            }
            return instance
        }
    }
}
