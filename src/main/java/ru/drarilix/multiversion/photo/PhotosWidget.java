/*
 * A Gallery that shows a camera tile followed by the photos of one owner, and lets the user add,
 * view and delete those photos. A shared list of PhotoInfo entries carries the state. set() fills
 * it from the database. The camera result adds New entries. Deleting marks entries Deleted. save()
 * writes those states to the Photos table and the file store. Each change swaps in a fresh
 * ImageAdapter built from that list, and saveState/restoreState carry the list across a Bundle.
 * The static move() renames an object's photo files and their rows when the object gets a new id
 * and type.
 */
package ru.drarilix.multiversion.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.DrariLixWidget;
import ru.drarilix.common.widgets.OnBeforeSelectListener;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.PhotoOwner;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.utils.FileUtils;
import ru.drarilix.resources.R;

public class PhotosWidget extends Gallery implements DrariLixWidget {

    /**
     * Each photo of the current owner with its state. set() removes only Static and Old entries
     * before reloading, so New and Deleted entries made since the last save() survive a reload.
     */
    private final ArrayList<PhotoOwner.PhotoInfo> photos = new ArrayList<PhotoOwner.PhotoInfo>();
    private PhotoOwner photoOwner;
    /**
     * Photo directory root. It stays null in edit mode, without a database, or when the lookup
     * throws. openImage and restoreState build URIs from it.
     */
    private Uri uriPhotoRoot;

    private void init()
    {


        ImageAdapter ia = new ImageAdapter();
        setAdapter(ia);

        // Расширим границы галереи таким образом, чтобы первое фото было смещено в центр
        if(ia.getCount()>0)
        {
            // The camera tile is built here only to read its left padding. A negative spacing of
            // that size makes neighbouring items overlap by their padding.
            View view = ia.getView(0,null,null);
            if(view!=null)
                setSpacing(-view.getPaddingLeft());
        }

        // In layout preview or without an open database, no click or menu listeners are attached,
        // so the gallery only displays.
        if(isInEditMode() ||Globals.CurrentDatabase == null)
            return;

        try
        {
            uriPhotoRoot = Globals.CurrentDatabase.getPhotoDirUri(getContext());
        }
        catch(Exception e)
        {
            Log.logError(e);
        }

        setOnItemClickListener(onImageClick);

        // Selecting the pressed item first lets the context menu listener below read it through
        // getSelectedItem. Returning false lets the long click go on to open the context menu.
        setOnItemLongClickListener((parent, view, position, id) -> {
            parent.setSelection(position);
            return false;
        });

        setOnCreateContextMenuListener((menuv,v,menuInfo) -> {

            Intent intent = new Intent();
            // For the camera tile getItem returns null, so no menu is built for it. For a photo
            // the item is its Uri, stored as a string in "FileName" and parsed back by the
            // handlers.
            Object item = ((Gallery)v).getSelectedItem();
            if( item == null)
                return;

            MenuItem itemOpen = menuv.add(R.string.view);
            intent.putExtra("FileName",item.toString());
            itemOpen.setIntent(intent);
            itemOpen.setOnMenuItemClickListener(mi -> {
                Intent menuItemIntent = mi.getIntent();
                if(menuItemIntent==null)
                    return false;
                Uri uri = Uri.parse(menuItemIntent.getStringExtra("FileName"));
                openImage(uri);
                return true;
            });

            // Delete is offered only if the view is enabled when the menu is created. The handler
            // checks again because the state can change before the item is clicked.
            if(v.isEnabled()) {
                MenuItem itemDelete = menuv.add(R.string.delete);
                itemDelete.setIntent(intent);
                itemDelete.setOnMenuItemClickListener(mi -> {

                    //on createContexcMenu setEnabled is not checked, so make it here
                    if(!PhotosWidget.this.isEnabled())
                    {
                        Log.alertError(getContext(),R.string.msgDeleteProhibited);
                        return true;
                    }

                    Intent menuItemIntent = mi.getIntent();
                    if(menuItemIntent==null)
                        return false;
                    deleteImage(menuItemIntent.getStringExtra("FileName"));

                    return true;
                });
            }
        });
    }

