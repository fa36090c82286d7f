/*
 * Picks a camera picture size close to 1024 by 768, writes the parameters back and starts the
 * preview. Sizes come from the camera's supported list. When that list is null or empty, the
 * parameters are written back unchanged before the preview starts. A null camera returns before
 * anything is read or started.
 */
package ru.quadato.app;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

class PreviewSurfaceUpdaterEclair {
	public static void updatePreviewSurface(Camera camera, SurfaceView preview, int SensorRotation, int rotation) {
		if (camera == null) return;
		Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if ((sizes != null) && (sizes.size() > 0)) {
                // Both passes compare with <=, so among equal candidates the last one in list
                // order wins.
                int bestIndex = -1;
                int bestWidth = Integer.MAX_VALUE;
                int bestHeight = Integer.MAX_VALUE;

                // Smallest width not below 1024, then smallest height not below 768 for that width
                for(int i=0;i<sizes.size();i++){
                        Camera.Size size = sizes.get(i);
                        if (size.width >= 1024)
                                if (size.width <= bestWidth){
                                        bestIndex = i;
                                        bestWidth = size.width;
                                }
                }
                // Example: for 640x480, 1280x720, 1280x960 and 2048x1536, the first pass gives
                // width 1280 and this pass picks 1280x960, because 720 is below 768. If no entry
                // of that width reaches 768, bestIndex keeps the first pass's choice.
                for(int i=0;i<sizes.size();i++){
                        Camera.Size size = sizes.get(i);
                        // If no width reached 1024, bestWidth stays MAX_VALUE and this pass matches
                        // nothing, leaving bestIndex at -1.
                        if (size.width == bestWidth)
                                if (size.height >= 768)
                                        if (size.height <= bestHeight){
                                                bestIndex = i;
                                                bestHeight = size.height;
                                        }
                }
                // Otherwise take the largest available size
                if (bestIndex == -1){
                	// Starting from -1 with >= comparisons, the first entry always qualifies and
                	// ties go to the later index. The widest entry wins, then the tallest entry at
                	// that width.
                	bestWidth = -1;
                	bestHeight = -1;
                        for(int i=0;i<sizes.size();i++){
                                Camera.Size size = sizes.get(i);
                                if (size.width >= bestWidth) {
                                        bestWidth = size.width;
                                        bestIndex = i;
                                }
                        }
                        for(int i=0;i<sizes.size();i++){
                                Camera.Size size = sizes.get(i);
                                if (size.width == bestWidth)
                                        if (size.height >= bestHeight){
                                                bestIndex = i;
                                                bestHeight = size.height;
                                        }
                        }
                }
                // With a non-empty list the fallback always sets bestIndex, so a size is applied whenever
                // sizes are reported.
                if (bestIndex != -1) params.setPictureSize(sizes.get(bestIndex).width, sizes.get(bestIndex).height);
        }
        camera.setParameters(params);
        camera.startPreview();
	}
}
