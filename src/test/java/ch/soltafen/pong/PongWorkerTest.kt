/*
 * Runs PongWorker as one-time work against a failing loopback target and a healthy sanity server.
 * It expects an alarm notification when the target is down and a recovery notification once it
 * answers 200 again. It also expects the open screen to pick up each stored result.
 */
package ch.soltafen.pong

import android.app.Notification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PongWorkerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Enqueues one request and polls its WorkInfo every 10 ms until it reaches a finished state,
     * then requires SUCCEEDED.
     */
    private fun runWorker() {
        val wm = WorkManager.getInstance(appContext)
        val request = OneTimeWorkRequestBuilder<PongWorker>().build()
        wm.enqueue(request).result.get()
        var info = wm.getWorkInfoById(request.id).get()!!
        while (!info.state.isFinished) {
            Thread.sleep(10)
            info = wm.getWorkInfoById(request.id).get()!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
    }

    @Test
    fun workerAlarmsWhenServerGoesDownAndTellsWhenItIsBack() {
        // A validated network lets the worker send requests instead of treating the run as
        // offline.
        setNetwork(validated = true)
        val nm = notificationManager
        LoopbackServer(status = 500, body = "boom").use { server ->
            LoopbackServer().use { sanity ->
                PongChecker.SANITY_ENDPOINTS = listOf(sanity.url)
                ServerStore.saveServers(appContext, listOf(ServerConfig(server.url)))
                launchPong(rule)

                // Target answers 500 "boom" while sanity answers 200, so the run counts as down,
                // not offline.
                runWorker()
                val alarm = shadowOf(nm).allNotifications.single()
                // The alarm title carries the server URL, and its text is the response body.
                assertEquals("ALARM — ${server.url}", alarm.extras.getString(Notification.EXTRA_TITLE))
                assertEquals("boom", alarm.extras.getString(Notification.EXTRA_TEXT))
                // the screen reloads the stored state every 30 s
                rule.mainClock.advanceTimeBy(30_000)
                // After the clock jump the tile shows the stored alarm.
                rule.waitForText("ALARM")

                server.status = 200
                runWorker()
                // The alarm stays posted. Exactly one other notification must appear, and that is
                // the recovery.
                val ok = shadowOf(nm).allNotifications.single { it != alarm }
                assertEquals("OK — ${server.url}", ok.extras.getString(Notification.EXTRA_TITLE))
                assertEquals("server antwortet wieder", ok.extras.getString(Notification.EXTRA_TEXT))
                // Recovery goes to its own channel, separate from the alarm channel.
                assertEquals(PongChecker.CHANNEL_RECOVERY, ok.channelId)
                rule.mainClock.advanceTimeBy(30_000)
                rule.waitForText("PONG")
            }
        }
    }
}