    /**
     * Launches CameraActivity for the current owner and needs photoOwner to be set, because its
     * methods are called directly. The file name pattern joins the folder, a short description, a
     * date-time placeholder, the owner id, the owner table and the agent code with underscores.
     */
    private void startCamera()
    {
        DrariLixContext context = new DrariLixContext(Globals.context, Globals.CurrentDatabase,Globals.CurrentDatabase.Database);

        Intent intent = new Intent();
        intent.setClass(Globals.context, CameraActivity.class);
        intent.putExtra("ObjectType", PhotoOwner.Util.getOwnerTable(context, photoOwner));
        intent.putExtra("ObjectId", PhotoOwner.Util.getOwnerId(photoOwner));
        intent.putExtra("SavePhotoToDatabase", false);
        intent.putExtra("ResultReceiver", onPhotoTaken);
        String clientIdForLocationCheck = photoOwner.getClientIdForLocationCheck();
        if(clientIdForLocationCheck!=null)
            intent.putExtra("ClientId", clientIdForLocationCheck);

        String descr = getDescr();
        // Keeps at most 10 characters: "Shop Alpha Market" becomes "Shop Alpha". Shorter
        // descriptions stay whole because of Math.min.
        descr = descr.substring(0,Math.min(10,descr.length()));

        // getDescr strips underscores, so the description stays a single underscore-separated
        // part. move() later replaces it at index 0.
        intent.putExtra("FilePathPattern", getDirectory()+"/"+descr+
                "_<DATE_TIME>_"+
                PhotoOwner.Util.getOwnerId(photoOwner)+
                "_"+ PhotoOwner.Util.getOwnerTable(context, photoOwner)+
                "_"+Globals.CurrentDatabase.getAgentCode()+".jpg");

        getContext().startActivity(intent);
        // result arrives in onPhotoTaken
    }

    /**
     * Hands PhotoActivity every visible photo path and the index of the tapped one. If the Uri is
     * not among the visible photos, nothing is started.
     */
    private void openImage(Uri uriImage)
    {
        Uri[] paths = ((ImageAdapter)getAdapter()).getVisibles();

        ArrayList<String> sPaths = new ArrayList<String>();
        for(Uri path1 : paths)
        {
            sPaths.add(path1.toString());
        }

        for(int i=0;i<paths.length;i++)
        {
            if(paths[i].equals(uriImage))
            {
                try {
                    Intent intent = new Intent();
                    intent.setClass(Globals.context, PhotoActivity.class);
                    intent.putExtra("ImageDescr",photoOwner.getDescrPhotoOwner());
                    intent.putExtra("ImageRoot",uriPhotoRoot.toString());
                    intent.putExtra("ImagePaths",sPaths.toArray(new String[0]));
                    intent.putExtra("ImageIndex",i);
                    getContext().startActivity(intent);
                }
                catch (Exception e)
                {
                    Log.alertError(getContext(),e);
                }
                return;
            }
        }
    }

    private void alertCantDelete()
    {
        Toast.makeText(getContext(),R.string.msgCantDeleteThisPhoto, Toast.LENGTH_LONG).show();
    }

    /**
     * Every entry whose path equals the given string is marked Deleted. Marking stops at the first
     * Static match, which only shows a toast and leaves the adapter and the listener untouched.
     */
    private void deleteImage(String path)
    {
        for (Iterator<PhotoOwner.PhotoInfo> iterator = photos.iterator(); iterator.hasNext(); ) {
            PhotoOwner.PhotoInfo info = iterator.next();
            if(!info.getPath().equals(path))
                continue;
            if(info.getState() == PhotoOwner.PhotoState.Static )
            {
                alertCantDelete();
                return;
            }

            // the photo is only marked; it is removed on save()
            info.setState(PhotoOwner.PhotoState.Deleted);
        }
        // A new adapter takes a fresh snapshot of the visible URIs in its constructor, so the
        // gallery reflects the changed states.
        setAdapter(new ImageAdapter());
        if(imageListChangedListener != null)
            imageListChangedListener.onSelected(this);
    }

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

    private OnSelectedListener imageListChangedListener;
    public void setOnSelectedListener(OnSelectedListener onSelectedListener)
    {
        imageListChangedListener = onSelectedListener;
    }

    /**
     * Both Bind overloads do nothing. The owner reaches this widget through set() and leaves
     * through get().
     */
    @Override
    public void Bind(Object bindThis, Field field) throws IllegalArgumentException, IllegalAccessException {

    }

    @Override
    public void Bind(Function0<?> getter, Function1<Object, Unit> setter) {

    }

