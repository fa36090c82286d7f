// Stand-in for the accounting system's exchange server (test double; not the real connector).
package stubs.exchange;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The wire framing of ru.drarilix.communication.CompressedCryptoSocketChannel (direct path, no
 * crypto): every client command is one complete zlib stream (text + "\0", or raw file bytes
 * finished by Flush without "\0"); every reply is one complete zlib stream written in one go.
 * The client sends its streams back to back, so the bytes an Inflater reads past the end of one
 * stream are kept for the next.
 */
final class Framing {
    /** Largest inflated stream accepted (a photo or an error log); bigger streams end the session. */
    static final int MAX_STREAM = 64 * 1024 * 1024;

    private final InputStream in;
    private final OutputStream out;
    private final byte[] readBuf = new byte[16384];
    private byte[] leftover = new byte[0];

    Framing(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** First byte of the connection without consuming it, or -1 at end of stream. */
    int peekFirstByte() throws IOException {
        if (leftover.length > 0)
            return leftover[0] & 0xFF;
        int b = in.read();
        if (b < 0)
            return -1;
        leftover = new byte[] {(byte) b};
        return b;
    }

    /** Raw line of the optional login preamble (ASCII, up to LF), bounded in length. */
    String readRawLine(int maxLen) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < maxLen) {
            int b;
            if (leftover.length > 0) {
                b = leftover[0] & 0xFF;
                byte[] rest = new byte[leftover.length - 1];
                System.arraycopy(leftover, 1, rest, 0, rest.length);
                leftover = rest;
            } else {
                b = in.read();
            }
            if (b < 0)
                break;
            if (b == '\n')
                break;
            if (b != '\r')
                sb.append((char) b);
        }
        return sb.toString();
    }

    /**
     * Reads the next complete zlib stream and returns its inflated bytes; null when the client
     * closed the connection between streams.
     */
    byte[] readStream() throws IOException {
        Inflater inf = new Inflater();
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] outBuf = new byte[16384];
            byte[] input = null;
            int inputLen = 0;
            boolean started = false;
            while (!inf.finished()) {
                if (inf.needsInput()) {
                    if (leftover.length > 0) {
                        input = leftover;
                        inputLen = leftover.length;
                        leftover = new byte[0];
                    } else {
                        int n = in.read(readBuf);
                        if (n < 0) {
                            if (!started)
                                return null;
                            throw new EOFException("connection closed inside a compressed stream");
                        }
                        if (n == 0)
                            continue;
                        input = readBuf;
                        inputLen = n;
                    }
                    inf.setInput(input, 0, inputLen);
                    started = true;
                }
                int n;
                try {
                    n = inf.inflate(outBuf);
                } catch (DataFormatException e) {
                    throw new IOException("bad compressed stream: " + e.getMessage(), e);
                }
                if (n > 0) {
                    content.write(outBuf, 0, n);
                    if (content.size() > MAX_STREAM)
                        throw new IOException("stream too large");
                } else if (inf.needsDictionary()) {
                    throw new IOException("compressed stream needs a dictionary");
                }
            }
            int rem = inf.getRemaining();
            if (rem > 0 && input != null) {
                byte[] rest = new byte[rem];
                System.arraycopy(input, inputLen - rem, rest, 0, rem);
                leftover = rest;
            }
            return content.toByteArray();
        } finally {
            inf.end();
        }
    }

    /** Writes one reply as one complete zlib stream, in a single write. */
    void writeStream(byte[] content) throws IOException {
        Deflater def = new Deflater();
        try {
            def.setInput(content);
            def.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream(content.length / 2 + 64);
            byte[] buf = new byte[16384];
            while (!def.finished()) {
                int n = def.deflate(buf);
                packed.write(buf, 0, n);
            }
            out.write(packed.toByteArray());
            out.flush();
        } finally {
            def.end();
        }
    }
}
