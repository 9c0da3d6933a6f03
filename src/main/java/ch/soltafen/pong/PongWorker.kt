/*
 * Schedules periodic background checks of the stored servers through WorkManager. enqueue
 * registers one unique periodic job; each run calls PongChecker.runForAll with notifications
 * enabled and reports success.
 */
package ch.soltafen.pong

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PongWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // silent = false lets runForAll post alarm and recovery notifications when a server's
        // state flips.
        PongChecker.runForAll(applicationContext, silent = false)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "pong_check"

        fun enqueue(ctx: Context) {
            val servers = ServerStore.loadServers(ctx)
            // Example: intervals 5, 30 and 60 give 5, raised to the 15-minute floor; an empty
            // server list also yields 15.
            val minInterval = servers.map { it.intervalMin }.minOrNull()?.coerceAtLeast(15) ?: 15
            val req = PeriodicWorkRequestBuilder<PongWorker>(
                minInterval.toLong(), TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // CANCEL_AND_REENQUEUE replaces any existing job of this name, so calling enqueue
            // again applies a changed interval.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                req
            )
        }
    }
}
