/*
 * Horizontal gallery of photo files attached to one database object, with a camera tile in front.
 * setObject records the object kind, object and client id. updatePhotos then makes the adapter
 * rescan that kind's folder and reports the resulting path list to the listener. Tapping the
 * camera tile starts CameraActivity with a file name pattern for the new picture, and tapping a
 * photo opens it in an external viewer; a long press offers viewing and, while the widget is
 * enabled, deletion. The adapter is built in init, before setObject can run, so its first scan
 * matches no kind and the list stays empty until updatePhotos is called.
 */
package ru.quadato.dbwidgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.DbObject;
import ru.drarilix.multiversion.photo.BitmapManager;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.drarilix.resources.R;
import ru.quadato.app.CameraActivity;
import ru.quadato.app.GoodsActivity;
import ru.quadato.dbobjects.Good;

public class PhotosWidget extends Gallery {

    public PhotosWidget(Context context) {
        super(context);
        init();
    }

    public PhotosWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotosWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Receives the full path list after every rescan made through updatePhotos, and again after a
     * deletion.
     */
    OnImageListChangedListener imageListChangedListener = null;

    public void setOnImageListChangedListener(OnImageListChangedListener listener) {
        this.imageListChangedListener = listener;
    }

    public interface OnImageListChangedListener {
        void onImageListChanged(String[] fileNames);
    }

