package ch.soltafen.pong

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PongWorkerTest {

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
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext)
        setNetwork(validated = true)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        LoopbackServer(status = 500, body = "boom").use { server ->
            LoopbackServer().use { sanity ->
                PongChecker.SANITY_ENDPOINTS = listOf(sanity.url)
                ServerStore.saveServers(appContext, listOf(ServerConfig(server.url)))

                runWorker()
                val alarm = shadowOf(nm).allNotifications.single()
                assertEquals("ALARM — ${server.url}", alarm.extras.getString(Notification.EXTRA_TITLE))
                assertEquals("boom", alarm.extras.getString(Notification.EXTRA_TEXT))

                server.status = 200
                runWorker()
                val ok = shadowOf(nm).allNotifications.single { it != alarm }
                assertEquals("OK — ${server.url}", ok.extras.getString(Notification.EXTRA_TITLE))
                assertEquals("server antwortet wieder", ok.extras.getString(Notification.EXTRA_TEXT))
                assertEquals(PongChecker.CHANNEL_RECOVERY, ok.channelId)
            }
        }
    }
}