    /**
     * Listeners that run before a selection are not supported, and calling this always throws.
     */
    @Override
    public void setOnBeforeSelectListener(OnBeforeSelectListener beforeSelectListener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Owners whose id starts with "NC_" store photos in a folder named after the Id of the
     * NewClients table. Other owners use their own directory, and without an owner the folder is
     * empty.
     */
    private String getDirectory()
    {
        if(photoOwner ==null)
            return "";
        if( photoOwner.getIdPhotoOwner().startsWith("NC_"))
        {
            return Integer.toString( Globals.CurrentDatabase.getMetadata().Tables.get("NewClients").Id);

        }
        return  photoOwner.getDirectory();
    }



    /**
     * Sent to CameraActivity in the intent. The "Photo" string of the result is appended to the
     * photo root and added as a New entry. A missing value means no photo and changes nothing. If
     * the root lookup fails, the error is logged and the gallery is not refreshed.
     */
    private final ResultReceiver onPhotoTaken = new ResultReceiver(null){
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
		        if(Globals.CurrentDatabase!=null)
                {
                    try
                    {
                        String sPhotoPath = resultData.getString("Photo");
                        if(sPhotoPath==null)
                            return;
                        Uri uri=  Globals.CurrentDatabase.getPhotoDirUri(getContext());
                        PhotoOwner.PhotoInfo info = new PhotoOwner.PhotoInfo(sPhotoPath, FileUtils.appendPath(uri,sPhotoPath),PhotoOwner.PhotoState.New);
                        photos.add(info);
                    }
                    catch(MessageException ex)
                    {
                        Log.logError(ex);
                        return;
                    }

                    setAdapter( new ImageAdapter());
                    if(imageListChangedListener!=null)
                        imageListChangedListener.onSelected(PhotosWidget.this);
                }
            }
    };

    /**
     * getView sets a tag only on photo items. A null tag therefore means the camera tile, which a
     * disabled widget ignores, while photos still open when the widget is disabled.
     */
    private final AdapterView.OnItemClickListener onImageClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();

