package ru.drarilix.multiversion.photo

import android.annotation.SuppressLint
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Фото строки списка (layout item_photo или item_nophoto: корень - [AsyncImageView]).
 */
class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Показать фото [photo] (null - нет фото); касания передаются [touchListener], выделенная
     * строка показывается выбранной.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bind(photo: Uri?, isSelected: Boolean, touchListener: View.OnTouchListener) {
        val image = itemView as AsyncImageView
        image.imagePath = photo
        image.isSelected = isSelected
        image.setOnTouchListener(touchListener)
    }
}
