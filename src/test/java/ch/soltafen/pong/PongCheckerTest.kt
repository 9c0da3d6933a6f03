package ch.soltafen.pong

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PongCheckerTest {

    @Test
    fun offlineRunsKeepLastResultAndNotifyNothing() {
        val nm = notificationManager
        LoopbackServer(status = 500, body = "boom").use { server ->
            ServerStore.saveServers(appContext, listOf(ServerConfig(server.url)))
            ServerStore.saveStates(appContext, mapOf(server.url to ServerState(1L, lastOk = true, lastMessage = "fine")))
            // The seeded lastCheckMs is 1, so a larger value shows the run stamped a new time
            // while lastOk and lastMessage stay as seeded.
            fun assertOfflineKept() {
                val s = ServerStore.loadStates(appContext).getValue(server.url)
                assertTrue(s.lastWasOffline && s.lastOk && s.lastCheckMs > 1L)
                assertEquals("fine", s.lastMessage)
                assertTrue(shadowOf(nm).allNotifications.isEmpty())
            }

            // no validated internet: nothing is pinged
            setNetwork(validated = false)
            runBlocking { PongChecker.runForAll(appContext, silent = false) }
            // Zero hits means the network check happens before any request is sent.
            assertEquals(0, server.hits)
            assertOfflineKept()

            // the target fails and so does the sanity endpoint
            setNetwork(validated = true)
            // This port was bound and released, so nothing listens on it and the sanity request
            // fails too.
            PongChecker.SANITY_ENDPOINTS = listOf(closedLoopbackUrl())
            runBlocking { PongChecker.runForAll(appContext, silent = false) }
            // One hit: the target was asked once, and because the sanity endpoint also failed, the
            // result counts as offline rather than down.
            assertEquals(1, server.hits)
            assertOfflineKept()
        }
    }

    @Test
    fun pingOnceJudgesStatusAndExplainsFailures() {
        LoopbackServer(status = 204).use { server ->
            assertEquals(true to "HTTP 204", PongChecker.pingOnce(server.url))
            server.status = 503
            assertEquals(false to "HTTP 503", PongChecker.pingOnce(server.url))
            server.body = "x".repeat(200)
            // With a 200-character body the message is that body, cut to its first 160 characters,
            // instead of the status line.
            assertEquals(false to "x".repeat(160), PongChecker.pingOnce(server.url))
        }
        // A failed connection is reported as the exception's simple class name and message.
        assertEquals(false to "ConnectException: Connection refused", PongChecker.pingOnce(closedLoopbackUrl()))
        assertEquals(false to "MalformedURLException: no protocol: http//x", PongChecker.pingOnce("http//x"))
    }
}
