/*
 * Checks AppPreferences against the Robolectric application's shared preferences: the server URL
 * is pinned to the default, defaults and bounds hold for other settings, URLs are normalized, and
 * only known hosts are accepted. The default values asserted at the start of each test rely on
 * every test beginning with empty preferences.
 */
package com.dranetix.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val default = AppPreferences.DEFAULT_SERVER_URL

    @Test fun serverUrlStaysTheDefault() {
        assertEquals(default, AppPreferences.getServerUrl(app))
        assertFalse(AppPreferences.hasServerUrl(app))
        AppPreferences.setServerUrl(app, "https://other.example/")
        // Setting a different server URL does not change the URL that is read back.
        assertEquals(default, AppPreferences.getServerUrl(app))

        val prefs = app.getSharedPreferences("dranetix_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("server_url", "https://old.example/").commit()
        assertEquals(default, AppPreferences.getServerUrl(app))
        // A value written straight into the stored key is ignored. By the time of this read, that
        // key holds the default again.
        assertEquals(default, prefs.getString("server_url", null))
    }

    @Test fun settingsKeepTheirDefaultsAndBounds() {
        assertEquals("" to 0L, AppPreferences.getToken(app) to AppPreferences.getUserId(app))
        assertEquals("auto", AppPreferences.getDarkMode(app))
        assertTrue(AppPreferences.isNotifyEnabled(app))
        assertFalse(AppPreferences.getGeoAsked(app))
        assertEquals(100 to 100, AppPreferences.getFontScale(app) to AppPreferences.getZoom(app))

        AppPreferences.setFontScale(app, 250)
        AppPreferences.setZoom(app, 50)
        // Values outside the range are clamped: a font scale of 250 becomes the maximum of 200,
        // and a zoom of 50 becomes the minimum of 80.
        assertEquals(200 to 80, AppPreferences.getFontScale(app) to AppPreferences.getZoom(app))
        AppPreferences.setFontScale(app, 120)
        // A value inside the range is kept unchanged.
        assertEquals(120, AppPreferences.getFontScale(app))
    }

    @Test fun normalizeUrlAddsSchemeAndSlash() {
        // Surrounding spaces are trimmed, https is added when the scheme is missing, and a
        // trailing slash is added when the URL lacks one.
        assertEquals("https://chat.example/", AppPreferences.normalizeUrl("  chat.example "))
        // An existing scheme keeps its case, and a path gets a trailing slash.
        assertEquals("HTTP://chat.example/a/", AppPreferences.normalizeUrl("HTTP://chat.example/a"))
        assertEquals("https://chat.example/", AppPreferences.normalizeUrl("https://chat.example/"))
        // Blank input gives null, not an empty URL.
        assertNull(AppPreferences.normalizeUrl("   "))
    }

    @Test fun isAppHostKnowsOnlyTheAppsHosts() {
        assertTrue(AppPreferences.isAppHost("chatserver.example"))
        assertTrue(AppPreferences.isAppHost("WWW.ChatServer.Example"))
        // With a server URL given, that URL's host is accepted too, compared without regard to
        // case and with the port ignored.
        assertTrue(AppPreferences.isAppHost("Mirror.Example", "https://mirror.example:8443/"))
        // Without the second argument, the same host is not accepted.
        assertFalse(AppPreferences.isAppHost("mirror.example"))
        // An unparseable server URL adds no host.
        assertFalse(AppPreferences.isAppHost("evil.example", "not a url"))
        assertFalse(AppPreferences.isAppHost(null))
        // Null and blank hosts are always rejected.
        assertFalse(AppPreferences.isAppHost(" "))
    }
}
