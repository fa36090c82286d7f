/*
 * Turns an OkHttp WebSocket into a suspending byte stream: each binary frame is split into single
 * bytes and pushed into a bounded channel, and read drains them into a caller's array. Opening is
 * handled by an actor that alone owns the waiting open continuation and an opened flag, so a
 * caller that registers through open is resumed whether onOpen came before or after. A local
 * close, a failure, a text frame or a remote close each send a reject to that actor and close the
 * byte channel, after which read returns -1 once the channel is empty. pendingBytes counts bytes
 * queued but not yet taken, so read can take that many without waiting.
 */
package ru.drarilix.communication.websocket

import android.os.SystemClock
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class WebSocket3Listener(
    val listenerOnClosed: () -> Unit,
    val listenerOnError: (Throwable) -> Unit
) : WebSocketListener() {

    interface ContinuationOpenedAction

    data class SetContinuationOpened(val continuation: Continuation<Unit>?) :
        ContinuationOpenedAction

    class ResumeContinuationOpened : ContinuationOpenedAction {

    }

    interface ContinuationReceivedAction

    data class SetContinuationReceived(val continuation: Continuation<ByteBuffer>?) :
        ContinuationReceivedAction

    data class ResumeContinuationReceived(val data: ByteBuffer) :
        ContinuationReceivedAction

    data class RejectContinuationOpened(val t: Throwable) : ContinuationOpenedAction

    data class RejectContinuationReceived(val t: Throwable) : ContinuationReceivedAction

    /**
     * Set only for non-empty binary frames; elapsedRealtime is monotonic, so callers can measure
     * idle time against it.
     */
    var msLastDataReceived: Long = SystemClock.elapsedRealtime()
        private set

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Only this single actor coroutine touches continuation and opened, so they need no locking.
     */
    private fun startActor(scope: CoroutineScope) = scope.actor<ContinuationOpenedAction> {
        var continuation: Continuation<Unit>? = null
        var opened = false

        for (action in channel) {
            when (action) {
                is SetContinuationOpened -> {
                    continuation = action.continuation
                    // onOpen already happened, so the new waiter is resumed at once instead of
                    // being stored.
                    if (opened) {
                        continuation?.resume(Unit)
                        continuation = null
                    }
                }
                is ResumeContinuationOpened -> {
                    // The flag is set only when nobody is waiting; a waiter that is present is
                    // resumed here instead, and the flag stays false.
                    opened = continuation == null
                    continuation?.resume(Unit)
                    continuation = null
                }
                is RejectContinuationOpened -> {
                    // With no waiter registered the error is dropped.
                    continuation?.resumeWithException(action.t)
                    continuation = null
                }
            }
        }
    }

    private val eventChannel: SendChannel<ContinuationOpenedAction> = startActor(scope)

    /**
     * Holds at most 1048576 bytes; when it is full, send suspends and so stalls onMessage.
     */
    private val dataChannel = Channel<Byte>(1048576)

    private val pendingBytes = AtomicInteger(0)

    /**
     * Counted before a frame's bytes are sent, so this may include bytes that receive still has to
     * wait for.
     */
    fun available(): Int {
        return pendingBytes.get()
    }

    fun close() {
        // Runs asynchronously, so close returns before the channel is closed.
        scope.launch {
            eventChannel.send(
                RejectContinuationOpened(
                    IOException("Closed")
                )
            )
            runCatching { dataChannel.close(IOException("Closed")) }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        scope.launch {
            eventChannel.send(
                RejectContinuationOpened(
                    IOException("Socket closed")
                )
            )
            dataChannel.close(IOException("Socket closed"))
        }
        // Called right away, possibly before the launched rejection runs.
        listenerOnClosed()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = Unit

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        scope.launch {
            eventChannel.send(
                RejectContinuationOpened(
                    t
                )
            )
            dataChannel.close(IOException("Invalid message"))
        }
        listenerOnError(t)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text frames are not part of the byte stream and end it as an error.
        scope.launch {
            eventChannel.send(
                RejectContinuationOpened(
                    IOException("Invalid message")
                )
            )

            dataChannel.close(IOException("Invalid message"))
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        scope.launch {
            eventChannel.send(ResumeContinuationOpened())
        }
    }

    /**
     * Only registers the waiter; it is resumed by the actor when onOpen arrives or fails on a
     * reject.
     */
    fun open(continuation: Continuation<Unit>) {
        scope.launch {
            eventChannel.send(SetContinuationOpened(continuation))
        }
    }

    suspend fun read(buffer: ByteArray, off: Int, len: Int): Int {
        var offset = off
        var length = len

        return if (length == 0) {
            0
        } else if (dataChannel.isClosedForReceive) {
            -1
        } else {
            var result = 0

            // Nothing buffered yet: wait for at least one byte
            if (length.coerceAtMost(pendingBytes.get()) == 0) {
                buffer[offset++] = dataChannel.receive()
                pendingBytes.decrementAndGet()
                result++
                length--
            }

            // Turns length into an end index. Continuing the example: a 5-byte frame left pending
            // at 4, so end = 1 + min(9, 4) = 5, and the loop reads offsets 1 to 4 for a result of
            // 5.
            length = offset + length.coerceAtMost(pendingBytes.get())

            while (offset < length) {
                buffer[offset++] = dataChannel.receive()
                pendingBytes.decrementAndGet()
                result++
            }

            result
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        println("Received ${bytes.size}")
        if (bytes.size == 0) return
        msLastDataReceived = SystemClock.elapsedRealtime()

        // Blocking the OkHttp callback thread keeps frames in order and lets a full channel push
        // back on the socket reader.
        runBlocking(scope.coroutineContext) {
            // Counted before sending, so a reader that sees the count can receive that many bytes,
            // waiting at most for sends still in progress.
            pendingBytes.addAndGet(bytes.size)

            for (i in 0 until bytes.size) {
                dataChannel.send(bytes[i])
            }
        }
    }
}
