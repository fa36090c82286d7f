/*
 * Android screen that edits one document held in Doc and carries it through saving, sending,
 * printing and closing. Edits from widgets go through setModified, which stamps the change time,
 * and updateTitle shows unsaved state as a trailing star. Foreground sending hands the document to
 * DataExchangeActivity and marks it Sent when the result comes back in onActivityResult;
 * background sending instead toggles the document's backgroundSend flag and saves it.
 * Globals.CurrentDatabase.openedDoc is changed only under docSync. An optional Bluetooth scanner
 * thread delivers barcodes to onBarcodeScanned on the main thread, as camera scan results do.
 */
package ru.quadato.documents;

import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import ru.drarilix.common.AlertDialogBuilder;
import ru.drarilix.common.Log;
import ru.drarilix.common.MessageException;
import ru.drarilix.common.widgets.OnSelectedListener;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixEditionEnum;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.drarilix.multiversion.gps.GPSService;
import ru.drarilix.multiversion.preferences.AppPreferences;
import ru.drarilix.multiversion.preferences.UserSettings;
import ru.drarilix.print.DocumentPrinter;
import ru.drarilix.print.PrintableDocument;
import ru.quadato.R;
import ru.quadato.app.CameraActivity;
import ru.quadato.app.GalleryActivity;
import ru.quadato.app.ReportViewer;
import ru.quadato.communication.DataExchangeActivity;
import ru.quadato.dbobjects.Client;
import ru.quadato.dbobjects.Contract;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbwidgets.AnketaWidget;
import ru.quadato.dbwidgets.GoodsActivity;

public class DocumentActivity extends DrariLixMaterialActivity {
    /**
     * The document being edited; every handler dereferences it, so it must be assigned before any
     * listener or menu item can fire.
     */
    DrariLixDocument Doc;
    /**
     * Unsaved-changes flag: it adds the star in updateTitle, and when true finish asks whether to
     * save instead of closing.
     */
    private boolean modified = false;
    
    /**
     * Codes that onActivityResult switches on to tell which started activity returned; each must
     * differ from the others.
     */
    static final int REQUEST_CODE_BARCODE_SCANNED = 2;
    static final int REQUEST_CODE_IMPROVE_DOC = 3;
    static final int REQUEST_CODE_DOC_SENT = 4;
    static final int REQUEST_CODE_CATEGORIES = 5;
    
    /**
     * Replaced with a new printer each time a print form is picked in printDocument.
     */
    DocumentPrinter docPrinter = null;
    
    /**
     * Throws MessageException with a user-facing text when the agent is too far from the client or
     * the position is unknown; returns quietly when the check does not apply (Normal edition, the
     * setting is off, or the client has no stored coordinates).
     */
    public void checkClientLocation(Client client) throws MessageException {
        if (new AppPreferences(true).getEdition() == DrariLixEditionEnum.Normal) return;
        if (!UserSettings.INSTANCE.isAgentMustBeNearClient(Globals.CurrentDatabase.Database)) {
            return;
        }
        double P1_x = client.getLatitude(), P1_y = client.getLongitude();
        // A zero latitude or a zero longitude, either one alone, counts as no stored coordinates
        // and skips the check.
        if (P1_x == 0 || P1_y == 0) {
            return;
        }        
        // With the check active and no GPS fix, the action is refused rather than allowed.
        if (GPSService.Companion.getLocationLastUsed() == null) {
            throw new MessageException(
                    "Не удалось получить координаты вашего текущего местоположения. " +
                            "Попробуйте улучшить условия приёма сигналов спутников и повторите попытку." );
        }
        // distanceBetween writes the distance in metres into r[0].
        float r[] = new float[1];
        Location.distanceBetween(
                P1_x, P1_y,
                GPSService.Companion.getLocationLastUsed().getLatitude(),
                GPSService.Companion.getLocationLastUsed().getLongitude(),
                r
        );
        // The limit is 300 metres and exactly 300 still passes; at 312.6 m Math.round gives 313
        // and the message shows "(313м.)".
        if (r[0] > 300) {
            throw new MessageException(
                    "Вы находитесь слишком далеко от этого клиента. ("+Integer.toString(Math.round(r[0]))+"м.) " +
                            "Подойдите ближе и повторите попытку.");
        }
    }
    
