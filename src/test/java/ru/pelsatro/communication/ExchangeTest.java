package ru.pelsatro.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.drarilix.common.Log;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.communication.DataExchangeThread;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.dbobjects.Client;
import ru.drarilix.multiversion.dbobjects.Contract;
import ru.drarilix.multiversion.dbobjects.Firm;
import ru.drarilix.multiversion.dbobjects.Good;
import ru.drarilix.multiversion.documents.DrariLixContext;
import ru.drarilix.multiversion.messages.MessageStatusEnum;
import ru.drarilix.resources.R;
import ru.pelsatro.documents.pko.PKODocument54;
import stubs.exchange.ExchangeServer;

/**
 * The jobs of the 5.4 exchange screen, each started with the intent action the main form's menu
 * (or the report viewer) uses, against the exchange stand-in on 127.0.0.1. The server is chosen
 * through the database's server list, as the user sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /**
     * TemporaryFolder gives each test fresh store and data folders and removes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path is relative to the working directory, and dataRows compares table sizes against the
     * .tsv files found here.
     */
    private final File dataDir = new File("../stubs/exchange-server/data");
    private ExchangeServer server;
    private DatabaseParams db;

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID keeps the device's identity the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = new ExchangeServer(dataDir, tmp.newFolder("store")).setTables("5.4");
        // Port 0 lets the system choose a free port, which start returns.
        int port = server.start(0);
        db = DatabaseParams.RegisterNewDatabase("Обмен", true);
        db.setServers(new Communication.Server[] {new Communication.Server("Стенд", "127.0.0.1", port)});
        db.setAgentCode("A1");
        // Selecting the database makes it the current one that the screens use, and a false result
        // fails the test at once.
        assertTrue(Globals.selectDatabase("Обмен"));
    }

    @After
    public void tearDown() {
        // Stops whichever server is current, including a replacement that a test has started.
        server.stop();
        db.CloseDatabase();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void fullLoadFillsTheTablesWithTheServersData() throws Exception {
        // run waits for the worker thread, and the photo question is answered after it returns.
        DataExchangeActivity screen = run("FullLoad");
        // The stand-in announces a new photo: the screen asks whether to load it now; "later".
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertShows(screen, app.getString(R.string.msgLoadComplete));
        assertEquals(dataRows("Goods"), count("SELECT COUNT(*) FROM Goods"));
        assertEquals(dataRows("Clients"), count("SELECT COUNT(*) FROM Clients"));
        assertEquals("Молоко 3,2% 1 л", value("SELECT DESCR FROM Goods WHERE ID='G001'"));
        assertEquals("ООО «Ромашка»", value("SELECT DESCR FROM Clients WHERE ID='C001'"));
        // The Settings table also receives the protocol version from the server.
        assertEquals("5.5.90", value("SELECT Value FROM Settings WHERE ID='ВерсияПротокола'"));
    }

    @Test
    public void updateLoadsTheTasksAndMessagesAndSendsTheStatusOfAReadOne() throws Exception {
        // The update is started from the main form, which then shows the new messages.
        Robolectric.buildActivity(ru.pelsatro.app.main_form.MainForm.class).setup();
        DataExchangeActivity screen = run("Update");

        assertShows(screen, app.getString(R.string.msgLoadComplete));
        assertEquals(dataRows("Tasks"), count("SELECT COUNT(*) FROM Tasks"));
        assertEquals(dataRows("Messages"), count("SELECT COUNT(*) FROM Messages"));

        // A message read on the device: its status goes to the server with the next exchange.
        String read = value("SELECT ID FROM Messages ORDER BY ID LIMIT 1");
        // The message with the lowest ID gets the read status written directly, as reading it on
        // the device would.
        db.Database.execSQL("UPDATE Messages SET Status=? WHERE ID=?", new Object[] {MessageStatusEnum.Readed.value(), read});
        run("Update");
        List<String> statuses = Files.readAllLines(new File(server.getStoreDir().toFile(), "state/message-status.tsv").toPath());
        assertTrue(statuses.toString(), statuses.contains(read + "\t" + MessageStatusEnum.Readed.value()));
    }

    @Test
    public void sendDocsDeliversASavedDocumentAndMarksItSentWhileARefusedOneStaysUnsent() throws Exception {
        run("FullLoad");
        // savePko returns the document number, which the assertions below also use as the
        // receipt's ID in PKOs.
        int accepted = savePko("C001", "K001");
        // A client the accounting system no longer has (left on the device from an earlier load).
        db.Database.execSQL("INSERT INTO Clients(ID, DESCR) VALUES ('C999', 'Удалённый клиент')");
        // The receipt for the deleted client is saved with an empty contract ID.
        int refused = savePko("C999", "");
        assertTrue("each saved document has its own number", accepted != refused);

        DataExchangeActivity screen = run("SendDocs");

        List<File> received = new ArrayList<>();
        for (File f : new File(server.getStoreDir().toFile(), "documents").listFiles())
            if (f.getName().contains("-PKO-"))
                received.add(f);
        assertEquals(received.toString(), 2, received.size());
        // The file name of the accepted receipt ends in its document number.
        File sent = new File(server.getStoreDir().toFile(), "documents/000001-PKO-" + accepted + ".txt");
        assertTrue(received.toString(), sent.exists());
        // The body holds the client and contract IDs as tab-separated fields.
        assertTrue(new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).contains("\tC001\tK001\t"));
        // count reads the first column of the first row, so it also returns a single Sent flag: 1
        // for the accepted receipt and 0 for the refused one.
        assertEquals(1, count("SELECT Sent FROM PKOs WHERE ID=" + accepted));
        assertEquals(0, count("SELECT Sent FROM PKOs WHERE ID=" + refused));
        assertShows(screen, "Клиент C999 не найден");
    }

    @Test
    public void loadPhotosDownloadsTheGoodsPicturesTheServerHas() throws Exception {
        run("FullLoad");

        DataExchangeActivity screen = run("LoadPhotos");

        // Goods photos are saved in the goods subdirectory of the database's photo folder under
        // the server's file name.
        File photo = new File(db.getPhotoDirUri(app).getPath(), Good.staticPhotoSubdirectory + "/photo_G001_4.jpg");
        assertTrue(photo.getPath() + "\n" + shown(screen), photo.exists());
        assertArrayEquals(Files.readAllBytes(new File(dataDir, "photos/photo_G001_4.jpg").toPath()),
                Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void sendPhotosUploadsAnUnsentPhotoAndMarksItSent() throws Exception {
        // The upload is compared byte for byte, so any small byte array will do.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // The file name serves as the Photos row's ID and Path alike.
        String name = "C001_20261215_101010.jpg";
        Files.write(new File(db.getPhotoDirUri(app).getPath(), name).toPath(), bytes);
        // Sent 0 marks the photo as not yet uploaded.
        db.Database.execSQL("INSERT INTO Photos(ID, ObjectId, ObjectType, Path, Sent) VALUES (?,?,?,?,0)",
                new Object[] {name, "C001", 1, name});

        DataExchangeActivity screen = run("SendPhotos");

        assertShows(screen, app.getString(R.string.msgSendComplete));
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.getStoreDir().toFile(), "photos/" + name).toPath()));
        // After the upload the row's Sent flag is 1.
        assertEquals(1, count("SELECT Sent FROM Photos WHERE Path='" + name + "'"));
    }

    @Test
    public void aReportIsSavedWhereTheViewerOpensItAndTheViewerIsTold() throws Exception {
        // A one-element array lets the anonymous receiver write into a local variable that it
        // captures.
        int[] told = {0};
        // With a null handler, onReceiveResult runs directly on the thread that calls send.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                told[0] = resultCode;
            }
        };
        // The same file name is computed for R001, C001 and K001 with no storage.
        String filename = ru.drarilix.multiversion.communication.DataExchange.getReportFilename("R001", "C001", "K001", "");
        // The extras ReportViewer.show() puts for a report on a client and contract.
        run("Report", i -> {
            i.putExtra("Id", "R001");
            i.putExtra("ClientId", "C001");
            i.putExtra("ContractId", "K001");
            i.putExtra("StorageId", "");
            i.putExtra("GoodIds", new String[0]);
            i.putExtra("AutoClose", true);
            i.putExtra("ResultReceiver", receiver);
            i.putExtra("Filename", filename);
        });

        // ReportViewer.onReportLoaded opens this file once it is told RESULT_OK.
        File file = new File(db.getReportsDir() + "/" + filename);
        // The report is written under the database's reports directory with that name.
        assertTrue(file.getPath(), file.exists());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Ромашка"));
        // RESULT_OK reached the receiver.
        assertEquals(Activity.RESULT_OK, told[0]);
    }

    @Test
    public void updateApplicationAsksFirstThenReportsThatThereIsNoNewVersion() throws Exception {
        // start rather than run: the confirmation dialog must be answered before the worker is
        // waited for.
        DataExchangeActivity screen = start("UpdateApplication", i -> { });
        Dialog question = ShadowDialog.getLatestDialog();
        assertNotNull(question);
        assertTrue(texts(question.getWindow().getDecorView()).contains(app.getString(R.string.msgUpdateDeleteDocs)));
        // Confirming lets the update go ahead, and await then waits for its worker.
        click(question, DialogInterface.BUTTON_POSITIVE);

        await(screen);

        assertShows(screen, app.getString(R.string.msgNoApplicationUpdate));
    }

    @Test
    public void aNewerPackageOnTheServerIsSavedAndHandedToTheInstaller() throws Exception {
        // The server's data with a newer package of the application in updates/.
        File data = tmp.newFolder("data");
        // Every regular file of the data tree is copied with its relative path into a fresh
        // folder, so that updates can be added without touching the shared data. The
        // try-with-resources closes the walk's stream.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dataDir.toPath())) {
            // The cast turns the stream's iterator into an Iterable, so that a plain loop can let
            // Files.copy throw its IOException.
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator)
                if (Files.isRegularFile(f)) {
                    java.nio.file.Path to = data.toPath().resolve(dataDir.toPath().relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to);
                }
        }
        // The package content is only compared byte for byte after it is saved.
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        Files.createDirectories(data.toPath().resolve("updates"));
        Files.write(data.toPath().resolve("updates/" + app.getPackageName() + ".apk"), apk);
        // The .version file holds a number larger than the running application's version, so the
        // package counts as newer.
        Files.write(data.toPath().resolve("updates/" + app.getPackageName() + ".version"), "999999999".getBytes(StandardCharsets.UTF_8));
        // The first server is stopped and replaced by one serving the copied data, and the server
        // list gets the new port.
        server.stop();
        server = new ExchangeServer(data, tmp.newFolder("store2")).setTables("5.4");
        db.setServers(new Communication.Server[] {new Communication.Server("Стенд", "127.0.0.1", server.start(0))});
        // Intents started earlier are drained, so the next one read is the installer's.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        DataExchangeActivity screen = start("UpdateApplication", i -> { });
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        await(screen);

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown(screen), installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The package reaches the installer through a content: URI rather than a file path.
        assertEquals("content", installer.getData().getScheme());
        // Saved in the external cache, which the file provider must know.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void aFullLoadWithUnsentDocumentsWarnsThatTheyWillBeLostAndCancelKeepsThem() throws Exception {
        run("FullLoad");
        // A receipt for a client the accounting system no longer has stays unsent.
        db.Database.execSQL("INSERT INTO Clients(ID, DESCR) VALUES ('C999', 'Удалённый клиент')");
        int unsent = savePko("C999", "");

        // The unsent-documents question can come up while the worker runs. The main looper is
        // idled until a showing dialog holds that text or a minute has passed.
        DataExchangeActivity screen = start("FullLoad", i -> { });
        Dialog question = null;
        long deadline = System.currentTimeMillis() + 60_000;
        while (question == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(app.getString(R.string.msgNotSendFound)))
                    question = d;
            Thread.sleep(20);
        }
        assertNotNull(shown(screen), question);
        // Checks that the warning text itself speaks of unsent documents.
        assertTrue(app.getString(R.string.msgNotSendFound).contains("неотправленные документы"));
        // The negative button cancels, and await then waits for the worker to end.
        click(question, DialogInterface.BUTTON_NEGATIVE);
        await(screen);

        // The receipt still exists, so cancelling deleted nothing.
        assertEquals(1, count("SELECT COUNT(*) FROM PKOs WHERE ID=" + unsent));
    }

    @Test
    public void historyAndPlansLoadOnlyForChosenClientsAndReportCompletionOnlyOnSuccess() throws Exception {
        run("FullLoad");
        // Отмена in the client list the main form's menu item opens starts no load.
        ru.pelsatro.app.main_form.MainForm form = Robolectric.buildActivity(ru.pelsatro.app.main_form.MainForm.class).setup().get();
        // The main form's menu is keyed by the history item's drawable resource ID as a string,
        // and that item's intent opens the client list.
        Intent pick = form.getController().prepareMenu().get(String.valueOf(R.drawable.data_history)).getIntent();
        ru.pelsatro.dbwidgets.ClientsActivity clients = Robolectric.buildActivity(ru.pelsatro.dbwidgets.ClientsActivity.class, pick).setup().get();
        // Intents started so far are drained, so a null afterwards means that Cancel started
        // nothing.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        clients.findViewById(ru.pelsatro.R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A server that can't be reached: its message, no completion.
        Communication.Server[] servers = db.getServers();
        // A socket bound to a free loopback port and closed at once leaves a port number that
        // nothing listens on once the exchange connects.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            db.setServers(new Communication.Server[] {new Communication.Server("Стенд", "127.0.0.1", s.getLocalPort())});
        }
        DataExchangeActivity failed = run("LoadHistPlan", i -> i.putExtra("Clients", new String[] {"C001"}));
        assertShows(failed, app.getString(R.string.msgServerNotFound));
        // The failure message is shown, and the completion message is not.
        assertFalse(shown(failed), shown(failed).contains(app.getString(R.string.msgLoadComplete)));

        db.setServers(servers);
        DataExchangeActivity loaded = run("LoadHistPlan", i -> i.putExtra("Clients", new String[] {"C001"}));
        assertShows(loaded, app.getString(R.string.msgLoadComplete));
        assertEquals(2, count("SELECT COUNT(*) FROM SalesHelp WHERE Client='C001'"));
    }

    @Test
    public void sendErrorLogDeliversTheLogFile() throws Exception {
        // An entry is logged, so the error log has content to send.
        Log.logError("Проверка отправки журнала");

        DataExchangeActivity screen = run("SendErrorLog");

        assertShows(screen, app.getString(R.string.msgSendComplete));
        // listFiles returns null if the folder does not exist, so the null check comes before the
        // length is read.
        File[] logs = new File(server.getStoreDir().toFile(), "errorlogs").listFiles();
        assertNotNull(logs);
        assertEquals(1, logs.length);
        assertTrue(logs[0].length() > 0);
    }

    @Test
    public void anUnreachableServerEndsTheExchangeWithItsMessage() throws Exception {
        int closed;
        // The port comes from a socket that is closed before the exchange starts, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        db.setServers(new Communication.Server[] {new Communication.Server("Стенд", "127.0.0.1", closed)});

        DataExchangeActivity screen = run("FullLoad");

        assertShows(screen, app.getString(R.string.msgServerNotFound));
        // The failed connection leaves Goods empty.
        assertEquals(0, count("SELECT COUNT(*) FROM Goods"));
    }

    // ---------------------------------------------------------------- helpers

    private DataExchangeActivity run(String action) throws Exception {
        return run(action, i -> { });
    }

    /** Starts the exchange screen with the action and waits (bounded) for its worker thread. */
    private DataExchangeActivity run(String action, Consumer<Intent> extras) throws Exception {
        // Starts the screen, then waits for its worker.
        return await(start(action, extras));
    }

    private DataExchangeActivity start(String action, Consumer<Intent> extras) {
        Intent intent = new Intent(app, DataExchangeActivity.class).setAction(action);
        extras.accept(intent);
        return Robolectric.buildActivity(DataExchangeActivity.class, intent).setup().get();
    }

    private DataExchangeActivity await(DataExchangeActivity screen) throws Exception {
        // The worker is read by reflection from the screen's non-public field DataExchangeThread.
        // A null worker or thread means there is nothing to wait for.
        Field field = DataExchangeActivity.class.getDeclaredField("DataExchangeThread");
        field.setAccessible(true);
        DataExchangeThread worker = (DataExchangeThread) field.get(screen);
        Thread thread = worker == null ? null : worker.getThread();
        long deadline = System.currentTimeMillis() + 60_000;
        // Short joins alternate with idling the main looper, so the worker's posts to the UI
        // thread, dialogs included, get run. The wait stops after 60 seconds.
        while (thread != null && thread.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(20);
        }
        assertFalse("the exchange thread did not finish in time", thread != null && thread.isAlive());
        // A final idle delivers what the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The progress text of the screen or a dialog it showed holds the text. */
    private void assertShows(DataExchangeActivity screen, String text) {
        // The whole shown text doubles as the failure message.
        assertTrue(shown(screen), shown(screen).contains(text));
    }

    /** The progress text of the screen and the texts of the dialogs shown. */
    private String shown(DataExchangeActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's progress text comes first. Each dialog in Robolectric's list of shown
        // dialogs then adds its texts on new lines, whether or not it is still showing.
        StringBuilder shown = new StringBuilder(((TextView) screen.findViewById(ru.pelsatro.R.id.TextProgress)).getText());
        for (Dialog d : ShadowDialog.getShownDialogs())
            for (String s : texts(d.getWindow().getDecorView()))
                shown.append('\n').append(s);
        return shown.toString();
    }

    /**
     * Depth first, it collects the text of every TextView, hidden ones included, unlike Ui.texts.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Any dialog that is not one of the two AlertDialog kinds fails the cast. The main looper is
     * idled after the click so that its handler runs.
     */
    private static void click(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a cash receipt (PKO) of firm F1 for the client and contract, as its screen saves it. */
    private int savePko(String clientId, String contractId) {
        // A documents context over this test's database.
        DrariLixContext ctx = new DrariLixContext(app, db, db.Database);
        PKODocument54 pko = PKODocument54.Companion.New(ctx);
        pko.setFirm(Firm.Companion.load(ctx, "F1"));
        pko.setClient(Client.load(db, db.Database, clientId));
        pko.setContract(Contract.load(db, db.Database, clientId, contractId, "F1"));
        pko.setSum(100.0);
        pko.Save(false);
        // The number is read after Save, as the saved document has it.
        return pko.getNumber();
    }

    private int dataRows(String table) throws Exception {
        int n = 0;
        // Counts lines that are neither blank nor start with #. A file with a comment header and
        // three data lines gives 3.
        for (String line : Files.readAllLines(new File(dataDir, table + ".tsv").toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                n++;
        return n;
    }

    private int count(String sql) {
        try (Cursor c = db.Database.rawQuery(sql, null)) {
            // The result of moveToFirst is not checked, so on an empty result getInt throws, and
            // count suits queries that return a row.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private String value(String sql) {
        try (Cursor c = db.Database.rawQuery(sql, null)) {
            // Returns null when the query yields no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
