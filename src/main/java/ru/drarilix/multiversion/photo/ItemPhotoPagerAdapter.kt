package ru.drarilix.multiversion.photo

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.multiversion.R

/**
 * The adapter for presenting the photo of a datalist item.
 *
 * @property isSelected whether the item is currently selected
 * @property touchListener the handler invoked on a touch to the view
 */
class ItemPhotoPagerAdapter(
        private val context: Context,
        private val photos: Array<Uri>,
        private val isSelected: Boolean,
        private val touchListener: View.OnTouchListener
) : RecyclerView.Adapter<PhotoHolder>() {

    /**
     * Layout IDs serve as view types so onCreateViewHolder can inflate the view type directly.
     */
    companion object {
        /** The viewtype for the case of a datalist item with photo  */
        private val VIEWTYPE_ITEM_PHOTO = R.layout.item_photo
        /** The viewtype for the case of a datalist item without photo  */
        private val VIEWTYPE_ITEM_NOPHOTO = R.layout.item_nophoto
    }

    // The view type is the layout resource to inflate
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder =
            PhotoHolder(LayoutInflater.from(context).inflate(viewType, parent, false))

    /**
     * Binds the photo at the given position to the holder.
     * @param position  position of the photo in the array of photos
     */
    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        // For an empty array position 0 gives null, which the holder gets together with the
        // no-photo layout.
        holder.bind(photos.getOrNull(position), isSelected, touchListener)
    }

    // At least one item, so the no-photo placeholder is shown for an empty array
    override fun getItemCount(): Int = photos.size.coerceAtLeast(1)

    /**
     * All positions share one type: placeholder when there are no photos, photo layout otherwise.
     */
    override fun getItemViewType(position: Int): Int =
        if (photos.isEmpty()) VIEWTYPE_ITEM_NOPHOTO else VIEWTYPE_ITEM_PHOTO
}
