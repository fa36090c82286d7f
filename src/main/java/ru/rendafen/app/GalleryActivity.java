/*
 * Shows the image files listed in the starting Intent as a horizontal gallery of scaled previews,
 * and opens a tapped image in an external viewer. onCreate wires up the layout, the empty view and
 * the click listener. onResume rebuilds ImageAdapter from the "FilePaths" extra each time the
 * activity comes back to the foreground. ImageAdapter tags each preview view with its file path,
 * and the click listener reads that tag to build a Uri for an ACTION_VIEW intent.
 */
package ru.rendafen.app;

import android.content.Context;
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
import ru.drarilix.common.MessageException;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.photo.BitmapManager;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.rendafen.R;

public class GalleryActivity extends DrariLixMaterialActivity {

    public GalleryActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_53);
        Gallery gallery = (Gallery) findViewById(R.id.galleryPhotos);
        // When the adapter has no items, the gallery hides itself and shows the android.R.id.empty
        // view instead.
        gallery.setEmptyView(findViewById(android.R.id.empty));
        gallery.setOnItemClickListener(onImageClick);
        setTitle(getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - Фотографии");
    }

    @Override
    protected void onResume() {
        Gallery gallery = (Gallery) findViewById(R.id.galleryPhotos);
        String[] FilePaths = getIntent().getStringArrayExtra("FilePaths");
        Log.assertTrue(FilePaths != null, "FilePaths is null");
        ArrayList<String> aFilePaths = new ArrayList<String>();
        // Paths whose file no longer exists are dropped, so images deleted while the activity was
        // paused disappear on resume; a null array gives an empty gallery.
        if (FilePaths != null) {
            for (int i = 0; i < FilePaths.length; ++i)
                if (new File(FilePaths[i]).exists())
                    aFilePaths.add(FilePaths[i]);
        }
        // A new adapter is set on each resume, so previews are decoded again for the current file
        // list.
        gallery.setAdapter(new ImageAdapter(aFilePaths.toArray(new String[0])));
        super.onResume();
    }

    AdapterView.OnItemClickListener onImageClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the file path that ImageAdapter.getView stored on this view.
            File file = new File((String) view.getTag());
            Uri fileUri;
            try {
                fileUri = FileUtils.getFileUri(GalleryActivity.this, file);
            } catch (MessageException e) {
                // If no Uri can be built, the tap is ignored.
                fileUri = null;
            }
            if (fileUri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "image/*");
                startActivity(intent);
            }
        }
    };

    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(String[] FilePaths) {
            fileNames = FilePaths;

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Preview cells are sized from the shorter screen side: on a 720x1280 display min is
            // 720, which gives cells of 360x270 px.
            int min = Math.min(display.getWidth(), display.getHeight());
            width = min / 2;
            height = min * 3 / 8;

            TypedArray a = obtainStyledAttributes(ru.drarilix.resources.R.styleable.GalleryPhotos);
            // The background comes from the theme's galleryItemBackground attribute, or 0 if the
            // theme does not set it; the TypedArray is recycled right after reading.
            mGalleryItemBackground = a.getResourceId(ru.drarilix.resources.R.styleable.GalleryPhotos_android_galleryItemBackground, 0);
            a.recycle();
        }

        public int getCount() {
            if (fileNames == null)
                return 0;
            return fileNames.length;
        }

        public Object getItem(int position) {
            // A null array, or a position outside 0..length-1, yields null instead of throwing.
            if (fileNames == null)
                return null;
            if (position >= fileNames.length)
                return null;
            if (position < 0)
                return null;
            return fileNames[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (fileNames == null)
                return null;
            if (position >= fileNames.length)
                return null;
            if (position < 0)
                return null;
            ImageView i = new ImageView(GalleryActivity.this);

            // The preview is decoded on every call; when it comes back null, the stock camera icon
            // stands in.
            Bitmap bitmap = BitmapManager.Companion.createPreviewFromImage(fileNames[position], width, height);
            if (bitmap == null) {
                i.setImageResource(android.R.drawable.ic_menu_camera);
            } else {
                i.setImageBitmap(bitmap);
            }

            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            i.setLayoutParams(new Gallery.LayoutParams(width, height));
            i.setPadding(10, 10, 10, 10);
            i.setTag(fileNames[position]);
            i.setBackgroundResource(mGalleryItemBackground);

            return i;
        }

        String[] fileNames;
        int width;
        int height;
        int mGalleryItemBackground;
    }
}
