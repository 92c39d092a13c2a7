/*
 * Tests NotifyService against a ChatServer that is started fresh for each test. It covers the
 * gating in start(), the keep-alive foreground notification, the mapping of chat events to
 * notifications and preview text, ping answers and reconnecting, and the host check on TLS. A test
 * calls startService, then connected() to see the upgrade path and the auth message, then posted()
 * to send events. posted() uses a marker notification to know when every earlier event has been
 * handled. tearDown stops both sides even after a failed test.
 */
package com.dranetix.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.java_websocket.framing.PingFrame
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var server: ChatServer
    /**
     * Null until a test starts the service; tearDown destroys it only when it is set.
     */
    private var service: ServiceController<NotifyService>? = null

    @Before fun setUp() { server = ChatServer().startAndWait() }

    @After fun tearDown() {
        service?.destroy()
        server.stop(1000)
    }

    private fun startService() {
        // User id 5 marks events from user 5 as the user's own, and those give no notification.
        AppPreferences.setUserId(app, 5L)
        service = server.startNotifyService(app)
    }

    private fun connected(): JSONObject {
        // The service must upgrade on this path, and its first text message is parsed as JSON.
        assertEquals("/chat/ws", server.paths.poll(10, TimeUnit.SECONDS))
        return JSONObject(server.received.poll(10, TimeUnit.SECONDS)!!)
    }

    /**
     * Counts the notifications that earlier posted() calls already returned within the same test,
     * so each call returns only new ones.
     */
    private var seen = 0

    /** Message notifications, in order: their ids count up from 101. */
    private fun messages() = generateSequence(101) { it + 1 }.map { shadowOf(nm).getNotification(it) }
        .takeWhile { it != null }.map { it!! }.toList()

    /** Sends [events], then a marker event, and returns the notifications posted before the marker. */
    private fun posted(vararg events: String): List<Notification> {
        events.forEach { server.client!!.send(it) }
        server.client!!.send("""{"type":"notify","title":"marker","text":""}""")
        // Relies on the service handling messages in order, so that the marker's notification
        // comes after those of all earlier events.
        ChatServer.waitFor { messages().drop(seen).any { it.title() == "marker" } }
        val new = messages().drop(seen)
        seen += new.size
        // For example, five events of which one is the user's own, followed by the marker, give
        // five new notifications: seen grows by 5 and four are returned.
        return new.filter { it.title() != "marker" }
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * The data of the intent that the notification's PendingIntent would send.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.data.toString()

    @Test fun startFollowsTheNotifySettingAndTheToken() {
        val shadowApp = shadowOf(app)
        NotifyService.start(app, server.url)
        // Without a token, start() requests nothing.
        assertNull("no token: nothing starts", shadowApp.nextStartedService)

        AppPreferences.setToken(app, "tok-1")
        NotifyService.start(app, server.url)
        val started = shadowApp.nextStartedService
        assertEquals(NotifyService::class.java.name, started.component!!.className)
        // The server URL is passed through unchanged as an extra.
        assertEquals(server.url, started.getStringExtra("server_url"))

        AppPreferences.setNotifyEnabled(app, false)
        NotifyService.start(app, server.url)
        assertNull(shadowApp.nextStartedService)
        // With notifications turned off, start() requests no start and instead stops the service.
        assertEquals(NotifyService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }

    @Test fun runningServiceShowsSilentKeepAlive() {
        startService()
        // The notification that was passed to startForeground.
        val keepAlive = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("dranetix_keepalive", keepAlive.channelId)
        assertEquals(app.getString(R.string.notify_title), keepAlive.title())
        assertEquals(app.getString(R.string.notify_text), keepAlive.text())
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("dranetix_keepalive").importance)
        // Minimum importance keeps it silent, and the ongoing flag keeps it from being swiped
        // away.
        assertTrue(keepAlive.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test fun chatEventsBecomeNotifications() {
        startService()
        val auth = connected()
        assertEquals("auth", auth.getString("type"))
        assertEquals("tok-1", auth.getString("token"))

        val shown = posted(
            """{"type":"message","message":{"user_id":7,"display_name":"Оля","room_id":3,"text":"Привет"}}""",
            """{"type":"message","message":{"user_id":5,"display_name":"Я","room_id":3,"text":"своё"}}""",
            """{"type":"dm","message":{"from_id":9,"name":"Петя","text":"лично"}}""",
            """{"type":"mention","message":{"user_id":7,"room_id":4,"text":"@я глянь"}}""",
            """{"type":"notify","room_id":6,"title":"Объявление","text":"всем"}""",
        )
        // A message is titled with the sender's name, a dm gets a prefix before the name, a
        // mention gets a fixed title, and a notify event keeps its own title. The message from
        // user 5 is absent, so five events give four notifications.
        assertEquals(listOf("Оля", "Личное · Петя", "Вас упомянули", "Объявление"), shown.map { it.title() })
        assertEquals(listOf("Привет", "лично", "@я глянь", "всем"), shown.map { it.text() })
        // Room ids map to "?room=", and a dm's from_id maps to "?dm=", both on the default server
        // URL rather than the test server's URL.
        assertEquals(listOf("/?room=3", "/?dm=9", "/?room=4", "/?room=6"),
            shown.map { it.opens().removePrefix("https://chatserver.example") })
        // Id 2 holds the group summary for the message notifications.
        val summary = shadowOf(nm).getNotification(2)
        assertTrue(summary.flags and Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(app.getString(R.string.notify_summary), summary.text())
        assertEquals(app.getString(R.string.app_name), summary.title())
    }

    @Test fun previewShortensLinksAndLabelsMedia() {
        startService()
        connected()
        val long = "https://files.example.org/a/very/long/path/to/document.pdf"
        val shown = posted(
            """{"type":"message","message":{"user_id":7,"name":"Оля","text":"","media_url":"x"}}""",
            """{"type":"message","message":{"user_id":7,"name":"Оля","text":"см.\n [отчёт](https://x.example/r)  и $long"}}""",
            """{"type":"message","message":{"user_id":7,"name":"Оля","text":""}}""",
        )
        // Media with empty text gets an attachment label, and empty text without media gets a
        // generic label. In the middle case, the Markdown link is reduced to its label, the
        // newline and extra spaces collapse to single spaces, and the 58-character URL keeps its
        // first 20 and last 12 characters around an ellipsis.
        assertEquals(listOf("📎 Вложение", "см. отчёт и https://files.exampl…document.pdf", "Новое сообщение"),
            shown.map { it.text() })
    }

    @Test fun answersPingsAndReconnectsAfterClose() {
        startService()
        connected()
        server.client!!.sendFrame(PingFrame().apply { setPayload(ByteBuffer.wrap("hi".toByteArray())) })
        // The service answers a ping with a pong that carries the same payload.
        assertEquals("hi", server.pongs.poll(10, TimeUnit.SECONDS))

        server.client!!.close()
        // After the server closes the connection, the service reconnects by itself and sends auth
        // again with the same token.
        val again = connected()
        assertEquals("tok-1", again.getString("token"))
        // posted() uses server.client, which onOpen has replaced with the new connection, so this
        // proves that the reconnected socket still produces notifications.
        assertFalse(posted("""{"type":"message","message":{"user_id":7,"name":"Оля","text":"снова"}}""").isEmpty())
    }

    @Test fun secureSocketRefusesACertificateForAnotherHost() {
        // other-host.p12 holds a self-signed certificate for other.example, which the client trusts here.
        val pass = "secret".toCharArray()
        // The same store serves as both key store and trust store, so the certificate chain is
        // trusted and only the host check can fail.
        val keys = KeyStore.getInstance("PKCS12").apply { NotifyServiceTest::class.java.getResourceAsStream("/other-host.p12").use { load(it, pass) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, pass) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        val before = SSLContext.getDefault()
        // Setting the JVM-wide default context makes the service's client trust this certificate.
        // The finally block restores the previous context so that other tests are not affected.
        SSLContext.setDefault(tls)
        // The https scheme makes the service connect with wss.
        val secure = ChatServer("https").apply { setWebSocketFactory(DefaultSSLWebSocketServerFactory(tls)) }.startAndWait()
        try {
            service = secure.startNotifyService(app)
            ChatServer.waitFor { ShadowLog.getLogsForTag("Balabol/Notify").any { it.msg.startsWith("connect failed") } }
            // No recorded path means the handshake never reached the upgrade, so the token was
            // never sent.
            assertTrue("no upgrade, no token sent", secure.paths.isEmpty() && secure.received.isEmpty())
        } finally {
            SSLContext.setDefault(before)
            secure.stop(1000)
        }
    }
}
