/*
 * Checks the licence handshake that Communication runs on Connect against a local ExchangeServer.
 * Each test pins the device id, starts the server on a free port with a temporary store, and
 * connects as agent A1 in string mode. It then reads what the handshake left behind: the edition
 * and session id in the shared preferences, the messages handed to the callback, or the
 * ProtocolException thrown when the server refuses the session.
 */
package ru.drarilix.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.exchange.ExchangeServer;

/**
 * The licence handshake of ServerConnection (through Communication, as DataExchange connects)
 * against the exchange stand-in, which always answers CheckSN with 0 (demo).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ExchangeServer server;
    private Communication.Server local;
    private final List<String> messages = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Pinned so that the device id read from the secure settings is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The data folder is resolved against the working directory, and the store lives in a
        // temporary folder, so whatever the server writes is gone after the test.
        server = new ExchangeServer(new File("../stubs/exchange-server/data"), tmp.newFolder("store"));
        // start(0) lets the system choose a free port, and the port it returns is the one the
        // local server entry points at.
        local = new Communication.Server("Стенд", "127.0.0.1", server.start(0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only the server, the string data mode, agent code A1 and a message sink are given.
     * messages::add keeps every text the connection reports, so a test can look for a specific
     * one.
     */
    private Communication connect() throws Exception {
        Communication comm = new Communication(app, 20, 10);
        comm.Connect(null, null, false, null, local, Communication.DataExchangeModeEnum.StringData, "A1", "", "",
                messages::add);
        return comm;
    }

    private SharedPreferences global() {
        return app.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    @Test
    public void checkSnZeroRecordsTheDemoEditionAndKeepsTheIssuedSessionId() throws Exception {
        // The connection is closed at once, because the assertions read only what the handshake
        // stored.
        connect().Disconnect();

        assertEquals("Demo", global().getString(CommunicationPreferences.KEY_EDITION, null));
        CommunicationPreferences prefs = new CommunicationPreferences(app, false);
        // The session id is stored per server, under the host id that ExchangeServer reports.
        assertNotEquals("", prefs.getLastSessionId(server.getHostId()));
        assertEquals("the session journal is closed", "", prefs.getJournal(server.getHostId()));
    }

    @Test
    public void anInternetKeyDeviceWithoutAKeyWorksInDemoAndIsTold() throws Exception {
        // commit() writes synchronously, so the setting is in place before connect() reads it.
        global().edit().putString(CommunicationPreferences.KEY_DEVICE_ID_TYPE,
                CommunicationPreferences.DEVICE_ID_TYPE_INTERNET).commit();

        connect().Disconnect();

        assertTrue(messages.toString(), messages.contains(app.getString(R.string.msgNoInternetKeyDemo)));
        assertEquals("Demo", global().getString(CommunicationPreferences.KEY_EDITION, null));
    }

    @Test
    public void aRefusedLastSessionIdEndsTheConnectionWithTheServersText() throws Exception {
        // A session id the server never issued, so the handshake must be refused. The server's
        // reason then comes back wrapped in the msgAccessRestricted text.
        new CommunicationPreferences(app, true).setLastSessionId(server.getHostId(), "999999");
        try {
            connect();
            fail("connected with a session id the server does not know");
        } catch (ProtocolException e) {
            assertEquals(app.getString(R.string.msgAccessRestricted, "Сеанс 999999 этому серверу неизвестен"), e.getMessage());
        }
    }
}
