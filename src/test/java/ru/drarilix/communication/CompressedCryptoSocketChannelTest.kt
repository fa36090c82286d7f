package ru.drarilix.communication

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The wire framing of the direct connection (TcpChannel = CompressedCryptoSocketChannel, no
 * crypto before initCrypto) against a bare local socket: what the client writes and how it reads
 * the server's reply streams.
 */
class CompressedCryptoSocketChannelTest {
    private lateinit var listener: ServerSocket
    private lateinit var peer: Socket
    private lateinit var channel: TcpChannel
    private var leftover = ByteArray(0)

    @Before
    fun connect() {
        listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The context is only read for error texts; none is expected here.
        channel = TcpChannel(null, "utf-8", 5, "127.0.0.1", listener.localPort, null, null)
        channel.Connect()
        peer = listener.accept()
        peer.soTimeout = 5000
    }

    @After
    fun close() {
        channel.Disconnect()
        peer.close()
        listener.close()
    }

    @Test
    fun eachCommandIsOneZlibStreamEndedByZeroAndFlushEndsRawBytesWithoutIt() {
        channel.SendString("CheckSN\r\n")
        channel.SendFinish()
        channel.SendString("ErrorLog\t3\r\n")
        channel.SendFinish()
        channel.SendData(byteArrayOf(1, 2, 3), 3)
        channel.Flush()

        // Three streams sent back to back: each one is complete on its own, and the bytes read
        // past the end of one belong to the next.
        assertEquals("CheckSN\r\n\u0000", String(readStream(peer.getInputStream()), Charsets.UTF_8))
        assertEquals("ErrorLog\t3\r\n\u0000", String(readStream(peer.getInputStream()), Charsets.UTF_8))
        assertArrayEquals(byteArrayOf(1, 2, 3), readStream(peer.getInputStream()))
        assertEquals(0, leftover.size)
    }

    @Test
    fun aReplyStreamIsReadAsLinesAndBytesUntilItEndsAndTheNextReplyOpensANewStream() {
        writeStream("OK\r\nТовары\r\nG1\tМолоко\r\n\r\n4\r\n".toByteArray(Charsets.UTF_8) + byteArrayOf(9, 8, 7, 6))

        assertEquals("OK", channel.ReceiveString())
        assertTrue(channel.DataPresent())
        assertEquals("Товары", channel.ReceiveString())
        assertEquals("G1\tМолоко", channel.ReceiveString())
        assertEquals("", channel.ReceiveString())
        assertEquals("4", channel.ReceiveString())
        val bytes = ByteArray(4)
        val part = ByteArray(4)
        var got = 0
        while (got < 4) {
            val n = channel.ReceiveData(part, 4 - got)
            assertTrue(n > 0)
            System.arraycopy(part, 0, bytes, got, n)
            got += n
        }
        assertArrayEquals(byteArrayOf(9, 8, 7, 6), bytes)
        assertFalse("the reply stream has ended", channel.DataPresent())

        // Lockstep: the next command, then its own reply stream.
        channel.SendString("HostID\r\n")
        channel.SendFinish()
        assertEquals("HostID\r\n\u0000", String(readStream(peer.getInputStream()), Charsets.UTF_8))
        writeStream("host-1\r\n".toByteArray(Charsets.UTF_8))
        assertEquals("host-1", channel.ReceiveString())
    }

    @Test
    fun replyStreamsThatArriveTogetherAreEachReadWhole() {
        writeStream("OK\r\n".toByteArray(Charsets.UTF_8), "host-1\r\n".toByteArray(Charsets.UTF_8))

        assertEquals("OK", channel.ReceiveString())
        assertEquals("host-1", channel.ReceiveString())
    }

    @Test
    fun aChannelWithoutATimeoutConnects() {
        val unlimited = TcpChannel(null, "utf-8", 0, "127.0.0.1", listener.localPort, null, null)
        unlimited.Connect()
        unlimited.Disconnect()
    }

    /** One zlib stream from the client, carrying the bytes read past its end to the next call. */
    private fun readStream(input: InputStream): ByteArray {
        val inflater = Inflater()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        val chunk = ByteArray(4096)
        var fed = ByteArray(0)
        var pending = leftover
        leftover = ByteArray(0)
        while (!inflater.finished()) {
            if (inflater.needsInput()) {
                if (pending.isEmpty()) {
                    val n = input.read(chunk)
                    check(n > 0) { "connection closed inside a stream" }
                    pending = chunk.copyOf(n)
                }
                fed = pending
                pending = ByteArray(0)
                inflater.setInput(fed)
            }
            out.write(buf, 0, inflater.inflate(buf))
        }
        leftover = fed.copyOfRange(fed.size - inflater.remaining, fed.size)
        inflater.end()
        return out.toByteArray()
    }

    /** Replies: one complete zlib stream each, all in a single write. */
    private fun writeStream(vararg contents: ByteArray) {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        for (content in contents) {
            val deflater = Deflater()
            deflater.setInput(content)
            deflater.finish()
            while (!deflater.finished())
                out.write(buf, 0, deflater.deflate(buf))
            deflater.end()
        }
        peer.getOutputStream().write(out.toByteArray())
        peer.getOutputStream().flush()
    }
}
