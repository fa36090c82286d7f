/*
 * Shows a horizontal photo carousel for a PhotoOwner, lets the user take new photos through
 * CameraActivity, marks existing photos as deleted, and writes these changes to the Photos table.
 * Every entry in the photos list is a PhotoInfo with a state. set reloads Old and Static entries
 * from storage but keeps New and Deleted ones. The camera ResultReceiver appends New entries,
 * deleteImage marks entries Deleted, and save applies both to the database and to the files.
 * saveState and restoreState carry paths and state ordinals through a Bundle, and deleteNewPhotos
 * discards captures that were never saved.
 */
package ru.drarilix.multiversion.photo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.Toast

import com.google.android.material.carousel.CarouselLayoutManager

import java.lang.reflect.Field

import ru.drarilix.common.Log
import ru.drarilix.common.MessageException
import ru.drarilix.common.widgets.DrariLixWidget
import ru.drarilix.common.widgets.OnBeforeSelectListener
import ru.drarilix.common.widgets.OnSelectedListener
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.PhotoOwner
import ru.drarilix.multiversion.PhotoOwner.PhotoInfo
import ru.drarilix.multiversion.PhotoOwner.PhotoState
import ru.drarilix.multiversion.databinding.CarouselPhotosBinding
import ru.drarilix.multiversion.documents.DrariLixContext
import ru.drarilix.multiversion.utils.FileUtils
import ru.drarilix.resources.R

