package ru.drarilix.print.fr_driver.webkassa

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Sends Webkassa requests through the API service of another application on the device instead
 * of HTTPS. The service is bound by the intent action [ACTION] and spoken to with Messengers: a
 * request is a message [MSG_REQUEST] whose data holds "path" and "body"; the reply carries
 * "response" (the JSON answer) or "error" (a text).
 */
class ApiServiceConnection {
    companion object {
        const val ACTION = "ru.drarilix.webkassa.API_SERVICE"
        const val MSG_REQUEST = 1
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val REQUEST_TIMEOUT_MS = 60_000L
    }

    private var service: Messenger? = null
    private var context: Context? = null
    private var connection: ServiceConnection? = null

    /** Binds the service and waits until it is connected. */
    suspend fun connect(ctx: Context) {
        val connected = CompletableDeferred<Messenger>()
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder != null) connected.complete(Messenger(binder))
                else connected.completeExceptionally(IOException("Webkassa APIService не отвечает"))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }
        val intent = Intent(ACTION)
        val resolved = ctx.packageManager.resolveService(intent, 0)
            ?: throw IOException("Webkassa APIService не установлен")
        intent.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name)
        if (!ctx.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            throw IOException("Webkassa APIService не подключен")
        context = ctx.applicationContext
        connection = conn
        service = withTimeout(CONNECT_TIMEOUT_MS) { connected.await() }
    }

    /** Sends one request and waits for the service's JSON answer. */
    suspend fun sendRequest(path: String, body: String): String {
        val messenger = service ?: throw IOException("Webkassa APIService не подключен")
        val answer = CompletableDeferred<String>()
        val thread = HandlerThread("WKApiService").apply { start() }
        try {
            val replyTo = Messenger(object : Handler(thread.looper) {
                override fun handleMessage(msg: Message) {
                    val data = msg.data
                    val error = data?.getString("error")
                    val response = data?.getString("response")
                    when {
                        error != null -> answer.completeExceptionally(IOException(error))
                        response != null -> answer.complete(response)
                        else -> answer.completeExceptionally(IOException("Webkassa APIService: пустой ответ"))
                    }
                }
            })
            val msg = Message.obtain(null, MSG_REQUEST).apply {
                data = Bundle().apply {
                    putString("path", path)
                    putString("body", body)
                }
                this.replyTo = replyTo
            }
            messenger.send(msg)
            return withTimeout(REQUEST_TIMEOUT_MS) { answer.await() }
        } finally {
            thread.quitSafely()
        }
    }

    /** Unbinds the service. */
    fun disconnect() {
        val c = connection ?: return
        runCatching { context?.unbindService(c) }
        connection = null
        service = null
    }
}
