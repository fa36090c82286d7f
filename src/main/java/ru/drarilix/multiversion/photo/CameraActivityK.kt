/*
 * Runs one camera preview on a SurfaceView and, depending on the start action, either captures a
 * single photo or scans preview frames for barcodes. The surface callbacks own the Camera: it is
 * opened and previewed in surfaceCreated and released in surfaceDestroyed, and all other code
 * reads the nullable camera field. In scan mode each frame passes through decode, which sends a
 * new barcode to the caller and pauses scanning until replyHandler gets an answer. In photo mode
 * the button calls takePicture, whose callback saves the file, optionally inserts a Photos row and
 * reports the path.
 */
package ru.drarilix.multiversion.photo

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ResultReceiver
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.drarilix.common.Log
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.utils.FileUtils
import ru.drarilix.resources.R

/**
 * The camera screen (old android.hardware.Camera API, through [api9]). Without an action it takes
 * one photo: the file goes below the database's photo folder by "FilePathPattern" (its
 * "<DATE_TIME>" replaced), is optionally registered in Photos ("SavePhotoToDatabase", "ObjectType",
 * "ObjectId"), and its path is sent to the "ResultReceiver" under "Photo". With the action
 * [ACTION_SCAN_BARCODES] it reads barcodes ("BarcodeTypes", zxing format ordinals), skipping
 * "BarcodesToSkip"; each one goes to the "BarcodeMessenger" (what 0, "Barcode"), which answers with
 * [BarcodeAction]s. The accepted barcodes are returned in "SCAN_RESULT".
 */
@Suppress("DEPRECATION")
abstract class CameraActivityK : AppCompatActivity(), SurfaceHolder.Callback {

    /**
     * Each value's ordinal is the Message.what the caller must answer with, so the order of the
     * entries must not change.
     */
    enum class BarcodeAction { MESSAGE, ADD, REMOVE, COMPLETED }

    private val api = api9()
    private var camera: Camera? = null
    private lateinit var surface: SurfaceView
    private var scanMode = false
    private var messenger: Messenger? = null
    /**
     * These are barcodes the caller already has; they are neither reported nor returned.
     */
    private val skip = HashSet<String>()
    /**
     * These are the barcodes returned in SCAN_RESULT, kept in the order they were accepted.
     */
    private val accepted = ArrayList<String>()
    private val reader = MultiFormatReader()
    /**
     * A code that stays in view is not reported again in the following frames, but it can be
     * reported again once a different code has been read.
     */
    private var lastBarcode: String? = null
    /**
     * Set from sending a barcode until its answer arrives, so at most one barcode is waiting for
     * the caller at a time.
     */
    private var waitingAnswer = false

