/*
 * Runs a WebSocket server on a free loopback port. It queues the request paths, text messages and
 * pong payloads it receives, so tests can poll them with timeouts. startAndWait blocks until the
 * server is listening. startNotifyService points a freshly built NotifyService at this server.
 * waitFor pumps the main looper, because the service's handling of messages runs there under
 * Robolectric.
 */
package com.dranetix.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The chat server's stand-in in tests: a WebSocket server on 127.0.0.1 that records what clients send. */
class ChatServer(private val scheme: String = "http") : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    /**
     * These queues are filled on the server's own threads and polled from the test thread, which
     * is why they are blocking queues.
     */
    val paths = LinkedBlockingQueue<String>()
    val received = LinkedBlockingQueue<String>()
    val pongs = LinkedBlockingQueue<String>()
    /**
     * Written by onOpen on a server thread and read by the test thread. It is replaced on every
     * new connection, so after a reconnect it points at the newest client.
     */
    @Volatile var client: WebSocket? = null
    private val started = CountDownLatch(1)

    /** The URL that NotifyService gets; from http it connects to ws://127.0.0.1:PORT/chat/ws, from https to wss. */
    val url: String get() = "$scheme://127.0.0.1:$port/"

    /** Starts NotifyService at this server, with a stored token, as Android would from start()'s intent. */
    fun startNotifyService(ctx: Context): ServiceController<NotifyService> {
        // The service sends the stored token as its first message.
        AppPreferences.setToken(ctx, "tok-1")
        val intent = Intent(ctx, NotifyService::class.java).putExtra("server_url", url)
        // This bypasses the token and setting checks in start() and drives create and
        // onStartCommand the way the system would.
        return Robolectric.buildService(NotifyService::class.java, intent).create().startCommand(0, 1)
    }

    fun startAndWait(): ChatServer {
        isReuseAddr = true
        start()
        // Fails the test if the server is not listening within 10 seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS))
        return this
    }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // The resource descriptor is the request path, for example "/chat/ws".
        paths.add(handshake.resourceDescriptor)
        client = conn
    }
    override fun onMessage(conn: WebSocket, message: String) { received.add(message) }
    /**
     * A ping sent with the payload "hi" is recorded here as "hi".
     */
    override fun onWebsocketPong(conn: WebSocket, f: Framedata) { pongs.add(Charsets.UTF_8.decode(f.payloadData).toString()) }
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}

    companion object {
        /** Runs the main looper, where NotifyService handles server messages, until [done] or 10 s. */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            // Each pass checks the condition, fails once the deadline has passed, runs the queued
            // main-looper tasks, and sleeps 20 ms so the socket threads can make progress.
            while (!done()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