    /**
     * Copies questionnaire answers into Doc, refuses a document already sent, saves it, and opens
     * DataExchangeActivity with the number and class name; Sent is set only when that activity
     * returns RESULT_OK.
     */
    View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                // Reflection lets only document classes with a public FormAnswer field receive
                // answers; any failure (no such field, no anketaMain view, wrong view type) is
                // swallowed so other documents continue.
                Field anketaField = Doc.getClass().getField("FormAnswer");
                AnketaWidget anketaWidget= (AnketaWidget) findViewById(R.id.anketaMain);
                anketaField.set(Doc, anketaWidget.serialize());
            } catch (Exception e) {
            }

            if (Doc.Sent) {
                ru.drarilix.common.Log.alertError(DocumentActivity.this, "Документ уже выгружен!");
                return;
            }
        // Sending starts only after a successful save; on failure the error is shown and nothing
        // is launched.
        try {
            Doc.Save();
        } catch (MessageException e) {
            ru.drarilix.common.Log.alertError(DocumentActivity.this, e.getMessage());
            return;
        }
            setModified(false);
            Intent intent = new Intent();
            intent.setClass(Globals.context, DataExchangeActivity.class);
            intent.setAction("SendDocument");
            intent.putExtra("DocID", Doc.Number);
            intent.putExtra("DocClass", Doc.getClass().getName());
            startActivityForResult(intent, REQUEST_CODE_DOC_SENT);
        }
    };
    /**
     * Toggles background sending. If the flag is already set, the document becomes the opened one,
     * the flag is cleared and saved, and the screen stays open; otherwise the flag is set, saved,
     * and the screen closes.
     */
    View.OnClickListener onBackgroundSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Field anketaField = Doc.getClass().getField("FormAnswer");
                AnketaWidget anketaWidget= (AnketaWidget) findViewById(R.id.anketaMain);
                anketaField.set(Doc, anketaWidget.serialize());
            } catch (Exception e) {
            }

            if (Doc.Sent) {
                ru.drarilix.common.Log.alertError(DocumentActivity.this, "Документ уже выгружен!");
                return;
            }
            if (Doc.backgroundSend) {
                try {
                    // Publishing openedDoc, clearing the flag and saving happen under docSync as
                    // one step for any code that also locks that object.
                    synchronized(Globals.CurrentDatabase.docSync){
                        Globals.CurrentDatabase.openedDoc = Doc;
                        Doc.backgroundSend = false;
                        Doc.Save();
                    }
                    setModified(false);
                } catch (MessageException e) {
                    // Rollback after a failed save: openedDoc is released and the flag restored,
                    // so the in-memory document matches the stored one again.
                    synchronized(Globals.CurrentDatabase.docSync){
                        Globals.CurrentDatabase.openedDoc = null;
                    }
                    Doc.backgroundSend = true;
                    setModified(false);
                    ru.drarilix.common.Log.alertError(DocumentActivity.this, e.getMessage());
                    return;
                }
                updateTitle();
            } else {
                try {
                    // The flag is set before Save so it is stored with the document; if saving
                    // fails it is cleared and the screen marked modified, so finish offers to
                    // save.
                    Doc.backgroundSend = true;
                    Doc.Save();
                    setModified(false);
                } catch (MessageException e) {
                    Doc.backgroundSend = false;
                    setModified(true);
                    ru.drarilix.common.Log.alertError(DocumentActivity.this, e.getMessage());
                    return;
                }
                // modified is false here, so finish closes without asking and releases openedDoc.
                finish();
            }
        }
    };
    /**
     * Any widget selection counts as an edit: it stamps LastChangeTime and refreshes the star.
     */
    OnSelectedListener onSomeReqChanged = new OnSelectedListener() {
        @Override
        public void onSelected(View widget) {
            setModified(true);
            updateTitle();
        }
    };
    /**
     * Reads the document's public Client and Contract fields by reflection; a missing field yields
     * an empty object, a void client stops with an error, and otherwise both ids go to
     * ReportViewer. Returns false on every path.
     */
    MenuItem.OnMenuItemClickListener onReportsClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Client client = null;
            Contract contract = null;
            try {
                client = (Client) Doc.getClass().getField("Client").get(Doc);
            } catch (Exception e) {
            }
            try {
                contract = (Contract) Doc.getClass().getField("Contract").get(Doc);
            } catch (Exception e) {
            }
            if (client == null) {
                client = new Client();
            }
            if (contract == null) {
                contract = new Contract();
            }
            if (client.isVoid()) {
                ru.drarilix.common.Log.alertError(DocumentActivity.this, "Не выбран клиент");
                return false;
            }
            Intent intent = new Intent();
            intent.setClass(DocumentActivity.this, ReportViewer.class);
            intent.putExtra("Client", client.Id);
            intent.putExtra("Contract", contract.Id);
            startActivity(intent);
            return false;
        }
    };

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
        case REQUEST_CODE_BARCODE_SCANNED:
            if (resultCode == RESULT_OK) {
                // Keeps only word characters and spaces; for example "AB-12 3\r" becomes "AB12 3".
                String barcode = data.getStringExtra("SCAN_RESULT").replaceAll("[^\\w\\ ]", "");
                onBarcodeScanned(barcode, true);
            }
            break;
        case REQUEST_CODE_IMPROVE_DOC:
            try {
                // The returned DocString is passed to the document's improveDoc; errors are logged
                // and shown.
                Doc.improveDoc(this, data.getStringExtra("DocString"));
            } catch (MessageException e) {
                Log.logError(e);
                ru.drarilix.common.Log.alertError(this, e);
            }
            break;
        case REQUEST_CODE_DOC_SENT:
            // Sent is stored before the title updates; if Save fails the user is told and the
            // document stays marked modified.
            Doc.Sent = true;
            try {
                Doc.Save();
                modified = false;
            } catch (MessageException e) {
                modified = true;
                ru.drarilix.common.Log.alertError(this, e.getMessage());
            }
            updateTitle();
            break;
        case REQUEST_CODE_CATEGORIES:
            // Returned categories are ignored for a read-only document; otherwise the whole list
            // is replaced, so {"A","B"} replaces an earlier {"C"}.
            if (!Doc.Editable()) break;
            String[] Categories = data.getStringArrayExtra("Categories");
            Doc.Categories.clear();
            for (String category : Categories) {
                Doc.Categories.add(category);
            }
            setModified(true);
            updateTitle();
            break;
        }
    }
    
    /**
     * Sends the header table id, a copy of the current categories as an array and the editable
     * flag; the chosen list comes back under REQUEST_CODE_CATEGORIES.
     */
    View.OnClickListener onCategoriesClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DocumentActivity.this, CategoriesActivity.class);
            intent.putExtra("TableId", Doc.HeaderTable.Id);
            String[] Categories = new String[Doc.Categories.size()];
            int index = 0;
            for (String category : Doc.Categories) {
                Categories[index++] = category;
            }
            intent.putExtra("Categories", Categories);
            intent.putExtra("Editable", Doc.Editable());
            startActivityForResult(intent, REQUEST_CODE_CATEGORIES);
        }
    };
    
    MenuItem.OnMenuItemClickListener onSearchClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ((SearchManager) getSystemService(SEARCH_SERVICE)).startSearch(
                null, false, getComponentName(), null, false);
            return false;
        }
    };
    
    void updateTitle() {
        DocInfo docInfo = DocInfo.fromClass(Doc.getClass());
        String title = getResources().getText(ru.drarilix.print.R.string.app_name_main) + " - " + docInfo.Descr;
        if (modified) title += "*";
        setTitle(title);
        ((Button) findViewById(R.id.buttonSend)).setEnabled(!Doc.Sent);
        Button backgroundSendButton = (Button) findViewById(R.id.buttonBackgroundSend);
        // The background send button exists only in some layouts, so it is updated only when
        // found; its label shows the action the next click will perform.
        if (backgroundSendButton != null) {
            backgroundSendButton.setEnabled(!Doc.Sent);
            backgroundSendButton.setText(
                Doc.backgroundSend ? "Отменить фоновую выгрузку" : "Фоновая выгрузка");
        }
    }
    
    void setModified(boolean newModified) {
        // Only true stamps LastChangeTime; clearing the flag after a save leaves the time
        // untouched.
        if (newModified) Doc.LastChangeTime = new Date();
        modified = newModified;
    }
    
    /**
     * Saves first so a printout reflects stored data, lists the names of the print forms for the
     * document's header table, and on a pick loads that form's Body and prints it. The activity
     * must implement PrintableDocument, otherwise the cast fails when a form is picked.
     */
    void printDocument() {
        try {
            Doc.Save();
        } catch (MessageException e) {
            ru.drarilix.common.Log.alertError(this, e.getMessage());
            return;
        }
        setModified(false);
        final ArrayList<String> items = new ArrayList<String>();
        // The table id is an int, and in the second query the user-picked name is bound as a
        // parameter.
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(
          "SELECT DESCR FROM PrnForms WHERE ObjectId="+Integer.toString(Doc.HeaderTable.Id), null );
        while (cursor.moveToNext()) {
            items.add(cursor.getString(0));
        }
        cursor.close();
        AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
        builder.setItems(
                items.toArray(new String[items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        docPrinter = new DocumentPrinter(DocumentActivity.this, contextBase,
                                (PrintableDocument) DocumentActivity.this);
                        String itemName = items.get(which);
                        String docString = null;
                        SQLiteDatabase db = Globals.CurrentDatabase.Database;
                        String query =
                                "SELECT Body FROM PrnForms WHERE ObjectId="+Integer.toString(Doc.HeaderTable.Id)+" AND "+
                                        "DESCR=? LIMIT 1";
                        Cursor cursor = db.rawQuery(query, new String[] { itemName });
                        // If several forms share the name, the first returned row is used; if none
                        // matches, nothing is printed.
                        if (cursor.moveToNext()) docString = cursor.getString(0);
                        cursor.close();
                        if (docString != null) {
                            try {
                                docPrinter.print(itemName, docString);
                            } catch (MessageException e) {
                                // A failed print stops the printer before the error is logged and
                                // shown.
                                if (docPrinter != null) docPrinter.interrupt();
                                Log.trace(e);
                                Log.logError(e);
                                ru.drarilix.common.Log.alertError(DocumentActivity.this, e);
                            }
                        }
                    }
        });
        builder.show();
    }
    
    /**
     * Opens one dialog per message stored for this client (TableID=1) all at once; a null or void
     * client shows nothing.
     */
    void showClientMessages(Client client) {
        if (client == null) return;
        if (client.isVoid()) return;
        String query = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, new String[] { String.valueOf(client.Id) });
        while (cursor.moveToNext()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
            builder.setTitle("Сообщение от "+cursor.getString(0));
            builder.setMessage(cursor.getString(1));
            builder.show();
        }
        cursor.close();
    }
    
    void showSentMessage() {
        // Shows the stored send error only when sentMessage is non-empty.
        if (Doc.sentMessage.length() > 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
            builder.setTitle("Ошибка");
            builder.setMessage("При выгрузке произошла ошибка:\n" + Doc.sentMessage);
            builder.show();
        }
    }

    /**
     * Same as the one-argument form, but restWork runs after the last message dialog is dismissed,
     * or immediately if there are no messages. For a null or void client it returns without
     * running restWork.
     */
    void showClientMessages(Client client, final Runnable restWork) {
        if (client == null) return;
        if (client.isVoid()) return;
        boolean restWorkScheduled = false;
        String query = "SELECT Author, Body FROM Messages WHERE TableID=1 AND ObjectID=?";
        Cursor cursor = Globals.CurrentDatabase.Database.rawQuery(query, new String[] { String.valueOf(client.Id) });
        while (cursor.moveToNext()) {
            AlertDialogBuilder builder = new AlertDialogBuilder(DocumentActivity.this);
            builder.setTitle("Сообщение от "+cursor.getString(0));
            builder.setMessage(cursor.getString(1));
            Dialog dialog = builder.create();
            // Only the dialog built from the last row carries the listener, so restWork runs once,
            // whichever earlier dialogs are still open.
            if (cursor.isLast()) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        restWork.run();
                    }
                });
                restWorkScheduled = true;
            }
            dialog.show();
        }
        cursor.close();
        // With no rows no listener was set, so restWork runs directly.
        if (!restWorkScheduled) restWork.run();
    }

    void takeGoodPhoto(Good good) {
        // Punctuation is removed from the name; a good "Milk 1.5%" with Id 42 gives "Товары/Milk
        // 15_<DATE_TIME>_42.jpg", and the <DATE_TIME> token is passed to CameraActivity as is.
        String pathPattern = "Товары/"+(good.Descr.replaceAll("[^\\w\\s]", ""))+"_<DATE_TIME>_"+good.Id+".jpg";
        Intent intent = new Intent();
        intent.setClass(this, CameraActivity.class);
        intent.putExtra("FilePathPattern", pathPattern);
        intent.putExtra("ObjectType", Globals.CurrentDatabase.getMetadata().Tables.get("Goods").Id);
        intent.putExtra("ObjectId", good.Id);
        startActivity(intent);
    }
    
    /**
     * Collects this good's photos from Товары, adds one preview from ТоварыПросмотр matching the
     * good's picture name, and opens the gallery; any exception is logged and shown instead.
     */
    void showGoodPhotos(Good good) {
        try {
            // The suffix includes the underscore, so for Id 42 "a_42.jpg" matches but "a_142.jpg"
            // does not.
            String good_picure_ext = "_"+good.Id+".jpg";
            File dir = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/Товары");
            // mkdirs runs first so list() reads an existing directory; an empty one gives an empty
            // array.
            dir.mkdirs();
            String[] existing = dir.list();
            ArrayList<String> paths = new ArrayList<String>();
            for (int i=0; i<existing.length; i++) {
                if (existing[i].endsWith(good_picure_ext)) {
                    paths.add(dir.getPath()+"/"+existing[i]);
                }
            }
            
            //  Добавляем первое подходящее изображение из папки ТоварыПросмотр
            File previewsDir = new File(Globals.CurrentDatabase.getPhotoDir(this)+"/ТоварыПросмотр");
            previewsDir.mkdirs();
            String pictureFilePrefix = good.getPicture();
            // The extension is dropped before matching, so "milk.png" looks for "milk"; a name
            // without a dot is kept whole, and an empty name skips the lookup.
            int extDotPos = pictureFilePrefix.lastIndexOf('.');
            if (extDotPos != -1) pictureFilePrefix = pictureFilePrefix.substring(0, extDotPos);
            if (pictureFilePrefix.length() > 0) {
                File[] pictures = previewsDir.listFiles(new GoodsActivity.PictureFileFilter(pictureFilePrefix));
                // listFiles gives no fixed order, so "first" is whichever match the file system
                // returns first.
                if (pictures.length > 0) paths.add(pictures[0].getPath());
            }
            
            Intent intent = new Intent();
            intent.setClass(this, GalleryActivity.class);
            intent.putExtra("FilePaths", paths.toArray (new String[paths.size()]));
            startActivity(intent);
        } catch (Exception e) {
            Log.logError(e);
            ru.drarilix.common.Log.alertError(this, e);
        }
    }
    
    /**
     * Hook for scanned codes: camera results arrive here from onActivityResult and scanner lines
     * through the main-thread handler, so it always runs on the UI thread; it does nothing here.
     */
    void onBarcodeScanned(String barcode, boolean fromCamera) { }
    
    void attachExternalBarcodeScanner() {
        // The scanner thread starts only when the external scanner preference is on; finish stops
        // it.
        if (new AppPreferences(false).getUseExternalBarcodeScanner()) {
            scannerThread = new ScannerThread();
            scannerThread.start();
        }
    }

    @Override
    public void finish() {
        if (modified) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage("Сохранить?");
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        Field anketaField = Doc.getClass().getField("FormAnswer");
                        AnketaWidget anketaWidget= (AnketaWidget) findViewById(R.id.anketaMain);
                        anketaField.set(Doc, anketaWidget.serialize());
                    } catch (Exception e) {
                    }

                    try {
                        Doc.Save();
                        modified = false;
                    } catch (MessageException e) {
                        ru.drarilix.common.Log.alertError(DocumentActivity.this, e.getMessage());
                        return;
                    }
                    // modified is false now, so this second call takes the closing branch.
                    DocumentActivity.this.finish();
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    modified = false;
                    DocumentActivity.this.finish();
                }
            });
            builder.show();
        } else {
            if (scannerThread != null) {
                scannerThread.stopScanner();
                scannerThread = null;
            }
            synchronized (Globals.CurrentDatabase.docSync) {
                Globals.CurrentDatabase.openedDoc = null;
            }
            super.finish();
        }
    }


    ScannerThread scannerThread = null;
    
    /**
     * Connects to the configured Bluetooth scanner, reads text lines, and posts each non-blank
     * trimmed line to onBarcodeScanned through a handler on the main looper.
     */
    class ScannerThread extends Thread {
        BluetoothAdapter btAdapter = null;
        String barcode;
        Handler handler = new Handler(Globals.context.getMainLooper());
        /**
         * Volatile because stopScanner runs on the UI thread while run reads the flag on this
         * thread.
         */
        volatile boolean started = true;
        /**
         * Volatile so stopScanner sees the socket created here without taking scannerSocketSync.
         */
        volatile BluetoothSocket scannerSocket = null;
        final Object scannerSocketSync = new Object();
        BufferedReader reader;
        
        public ScannerThread() {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A daemon thread does not keep the process alive while blocked on the socket.
            setDaemon(true);
        }
        
        /**
         * Clears the flag first, then closes the current socket without taking the lock, so a
         * blocked connect or readLine fails at once and the loop exits.
         */
        public void stopScanner() {
            started = false;
            BluetoothSocket socket = scannerSocket;
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                // тут ничего не поделать, остаётся только проглотить
            }
        }
        
        /**
         * Returns true only when the socket is connected and reader is ready; every failure is
         * logged and returns false, which ends run.
         */
        boolean connectScanner() {
            if (btAdapter == null) {
                Log.logError("Не удалось подключить сканер: не найден Bluetooth-адаптер");
                return false;
            }
            // Discovery is cancelled first because an ongoing discovery slows down RFCOMM
            // connections.
            btAdapter.cancelDiscovery();
            String address = new AppPreferences(false).getExternalBarcodeScannerDeviceAddress();
            BluetoothDevice device = null;
            try {
                // An invalid stored address throws here; the exception is dropped and handled as
                // "device not found".
                device = btAdapter.getRemoteDevice(address);
            } catch (Exception e) {                
            }
            if (device == null) {
                Log.logError("Не удалось подключить сканер: не найдено Bluetooth-устройство");
                return false;
            }
            // Socket creation, connect and reader setup happen under the lock; stopScanner may
            // close the socket meanwhile to abort the connect; on any failure the socket is closed
            // and nulled.
            synchronized (scannerSocketSync) {
                try {
                    // The UUID is the standard Bluetooth Serial Port Profile id used by
                    // serial-type scanners.
                    scannerSocket = device.createRfcommSocketToServiceRecord(
                            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } catch (IOException e) {
                    Log.logError(e);
                    return false;
                }
                try {
                    scannerSocket.connect();
                } catch (IOException e) {
                    try {
                        scannerSocket.close();
                    } catch (IOException e1) {
                    }
                    scannerSocket = null;
                    Log.logError(e);
                    return false;
                }
                try {
                    reader = new BufferedReader(new InputStreamReader(scannerSocket.getInputStream()));
                } catch (IOException e) {
                    Log.logError(e);
                    try {
                        scannerSocket.close();
                    } catch (IOException e1) {
                    }
                    scannerSocket = null;
                    return false;
                }
            }
            Log.logSystemEvent("Подключен сканер штрихкода");
            return true;
        }
        
        public void run() {
            // If connecting fails the thread just ends.
            if (!connectScanner()) return;
            String newBuf;
            // Reading ends on end of stream or an IOException, since the connection is then gone;
            // stopScanner clears the flag and closing the socket is what unblocks readLine.
            while (started) {
                try {
                    while (true) {
                        newBuf = reader.readLine();
                        if (newBuf == null) break;
                        // Each scan gets its own final copy, so a fast second scan cannot
                        // overwrite the code before the posted runnable runs.
                        final String scanned = newBuf.trim();
                        // The check is on the trimmed line, so a line of only spaces is skipped.
                        if (scanned.length() == 0) continue;
                        System.err.println(newBuf);
                        handler.post(
                            new Runnable(){
                                public void run(){
                                    onBarcodeScanned(scanned, false);
                                }
                            }
                        );
                    }
                } catch (IOException e) {
                    // The exception is dropped; it is also the normal way out when stopScanner
                    // closes the socket during readLine.
                    e.getMessage();
                }
                // The outer loop runs at most once, so after the stream ends or fails there is no
                // reconnect.
                break;
            }
            // Closes the socket and clears the flag when reading ends on its own.
            stopScanner();
        }
        
    }
}
