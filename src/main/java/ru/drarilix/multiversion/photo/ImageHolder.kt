package ru.drarilix.multiversion.photo

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.common.Log
import ru.drarilix.multiversion.databinding.CarouselPhotoItemBinding
import ru.drarilix.resources.R

/**
 * Stores a view of one photo, plus its bindings.
 *
 * @property openPhoto callback invoked when a photo should be shown in a bigger and better viewing context
 * @property deletePhoto callback invoked when a user has requested the deletion of a photo
 */
internal class ImageHolder(
        private val binding: CarouselPhotoItemBinding,
        private val openPhoto: (photo: Uri) -> Unit,
        deletePhoto: (photo: Uri) -> Unit
) : RecyclerView.ViewHolder(binding.getRoot()) {

    init {
        // The menu is rebuilt on each long press, so the delete entry follows whether the
        // container is enabled at that moment.
        binding.carouselImageView.setOnCreateContextMenuListener { menu, _, _ ->
            menu.add(R.string.view).setOnMenuItemClickListener {
                // The path is read from the view rather than captured, so a recycled holder acts
                // on its current photo; nothing happens when no path is set.
                binding.carouselImageView.imagePath?.let(openPhoto)
                true
            }
            if (binding.carouselItemContainer.isEnabled) {
                menu.add(R.string.delete).setOnMenuItemClickListener {
                    // The container may be disabled after the menu opened, so the check is
                    // repeated on click and the user is told instead.
                    if (!binding.carouselItemContainer.isEnabled) {
                        Log.alertError(binding.carouselItemContainer.context, R.string.msgDeleteProhibited)
                    } else {
                        binding.carouselImageView.imagePath?.let(deletePhoto)
                    }
                    true
                }
            }
        }
    }

    /**
     * Updates the content of the view to the passed photo.
     */
    fun bind(uriPhoto: Uri) {
        with (binding) {
            carouselImageView.imagePath = uriPhoto
            // The listener is replaced on every bind so a click opens the photo now bound, not one
            // from an earlier position.
            carouselImageView.setOnClickListener { openPhoto(uriPhoto) }
        }
    }
}
