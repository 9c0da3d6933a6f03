/*
 * Compose UI tests that start MainActivity through launchPong, with the main clock stepped by
 * hand. They cover the start screen and its notification-permission request, the periodic
 * PongWorker schedule and its change of interval, and the test alarm. They also cover the quit box
 * and the check-now button against a loopback server. Each interaction is followed by frame
 * advances, because the clock never moves on its own.
 */
package ch.soltafen.pong

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PongScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * single throws unless exactly one ENQUEUED entry exists under the unique name, so a
     * reschedule must leave only one pending request.
     */
    private fun pongWork(): WorkInfo =
        WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(PongWorker.WORK_NAME).get()
            .single { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun startShowsScreenAndSchedulesCheck() {
        // On launch the activity asks for POST_NOTIFICATIONS and no other permission.
        launchPong(rule).onActivity { activity ->
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
        // On a fresh install the default server is shown, "CHECKING" and "—" appear because no
        // state is stored yet, and 15 MIN is the default interval.
        listOf("// pong", "×", "> IT, DIE EINFACH FUNKTIONIERT", "https://server.example/health", "CHECKING",
            "NOCH NIE GEPRÜFT", "—", "15 MIN", "» JETZT PRÜFEN", "ALARM TESTEN (TON + VIBRATION)",
            "pong v0.2  ·  ch.soltafen.pong").forEach { rule.onNodeWithText(it).assertExists() }
        // The periodic repeat interval follows the server's stored interval, 15 minutes by
        // default.
        assertEquals(TimeUnit.MINUTES.toMillis(15), pongWork().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun intervalIsStoredAndRescheduled() {
        launchPong(rule)
        val before = pongWork().id
        rule.onNodeWithText("30 MIN").performClick()
        // One frame lets the click's effects run, since the clock does not advance by itself.
        rule.mainClock.advanceTimeByFrame()
        assertEquals(30, ServerStore.loadServers(appContext).first().intervalMin)
        val after = pongWork()
        // A different id shows a new request replaced the old one under the unique name.
        assertTrue(after.id != before)
        assertEquals(TimeUnit.MINUTES.toMillis(30), after.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun testAlarmPostsLoudNotificationThatOpensTheApp() {
        launchPong(rule)
        rule.onNodeWithText("ALARM TESTEN (TON + VIBRATION)").performClick()
        val nm = notificationManager
        // The test button posts exactly one notification.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("ALARM — TEST", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PongChecker.CHANNEL_ALARM, n.channelId)
        // The alarm channel is expected at IMPORTANCE_HIGH, which is what lets the notification
        // sound and vibrate.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.channelId).importance)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun quitBoxFinishesActivity() {
        val scenario = launchPong(rule)
        rule.onNodeWithText("×").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun checkNowShowsPongThenAlarmWithBody() = LoopbackServer().use { server ->
        setNetwork(validated = true)
        ServerStore.saveServers(appContext, listOf(ServerConfig(server.url)))
        launchPong(rule)
        rule.onNodeWithText("» JETZT PRÜFEN").performClick()
        rule.waitForText("PONG")
        rule.onNodeWithText("SERVER ONLINE").assertExists()
        assertTrue(ServerStore.loadStates(appContext).getValue(server.url).lastOk)

        server.status = 503
        server.body = "down for maintenance"
        PongChecker.SANITY_ENDPOINTS = listOf(server.url)
        // Waits until the button label is back, meaning the first check has finished, before
        // clicking again.
        rule.waitForText("» JETZT PRÜFEN")
        rule.onNodeWithText("» JETZT PRÜFEN").performClick()
        rule.waitForText("ALARM")
        // The failure message appears in upper case.
        rule.onNodeWithText("DOWN FOR MAINTENANCE").assertExists()
        // checkNow runs runForAll with silent set, so the alarm appears on screen but no
        // notification is posted.
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
