package ch.soltafen.pong

import android.app.Notification
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: runs MainActivity under Robolectric, the Android host here, on a phone with
 * validated internet, and writes its screen to target/pong-screen.png. -Dpong.url stores that server
 * first, -Dpong.sanity sets the sanity endpoint (default http://127.0.0.1/, so no public host is asked),
 * -Dpong.click taps the button with that text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PongStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("pong.url")?.let { ServerStore.saveServers(appContext, listOf(ServerConfig(it))) }
        PongChecker.SANITY_ENDPOINTS = listOf(System.getProperty("pong.sanity", "http://127.0.0.1/"))
        setNetwork(validated = true)
        val scenario = launchPong(rule)
        System.getProperty("pong.click")?.let {
            rule.onNodeWithText(it).performClick()
            rule.waitForText("» JETZT PRÜFEN")
        }
        rule.mainClock.advanceTimeBy(3_000)
        shadowOf(notificationManager).allNotifications.forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        scenario.onActivity { activity ->
            File("target/pong-screen.png").outputStream().use {
                activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        println("screen: target/pong-screen.png")
    }
}
