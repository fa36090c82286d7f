/*
 * Wraps the legacy android.hardware.Camera API. It opens and keeps a camera, turns pinch gestures
 * on a view into zoom steps on that camera, and builds Parameters for picture size, flash, zoom
 * and preview, which startPreview then applies. The zoom listener uses only the camera kept by
 * openCamera, so openCamera must run before pinches have any effect. zoomIndex holds the last step
 * chosen by a pinch.
 */
package ru.drarilix.multiversion.photo;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

import ru.drarilix.common.Log;

class api9
{
	/**
	 * Set only by openCamera. The zoom listener reads this field, not the camera passed to
	 * setCameraParameters or startPreview.
	 */
	private Camera camera;

	public Camera openCamera(int id) {
		camera = Camera.open(id);
		return camera;
	}

	int zoomIndex=0;

	/**
	 * Every touch goes to the scale detector and is consumed. A finished gesture counts as a click
	 * only if no second finger appeared during it, and touches are ignored while a photo is being
	 * taken.
	 */
	public void detectZoom(Activity activity, View v) {
		ScaleGestureDetector zoomDetector = new ScaleGestureDetector(activity, onZoom);
		v.setOnTouchListener(new View.OnTouchListener() {

			boolean multiTouchDetected = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(CameraActivity.takingPhoto)
					return false;
				zoomDetector.onTouchEvent(event);
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if(!multiTouchDetected)
							v.performClick();
						multiTouchDetected = false;
						break;
					case MotionEvent.ACTION_DOWN:
						// A second finger arrives as a pointer-down action, which is not matched
						// here, so a pinch is usually noticed on ACTION_MOVE.
						multiTouchDetected |= event.getPointerCount()>1;
						break;
					case MotionEvent.ACTION_MOVE:
						multiTouchDetected |= event.getPointerCount()>1;
						break;
					case MotionEvent.ACTION_CANCEL:
						multiTouchDetected = false;
						break;
				}

				return true;
			}
		});
	}
	/**
	 * curScale multiplies the pinch factors and is clamped to [1, maxScale]. With ratios 100, 150,
	 * 200 … 400, maxScale is 4.0, and a scale of 1.6 picks the first ratio of at least 160, which
	 * is 200 at index 2.
	 */
	private final ScaleGestureDetector.OnScaleGestureListener onZoom = new ScaleGestureDetector.OnScaleGestureListener() {
		double curScale = 1;
		double maxScale = 1;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			curScale *= detector.getScaleFactor();
			if(curScale>maxScale)
				curScale=maxScale;
			if(curScale<1)
				curScale=1;

			zoomIndex = getZoomIndex(curScale);
			Camera.Parameters parameters = camera.getParameters();
			parameters.setZoom(zoomIndex);
			camera.setParameters(parameters);
			return true;
		}

		/* zoomRatios are ascending, so we search the lowest index for given zoom
		 */
		int getZoomIndex(double zoom) {
			List<Integer> zooms = camera.getParameters().getZoomRatios();
			for(int i=0;i< zooms.size();i++) {
				if((double)zooms.get(i)>= (zoom*100))
					return i;
			}
			// zoom is clamped to the max ratio, so fall back to the last index
			return zooms.size()-1;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning false here stops onScale calls for this gesture, so onScale can use camera
			// and zoom without checking them again.
			if(camera==null)
				return false;
			Camera.Parameters parameters = camera.getParameters();
			if(!parameters.isZoomSupported())
				return false;
			maxScale = (parameters.getZoomRatios().get(parameters.getMaxZoom()))/100.0;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	};


	/**
	 * Builds parameters without applying them. A non-positive size asks CameraSettingsKt for a
	 * picture size index, and an index of -1 keeps the camera's size. Flash is set only for a
	 * non-empty mode and when the camera reports a flash mode.
	 */
	public Camera.Parameters setCameraParameters(Activity activity, Camera camera, SurfaceView camPreview, int imageWidth, int imageHeight, String strFlashMode, int zoom) {
	
		if (camera == null)
			return null;

		Camera.Parameters parameters = camera.getParameters();

		// Pick a supported picture size if none is set
		if(imageWidth<=0 || imageHeight<=0)
		{
			AtomicInteger indexPreview = new AtomicInteger(-1);
			AtomicInteger indexPic = new AtomicInteger(-1);
			CameraSettingsKt.getResolutions(camera, indexPreview, indexPic);
			if(indexPic.get()>=0) {
				Camera.Size size = parameters.getSupportedPictureSizes().get(indexPic.get());
				imageWidth = size.width;
				imageHeight = size.height;
			}
		}
		if (imageHeight > 0 && imageWidth > 0)
		{
			parameters.setPictureSize(imageWidth,imageHeight);
		}

		if (strFlashMode.length() > 0 && parameters.getFlashMode()!=null)
			parameters.setFlashMode(strFlashMode);

		if (parameters.isZoomSupported()) {
			parameters.setZoom(zoom);
		}

		Pair<Integer,Integer> fpsRange = CameraActivityK.Companion.getCameraPreviewFpsRange(parameters);
		if(fpsRange!=null)
			parameters.setPreviewFpsRange(fpsRange.getFirst(), fpsRange.getSecond());

		Pair<Integer,Integer> sizePreview = CameraActivityK.Companion.getCameraPreviewSize(activity, parameters);
		if(sizePreview!=null)
			parameters.setPreviewSize(sizePreview.getFirst(),sizePreview.getSecond());

		return parameters;
	}

	/**
	 * If applying the parameters fails, the error is logged and the preview starts with the
	 * camera's previous parameters.
	 */
	public void startPreview(Camera camera, Camera.Parameters parameters)
	{
		try {
			camera.setParameters(parameters);

		}
		catch (Exception e) {
			Log.logError(e);
		}

		camera.startPreview();
	}
}
