/*
 * Keeps a TCP connection to a server and carries compressed, encrypted traffic both ways, after an
 * optional login exchange sent in ASCII. Connect opens the socket and builds the stream chains.
 * Outgoing bytes pass through a DeflaterOutputStream into EncryptedOutputStream. Incoming bytes
 * from EncryptedInputStream are split into deflate blocks by InflatedStreams. initCrypto works
 * only after Connect, because the encrypted streams are null until then. A volatile stop flag and
 * the recorded reading thread let stop() abort a blocking read or send from another thread.
 */
package ru.drarilix.communication;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

class CompressedCryptoSocketChannel implements CommunicationChannel {
    private final Context context;
    /**
     * Timeout in seconds; a 0 passed to the constructor or to setTimeout is stored as
     * Integer.MAX_VALUE, which stands for no timeout.
     */
    private int timeout;
    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private EncryptedInputStream encryptedInput;
    private DeflaterOutputStream compressedOutput;
    private EncryptedOutputStream encryptedOutput;
    private InputStream decodedInput;
    private InflatedStreams inflatedStreams;
    private Socket socket = null;
    /**
     * Volatile so that a stop() call from another thread is seen by the handshake loop, the read
     * methods and the send methods.
     */
    private volatile boolean stopped = false;
    /**
     * Working buffer of ReceiveString only; the parameter of the same name in ReceiveData shadows
     * it.
     */
    private final byte[] buffer = new byte[16384];
    private String charset = "utf-8";
    /**
     * Thread currently blocked in a read, kept so stop() can interrupt it; it is null between
     * reads.
     */
    private Thread readingThread = null;

    public CompressedCryptoSocketChannel(Context context, String charset, int timeout, String host, int port, String userName, String password) {
        this.context = context;
        this.timeout = timeout;
        if (timeout == 0) {
            this.timeout = Integer.MAX_VALUE;
        }
        this.charset = charset;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        stopped = false;
    }

    public void Connect() throws IOException {
        InputStream socketInput;
        OutputStream socketOutput;
        int n;

        try {
            // Reconnecting closes any earlier socket first.
            if (socket != null)
                socket.close();
            socket = new Socket();
            // A fixed 10 s read timeout guards the login exchange; the configured timeout is
            // applied only after that exchange.
            socket.setSoTimeout(10000);
            try {
                socket.connect(new InetSocketAddress(host, port), 8000);
            } catch (SocketTimeoutException e) {
                // If stop() closed the socket during the 8 s connect, a user interruption is
                // reported; this is a plain IOException, so it passes the ConnectException catch
                // below unchanged.
                if (stopped) {
                    throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
                } else {
                    throw new ConnectException("Socket connect timeout");
                }
            }

            socketInput = socket.getInputStream();
            socketOutput = socket.getOutputStream();

            if (userName != null && userName.length() > 0) {
                // Login request of three CRLF-terminated ASCII lines: the literal 5.4, the user
                // name and the password; with no user name the whole exchange is skipped.
                socketOutput.write(("5.4\r\n" + userName + "\r\n" + password + "\r\n").getBytes("ASCII"));

                ArrayList<Byte> reply = new ArrayList<Byte>();
                boolean ok = false;
                // Reads the reply byte by byte up to the first newline; exactly OK\r\n succeeds,
                // and any other line becomes the error text minus its last two characters, e.g.
                // Access denied\r\n gives Access denied.
                while (!stopped && (n = socketInput.read()) != -1) {
                    reply.add((byte)n);
                    if (n == '\n') {
                        // convert to byte array
                        byte[] answer = new byte[reply.size()];
                        for (int i = 0; i < answer.length; i++) {
                            answer[i] = reply.get(i);
                        }

                        String s = new String(answer, "UTF-8");
                        if (!s.equals("OK\r\n")) {
                            throw new IOException(s.substring(0, s.length() - 2));
                        } else {
                            ok = true;
                            break;
                        }
                    }
                }
                // Reached when the stream ended, or stop() was called, before a full line arrived.
                if (!ok) {
                    throw new IOException(context.getString(R.string.msgInvalidServerAnswer));
                }
            }
            if (stopped) {
                throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
            }
            // Seconds become milliseconds, e.g. 30 gives 30000; the MAX_VALUE marker maps to 0,
            // which Socket treats as no timeout.
            socket.setSoTimeout(timeout == Integer.MAX_VALUE ? 0 : timeout * 1000);
            encryptedInput = new EncryptedInputStream(socketInput);
            encryptedOutput = new EncryptedOutputStream(socketOutput);
            compressedOutput = new DeflaterOutputStream(encryptedOutput);
            inflatedStreams = new InflatedStreams(encryptedInput);
            // Opens the first deflate block of the incoming stream; both read methods continue
            // from decodedInput.
            decodedInput = inflatedStreams.next();
        } catch (ConnectException e) {
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
            throw new ConnectException(context.getString(R.string.msgServerNotFound));
        }
    }

    /**
     * Passes the same key material to both directions; it needs the streams built by Connect.
     */
    public void initCrypto(String crypt0key, String gp,  String pp) {
        encryptedInput.initCrypto(context, crypt0key, gp, pp);
        encryptedOutput.initCrypto(context, crypt0key, gp, pp);
    }

    public int ReceiveData(byte[] buffer, int maxLen) throws IOException {
        int n;
        readingThread = Thread.currentThread();

        // Reads at most maxLen bytes from the current deflate block; at the end of the block this
        // gives -1, and unlike ReceiveString it does not move on to the next block.
        n = decodedInput.read(buffer, 0, maxLen);
        readingThread = null;
        // Checked after the read so that a read woken by stop() reports the interruption and not
        // the socket error.
        if (stopped) {
            throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
        }

        if (n < 0) {
            return -1;
        }

        return n;
    }

