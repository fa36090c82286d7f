/*
 * Runs DataExchange over a live session with ExchangeServer. setUp copies the server's data into a
 * temporary folder and overwrites Tasks.tsv with one row whose description holds an escaped
 * newline and tab. It then starts the server on a free port, registers and selects a 5.4 database
 * "Импорт" that lists only that server, with agent code A1. connect() opens a session in string
 * mode. The tests import the tasks table and check that a refused request is raised with the
 * server's text. tearDown stops the server and closes the database.
 */
package ru.drarilix.multiversion.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarilix.common.MessageException;
import ru.drarilix.communication.Communication;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.database.DatabaseParams;
import ru.drarilix.multiversion.documents.DrariLixContext;
import stubs.exchange.ExchangeServer;

/**
 * The exchange base class on a live session with the stand-in: the table import (rows into the
 * named table in the listed column order, field escapes undone) and the status check of a request.
 */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ExchangeServer server;
    private DatabaseParams db;

    @Before
    public void setUp() throws Exception {
        // Pinned so that the device id read from the secure settings is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The stand-in's data with its Tasks replaced. Its own format: "\n" and "\t" inside a field go
        // out as \u001E and \u001F.
        File data = tmp.newFolder("data");
        // Only plain files are copied, so subfolders are skipped. The shared data folder itself is
        // never written to.
        for (File f : new File("../stubs/exchange-server/data").listFiles())
            if (f.isFile())
                Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        // The header line begins with '#' and names the columns. In the row, DESCR holds a
        // backslash-n and a backslash-t as literal text.
        Files.write(new File(data, "Tasks.tsv").toPath(), ("#ID\tType\tExtra\tDate\tClient\tDESCR\tColor\tEndDate\tPicture\n"
                + "T9\t0\t\t01.12.2026 00:00:00\tC001\tСтрока 1\\nСтрока 2\\tпосле табуляции\t0\t01.12.2026 23:59:59\t\n")
                .getBytes(StandardCharsets.UTF_8));
        server = new ExchangeServer(data, tmp.newFolder("store"));
        // Port 0 lets the system choose, and the server entry is built from the port actually
        // used.
        int port = server.start(0);
        // The flag true gives a 5.4 database.
        db = DatabaseParams.RegisterNewDatabase("Импорт", true);
        db.setServers(new Communication.Server[] {new Communication.Server("Стенд", "127.0.0.1", port)});
        db.setAgentCode("A1");
        assertTrue(Globals.selectDatabase("Импорт"));
    }

    @After
    public void tearDown() {
        server.stop();
        db.CloseDatabase();
    }

    private DataExchange connect() throws Exception {
        DataExchange de = new DataExchange(new DrariLixContext(app, db, db.Database), null);
        de.startConnect(10, Communication.DataExchangeModeEnum.StringData);
        return de;
    }

    @Test
    public void importReplacesTheTableWithTheRowsInTheListedColumnsAndUndoesTheFieldEscapes() throws Exception {
        // A row that the import must remove, because the table is replaced rather than merged.
        db.Database.execSQL("INSERT INTO Tasks(ID, DESCR) VALUES ('T1', 'старая задача')");
        DataExchange de = connect();
        try {
            // Asks for FastTasks and checks the status before the table data is read.
            de.sendRequestCheckAnswer("FastTasks", false);
            // The columns are listed in the same order as the fields of each row.
            de.importTable("Задачи", "Tasks", "ID,Type,Extra,Date,Client,DESCR,Color,EndDate,Picture");
        } finally {
            // The session is closed even if the import fails.
            de.disconnect();
        }

        try (Cursor c = db.Database.rawQuery("SELECT ID, Client, DESCR, Date FROM Tasks", null)) {
            // One row means T1 is gone and only the imported T9 is left.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("T9", c.getString(0));
            assertEquals("C001", c.getString(1));
            // Once the escapes are undone, the newline is stored as \r\n and the tab as a real tab
            // character.
            assertEquals("Строка 1\r\nСтрока 2\tпосле табуляции", c.getString(2));
            assertEquals("01.12.2026 00:00:00", c.getString(3));
        }
    }

    @Test
    public void aStatusOtherThanOkIsThrownWithTheServersText() throws Exception {
        DataExchange de = connect();
        try {
            // The server does not know this command. Its refusal text becomes the MessageException
            // message.
            de.sendRequestCheckAnswer("Неизвестно", true);
            fail("the refusal was taken for OK");
        } catch (MessageException e) {
            assertEquals("Неизвестная команда: Неизвестно", e.getMessage());
        } finally {
            de.disconnect();
        }
    }
}