            if((tag)==null)
            {
                if(!isEnabled())
                    return;
                startCamera();
            }
            else
            {
                openImage((Uri)view.getTag());
            }
        }
    };

    /**
     * Position 0 is always the camera tile, and position n shows visiblePhotos[n-1]. With 3 photos
     * getCount is 4, and position 2 shows visiblePhotos[1].
     */
    private class ImageAdapter extends BaseAdapter {

        private Uri[] visiblePhotos;

        public Uri[] getVisibles()
        {
            return visiblePhotos;
        }

        private void updateVisibles()
        {
            visiblePhotos = PhotoOwner.Util.retrieveUris(photos).toArray(new Uri[0]);
        }

        public ImageAdapter() {
            updateVisibles();
        }

        public int getCount() {
            if(visiblePhotos==null)
                return 1;
            return visiblePhotos.length+1;
        }

        /**
         * Returns null for the camera tile and for out-of-range positions. Callers such as the
         * context menu treat null as "no photo".
         */
        public Object getItem(int position) {
            if(visiblePhotos==null)
                return null;
            if(position>visiblePhotos.length)
                return null;
            if(position<=0)
                return null;
            return visiblePhotos[position-1];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the AsyncImageView itself rather than the inflated layout root, so a recycled
         * convertView can be cast straight back to it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if(visiblePhotos==null)
                return null;
            if(position>visiblePhotos.length)
                return null;
            if(position<0)
                return null;
            AsyncImageView itemImage;
            if(convertView==null) {
                LayoutInflater viewFactory = LayoutInflater.from(getContext());
                View v = viewFactory.inflate(ru.drarilix.multiversion.R.layout.item_photo_preview, parent, false);
                itemImage = v.findViewById(ru.drarilix.multiversion.R.id.item_photo_pre_image);
            }else {
                itemImage = (AsyncImageView)convertView;
            }
            if(position==0)
            {
                itemImage.setImageResource(android.R.drawable.ic_menu_camera);
            }
            else
            {
                itemImage.setImagePath(visiblePhotos[position-1]);
                itemImage.setTag(visiblePhotos[position-1]);
            }
            return itemImage;
        }

        /**
         * The superclass notifies observers before the array is refreshed. For that reason
         * restoreState calls updateVisibles itself before this.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            updateVisibles();
        }
    }

    /**
     * Replaces the owner and reloads its stored photos from the database using uriPhotoRoot.
     * Pending New and Deleted entries are kept. Without a database only those pending entries
     * remain, and the adapter is not rebuilt.
     */
    @Override
    public void set(Object arg) {
        photoOwner =(PhotoOwner) arg;

        ArrayList<PhotoOwner.PhotoInfo> toRemove = new ArrayList<PhotoOwner.PhotoInfo>();
        for (PhotoOwner.PhotoInfo info : photos) {
            if(info.getState() == PhotoOwner.PhotoState.Static)
                toRemove.add(info);
            else if(info.getState() == PhotoOwner.PhotoState.Old)
                toRemove.add(info);
        }
        for (PhotoOwner.PhotoInfo info : toRemove) {
            photos.remove(info);
        }

        if(Globals.CurrentDatabase==null)
            return;

        DrariLixContext context = new DrariLixContext(Globals.context,Globals.CurrentDatabase,Globals.CurrentDatabase.Database);
        photos.addAll( PhotoOwner.Util.retrievePhotos(context, photoOwner,uriPhotoRoot));
        setAdapter(new ImageAdapter());
    }



    /**
     * The regex removes underscores and every character that is neither a word character nor
     * whitespace. For example, "Shop_No.5 (A)" becomes "ShopNo5 A".
     */
    private String getDescr()
    {
        if(photoOwner==null)
            return "";
        if( photoOwner.getIdPhotoOwner().startsWith("NC_"))
        {
            return getResources().getString(R.string.newClient);
        }
        return photoOwner.getDescrPhotoOwner().replaceAll("_|[^\\w\\s]","");
    }

    /**
     * Needs an open database and an owner. New entries are recorded and become Old, so a second
     * save does not insert them again. Deleted entries lose their row and their file. Static and
     * Old entries are left alone.
     */
    public void save()
    {

        String strObjectId = PhotoOwner.Util.getOwnerId(photoOwner);
        DrariLixContext context = new DrariLixContext(Globals.context,Globals.CurrentDatabase,Globals.CurrentDatabase.Database);
        String strObjectType = Integer.toString(PhotoOwner.Util.getOwnerTable(context, photoOwner));


        for (PhotoOwner.PhotoInfo info: photos) {

            switch(info.getState())
            {
                case New :
                    // Removing any row with the same object, type and path first keeps the insert
                    // from creating a duplicate when the path was already recorded.
                    Globals.CurrentDatabase.Database.execSQL("DELETE FROM Photos WHERE ObjectId=? AND ObjectType=? AND Path=?"
                                ,new Object[] {strObjectId,strObjectType,info.getPath()});
                    Globals.CurrentDatabase.Database.execSQL("INSERT INTO Photos(ID, ObjectId, ObjectType, Path, Sent) " +
                                    "VALUES('',?,?,?,0)"
                            ,new Object[] {strObjectId,strObjectType,info.getPath()});
                    info.setState(PhotoOwner.PhotoState.Old);
                    break;
                case Deleted :
                    Globals.CurrentDatabase.Database.execSQL("DELETE FROM Photos WHERE ObjectId=? AND ObjectType=? AND Path=?"
                            ,new Object[] {strObjectId,strObjectType,info.getPath()});
                    // The file is resolved from the entry's full Uri, which was built from the
                    // photo root when the entry was created.
                    DocumentFile file = FileUtils.getSingleDocumentFile(getContext(), info.getUri());
                    file.delete();
                    Log.logUserAction("Удалено фото "+file.getName());
                    break;
            }
        }
    }

    // Moves the photos of an object to a new id and type: renames the files and updates their Photos records
    public static void move(Context context, String descr, int newType, String newId, int oldType, String oldId) throws MessageException {

        // Each stored name is split on "_". Index 0 is the description, index 3 the id and index 4
        // the type. Example: "Shop_D_T_NC_15_42_A.jpg" with descr "Cafe", newId "77" and newType 9
        // drops "NC" and becomes "Cafe_D_T_77_9_A.jpg" in folder "9".
        Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT Path FROM Photos WHERE ObjectId=? AND ObjectType=?",new String[] {oldId,String.valueOf(oldType)});
        try {
        Uri uriPhotoRoot = Globals.CurrentDatabase.getPhotoDirUri(context);
        while(c.moveToNext())
        {
            // The File is used only to take the name part of the stored path.
            File file = new File(c.getString(0));
            DocumentFile photoDocument = FileUtils.getSingleDocumentFile(context, uriPhotoRoot, c.getString(0));
            if(!photoDocument.exists())
                continue; //Photo has been deleted; it remains in Photos
            String oldFileName = file.getName();
            ArrayList<String> fileParts = new ArrayList<>(Arrays.asList(oldFileName.split("_")));
            if(fileParts.size()<5) {
                //error, leave file intact
                continue;
            }

            // An "NC" part comes from an "NC_" owner id. Removing it shifts the number after it
            // into index 3, which is then overwritten with the new id.
            if(fileParts.get(3).equals("NC"))
                fileParts.remove(3);

            fileParts.set(0,descr);
            fileParts.set(3,newId);
            fileParts.set(4,String.valueOf(newType));

            StringBuilder newFileNameBuilder = new StringBuilder();
            for (String filePart : fileParts)
            {
                newFileNameBuilder.append(filePart);
                newFileNameBuilder.append("_");
            }
            // Drops the underscore appended after the last part.
            newFileNameBuilder.setLength(newFileNameBuilder.length()-1);

            // The file moves into a folder named after the new type under the photo root. On
            // failure, both the file and its row keep their old values.
            if(!FileUtils.move(context, photoDocument, uriPhotoRoot, newType +File.separator+ newFileNameBuilder.toString()))
            {
                // can't move photos, leave them as they are
                continue;
            }

            // The stored path uses the newType folder, where the file was moved.
            newFileNameBuilder.insert(0,String.valueOf(newType)+File.separator);
            // The row is matched by its old path exactly, so only the row for this file is
            // rewritten.
            Globals.CurrentDatabase.Database.execSQL("UPDATE Photos SET ObjectId=?, ObjectType=?, Path=? WHERE ObjectId=? AND ObjectType=? AND Path=?"
                    ,new String[] {newId,String.valueOf(newType),newFileNameBuilder.toString(),oldId,String.valueOf(oldType),c.getString(0)});
        }
        } finally {
            c.close();
        }
    }

    public PhotoOwner get() {
        return photoOwner;
    }

    /**
     * Includes every entry that is not marked Deleted, Static ones too, in list order.
     */
    public String[] getPhotos()
    {
        ArrayList<String> paths = new ArrayList<String>();
        for (PhotoOwner.PhotoInfo info: photos)
        {
            if(info.getState()== PhotoOwner.PhotoState.Deleted)
                continue;
            paths.add(info.getPath());
        }

        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Paths and state ordinals are stored as two parallel lists. restoreState pairs them by index
     * and maps ordinals back through PhotoState.values().
     */
    public void saveState(Bundle bundle) {
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Integer> states = new ArrayList<Integer>();

        for(PhotoOwner.PhotoInfo info : photos)
        {
            paths.add(info.getPath());
            states.add(info.getState().ordinal());
        }

        bundle.putStringArrayList("Paths",paths);
        bundle.putIntegerArrayList("States",states);
    }

    /**
     * The list is cleared first, so missing lists or lists of different lengths leave the widget
     * with no photos. URIs are rebuilt from uriPhotoRoot, which init sets before any restore.
     */
    public void restoreState(Bundle bundle) {
        photos.clear();
        ArrayList<String> paths = bundle.getStringArrayList("Paths");
        ArrayList<Integer> states = bundle.getIntegerArrayList("States");
        if(paths==null || states==null)
            return;

        if(paths.size()!=states.size())
            return;

        for(int i=0;i<paths.size();i++)
        {
            String path = paths.get(i);
            PhotoOwner.PhotoInfo info = new PhotoOwner.PhotoInfo(path,FileUtils.appendPath(uriPhotoRoot,path), PhotoOwner.PhotoState.values()[states.get(i)]);
            photos.add(info);
        }

        SpinnerAdapter adapter =  getAdapter();
        // Refreshes the array in place and notifies the view of the restored list.
        if(adapter!=null) {
            ((ImageAdapter)adapter).updateVisibles();
            ((ImageAdapter)adapter).notifyDataSetChanged();
        }
    }

    /**
     * setHint and setError do nothing for this widget.
     */
    @Override
    public void setHint(String hint) {

    }

    @Override
    public void setError(String message) {

    }
}
