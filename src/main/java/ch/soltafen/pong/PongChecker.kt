package ch.soltafen.pong

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object PongChecker {

    /**
     * existing channels keep their sound and vibration when created again, so changing those
     * settings needs a new channel id.
     */
    const val CHANNEL_ALARM = "pong_alarm_v2"
    const val CHANNEL_RECOVERY = "pong_recovery"

    // best effort contrast check: when the OS claims there is internet but the
    // target fails, hit one always-up public endpoint at random. if that
    // also fails, the phone itself can't reach out and we shouldn't alarm.
    internal var SANITY_ENDPOINTS = listOf(
        // DNS resolvers (raw ip)
        "https://1.1.1.1/",          // cloudflare
        "https://1.0.0.1/",          // cloudflare 2
        "https://9.9.9.9/",          // quad9
        "https://149.112.112.112/",  // quad9 2
        "https://94.140.14.14/",     // adguard
        "https://94.140.15.15/",     // adguard 2
        "https://76.76.2.0/",        // controld
        "https://185.228.168.9/",    // cleanbrowsing
        // captive-portal / network check endpoints
        "https://detectportal.firefox.com/",
        "https://nmcheck.gnome.org/check_network_status.txt",
        // regular public sites
        "https://www.wikipedia.org/",
        "https://duckduckgo.com/",
        "https://www.heise.de/",
        "https://www.debian.org/",
        "https://www.kernel.org/",
        "https://www.eff.org/",
        "https://archlinux.org/",
        "https://www.mozilla.org/",
        "https://www.opensuse.org/",
        "https://signal.org/",
    )

    suspend fun runForAll(ctx: Context, silent: Boolean = true) = withContext(Dispatchers.IO) {
        val servers = ServerStore.loadServers(ctx)
        val prevStates = ServerStore.loadStates(ctx)
        // prevStates stays untouched for the up/down comparison; stored servers missing from the
        // list keep their old entries.
        val states = HashMap(prevStates)

        // without validated internet no server gets pinged at all
        val osHasInternet = hasValidatedInternet(ctx)
        // if it claims internet, do the sanity ping at most once for the whole run
        var sanityDone = false
        var sanityOk = osHasInternet

        for (s in servers) {
            val (ok, msg) = if (osHasInternet) pingOnce(s.url) else false to "no internet"
            // don't treat ok=false as "server down" if our internet is
            // actually broken or a random public endpoint can't be reached
            // either. server is only really down when we can still talk to
            // the wider internet.
            val phoneOnline = when {
                !osHasInternet -> false
                ok -> true
                else -> {
                    // the sanity ping runs lazily on the first failing server only, and its result
                    // is reused for the rest of the run. if every server answers, it never runs.
                    if (!sanityDone) { sanityOk = pingSanity(); sanityDone = true }
                    sanityOk
                }
            }
            val prev = prevStates[s.url] ?: ServerState()

            // offline ticks keep the previous result and message
            val newState = if (!phoneOnline) {
                // lastOk and lastMessage stay from the last online tick, so the next online tick
                // compares against a real result and not the outage.
                prev.copy(
                    lastCheckMs = System.currentTimeMillis(),
                    lastWasOffline = true,
                )
            } else {
                prev.copy(
                    lastCheckMs = System.currentTimeMillis(),
                    lastOk = ok,
                    lastMessage = msg,
                    lastWasOffline = false,
                )
            }
            states[s.url] = newState

            // skip the alarm/recovery logic for ticks where the phone was
            // offline — we have no signal anyway
            if (silent || !phoneOnline) continue

            // alarm: was up, now down
            if (!newState.lastOk && prev.lastOk) {
                notifyAlarm(ctx, s.url, msg)
                continue
            }
            // recovery: was down, now up
            if (newState.lastOk && !prev.lastOk) {
                notifyRecovery(ctx, s.url)
            }
        }
        ServerStore.saveStates(ctx, states)
    }

    fun pingOnce(url: String): Pair<Boolean, String> {
        val full = if (url.startsWith("http")) url else "https://$url"
        return try {
            val conn = (URL(full).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            try {
                val code = conn.responseCode
                // 2xx and 3xx count as up. a 3xx that isn't followed, like a switch between http
                // and https, still counts as up.
                val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                // the whole body is read, but only the first 160 chars are kept. with no stream or
                // a blank body the message falls back to e.g. "HTTP 503".
                val text = stream?.bufferedReader()?.use { it.readText() }?.take(160) ?: ""
                (code in 200..399) to (text.ifBlank { "HTTP $code" })
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // timeouts, dns failures and malformed urls all end up here as down, e.g.
            // "SocketTimeoutException: timeout".
            false to (t.javaClass.simpleName + ": " + (t.message ?: ""))
        }
    }

    // does the android network stack consider us to have working internet?
    internal fun hasValidatedInternet(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // VALIDATED means the system's own connectivity probe on this network succeeded, not just
        // that a link exists.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // pick one always-up public endpoint and try a very short HEAD. if it
    // answers, the phone has working internet despite the target being down.
    internal fun pingSanity(): Boolean {
        // only one endpoint is tried, so if that one host is unreachable the phone counts as
        // offline and no alarm fires.
        val url = SANITY_ENDPOINTS.random()
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 3_000
                requestMethod = "HEAD"
                instanceFollowRedirects = false
            }
            try {
                val code = conn.responseCode
                // any http status counts, even 4xx/5xx or an unfollowed 301, since only
                // reachability matters here.
                code > 0
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            false
        }
    }

    // fires the alarm notification on demand to verify the channel sound +
    // vibration without waiting for a real failure
    fun fireTestAlarm(ctx: Context) {
        notifyAlarm(ctx, "TEST", "alarm test — pong is fine, this is just to verify sound + vibration")
    }

    internal fun notifyAlarm(ctx: Context, url: String, msg: String) {
        ensureAlarmChannel(ctx)
        val pi = openAppIntent(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("ALARM — $url")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // masking the sign bit keeps the id non-negative. the same url replaces its own previous
        // alarm.
        nm(ctx).notify(url.hashCode() and 0x7fffffff, n)
    }

    internal fun notifyRecovery(ctx: Context, url: String) {
        ensureRecoveryChannel(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL_RECOVERY)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("OK — $url")
            .setContentText("server antwortet wieder")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // the "ok" suffix gives a different id from the alarm, so recovery doesn't replace it and
        // both stay visible.
        nm(ctx).notify((url + "ok").hashCode() and 0x7fffffff, n)
    }

    private fun ensureAlarmChannel(ctx: Context) {
        val ch = NotificationChannel(
            CHANNEL_ALARM,
            "pong alarm",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "loud alarm when a watched server stops responding"
            enableVibration(true)
            // pulse pattern: silence, long, gap, long
            vibrationPattern = longArrayOf(0, 2500, 800, 2500)
            setSound(
                Settings.System.DEFAULT_ALARM_ALERT_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableLights(true)
            // the ARGB literal is a Long; toInt keeps the low 32 bits, giving the negative int the
            // color field expects.
            lightColor = 0xffff2020.toInt()
            // VISIBILITY_PUBLIC so the alarm shows on the lockscreen
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm(ctx).createNotificationChannel(ch)
    }

    private fun ensureRecoveryChannel(ctx: Context) {
        val ch = NotificationChannel(
            CHANNEL_RECOVERY,
            "pong recovery",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "quiet notification when a watched server comes back"
        }
        nm(ctx).createNotificationChannel(ch)
    }

    private fun openAppIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK plus CLEAR_TASK replaces any existing app task with a fresh MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        return PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun nm(ctx: Context): NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
