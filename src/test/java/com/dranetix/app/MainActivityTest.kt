/*
 * Drives MainActivity under Robolectric: its first page, link routing, deep links, the sign-in
 * bridge, and a notification tap traced end to end through ChatServer and NotifyService. Started
 * activities and services are taken from the shadow application one at a time. Each check
 * therefore consumes the intent it inspects, and later checks see only newer intents.
 */
package com.dranetix.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = AppPreferences.DEFAULT_SERVER_URL

    /**
     * setup takes the activity through its lifecycle to the resumed state.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Relies on the WebView being the only child of the content view.
     */
    private fun ActivityController<MainActivity>.webView() =
        get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun opensTheChatAndKeepsOnlyItsOwnLinks() {
        val web = launch().webView()
        assertEquals(server, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // On this SDK the permission request appears as a started activity. Taking it from the
        // queue here lets the link check below expect an empty queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)

        @Suppress("DEPRECATION")
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, "https://WWW.chatserver.example/room"))
        // The app's own host, even with different case and a www prefix, stays inside and starts
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        @Suppress("DEPRECATION")
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "https://other.example/page"))
        val out = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        // A foreign link leaves as ACTION_VIEW carrying the exact URL.
        assertEquals("https://other.example/page", out.dataString)

        val opened = launch(Intent(Intent.ACTION_VIEW, Uri.parse("${server}?dm=4"))).webView()
        // A VIEW intent's data replaces the default first page.
        assertEquals("${server}?dm=4", shadowOf(opened).lastLoadedUrl)
    }

    @Test fun signInThroughTheBridgeStoresTheSessionAndStartsNotifications() {
        val bridge = shadowOf(launch().webView()).getJavascriptInterface("Android")
        // No token is stored yet, so start() requests nothing.
        assertNull("no token yet: no service", shadowOf(app).nextStartedService)
        // The page's call, made as WebView makes it: a public method marked @JavascriptInterface.
        val setAuth = bridge.javaClass.getMethod("setAuth", String::class.java, Long::class.javaPrimitiveType)
        assertNotNull(setAuth.getAnnotation(JavascriptInterface::class.java))
        setAuth.invoke(bridge, "tok-9", 42L)

        assertEquals("tok-9", AppPreferences.getToken(app))
        assertEquals(42L, AppPreferences.getUserId(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(NotifyService::class.java.name, started.component!!.className)
        // The service is asked for with the default server URL under the "server_url" extra.
        assertEquals(server, started.getStringExtra("server_url"))
    }

    @Test fun tappingANotificationOpensItsChat() {
        val activity = launch()
        val chat = ChatServer().startAndWait()
        val service = chat.startNotifyService(app)
        try {
            // The service's first message, its auth, shows that it is connected before the event
            // is sent.
            assertNotNull(chat.received.poll(10, TimeUnit.SECONDS))
            chat.client!!.send("""{"type":"message","message":{"user_id":7,"name":"Оля","room_id":12,"text":"Привет"}}""")
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 101 is the id of the first message notification.
            ChatServer.waitFor { shadowOf(nm).getNotification(101) != null }

            shadowOf(nm).getNotification(101).contentIntent.send()
            // Sending the PendingIntent queues an activity start; newIntent delivers that intent
            // to the running activity through onNewIntent.
            activity.newIntent(shadowOf(app).nextStartedActivity)
            // Room 12 becomes "?room=12" on the default server URL, not on the test server's URL.
            assertEquals("${server}?room=12", shadowOf(activity.webView()).lastLoadedUrl)
        } finally {
            // Runs in finally so that a failed assertion still closes the service and the socket.
            service.destroy()
            chat.stop(1000)
        }
    }
}
