// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local stand-in for the accounting system's exchange server, speaking the client's direct TCP
 * protocol (zlib-framed text, see ru.drarilix.communication.CompressedCryptoSocketChannel and
 * ServerConnection). It listens on 127.0.0.1 only, serves its reference tables from the data
 * folder and keeps what the agents send under the store folder.
 *
 * <p>The licence check stays in force: CheckSN is always answered 0 (demo edition) and device
 * activation is refused; nothing configures that.
 *
 * <pre>
 * java -cp &lt;classes&gt; stubs.exchange.ExchangeServer --port 17000 --data stubs/exchange-server/data --store /tmp/exchange-store [--tables 5.5|5.4] [--verbose]
 * </pre>
 * From a test: {@code ExchangeServer s = new ExchangeServer(dataDir, storeDir); int port = s.start(0); ... s.stop();}
 */
public final class ExchangeServer {
    private static final int MAX_CONNECTIONS = 32;

    private final ServerState state;
    private volatile Schema schema = Schema.V55;
    private volatile int readTimeoutMillis = 300_000;
    private volatile boolean verbose;
    private volatile boolean stopping;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());

    public ExchangeServer(Path dataDir, Path storeDir) throws IOException {
        this.state = new ServerState(dataDir, storeDir);
    }

    public ExchangeServer(File dataDir, File storeDir) throws IOException {
        this(dataDir.toPath(), storeDir.toPath());
    }

    public ExchangeServer(String dataDir, String storeDir) throws IOException {
        this(Paths.get(dataDir), Paths.get(storeDir));
    }

    /** The table set sent to the client: "5.5" (default) or "5.4" (the database version of the device). */
    public ExchangeServer setTables(String version) {
        this.schema = Schema.parse(version);
        return this;
    }

    /** Idle time a connection may wait for the next command (default 300 s). */
    public ExchangeServer setReadTimeoutMillis(int millis) {
        this.readTimeoutMillis = Math.max(1000, millis);
        return this;
    }

    public ExchangeServer setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public Path getStoreDir() {
        return state.storeDir;
    }

    public String getHostId() {
        return state.hostId();
    }

    Schema schema() {
        return schema;
    }

    boolean isStopping() {
        return stopping;
    }

    /** Binds 127.0.0.1:port (0 = any free port), starts accepting and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (serverSocket != null)
            throw new IllegalStateException("already started");
        stopping = false;
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        serverSocket = ss;
        acceptThread = new Thread(this::acceptLoop, "exchange-stub-accept-" + ss.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on 127.0.0.1:" + ss.getLocalPort() + ", tables " + schema.label + ", host " + state.hostId());
        return ss.getLocalPort();
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every connection, and waits (bounded) for the threads. */
    public void stop() {
        Thread accept;
        synchronized (this) {
            stopping = true;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
            serverSocket = null;
            accept = acceptThread;
            acceptThread = null;
        }
        List<Socket> open;
        synchronized (clients) {
            open = new ArrayList<>(clients);
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        joinQuietly(accept);
        List<Thread> running;
        synchronized (workers) {
            running = new ArrayList<>(workers);
        }
        for (Thread t : running)
            joinQuietly(t);
    }

    private static void joinQuietly(Thread t) {
        if (t == null || t == Thread.currentThread())
            return;
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        ServerSocket ss;
        synchronized (this) {
            ss = serverSocket;
        }
        while (!stopping && ss != null && !ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (!stopping)
                    log("accept failed: " + e);
                break;
            }
            if (clients.size() >= MAX_CONNECTIONS) {
                log("too many connections, refused " + s.getRemoteSocketAddress());
                closeQuietly(s);
                continue;
            }
            clients.add(s);
            Thread t = new Thread(() -> serve(s), "exchange-stub-conn-" + s.getPort());
            t.setDaemon(true);
            workers.add(t);
            t.start();
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(readTimeoutMillis);
            s.setTcpNoDelay(true);
            log("connection from " + s.getRemoteSocketAddress());
            new Session(this, state, s).run();
        } catch (SocketException e) {
            if (!stopping)
                log("connection closed: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            if (!stopping)
                log("session ended with " + e);
        } finally {
            closeQuietly(s);
            clients.remove(s);
            workers.remove(Thread.currentThread());
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    synchronized void log(String message) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + message;
        if (verbose)
            System.out.println(line);
        try {
            Files.write(state.storeDir.resolve("server.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 17000;
        String data = "stubs/exchange-server/data";
        String store = null;
        String tables = "5.5";
        boolean verbose = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--port":
                    port = Integer.parseInt(require(a, next));
                    i++;
                    break;
                case "--data":
                    data = require(a, next);
                    i++;
                    break;
                case "--store":
                    store = require(a, next);
                    i++;
                    break;
                case "--tables":
                    tables = require(a, next);
                    i++;
                    break;
                case "--verbose":
                    verbose = true;
                    break;
                default:
                    System.err.println("usage: ExchangeServer --port N --data DIR --store DIR [--tables 5.5|5.4] [--verbose]");
                    System.exit(2);
            }
        }
        if (store == null)
            store = Paths.get(System.getProperty("java.io.tmpdir"), "exchange-server-store").toString();
        ExchangeServer server = new ExchangeServer(data, store).setTables(tables).setVerbose(verbose);
        int bound = server.start(port);
        System.out.println("Exchange server stand-in on 127.0.0.1:" + bound + " (tables " + tables + ", store "
                + server.getStoreDir() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    private static String require(String option, String value) {
        if (value == null)
            throw new IllegalArgumentException(option + " needs a value");
        return value;
    }
}