    void init() {
        setAdapter(new ImageAdapter());
        setOnItemClickListener(onImageClick);
        // Moves the selection to the pressed tile so the context menu, which reads
        // getSelectedItem, acts on that photo. Returning false lets the long press go on to open
        // the menu.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                av.setSelection(position);
                return false;
            }
        });

        setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                MenuItem mi;
                Intent intent = new Intent();
                Gallery gallery = (Gallery) view;
                // The camera tile has no item, so it gets no menu.
                Object obj = gallery.getSelectedItem();
                if (obj == null)
                    return;
                mi = menu.add("Просмотр");
                // The same intent carrying the path is attached to both menu items, and each
                // handler reads the path back from it.
                intent.putExtra("FileName", obj.toString());
                mi.setIntent(intent);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        Intent intent = mi.getIntent();
                        if (intent == null)
                            return false;
                        String file_name = intent.getStringExtra("FileName");
                        openImage(file_name);
                        return true;
                    }
                });

                // Viewing stays available on a disabled widget. Deletion is offered only when the
                // widget is enabled and is checked again when chosen.
                if (!view.isEnabled())
                    return;

                mi = menu.add("Удалить");
                mi.setIntent(intent);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem mi) {
                        if (!isEnabled()) {
                            Log.alertError(getContext(), "Удаление запрещено");
                            return true;
                        }
                        Intent intent = mi.getIntent();
                        if (intent == null)
                            return false;
                        String file_name = intent.getStringExtra("FileName");
                        deleteImage(file_name);
                        return true;
                    }
                });
            }
        });
    }

    int objectType;
    DbObject object;
    String clientId;

    /**
     * Must be called before the camera tile is tapped, since the click handler dereferences object
     * and clientId. Call updatePhotos afterwards to list this object's photos. Kinds handled are 1
     * (clients), 35 and 36 (task reports) and 4 (goods).
     */
    public void setObject(int ObjectType, DbObject object, String ClientId) {
        this.objectType = ObjectType;
        this.object = object;
        this.clientId = ClientId;
    }

    AdapterView.OnItemClickListener onImageClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // getView tags only photo tiles, so a null tag marks the camera tile.
            if (v.getTag() == null) { // камера
                if (!isEnabled())
                    return;

                Intent intent = new Intent();
                intent.setClass(Globals.context, CameraActivity.class);
                intent.putExtra("ObjectType", objectType);
                intent.putExtra("ObjectId", object.Id);

                // An empty client id is left out of the intent.
                if (clientId.length() > 0)
                    intent.putExtra("ClientId", clientId);

                // Underscores and every character that is neither a \w word character nor
                // whitespace are stripped, so the description cannot contain the
                // underscore-delimited Id fragments the filters below look for. For example, "Shop
                // #1" becomes "Shop 1".
                String descr = object.Descr.replaceAll("_|[^\\w\\s]", ""); // удалим все кроме букв, цифр и пробелов

                // The literal <DATE_TIME> marker is passed on unchanged; this widget never
                // replaces it. A client with Id 42 named "Shop #1" gives "Клиенты/Shop
                // 1_<DATE_TIME>_42_" followed by the agent code and ".jpg".
                String filePathPattern = "";
                switch (objectType) {
                    case 1: // клиент
                        filePathPattern = "Клиенты/" + descr + "_<DATE_TIME>_" + object.Id + "_" + Globals.CurrentDatabase.getAgentCode() + ".jpg";
                        break;

                    case 35: // отчеты о выполнении
                    case 36:
                        filePathPattern = "Отчеты о выполнении/" + descr + "_<DATE_TIME>_" + object.Id + "_" + Globals.CurrentDatabase.getAgentCode() + ".jpg";
                        // Report photos go to the camera with ObjectType 1, replacing the value
                        // put above, while their pattern still points at the report folder.
                        intent.putExtra("ObjectType", 1);
                        break;

                    case 4: // товар
                        filePathPattern = "Товары/" + descr + "_<DATE_TIME>_" + object.Id + ".jpg";
                        break;
                }
                // Any other kind sends an empty pattern.
                intent.putExtra("FilePathPattern", filePathPattern);
                getContext().startActivity(intent);
            } else {
                openImage((String) v.getTag());
            }
        }
    };

    /**
     * Position 0 is the camera tile and position n shows fileNames[n - 1]. With two files the
     * count is 3.
     */
    public class ImageAdapter extends BaseAdapter {
        String[] fileNames;
        int width, height;

        int mGalleryItemBackground;

        public ImageAdapter() {
            updateFiles();

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Each tile is a third of the shorter screen side at 4:3. For example, a 720 by 1280
            // display gives 240 by 180.
            width = Math.min(display.getWidth(), display.getHeight()) / 3;
            height = width * 3 / 4;

            TypedArray a = getContext().obtainStyledAttributes(R.styleable.GalleryPhotos);
            mGalleryItemBackground = a.getResourceId(R.styleable.GalleryPhotos_android_galleryItemBackground, 0);
            a.recycle();
        }

        /**
         * Lists the folder for the current kind, keeping names that contain the object's Id and
         * skipping subdirectories. For goods, the matching catalog picture from ТоварыПросмотр is
         * added first.
         */
        void updateFiles() {
            ArrayList<String> files = new ArrayList<String>();

            try {
                String photoDir = Globals.CurrentDatabase.getPhotoDir(getContext());
                FilenameFilter fileNameFilter = null;

                String dir = "";
                switch (objectType) {
                    case 1: // клиент
                        fileNameFilter = new ClientPhotoFilter();
                        dir = photoDir + "/Клиенты";
                        break;
                    case 35: // отчеты о выполнении
                    case 36:
                        fileNameFilter = new TaskReportPhotoFilter();
                        dir = photoDir + "/Отчеты о выполнении";
                        break;
                    case 4: // товар
                        fileNameFilter = new GoodPhotoFilter();
                        dir = photoDir + "/Товары";

                        File thumbnailDir = new File(photoDir + "/ТоварыПросмотр");

                        String picture = ((Good) object).getPicture();
                        // The picture name's extension is dropped before the name is handed to the
                        // filter.
                        int pos = picture.lastIndexOf('.');
                        if (pos != -1)
                            picture = picture.substring(0, pos);
                        if (picture.length() > 0) {
                            File files2[] = thumbnailDir.listFiles(new GoodsActivity.PictureFileFilter(picture));
                            // Only the first matching thumbnail is added.
                            if (files2 != null && files2.length > 0)
                                files.add(files2[0].getPath());
                        }

                        break;
                }

                File directory = new File(dir);
                File[] files1 = directory.listFiles(fileNameFilter);
                for (File file : files1) {
                    if (file.isDirectory())
                        continue;
                    files.add(file.getPath());
                }
            } catch (Exception ex) {
            }
            fileNames = files.toArray(new String[]{});
        }

        /**
         * fileNames is assigned at the end of every scan, so the null branch covers only the time
         * before the first scan.
         */
        public int getCount() {
            return fileNames == null ? 1 : fileNames.length + 1;
        }

        public Object getItem(int position) {
            if (fileNames == null)
                return null;
            if (position > fileNames.length)
                return null;
            // Position 0 is the camera tile and yields no item.
            if (position <= 0)
                return null;
            return fileNames[position - 1];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (fileNames == null)
                return null;
            if (position > fileNames.length)
                return null;
            if (position < 0)
                return null;

            ImageView i;
            if (convertView == null)
                i = new ImageView(getContext());
            else
                i = (ImageView) convertView;
            if (position == 0) {
                i.setImageResource(android.R.drawable.ic_menu_camera);
            } else {
                // A preview is decoded at tile size on every getView call. A file that cannot be
                // decoded shows a search icon but still gets its path tag, so a tap still opens
                // it.
                Bitmap bitmap = BitmapManager.Companion.createPreviewFromImage(fileNames[position - 1], width, height);
                if (bitmap == null)
                    i.setImageResource(android.R.drawable.ic_menu_search);
                else {
                    i.setImageBitmap(bitmap);
                }
                i.setTag(fileNames[position - 1]);
            }
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            i.setLayoutParams(new Gallery.LayoutParams(width, height));
            i.setPadding(10, 10, 10, 10);
            i.setBackgroundResource(mGalleryItemBackground);

            return i;
        }

        /**
         * Rescans the disk before notifying, so every data change rereads the folder.
         */
        public void notifyDataSetChanged() {
            updateFiles();
            super.notifyDataSetChanged();
        }
    }

    void openImage(String file_name) {
        try {
            // When FileUtils returns no URI, nothing opens and no error is shown.
            Uri fileUri = FileUtils.getFileUri(Globals.context, new File(file_name));
            if(fileUri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "image/*");
                getContext().startActivity(intent);
            }
        } catch (Exception ex) {
            Log.alertError(getContext(), ex);
        }
    }

    void deleteImage(String file_name) {
        try {
            // Goods catalog thumbnails appear in the list but are never deleted here.
            if(file_name.contains("ТоварыПросмотр/"))
                return;
            new File(file_name).delete();
        } catch (Exception ex) {
            Log.alertError(getContext(), ex);
            return;
        }
        // updatePhotos rescans and notifies the listener, and the listener is then notified once
        // more below with the same list.
        updatePhotos();

        ImageAdapter adapter = (ImageAdapter) getAdapter();
        if (imageListChangedListener != null)
            imageListChangedListener.onImageListChanged(adapter.fileNames);

    }

    public void updatePhotos() {
        ImageAdapter adapter = (ImageAdapter) getAdapter();
        adapter.notifyDataSetChanged();

        adapter = (ImageAdapter) getAdapter();
        if (adapter != null && imageListChangedListener != null)
            imageListChangedListener.onImageListChanged(adapter.fileNames);
    }

    /**
     * Accepts a file whose name, cut at its last dot, equals the given picture name. Names without
     * a dot are rejected.
     */
    class PictureFileFilter implements FileFilter {
        String picture;

        public PictureFileFilter(String picture) {
            this.picture = picture;
        }

        public boolean accept(File pathname) {
            String name = pathname.getName();
            int pos = name.lastIndexOf('.');
            if (pos == -1)
                return false;
            String name1 = name.substring(0, pos);
            if (!name1.equals(picture))
                return false;
            return true;
        }
    }

    /**
     * Report and client photos match on "_Id_", the form their camera patterns place before the
     * agent code. For example, Id 42 matches "Shop 1_..._42_7.jpg".
     */
    class TaskReportPhotoFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            String id = "_" + object.Id + "_";
            if (!filename.contains(id))
                return false;
            return true;
        }
    }

    /**
     * Goods photos match on "_Id.", because their pattern ends with the Id right before ".jpg".
     */
    class GoodPhotoFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            String id = "_" + object.Id + ".";
            if (!filename.contains(id))
                return false;
            return true;
        }
    }

    class ClientPhotoFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            String id = "_" + object.Id + "_";
            if (!filename.contains(id))
                return false;
            return true;
        }
    }

}
