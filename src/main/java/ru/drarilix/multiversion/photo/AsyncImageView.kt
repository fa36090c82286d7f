/*
 * Shows a picture for a Uri, decoded off the main thread by BitmapManager at the view's own size.
 * Setting imagePath starts a load if the view already has a size, and onMeasure starts one after
 * layout. In either case, a result that arrives after the path has changed is dropped.
 */
package ru.drarilix.multiversion.photo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView
import ru.drarilix.resources.R

class AsyncImageView : ShapeableImageView {
    private var path: Uri? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    private fun loadImage(path: Uri, width: Int, height: Int) {
        BitmapManager.createPreviewAsync(
            context, path,
            width, height, true,
        ) { bitmap: Bitmap? ->
            if (this@AsyncImageView.path != path) return@createPreviewAsync
            if (bitmap != null) {
                setImageBitmap(bitmap)
            } else {
                setImageResource(R.drawable.nophoto)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredWidth > 0 && measuredHeight > 0 && path != null) {
            loadImage(path!!, measuredWidth, measuredHeight)
        }
    }

    var imagePath: Uri?
        get() = path
        set(value) {
            path = value
            if (width > 0 && height > 0 && value != null) {
                loadImage(value, width, height)
            }
            // A null path shows the placeholder at once, since no load starts for it.
            if (value == null) {
                setImageResource(R.drawable.nophoto)
            }
        }
}
