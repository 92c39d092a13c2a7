/*
 * Shows the chat page in a full-screen WebView and lets that page sign the user in through a
 * JavaScript bridge. Link clicks whose host AppPreferences.isAppHost accepts stay in the WebView,
 * and all other links go to an ACTION_VIEW intent. The first page is the launching intent's data
 * URI if it has one, otherwise the stored server URL; onNewIntent loads the URI of each later
 * intent. Bridge.setAuth stores the session and then calls NotifyService.start, so notifications
 * can begin only after sign-in.
 */
package com.dranetix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Чат-приложение в WebView. Ссылки на хосты приложения открываются внутри, остальные — снаружи.
 */
class MainActivity : Activity() {

    /**
     * Assigned at the start of onCreate; onNewIntent depends on onCreate having run first.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The page needs JavaScript for the bridge, and DOM storage for its local storage.
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // On API 24+ the request form of this method calls this one.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // The stored server URL is passed so that its host is accepted as well as the
                // built-in ones. Returning false lets the WebView load the URL itself.
                if (AppPreferences.isAppHost(uri.host, AppPreferences.getServerUrl(this@MainActivity))) return false
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                // Returning true stops the WebView from loading a URL that was handed to another
                // app.
                return true
            }
        }
        // Page scripts call this object under the name "Android".
        webView.addJavascriptInterface(Bridge(), "Android")
        setContentView(webView)
        val serverUrl = AppPreferences.getServerUrl(this)
        // A tapped notification's intent carries a URL such as "?room=12" on the server URL, and
        // that URL is loaded here instead of the plain server URL.
        webView.loadUrl(intent?.data?.toString() ?: serverUrl)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // From Android 13, notifications need a runtime grant. The request is made on every
            // launch while the permission is missing.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // start() itself checks the token and the notifications setting.
        NotifyService.start(this, serverUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that created the activity.
        setIntent(intent)
        // An intent without data leaves the current page as it is.
        intent.data?.let { webView.loadUrl(it.toString()) }
    }

    /** Мост для страницы чата: после входа она передаёт токен и id пользователя. */
    inner class Bridge {
        /**
         * Only methods marked like this can be called from page scripts. The token is stored
         * before start() is called because start() does nothing without a token.
         */
        @JavascriptInterface
        fun setAuth(token: String, userId: Long) {
            AppPreferences.setToken(this@MainActivity, token)
            AppPreferences.setUserId(this@MainActivity, userId)
            NotifyService.start(this@MainActivity, AppPreferences.getServerUrl(this@MainActivity))
        }
    }
}