    /**
     * Reads one line ending in \n, even when it spans deflate blocks, decodes it with the channel
     * charset, and drops the trailing CR and LF characters.
     */
    public String ReceiveString() throws IOException {

        StringBuilder s = new StringBuilder();

        int i = 0;
        int ch = 1;

        while (ch != '\n') {
            if (stopped) {
                throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
            }
            while (true) {
                readingThread = Thread.currentThread();
                ch = decodedInput.read();
                readingThread = null;
                if (stopped) {
                    throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
                }
                if (ch != -1) {
                    break;
                }
                // end of a deflate block: continue with a new inflater on the same input, first on
                // the bytes of the next block that the old one had already read
                decodedInput = inflatedStreams.next();
            }
            if (ch == -1) {
                throw new IOException(context.getString(R.string.msgErrorTimeout));
            }

            buffer[i] = (byte) ch;
            i++;

            // From 16374 bytes on, the last 10 bytes are scanned so that no UTF-8 sequence is
            // split. A lead byte (11xxxxxx) is kept for the next round, and continuation bytes are
            // skipped. An ASCII byte is flushed along with all bytes before it. E.g. i=16374 with
            // an ASCII byte at 16364: bytes 0 to 16364 are appended, 9 bytes move to the front,
            // and i becomes 9.
            if (i >= buffer.length - 10) { // check utf8 boundaries
                boolean moved = false;
                for (int j = i - 10; j < i; j++) {
                    if ((buffer[j] & 0xC0) == 0xC0) {
                        // start char
                        // convert to string & move pointer
                        s.append(new String(buffer, 0, j, charset));
                        for (int k = 0; k < i - j; k++) {
                            buffer[k] = buffer[j + k];
                        }
                        i = i - j;
                        moved = true;
                        break;
                    } else if ((buffer[j] & 0x80) == 0x80) {
                        // middle char - do nothing
                    } else {
                        // it's ok
                        // convert to string & move pointer
                        s.append(new String(buffer, 0, j + 1, charset));
                        for (int k = 0; k < i - (j + 1); k++) {
                            buffer[k] = buffer[j + 1 + k];
                        }
                        i = i - (j + 1);
                        moved = true;
                        break;
                    }
                }
                // All ten bytes were continuation bytes, so everything is appended as it is.
                if (!moved) {
                    s.append(new String(buffer, 0, i, charset));
                    i = 0;
                }
            }
        }

        // Appends the remaining bytes, line terminator included, which the loop below then
        // removes.
        s.append(new String(buffer, 0, i, charset));

        // strip trailing \n and \r
        for (int j = s.length() - 1; j >= 0; j--) {
            if (s.charAt(j) == '\n' || s.charAt(j) == '\r') {
                s.setLength(j);
            } else {
                break;
            }
        }

        return s.toString();
    }

    /**
     * Counts only bytes already available from the current inflater; any exception counts as no
     * data.
     */
    public boolean DataPresent() {
        try {
            if (decodedInput.available() > 0) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public void SendData(byte[] buffer, int len) throws IOException {
        if (stopped) {
            throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
        }
        // Compressed output may stay in the deflater until Flush or SendFinish ends the block.
        compressedOutput.write(buffer, 0, len);
    }

    public void SendString(String s) throws IOException {
        byte[] b;

        try {
            b = s.getBytes(charset);

            SendData(b, b.length);
            if (stopped) {
               throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
            }
        } catch (IOException ex) {
            if (stopped) {
                throw new IOException(context.getString(R.string.msgDeInterruptedByUser));
            } else {
                throw ex;
            }
        }
    }

    /**
     * Closes only the socket; the stream fields still refer to its streams until Connect rebuilds
     * them.
     */
    public void Disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception ignored){
        }
        socket = null;
    }

    /**
     * Applies at once to an open socket; 0 seconds gives 0 ms, which also means no timeout.
     */
    public void setTimeout(int timeoutSeconds) {
        timeout = timeoutSeconds;
        if (timeoutSeconds == 0) {
            timeout = Integer.MAX_VALUE;
        }
        if (socket != null) {
            int timeoutMileseconds = timeoutSeconds * 1000;
            try {
                socket.setSoTimeout(timeoutMileseconds);
            } catch (Throwable ex) {
            }
        }
    }


    /**
     * Appends one zero byte, ends the deflate block, then starts a new deflater on the same
     * encrypted output, because a finished DeflaterOutputStream rejects further writes.
     */
    public void SendFinish() throws IOException {
        compressedOutput.write(0);
        compressedOutput.finish();
        compressedOutput = new DeflaterOutputStream(encryptedOutput);
    }

    /**
     * Ends the block like SendFinish without the zero byte, and flushes so the data reaches the
     * encrypted stream.
     */
    public void Flush() throws IOException {
        compressedOutput.finish();
        compressedOutput.flush();
        compressedOutput = new DeflaterOutputStream(encryptedOutput);
    }

    public void stop() {
        // The flag is set before the interrupt and close, so that woken threads see it and throw
        // the user-interruption message.
        stopped = true;
        try {
            if (socket != null) {
                if (readingThread != null) {
                    readingThread.interrupt();
                }
                socket.close();
            }
        } catch (Exception ignored) {
        }
        socket = null;
    }

}
