package ru.drarilix.multiversion.photo

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.multiversion.PhotoOwner
import ru.drarilix.multiversion.databinding.CarouselPhotoItemBinding

/**
 * The adapter for a photo.
 *
 * @property photos list of photos of an entry
 * @property openPhoto callback invoked when a photo should be shown in a bigger and better viewing context
 * @property deletePhoto callback invoked when a user has requested the deletion of a photo
 */
internal class ImageAdapter(
        private val photos: Collection<PhotoOwner.PhotoInfo>,
        private val openPhoto: (photo: Uri) -> Unit,
        private val deletePhoto: (photo: Uri) -> Unit
) : RecyclerView.Adapter<ImageHolder>() {

    /** The photos currently shown, to be used in the [getItemCount] and [onBindViewHolder] methods  */
    private var visiblePhotos = arrayOf<Uri>()

    /**
     * The array must be filled before the first layout pass, because getItemCount reads it; until
     * then the list would show nothing.
     */
    init {
        updateVisibles()
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        // Create a new view, which defines the UI of the list item
        val itemBinding = CarouselPhotoItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The callbacks are handed to every holder, so a recycled holder keeps the same handlers
        // and only its photo changes on bind.
        return ImageHolder(itemBinding, openPhoto, deletePhoto)
    }

    /**
     * Refreshes the visible photo URIs from the collection of photos.
     */
    fun updateVisibles() {
        // Taking a snapshot means later changes to the photos collection show only after this is
        // called again, and the caller must then notify the adapter.
        visiblePhotos = PhotoOwner.Util.retrieveUris(photos).toTypedArray()
    }

    // Returns the number of visible photos as the dataset size
    override fun getItemCount(): Int = visiblePhotos.size

    // Replaces the content of a held holder item view with a new element of the dataset.
    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // The position is trusted to be below visiblePhotos.size, which holds while the snapshot
        // and the reported count stay in step.
        val uriPhoto = visiblePhotos[position]
        holder.bind(uriPhoto)
    }
}