    private val replyHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // An unknown what is ignored, but it still clears waitingAnswer, so scanning resumes.
            when (BarcodeAction.entries.getOrNull(msg.what)) {
                BarcodeAction.MESSAGE -> msg.data.getString("Toast")?.let {
                    Toast.makeText(this@CameraActivityK, it, Toast.LENGTH_SHORT).show()
                }
                BarcodeAction.ADD -> msg.data.getString("Barcode")?.let { if (!accepted.contains(it)) accepted.add(it) }
                BarcodeAction.REMOVE -> msg.data.getString("Barcode")?.let { accepted.remove(it) }
                BarcodeAction.COMPLETED -> finishScan()
                null -> {}
            }
            // Every answer releases the wait, COMPLETED included.
            waitingAnswer = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode is fixed when the activity is created; any other action, or none, means photo
        // mode.
        scanMode = intent.action == ACTION_SCAN_BARCODES
        val root = FrameLayout(this)
        surface = SurfaceView(this)
        root.addView(surface)
        if (scanMode) {
            messenger = intent.getParcelableExtra("BarcodeMessenger")
            // Unknown format ordinals in BarcodeTypes are dropped by getOrNull.
            intent.getStringArrayExtra("BarcodesToSkip")?.let { skip.addAll(it) }
            val types = intent.getIntArrayExtra("BarcodeTypes")
            // Without types no hints are set, and the reader tries every format it supports.
            if (types != null && types.isNotEmpty()) {
                reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to types.toList().mapNotNull { BarcodeFormat.values().getOrNull(it) }))
            }
        } else {
            val button = Button(this)
            button.setText(R.string.takePhoto)
            button.setOnClickListener { takePhoto() }
            root.addView(button, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
        setContentView(root)
        // The camera is opened only once the surface exists, in surfaceCreated.
        surface.holder.addCallback(this)
        api.detectZoom(this, surface)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val cam = api.openCamera(0)
            camera = cam
            cam.setPreviewDisplay(holder)
            // When no parameters come back, the preview starts with the camera's current settings.
            val parameters = api.setCameraParameters(this, cam, surface, 0, 0, "", 0)
            if (parameters != null) api.startPreview(cam, parameters) else cam.startPreview()
            // The preview callback is set only in scan mode, so photo mode never decodes frames.
            if (scanMode) cam.setPreviewCallback { frame, c -> decode(frame, c) }
        } catch (e: Exception) {
            // Any failure here is shown to the user, and the screen stays open without a working
            // camera.
            Log.alertError(this, e)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The callback is removed before release, so no frame reaches decode after the camera is
        // released.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    private fun decode(frame: ByteArray?, cam: Camera) {
        // Frames that arrive while an answer is pending are dropped, not queued.
        if (frame == null || waitingAnswer) return
        val size = try { cam.parameters.previewSize } catch (e: Exception) { return }
        val text = try {
            // Only the luminance plane is used, over the full preview size. This relies on the
            // planar YUV preview format, NV21 by default, with the Y plane first.
            val source = PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false)
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            null
        } finally {
            // reset clears the reader's state after every frame, whether it decoded or not.
            reader.reset()
        }
        // Failed decodes, repeats of the last code and skipped codes stop here.
        if (text == null || text == lastBarcode || skip.contains(text)) return
        lastBarcode = text
        val m = messenger
        // Without a Messenger the first new barcode is accepted and the screen closes at once.
        if (m == null) {
            accepted.add(text)
            finishScan()
            return
        }
        waitingAnswer = true
        try {
            m.send(Message.obtain().apply {
                what = 0
                data.putString("Barcode", text)
                // replyTo lets the caller answer with a BarcodeAction ordinal in what.
                replyTo = Messenger(replyHandler)
            })
        } catch (e: Exception) {
            // If sending fails, the wait is released so later frames are decoded again.
            // lastBarcode stays set, so this code is not sent again until another code has been
            // read.
            waitingAnswer = false
            Log.logError(e)
        }
    }

    private fun finishScan() {
        // The result is RESULT_OK even when nothing was accepted, with an empty array.
        setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", accepted.toTypedArray()))
        finish()
    }

    override fun onBackPressed() {
        // In scan mode Back returns the accepted barcodes instead of cancelling.
        if (scanMode) finishScan() else super.onBackPressed()
    }

    private fun takePhoto() {
        val cam = camera ?: return
        // The shared flag blocks a second capture while one is running. It is cleared in the
        // callback, or when takePicture throws.
        if (CameraActivity.takingPhoto) return
        CameraActivity.takingPhoto = true
        try {
            // takePicture stops the preview. Saving successfully calls finish, so the preview is
            // restarted only when saving failed and the screen stays open.
            cam.takePicture(null, null) { data, _ ->
                CameraActivity.takingPhoto = false
                savePhoto(data)
                if (!isFinishing) {
                    try {
                        camera?.startPreview()
                    } catch (e: Exception) {
                        Log.alertError(this, e)
                    }
                }
            }
        } catch (e: Exception) {
            CameraActivity.takingPhoto = false
            Log.alertError(this, e)
        }
    }

    private fun savePhoto(data: ByteArray) {
        try {
            // Without a current database nothing is saved and the screen stays open.
            val dbParams = Globals.CurrentDatabase ?: return
            val pattern = intent.getStringExtra("FilePathPattern") ?: "<DATE_TIME>.jpg"
            // With the pattern "C1/<DATE_TIME>.jpg" the path becomes "C1/" plus the current time
            // as ddMMyyyy_HHmmss plus ".jpg". This splits into dir "C1" and a name that is unique
            // to the second.
            val path = pattern.replace("<DATE_TIME>", SimpleDateFormat("ddMMyyyy_HHmmss", Locale.US).format(Date()))
            val root = dbParams.getPhotoDirUri(this)
            // A path without '/' gives an empty dir, so the file goes straight into the root
            // folder and no subfolders are created.
            val dir = path.substringBeforeLast('/', "")
            val name = path.substringAfterLast('/')
            if (dir.isNotEmpty()) FileUtils.createSubdirs(this, root, dir)
            val dirUri = FileUtils.appendPath(root, dir)
            // Plain file paths are written directly; any other scheme goes through a DocumentFile
            // and the content resolver.
            if (dirUri.scheme == null || dirUri.scheme == "file") {
                File(dirUri.path!!, name).writeBytes(data)
            } else {
                // A folder that cannot be opened, or a refused create, ends in the error dialog
                // below.
                val file = FileUtils.getDirDocumentFile(this, dirUri)?.createFile("image/jpeg", name)
                    ?: throw IllegalStateException(dirUri.toString())
                contentResolver.openOutputStream(file.uri)!!.use { it.write(data) }
            }
            // Registration is on by default. The relative path serves as both ID and Path, Sent=0
            // marks the row as unsent, ObjectType defaults to 0, and ObjectId may be null.
            if (intent.getBooleanExtra("SavePhotoToDatabase", true)) {
                dbParams.Database.execSQL(
                    "INSERT INTO Photos(ID, ObjectId, ObjectType, Path, Sent) VALUES (?,?,?,?,0)",
                    arrayOf<Any?>(path, intent.getStringExtra("ObjectId"), intent.getIntExtra("ObjectType", 0), path)
                )
            }
            // The caller gets the path twice: at once through the optional ResultReceiver, and as
            // the activity result.
            intent.getParcelableExtra<ResultReceiver>("ResultReceiver")
                ?.send(Activity.RESULT_OK, Bundle().apply { putString("Photo", path) })
            setResult(Activity.RESULT_OK, Intent().putExtra("Photo", path))
            finish()
        } catch (e: Exception) {
            // Any failure keeps the screen open with an error, so another shot can be taken.
            Log.alertError(this, e)
        }
    }

    companion object {
        const val ACTION_SCAN_BARCODES = "ru.drarilix.CameraActivity.SCAN_BARCODES"

        /** A preview frame-rate range supported by the camera, the widest reaching the highest rate. */
        fun getCameraPreviewFpsRange(parameters: Camera.Parameters): Pair<Int, Int>? =
            parameters.supportedPreviewFpsRange
                ?.maxWithOrNull(compareBy<IntArray>({ it[1] }, { it[1] - it[0] }))
                ?.let { it[0] to it[1] }

        /** The largest supported preview size not larger than the screen. */
        fun getCameraPreviewSize(activity: Activity, parameters: Camera.Parameters): Pair<Int, Int>? {
            val dm = activity.resources.displayMetrics
            // Sizes are compared by their longer side only, so orientation does not matter. On a
            // 1080x2340 screen a 1920x1080 size fits and 2560x1440 does not.
            val maxSide = maxOf(dm.widthPixels, dm.heightPixels)
            val sizes = parameters.supportedPreviewSizes ?: return null
            // The fitting size with the most pixels wins. When none fits, the smallest size is
            // used. The result is null only when the camera lists no sizes.
            val size = sizes.filter { maxOf(it.width, it.height) <= maxSide }.maxByOrNull { it.width * it.height }
                ?: sizes.minByOrNull { it.width * it.height } ?: return null
            return size.width to size.height
        }
    }
}
