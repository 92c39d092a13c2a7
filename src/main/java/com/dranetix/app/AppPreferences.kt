/*
 * Keeps app settings in one private SharedPreferences file. Every getter and setter reopens that
 * file through prefs, and every write goes through apply(). The server address is pinned to
 * DEFAULT_SERVER_URL, whatever was stored or passed in. normalizeUrl and isAppHost are pure
 * helpers that read no stored state.
 */
package com.dranetix.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale

/**
 * Хранилище настроек: базовый URL сервера, токен сессии, идентификатор пользователя и
 * пользовательские настройки (размер шрифта, масштаб, тема оформления).
 */
object AppPreferences {

    /**
     * All keys below share this one file, so renaming a key leaves any value saved under the old
     * name unread.
     */
    private const val PREFS = "dranetix_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_FONT_SCALE = "font_scale"
    private const val KEY_ZOOM = "zoom"
    private const val KEY_DARK_MODE = "dark_mode"
    private const val KEY_NOTIFY = "notify_enabled"
    private const val KEY_GEO_ASKED = "geo_asked"

    // Приложение всегда ходит на этот адрес.
    const val DEFAULT_SERVER_URL = "https://chatserver.example/"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Always returns DEFAULT_SERVER_URL. A stored value that differs is rewritten, but an absent
     * key stays absent, so hasServerUrl remains false until setServerUrl runs.
     */
    fun getServerUrl(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_SERVER_URL, null)
        // Сохранённый адрес, отличный от основного, перезаписываем основным.
        if (stored != null && stored != DEFAULT_SERVER_URL) {
            prefs(ctx).edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
        }
        return DEFAULT_SERVER_URL
    }

    /**
     * The url argument is ignored. The call only writes the default, which makes hasServerUrl
     * return true.
     */
    fun setServerUrl(ctx: Context, url: String) {
        // Адрес жёстко зашит; пользователь не может его сменить.
        prefs(ctx).edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
    }

    /**
     * An empty string stands for "no token stored".
     */
    fun getToken(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "").orEmpty()

    fun setToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * 0 is returned when no user id has been saved.
     */
    fun getUserId(ctx: Context): Long = prefs(ctx).getLong(KEY_USER_ID, 0L)

    fun setUserId(ctx: Context, id: Long) {
        prefs(ctx).edit().putLong(KEY_USER_ID, id).apply()
    }

    fun hasServerUrl(ctx: Context): Boolean = prefs(ctx).contains(KEY_SERVER_URL)

    fun getFontScale(ctx: Context): Int = prefs(ctx).getInt(KEY_FONT_SCALE, 100)
    fun setFontScale(ctx: Context, value: Int) {
        // Clamps to 80..200, so 250 is stored as 200 and 50 as 80. The getter does not clamp a
        // value that is already stored.
        prefs(ctx).edit().putInt(KEY_FONT_SCALE, value.coerceIn(80, 200)).apply()
    }

    fun getZoom(ctx: Context): Int = prefs(ctx).getInt(KEY_ZOOM, 100)
    fun setZoom(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt(KEY_ZOOM, value.coerceIn(80, 200)).apply()
    }

    /**
     * Any string is accepted on write. "auto" is returned when nothing is stored.
     */
    fun getDarkMode(ctx: Context): String = prefs(ctx).getString(KEY_DARK_MODE, "auto") ?: "auto"
    fun setDarkMode(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_DARK_MODE, value).apply()
    }

    fun isNotifyEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NOTIFY, true)
    fun setNotifyEnabled(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_NOTIFY, value).apply()
    }

    /** Флаг: разрешение геолокации уже запрашивалось. */
    fun getGeoAsked(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_GEO_ASKED, false)
    fun setGeoAsked(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_GEO_ASKED, value).apply()
    }

    /**
     * Нормализует адрес: добавляет https:// при отсутствии схемы и завершающий "/".
     * Возвращает null для пустой строки.
     */
    fun normalizeUrl(input: String): String? {
        var url = input.trim()
        if (url.isEmpty()) return null
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            url = "https://$url"
        }
        if (!url.endsWith("/")) url += "/"
        return url
    }

    /**
     * Принадлежит ли хост приложению: основной домен, его www-вариант или хост текущего сервера.
     */
    fun isAppHost(host: String?, serverUrl: String = DEFAULT_SERVER_URL): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase(Locale.ROOT)
        if (h == "chatserver.example" || h == "www.chatserver.example") return true
        // A parse exception or a URL without a host yields null, so the match fails.
        val serverHost = runCatching { Uri.parse(serverUrl).host?.lowercase(Locale.ROOT) }.getOrNull()
        return serverHost != null && serverHost == h
    }
}
