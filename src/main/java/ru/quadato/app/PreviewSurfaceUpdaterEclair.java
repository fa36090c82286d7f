package ru.quadato.app;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

class PreviewSurfaceUpdaterEclair {
	/**
	 * Picks a picture size of at least 1024x768 closest to that, else the largest size, then
	 * applies parameters and starts the preview; the rotation arguments are not used.
	 */
	public static void updatePreviewSurface(Camera camera, SurfaceView preview, int SensorRotation, int rotation) {
		if (camera == null) return;
		Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if ((sizes != null) && (sizes.size() > 0)) {
                int s1 = -1;
                int s2 = Integer.MAX_VALUE;
                int s3 = Integer.MAX_VALUE;

                // Smallest width not below 1024, then smallest height not below 768 for that width
                for(int i=0;i<sizes.size();i++){
                        Camera.Size size = sizes.get(i);
                        // Uses <= so among equal widths the later index wins; the second pass then
                        // refines by height.
                        if (size.width >= 1024)
                                if (size.width <= s2){
                                        s1 = i;
                                        s2 = size.width;
                                }
                }
                for(int i=0;i<sizes.size();i++){
                        Camera.Size size = sizes.get(i);
                        // If no width reached 1024, s2 stays MAX_VALUE and this pass matches
                        // nothing, leaving s1 at -1.
                        if (size.width == s2)
                                if (size.height >= 768)
                                        if (size.height <= s3){
                                                s1 = i;
                                                s3 = size.height;
                                        }
                }
                // Otherwise take the largest available size
                if (s1 == -1){
                	s2 = -1;
                	s3 = -1;
                        for(int i=0;i<sizes.size();i++){
                                Camera.Size size = sizes.get(i);
                                if (size.width >= s2) {
                                        s2 = size.width;
                                        s1 = i;
                                }
                        }
                        for(int i=0;i<sizes.size();i++){
                                Camera.Size size = sizes.get(i);
                                if (size.width == s2)
                                        if (size.height >= s3){
                                                s1 = i;
                                                s3 = size.height;
                                        }
                        }
                }
                // With a non-empty list the fallback always sets s1, so a size is applied whenever
                // sizes are reported.
                if (s1 != -1) params.setPictureSize(sizes.get(s1).width, sizes.get(s1).height);
        }
        camera.setParameters(params);
        camera.startPreview();
	}
}
