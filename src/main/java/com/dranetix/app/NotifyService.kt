/*
 * Keeps a foreground service running that holds a WebSocket to the chat server and turns incoming
 * chat events into system notifications. The companion's start and stop check the notify
 * preference and the saved token. onStartCommand loads the server URL, token and user id, posts
 * the ongoing notification, then connect derives the ws/wss URL and starts a JavaWebSocket. That
 * client reconnects in a loop on its own daemon thread and posts each text frame to the main
 * looper. There handleMessage parses the JSON, previewNotifyText cleans the text, and
 * showNotification posts a per-message notification plus a group summary. Each notification opens
 * MainActivity on the room, the DM or the home page.
 */
package com.dranetix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class NotifyService : Service() {

    /**
     * Current client. connect replaces it and onDestroy closes and clears it.
     */
    private var ws: JavaWebSocket? = null
    private var serverUrl = "https://balabol.example/"
    /**
     * An empty token means connect is skipped in onStartCommand.
     */
    private var authToken = ""
    /**
     * 0 means the user id is unknown, so the own-message filter in handleMessage is off and every
     * message is shown.
     */
    private var myUserId = 0L

    companion object {
        private const val TAG        = "Balabol/Notify"
        private const val CHANNEL_ID      = "dranetix_messages"
        private const val CHANNEL_KEEPALIVE = "dranetix_keepalive"
        /**
         * Used for the ongoing foreground notification, which stop and onDestroy cancel. Message
         * notifications take ids from notifSeq (101 and up), so they never replace this one or
         * SUMMARY_ID.
         */
        private const val NOTIF_ID   = 1
        /** ID сводного уведомления группы сообщений. */
        private const val SUMMARY_ID = 2
        /**
         * Shared by every message notification and the summary, so the system bundles them.
         */
        private const val GROUP_MESSAGES = "balabol_messages"
        private const val EXTRA_URL  = "server_url"

        private val MD_LINK = Regex(
            "\\[([^\\]\\n]{1,120})\\]\\(https?://[^)\\s]+\\)",
            RegexOption.IGNORE_CASE,
        )
        /**
         * A URL ends at whitespace, an angle bracket or a quote.
         */
        private val BARE_URL = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

        /**
         * If notifications are disabled, this also tears down a running service. On O and later,
         * startForegroundService obliges the service to call startForeground quickly, which
         * onStartCommand does on every start.
         */
        fun start(ctx: Context, url: String) {
            if (!AppPreferences.isNotifyEnabled(ctx)) { stop(ctx); return }
            // Service shouldn't try to spin up before the user is logged in —
            // the WS auth requires a token anyway.
            if (AppPreferences.getToken(ctx).isEmpty()) return
            val i = Intent(ctx, NotifyService::class.java).putExtra(EXTRA_URL, url)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i)
            else
                ctx.startService(i)
        }

        /**
         * Each step has its own try, so a failing stopService still lets the ongoing notification
         * be cancelled.
         */
        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, NotifyService::class.java)) } catch (_: Exception) {}
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIF_ID)
            } catch (_: Exception) {}
        }
    }

    /**
     * Channels must exist before the first notification is posted on O and later.
     */
    override fun onCreate() { super.onCreate(); createChannels() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An explicit extra wins. A sticky restart delivers a null intent, so the saved URL is
        // used instead.
        serverUrl = intent?.getStringExtra(EXTRA_URL)
            ?: AppPreferences.getServerUrl(this)
        authToken = AppPreferences.getToken(this)
        myUserId  = AppPreferences.getUserId(this)
        // Called before any connect attempt, including when there is no token, to meet the
        // foreground-start requirement.
        startForeground(NOTIF_ID, buildForegroundNotification())
        // Defer WS connect until auth is available.
        if (authToken.isNotEmpty()) connect()
        else Log.i(TAG, "no auth token yet — WS not started")
        return START_STICKY
    }

    override fun onDestroy() {
        try { ws?.close() } catch (_: Exception) {}
        ws = null
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIF_ID)
        } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun buildWsUrl(httpUrl: String): String {
        val uri = URI(httpUrl)
        val scheme = if (uri.scheme.equals("https", ignoreCase = true)) "wss" else "ws"
        val port = if (uri.port > 0) ":${uri.port}" else ""
        return "$scheme://${uri.host}$port/chat/ws"
    }

    private fun connect() {
        // Closes any earlier client so a repeated onStartCommand does not leave two workers
        // reading.
        try { ws?.close() } catch (_: Exception) {}
        val wsUrl = buildWsUrl(serverUrl)
        ws = JavaWebSocket(wsUrl, authToken) { msg -> handleMessage(msg) }
        ws?.connect()
    }

    /**
     * Starts at 100, so the first message notification id is 101.
     */
    private var notifSeq = 100
    /**
     * Runs on the main thread because readLoop posts each frame there. Unknown types are ignored,
     * and any JSON error is logged and the frame is dropped.
     */
    private fun handleMessage(text: String) {
        try {
            val j = JSONObject(text)
            when (j.optString("type", "")) {
                "notify" -> {
                    val roomId  = j.optLong("room_id", 0L)
                    val title   = j.optString("title", "Новое сообщение")
                    val body    = previewNotifyText(j.optString("text", ""))
                    showNotification(title, body, roomId)
                }
                "message", "dm" -> {
                    // The message may be nested under "message" or sent flat at the top level.
                    val msg    = j.optJSONObject("message") ?: j
                    // Prefers user_id and falls back to from_id. A missing sender gives 0, which
                    // never equals a known own id, so the message is shown.
                    val fromId = msg.optLong("user_id", msg.optLong("from_id", 0L))
                    if (myUserId == 0L || fromId != myUserId) {
                        var body = previewNotifyText(msg.optString("text", ""))
                        if (body.isBlank()) {
                            // A blank text with any media key shows as an attachment line instead
                            // of an empty body.
                            body = if (msg.has("media_type") || msg.has("media") || msg.has("media_url")) "📎 Вложение"
                                   else "Новое сообщение"
                        }
                        var name    = msg.optString("display_name",
                                         msg.optString("name",
                                         msg.optString("username", "Новое сообщение")))
                        val roomId  = msg.optLong("room_id", 0L)
                        // Only DMs get a peer id, so openIntent opens the conversation rather than
                        // the room.
                        val peerId  = if (j.optString("type") == "dm")
                            msg.optLong("from_id", msg.optLong("peer_id", 0L)) else 0L
                        if (j.optString("type") == "dm") name = "Личное · $name"
                        showNotification(name, body, roomId, peerId)
                    }
                }
                "mention" -> {
                    // Сервер шлёт type="mention", когда пользователя @упомянули.
                    // Собственные сообщения не показываем.
                    val msg = j.optJSONObject("message")
                    // With no "message" object, fromId is 0 and the text falls back to the mention
                    // phrase.
                    val fromId = msg?.optLong("user_id", 0L) ?: 0L
                    if (myUserId == 0L || fromId != myUserId) {
                        val text = msg?.optString("text", "") ?: "Вас упомянули"
                        showNotification(
                            "Вас упомянули",
                            previewNotifyText(text),
                            msg?.optLong("room_id", 0L) ?: 0L,
                        )
                    }
                }
            }
        } catch (e: Exception) { Log.w(TAG, "parse error: ${e.message}") }
    }

    /**
     * Текст для уведомления: markdown-ссылки заменяются их подписью, длинные url сокращаются,
     * переводы строк и лишние пробелы схлопываются.
     */
    private fun previewNotifyText(raw: String): String {
        // Steps run in this order: MD_LINK replaces markdown links with their labels before
        // BARE_URL runs, so link targets are dropped rather than shortened. For example, a
        // 50-character bare URL becomes its first 20 characters, "…", and its last 12, giving 33
        // characters.
        var t = raw.replace("\n", " ").trim()
        t = MD_LINK.replace(t, "$1")
        t = BARE_URL.replace(t) { m ->
            val u = m.value
            if (u.length <= 42) u else u.take(20) + "…" + u.takeLast(12)
        }
        // Collapses runs of whitespace left by the removals into single spaces.
        t = Regex("\\s+").replace(t, " ").trim()
        return t
    }

    private fun showNotification(title: String, text: String, roomId: Long = 0L, peerId: Long = 0L) {
        // Generate a unique notification ID instead of sharing NOTIF_ID
        val uniqueId = synchronized(this) {
            notifSeq = if (notifSeq >= 2147483637) 100 else notifSeq + 1
            notifSeq
        }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title)
            .setContentText(text.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text.take(500)))
            .setAutoCancel(true)
            // Высокий приоритет → heads-up со звуком и вибрацией
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP_MESSAGES)
            .setVibrate(longArrayOf(0, 80, 40, 80))
            .setContentIntent(openIntent(roomId, peerId))
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(uniqueId, notif)
        // Posted on N and later, where grouped notifications are bundled. The fixed SUMMARY_ID
        // means each post replaces the previous summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val summ = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_summary))
                .setGroup(GROUP_MESSAGES)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(openIntent())
                .build()
            nm.notify(SUMMARY_ID, summ)
        }
    }

    /** Открытие: DM пользователю {@code peerId}, либо комната {@code roomId}, либо главная. */
    private fun openIntent(roomId: Long = 0L, peerId: Long = 0L): PendingIntent {
        // The target is read from preferences, not from serverUrl. A DM takes precedence over a
        // room.
        val base = AppPreferences.getServerUrl(this).trimEnd('/')
        val url  = when {
            peerId > 0 -> "$base/?dm=$peerId"
            roomId > 0 -> "$base/?room=$roomId"
            else       -> "$base/"
        }
        // Open directly in MainActivity so the WebView loads the right URL.
        val intent = Intent(this, MainActivity::class.java).apply {
            // With these flags, an existing MainActivity on top receives the intent instead of a
            // new copy being stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            action = Intent.ACTION_VIEW
            data   = Uri.parse(url)
        }
        // A distinct request code per target keeps FLAG_UPDATE_CURRENT from overwriting the intent
        // of another notification. For example, peerId 123456 gives 200000 + 23456 = 223456, and
        // roomId 42 gives 42. The summary and the ongoing notification use 0.
        val reqCode = when {
            peerId > 0 -> (200000L + (peerId % 100000L)).toInt()
            roomId > 0 -> (roomId % Int.MAX_VALUE).toInt()
            else       -> 0
        }
        // FLAG_IMMUTABLE exists only from M onwards, so older versions pass 0 for it.
        return PendingIntent.getActivity(this, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
    }

    private fun buildForegroundNotification(): Notification {
        // Тихий свёрнутый канал для постоянного уведомления сервиса.
        return NotificationCompat.Builder(this, CHANNEL_KEEPALIVE)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(getString(R.string.notify_title))
            .setContentText(getString(R.string.notify_text))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openIntent())
            .build()
    }

    /**
     * Re-creating a channel that already exists keeps the user's settings for it, so running this
     * on every onCreate is harmless.
     */
    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, getString(R.string.notify_channel), NotificationManager.IMPORTANCE_HIGH).apply {
            description = getString(R.string.notify_channel_desc)
            enableVibration(true)
        })
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_KEEPALIVE, getString(R.string.notify_keepalive_channel), NotificationManager.IMPORTANCE_MIN).apply {
            description = getString(R.string.notify_keepalive_channel_desc)
            setShowBadge(false)
            enableVibration(false)
            // A null sound makes the keepalive channel silent on every device, on top of setSilent
            // on the notification itself.
            setSound(null, null)
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Minimal WebSocket client using raw Socket — no external libs ──────────
    private class JavaWebSocket(
        private val url: String,
        private val authToken: String,
        private val onMessage: (String) -> Unit
    ) {
        /**
         * Set by connect and cleared by close. The worker checks it after each connection ends.
         */
        @Volatile private var running = false
        /**
         * Volatile so that close on the main thread sees the socket the worker is blocked on.
         * Closing it makes the blocked read fail, which ends readLoop.
         */
        @Volatile private var socket: Socket? = null
        private var worker: Thread? = null

        /**
         * Each connection runs open, handshake, auth, then readLoop until it fails or ends. The
         * wait between attempts doubles from 2 s up to a 60 s cap (2, 4, 8, 16, 32, 60). The wait
         * resets to 2 s only after auth is sent.
         */
        fun connect() {
            running = true
            val t = Thread({
                var backoff = 2000L
                while (running) {
                    try {
                        val uri = URI(url)
                        val sock = openSocket(uri)
                        socket = sock
                        handshake(sock, uri)
                        sendAuth(sock, authToken)
                        backoff = 2000L
                        Log.i(TAG, "WS connected")
                        readLoop(sock)
                    } catch (e: Exception) {
                        Log.w(TAG, "connect failed: ${e.message}")
                    }
                    // Runs after both a normal end and an exception, so a socket is never reused
                    // across attempts.
                    try { socket?.close() } catch (_: Exception) {}
                    socket = null
                    if (!running) break
                    // close interrupts the worker, so a sleeping loop exits at once instead of
                    // reconnecting.
                    try { Thread.sleep(backoff) } catch (_: InterruptedException) { break }
                    backoff = (backoff * 2).coerceAtMost(60_000L)
                }
            }, "balabol-ws")
            // A daemon thread does not keep the process alive.
            t.isDaemon = true
            t.start()
            worker = t
        }

        fun close() {
            // running is cleared first, so the exception raised by closing the socket ends the
            // loop instead of leading to a retry.
            running = false
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            try { worker?.interrupt() } catch (_: Exception) {}
        }

        /**
         * Picks the port as explicit, else 443 for wss and 80 otherwise. The plain socket has a 12
         * s connect timeout. soTimeout 0 makes reads block with no time limit.
         */
        private fun openSocket(uri: URI): Socket {
            val port = when {
                uri.port > 0 -> uri.port
                uri.scheme.equals("wss", ignoreCase = true) -> 443
                else -> 80
            }
            if (uri.scheme.equals("wss", ignoreCase = true)) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val sslSocket = factory.createSocket(uri.host, port) as SSLSocket
                sslSocket.soTimeout = 0
                sslSocket.startHandshake()
                // The handshake checks the certificate chain only; the host name is checked here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, sslSocket.session)) {
                    sslSocket.close()
                    throw SSLPeerUnverifiedException("WS certificate is not for ${uri.host}")
                }
                return sslSocket
            }
            val s = Socket()
            s.connect(InetSocketAddress(uri.host, port), 12000)
            s.soTimeout = 0
            return s
        }

        /**
         * Sends the upgrade request with a random 16-byte base64 key. The response is read one
         * byte at a time up to the first CRLFCRLF, so no frame bytes after the headers are taken
         * off the stream. The handshake counts as accepted if the header text contains "101".
         */
        private fun handshake(socket: Socket, uri: URI) {
            val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val keyB64 = Base64.encodeToString(key, Base64.NO_WRAP)
            val path = buildString {
                append(uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
                if (!uri.rawQuery.isNullOrEmpty()) { append('?'); append(uri.rawQuery) }
            }
            // The port goes in the Host header only when the URL states it explicitly.
            val host = if (uri.port > 0) "${uri.host}:${uri.port}" else uri.host
            val req = "GET $path HTTP/1.1\r\n" +
                "Host: $host\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $keyB64\r\n" +
                "Sec-WebSocket-Version: 13\r\n" +
                "Origin: https://${uri.host}\r\n\r\n"
            socket.getOutputStream().write(req.toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()

            val input = socket.getInputStream()
            val headerBuf = ByteArrayOutputStream()
            var prev = 0
            while (true) {
                val b = input.read()
                if (b < 0) throw IOException("WS handshake EOF")
                headerBuf.write(b)
                if (b == '\n'.code && prev == '\r'.code) {
                    val arr = headerBuf.toByteArray()
                    if (arr.size >= 4 &&
                        arr[arr.size - 4] == '\r'.code.toByte() &&
                        arr[arr.size - 3] == '\n'.code.toByte() &&
                        arr[arr.size - 2] == '\r'.code.toByte() &&
                        arr[arr.size - 1] == '\n'.code.toByte()) break
                }
                prev = b
            }
            val resp = headerBuf.toString(Charsets.UTF_8.name())
            if (!resp.contains("101")) {
                throw IOException("WS handshake failed: ${resp.lineSequence().firstOrNull()}")
            }
        }

        /**
         * The first frame after the handshake. With an empty token nothing is sent.
         */
        private fun sendAuth(socket: Socket, token: String) {
            if (token.isEmpty()) return
            val payload = JSONObject()
                .put("type", "auth")
                .put("token", token)
                .toString()
                .toByteArray(Charsets.UTF_8)
            writeMaskedFrame(socket, OPCODE_TEXT, payload)
        }

        /**
         * Client frames are always masked: the header sets FIN plus the opcode, then the mask bit
         * plus the length. For example, a 300-byte payload gives 0x81 0xFE 0x01 0x2C for a text
         * frame. Payloads of 65536 bytes or more are rejected.
         */
        private fun writeMaskedFrame(socket: Socket, opcode: Int, payload: ByteArray) {
            val out = socket.getOutputStream()
            val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
            val len = payload.size
            val header: ByteArray = when {
                len < 126 -> byteArrayOf(
                    (0x80 or (opcode and 0x0F)).toByte(),
                    (0x80 or len).toByte()
                )
                len < 0x10000 -> byteArrayOf(
                    (0x80 or (opcode and 0x0F)).toByte(),
                    (0x80 or 126).toByte(),
                    (len shr 8).toByte(),
                    (len and 0xFF).toByte()
                )
                else -> throw IOException("WS frame too large")
            }
            out.write(header); out.write(mask)
            for (i in payload.indices) {
                // Bytes are written one at a time, XORed with the mask byte at index i mod 4.
                out.write(payload[i].toInt() xor mask[i % 4].toInt())
            }
            out.flush()
        }

        /**
         * Reads one frame per pass. Length 126 is followed by a 2-byte length, and 127 by an
         * 8-byte length that must fit in an Int. The FIN bit is not checked, so continuation
         * frames are delivered as separate texts. The loop ends on EOF, a short read or a close
         * frame, and the worker then reconnects.
         */
        private fun readLoop(socket: Socket) {
            val input = socket.getInputStream()
            while (running && !socket.isClosed) {
                val b1 = input.read(); val b2 = input.read()
                if (b1 < 0 || b2 < 0) break
                val opcode = b1 and 0x0F
                var len = b2 and 0x7F
                if (len == 126) {
                    val hi = input.read(); val lo = input.read()
                    if (hi < 0 || lo < 0) break
                    len = (hi shl 8) or lo
                } else if (len == 127) {
                    var l = 0L
                    for (i in 0 until 8) {
                        val b = input.read(); if (b < 0) { l = -1; break }
                        l = (l shl 8) or b.toLong()
                    }
                    if (l < 0 || l > Int.MAX_VALUE) break
                    len = l.toInt()
                }
                val mask = if ((b2 and 0x80) != 0) ByteArray(4) else null
                if (mask != null && !readFully(input, mask, 0, 4)) break
                val payload = readPayload(input, len) ?: break
                if (mask != null) for (i in 0 until len) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (opcode) {
                    OPCODE_CONTINUATION, OPCODE_TEXT -> {
                        val text = String(payload, Charsets.UTF_8)
                        // Each text goes to the main thread, so handleMessage and the notification
                        // code never run on the worker.
                        Handler(Looper.getMainLooper()).post { onMessage(text) }
                    }
                    OPCODE_CLOSE -> return
                    // The ping payload is echoed. A write failure ends this connection.
                    OPCODE_PING -> try { writePong(socket, payload) } catch (_: Exception) { return }
                    else -> {}
                }
            }
        }

        private fun writePong(socket: Socket, payload: ByteArray) {
            // writeMaskedFrame cannot encode lengths above 65535, so larger pings get no pong.
            if (payload.size > 0xFFFF) return
            writeMaskedFrame(socket, OPCODE_PONG, payload)
        }

        /**
         * Reads in chunks of at most 8192 bytes and returns null on EOF. The chunk size is at
         * least 1, so a zero-length frame allocates a 1-byte buffer and returns an empty array.
         */
        private fun readPayload(input: InputStream, len: Int): ByteArray? {
            val step = minOf(len, 8192).coerceAtLeast(1)
            val out = ByteArrayOutputStream(step)
            val chunk = ByteArray(step)
            var remaining = len
            while (remaining > 0) {
                val n = input.read(chunk, 0, minOf(remaining, chunk.size))
                if (n < 0) return null
                out.write(chunk, 0, n)
                remaining -= n
            }
            return out.toByteArray()
        }

        /**
         * Returns false if the stream ends before len bytes arrive.
         */
        private fun readFully(input: InputStream, buf: ByteArray, off: Int, len: Int): Boolean {
            var read = 0
            while (read < len) {
                val n = input.read(buf, off + read, len - read)
                if (n < 0) return false
                read += n
            }
            return true
        }

        /**
         * Binary frames (0x2) and pong frames fall into the else branch of readLoop and are
         * ignored.
         */
        companion object {
            private const val OPCODE_CONTINUATION = 0x0
            private const val OPCODE_TEXT         = 0x1
            private const val OPCODE_CLOSE        = 0x8
            private const val OPCODE_PING         = 0x9
            private const val OPCODE_PONG         = 0xA
        }
    }
}