class CarouselPhotosWidget : FrameLayout, DrariLixWidget {
    private lateinit var binding: CarouselPhotosBinding
    private var photoOwner: PhotoOwner? = null
    /**
     * The recycler height taken from the inflated layout. updatePhotos restores it whenever the
     * adapter has items, after it may have been set to 0.
     */
    private var heightOnInit = 0
    private lateinit var uriPhotoRoot: Uri
    /**
     * The single list behind the adapter, getPhotos, save and saveState. State changes mutate its
     * entries in place rather than replacing them.
     */
    private val photos = mutableListOf<PhotoInfo>()
    /**
     * Called with this widget after a photo is added or marked deleted.
     */
    private var imageListChangedListener: OnSelectedListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)
    { init(context) }

    override fun setOnBeforeSelectListener(listener: OnBeforeSelectListener) {
    }

    override fun setOnSelectedListener(listener: OnSelectedListener) {
        imageListChangedListener = listener
    }

    private fun init(context: Context) {
        // attachToRoot is true, so the inflated views become children of this FrameLayout. The
        // height read below comes from that layout.
        binding = CarouselPhotosBinding.inflate(LayoutInflater.from(context), this, true)
        binding.carouselRecyclerView.layoutManager = CarouselLayoutManager()
        heightOnInit = binding.carouselRecyclerView.layoutParams.height
        try {
            // If the photo folder can't be resolved, the error is only logged and uriPhotoRoot
            // stays uninitialized until photoRoot resolves it on first use.
            uriPhotoRoot = Globals.CurrentDatabase!!.getPhotoDirUri(this.context)
        } catch (e: Exception) {
            Log.logError(e)
        }
        binding.buttonTakePhoto.setOnClickListener {
            // Clicks do nothing while the widget is disabled. setEnabled also hides the button in
            // that case.
            if (isEnabled) startCamera()
        }
    }

    /**
     * Resolves the photo folder lazily when init could not, so it can throw if there is no current
     * database.
     */
    private fun photoRoot(): Uri {
        if (!::uriPhotoRoot.isInitialized)
            uriPhotoRoot = Globals.CurrentDatabase!!.getPhotoDirUri(this.context)
        return uriPhotoRoot
    }

    override fun Bind(obj: Any, f: Field) {
    }

    override fun Bind(getter: () -> Any, setter: (Any) -> Unit) {
    }

    override fun setError(e: String) {
    }

    override fun setHint(hint: String) {
    }

    override fun set(obj: Any?) {
        // A null or non-PhotoOwner argument makes this cast throw.
        this.photoOwner = obj as PhotoOwner

        // Drops only the entries loaded from storage, so unsaved captures and pending deletions
        // survive a reload. For example, [Old a, New b, Deleted c] becomes [New b, Deleted c]
        // before the retrieved photos are appended.
        val photosToDelete = photos.filter {it.state == PhotoState.Old || it.state == PhotoState.Static}
        photosToDelete.forEach { photos.remove(it) }

        // Without a database, the stale entries are removed but the adapter is not rebuilt.
        if (Globals.CurrentDatabase == null) return
        photos.addAll(PhotoOwner.Util.retrievePhotos(DrariLixContext(
            Globals.context, Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database),
            photoOwner!!, photoRoot()))
        updatePhotos()
    }

    private fun updatePhotos() {
        // Each call builds a new adapter over the same list and passes openImage and deleteImage
        // as its callbacks.
        val adapter = ImageAdapter(photos, ::openImage, ::deleteImage)
        binding.carouselRecyclerView.adapter = adapter
        // A height of 0 collapses the carousel when the adapter reports no items.
        binding.carouselRecyclerView.layoutParams.height =
            if (adapter.itemCount == 0) 0 else heightOnInit
    }

    override fun get(): Any? {
        return photoOwner
    }

    /**
     * Includes New entries that are not yet saved and leaves out any entry marked Deleted.
     */
    fun getPhotos(): Array<String> = this.photos.
        filter { it.state != PhotoState.Deleted }.
        map { it.path }.
        toTypedArray()

    fun save() {
        val idObject = PhotoOwner.Util.getOwnerId(photoOwner)
        // If there is no database, save returns quietly and every state is left unchanged.
        if (Globals.CurrentDatabase == null) return
        if (Globals.CurrentDatabase!!.Database == null) return
        val database = Globals.CurrentDatabase!!.Database
        val objectType = PhotoOwner.Util.getOwnerTable(
            DrariLixContext(
                Globals.context,
                Globals.CurrentDatabase!!,
                Globals.CurrentDatabase!!.Database), photoOwner).toString()
        for (photoInfo in photos) {
            when (photoInfo.state) {
                PhotoState.New -> {
                    // Deleting before inserting leaves a single row for the path even if save runs
                    // again for the same capture. The row gets an empty ID and Sent 0.
                    database.execSQL(
                        "DELETE FROM Photos WHERE ObjectId=? AND ObjectType=? AND Path=?",
                        arrayOf(idObject, objectType, photoInfo.path))
                    database.execSQL(
                        "INSERT INTO Photos(ID, ObjectId, ObjectType, Path, Sent) VALUES('',?,?,?,0)",
                        arrayOf(idObject, objectType, photoInfo.path))
                    // Once marked Old, the entry is skipped by later saves and dropped by the next
                    // set.
                    photoInfo.state = PhotoState.Old
                }
                PhotoState.Deleted -> {
                    // The entry stays in the list as Deleted, so each later save repeats this
                    // delete.
                    database.execSQL(
                        "DELETE FROM Photos WHERE ObjectId=? AND ObjectType=? AND Path=?",
                        arrayOf(idObject, objectType, photoInfo.path))
                    FileUtils.getSingleDocumentFile(context, photoInfo.uri)?.delete()
                }
                else -> {}
            }
        }
    }

    private fun alertCantDelete() {
        Toast.makeText(context, R.string.msgCantDeleteThisPhoto, Toast.LENGTH_LONG).show()
    }

    private fun deleteImage(uri: Uri) {
        // forEach is inline, so the return below leaves deleteImage itself. A Static match
        // therefore shows the toast and skips both the refresh and the listener.
        photos.forEach {
            if (it.uri == uri) {
                if (it.state == PhotoState.Static) {
                    alertCantDelete()
                    return
                } else {
                    it.state = PhotoState.Deleted
                }
            }
        }
        updatePhotos()
        imageListChangedListener?.onSelected(this)
    }

    private fun openImage(uri: Uri) {
        try {
            // The index is looked up in the list built by retrieveUris. If the tapped uri is not
            // in it, indexOf gives -1.
            val visiblePhotos = PhotoOwner.Util.retrieveUris(photos)
            val paths = visiblePhotos.map { it.toString() }.toTypedArray()
            val index = visiblePhotos.indexOf(uri)
            val intent = Intent()
            intent.setClass(Globals.context, PhotoActivity::class.java)
            intent.putExtra("ImageDescr", photoOwner!!.descrPhotoOwner)
            intent.putExtra("ImageRoot", photoRoot().toString())
            intent.putExtra("ImagePaths", paths)
            intent.putExtra("ImageIndex", index)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, including a null photoOwner, is shown to the user instead of thrown.
            Log.alertError(context, e)
        }
    }

    private fun getDescr(): String {
        var descr: String? = ""
        if (photoOwner != null) {
            // Owners whose id starts with "NC_" use the localized new-client label.
            if (photoOwner!!.idPhotoOwner.startsWith("NC_")) {
                descr = resources?.getString(R.string.newClient)
            } else {
                descr = photoOwner!!.descrPhotoOwner
                // Removes underscores and every character that is neither a word character nor
                // whitespace. For example, "Shop #1_A" becomes "Shop 1A".
                descr = descr?.replace("_|[^\\w\\s]".toRegex(), "")
            }
        }
        return descr ?: ""
    }

    private fun getDirectory(): String {
        val dir = if (photoOwner == null) "" else {
            if (photoOwner!!.idPhotoOwner.startsWith("NC_")) {
                // For "NC_" owners the folder is the Id of the NewClients table metadata. The !!
                // operators throw if that table is absent.
                Globals.CurrentDatabase!!.metadata!!.Tables["NewClients"]!!.Id.toString()
            }
            else photoOwner!!.directory ?: ""
        }
        return dir
    }

    private fun startCamera() {
        val drariLixContext = DrariLixContext(
            Globals.context, Globals.CurrentDatabase!!, Globals.CurrentDatabase!!.Database)
        val objectType = PhotoOwner.Util.getOwnerTable(drariLixContext, photoOwner)
        val intent = Intent()
        intent.setClass(Globals.context, CameraActivity::class.java)
        intent.putExtra("ObjectType", objectType)
        intent.putExtra("ObjectId", PhotoOwner.Util.getOwnerId(photoOwner))
        // The camera does not store the photo itself. The Photos row is written by save once the
        // entry is New.
        intent.putExtra("SavePhotoToDatabase", false)
        intent.putExtra("ResultReceiver", onPhotoTaken)
        val clientId = photoOwner!!.clientIdForLocationCheck
        if (clientId != null)
            intent.putExtra("ClientId", clientId) // Для проверки расстояния до точки
        // With directory "d", description "Shop 1A", id "5", table "T" and agent code "A", the
        // pattern is "d/Shop 1A_<DATE_TIME>_5_T_A.jpg". Only the first 10 characters of the
        // description are kept.
        intent.putExtra("FilePathPattern",
            getDirectory() + '/' + getDescr().take(10) +
                    "_<DATE_TIME>_" + PhotoOwner.Util.getOwnerId(photoOwner) +
                    '_' + PhotoOwner.Util.getOwnerTable(drariLixContext, photoOwner) +
                    '_' + Globals.CurrentDatabase!!.agentCode + ".jpg")
        context.startActivity(intent)
    }

    /**
     * Passed in the camera intent so the captured file path comes back to this widget.
     */
    private val onPhotoTaken: ResultReceiver = object : ResultReceiver(null) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            if (Globals.CurrentDatabase == null) return
            try {
                // A result without a "Photo" string is ignored. Otherwise a New entry is added,
                // with its uri built under the current photo folder.
                val path = resultData.getString("Photo") ?: return
                val photoDirUri = Globals.CurrentDatabase!!.getPhotoDirUri(context)
                photos.add(PhotoInfo(path, FileUtils.appendPath(photoDirUri, path), PhotoState.New))
            } catch (e: MessageException) {
                Log.logError(e)
                return
            }
            updatePhotos()
            imageListChangedListener?.onSelected(this@CarouselPhotosWidget)
        }
    }

    /**
     * Paths and states go into two parallel lists, with each state stored as its enum ordinal.
     * Reordering PhotoState changes how saved bundles are read back.
     */
    fun saveState(state: Bundle) {
        val photosList = ArrayList<String>()
        val statesList = ArrayList<Int>()
        for (photoInfo in this.photos) {
            val path = photoInfo.path
            val state = photoInfo.state
            photosList.add(path)
            statesList.add(state.ordinal)
        }
        state.putStringArrayList("Paths", photosList)
        state.putIntegerArrayList("States", statesList)
    }

    fun restoreState(state: Bundle) {
        // The list is cleared first, so a bundle with missing or unequal-length lists leaves the
        // widget with no photos.
        photos.clear()
        val paths = state.getStringArrayList("Paths")
        val states = state.getIntegerArrayList("States")
        if (paths != null && states != null && paths.size == states.size) {
            for (i in 0 until paths.size) {
                val path = paths[i]
                val uri = FileUtils.appendPath(photoRoot(), path)
                // An ordinal outside the PhotoState range throws here.
                val state = PhotoState.entries.toTypedArray()[states[i]]
                photos.add(PhotoInfo(path, uri, state))
            }
            // Only an adapter that already exists is refreshed, and a new one is not built here.
            val adapter = binding.carouselRecyclerView.adapter as? ImageAdapter
            adapter?.updateVisibles()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.buttonTakePhoto.visibility = if (enabled) VISIBLE else GONE
    }

    fun deleteNewPhotos() {
        // Each New photo's file and any row written for it are removed, but the entries stay in
        // the list as New. The first exception is logged and ends the loop.
        try {
            val idObject = PhotoOwner.Util.getOwnerId(photoOwner)
            val objectType = PhotoOwner.Util.getOwnerTable(
                DrariLixContext(
                    context, Globals.CurrentDatabase!!,
                    Globals.CurrentDatabase!!.Database),
                photoOwner).toString()
            for (photoInfo in photos) {
                if (photoInfo.state == PhotoState.New) {
                    FileUtils.getSingleDocumentFile(context, photoInfo.uri)?.delete()
                    Globals.CurrentDatabase!!.Database.execSQL(
                        "DELETE FROM Photos WHERE ObjectId=? AND ObjectType=? AND Path=?",
                        arrayOf(idObject, objectType, photoInfo.path))
                }
            }
        }
        catch (e: Exception) {
            Log.logError(e)
        }
    }
}
