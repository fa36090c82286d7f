/*
 * Shows a horizontal gallery of photo previews for the paths in the "FilePaths" intent extra, and
 * opens a tapped photo in an external image viewer. On each resume the adapter is rebuilt from
 * only the paths that still exist on disk, so files deleted meanwhile drop out. Each item view
 * keeps its file path as its tag, and the click listener turns that path into a URI for an
 * ACTION_VIEW intent.
 */
package ru.quadato.app;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.photo.BitmapManager;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.quadato.R;

public class GalleryActivity extends DrariLixMaterialActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_52);
		
		Gallery gallery = (Gallery) findViewById(R.id.galleryPhotos);
		// The standard empty view appears when no path survives the existence check.
		gallery.setEmptyView(findViewById(android.R.id.empty));
		gallery.setOnItemClickListener(onImageClick);
		setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main)+" - Фотографии");
	}
	
	@Override
	protected void onResume() {
		Gallery gallery = (Gallery) findViewById(R.id.galleryPhotos);
		String[] filePaths = getIntent().getStringArrayExtra("FilePaths");
		// A missing extra is logged as a failed assertion, but the code still continues to an
		// empty gallery.
		Log.assertTrue(filePaths != null, "FilePaths is null");

		ArrayList<String> fileNames = new ArrayList<String>();
		
		if (filePaths != null) {
			for (int i=0; i<filePaths.length; i++)
				if (new File(filePaths[i]).exists()) {
					fileNames.add(filePaths[i]);
				}
		}
		
		
		gallery.setAdapter(new ImageAdapter(fileNames.toArray(new String[0])));
		
		
		super.onResume();
	}

	AdapterView.OnItemClickListener onImageClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Запустить просмотр изображения
			Uri uri = FileUtils.getFileUri(GalleryActivity.this, new File((String) v.getTag()));
			// Nothing happens when FileUtils cannot produce a URI for the file.
			if (uri != null) {
				Intent intent = new Intent();
	            intent.setAction(android.content.Intent.ACTION_VIEW);
	            intent.setDataAndType(uri, "image/*");
	            startActivity(intent);
			}
		}
	};
	
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		int width, height;
		
		String[] fileNames;

		public ImageAdapter(String[] fileNames) {
			this.fileNames = fileNames;

			Display display = 
					((WindowManager)getSystemService("window"))
					.getDefaultDisplay();
			
			// Item size comes from the shorter screen side. On a 480x800 display size is 480, so
			// items are 240 wide and 180 high.
			int size = Math.min(display.getWidth(), display.getHeight());
			width = size / 2;
			height = size * 3 / 8;
			
			
			TypedArray a = obtainStyledAttributes(ru.drarilix.resources.R.styleable.GalleryPhotos);
			// The background comes from the theme's galleryItemBackground attribute, or 0 (no
			// background) when the theme lacks it. The TypedArray is recycled once read.
			mGalleryItemBackground = a.getResourceId(
					ru.drarilix.resources.R.styleable.GalleryPhotos_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() {
			if (fileNames == null) return 0;
			return fileNames.length;
		}

		public Object getItem(int position) {
			if (fileNames == null) return null;
			if (position >= fileNames.length) return null;
			if (position < 0) return null;
			return fileNames[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A null array, or a position outside it, yields null instead of a view.
			if (fileNames == null) return null;
			if (position >= fileNames.length) return null;
			if (position < 0) return null;

				// convertView is ignored, so each call builds a new ImageView and decodes a new
				// preview at item size. A failed decode falls back to the system camera icon.
				ImageView imageView = new ImageView(GalleryActivity.this);
				Bitmap bitmap = BitmapManager.Companion.createPreviewFromImage(fileNames[position], width, height);
				if (bitmap == null)
					imageView.setImageResource(android.R.drawable.ic_menu_camera);
				else
					imageView.setImageBitmap(bitmap);

			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
			imageView.setPadding(10, 10, 10, 10);
			// The tag carries the path that onImageClick reads.
			imageView.setTag(fileNames[position]);
			
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}
}
