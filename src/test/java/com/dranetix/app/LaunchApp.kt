/*
 * Starts the app the way a launcher would and prints what it shows instead of asserting anything:
 * the activity title, the first URL loaded, and, if a NotifyService start was requested, every
 * notification posted within about five seconds.
 */
package com.dranetix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, which plays the Android host: `mvn -q test -Dtest=LaunchApp`.
 * Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // The WebView is the only child of the content view because it was passed to
        // setContentView.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("Title: ${activity.title}")
        println("WebView loads: ${shadowOf(web).lastLoadedUrl}")

        // Robolectric only records service start requests; the service runs only if it is built
        // from this intent.
        val asked: Intent? = shadowOf(app).nextStartedService
        if (asked == null) {
            println("NotifyService: not asked for (no session token stored yet)")
            return
        }
        val service = Robolectric.buildService(NotifyService::class.java, asked).create().startCommand(0, 1)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 50 passes of 100 ms give about five seconds of main-looper work, in which server
        // messages can become notifications.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        shadowOf(nm).allNotifications.forEach {
            println("Notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        service.destroy()
    }
}
