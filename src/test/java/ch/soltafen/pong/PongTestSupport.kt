package ch.soltafen.pong

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A small HTTP server on 127.0.0.1 that answers every request with [status] and [body], counting them. */
class LoopbackServer(var status: Int = 200, var body: String = "") : AutoCloseable {
    var hits = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits++
            val bytes = if (ex.requestMethod == "HEAD") ByteArray(0) else body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/health"
    override fun close() = server.stop(0)
}

/** A loopback URL that nothing listens on. */
fun closedLoopbackUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

val appContext: Context get() = ApplicationProvider.getApplicationContext()

val notificationManager: NotificationManager
    get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** Gives the active network INTERNET and, if [validated], VALIDATED, as the phone's own probe would. */
fun setNetwork(validated: Boolean) {
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts MainActivity as the launcher would, after the WorkManager set-up that androidx.startup does on a phone. */
fun launchPong(rule: ComposeTestRule): ActivityScenario<MainActivity> {
    WorkManagerTestInitHelper.initializeTestWorkManager(appContext)
    rule.mainClock.autoAdvance = false
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    rule.mainClock.advanceTimeByFrame()
    return scenario
}

/** Steps frames until [text] shows; a check runs on Dispatchers.IO in real time. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" did not show" }
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}
