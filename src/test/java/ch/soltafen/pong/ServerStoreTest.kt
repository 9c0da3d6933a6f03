/*
 * Tests ServerStore directly against the "pong_prefs" SharedPreferences and its servers_json and
 * states_json keys. Missing or broken JSON gives the default single server and an empty state map.
 * Valid JSON reads back, with missing fields defaulted and unknown ones ignored.
 */
package ch.soltafen.pong

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerStoreTest {
    private val prefs get() = appContext.getSharedPreferences("pong_prefs", Context.MODE_PRIVATE)
    /**
     * The default list is one server with a 15-minute interval.
     */
    private val default = listOf(ServerConfig("https://server.example/health", 15))

    @Test
    fun missingOrUnreadableDataGivesDefaults() {
        assertEquals(default, ServerStore.loadServers(appContext))
        assertEquals(emptyMap<String, ServerState>(), ServerStore.loadStates(appContext))
        // commit writes at once, so the following loads read the broken values.
        prefs.edit().putString("servers_json", "{broken").putString("states_json", "[1,").commit()
        assertEquals(default, ServerStore.loadServers(appContext))
        assertEquals(emptyMap<String, ServerState>(), ServerStore.loadStates(appContext))
    }

    @Test
    fun storedJsonReadsBack() {
        prefs.edit().putString("servers_json", """[{"url":"http://a","extra":1}]""").commit()
        // intervalMin missing from the JSON becomes 15, and the unknown "extra" field is ignored.
        assertEquals(listOf(ServerConfig("http://a", 15)), ServerStore.loadServers(appContext))

        val servers = listOf(ServerConfig("http://a", 30), ServerConfig("http://b", 60))
        val states = mapOf("http://a" to ServerState(5L, lastOk = false, lastMessage = "HTTP 500", lastWasOffline = true))
        ServerStore.saveServers(appContext, servers)
        ServerStore.saveStates(appContext, states)
        assertEquals(servers, ServerStore.loadServers(appContext))
        // A saved state map survives the round trip with every field, including lastWasOffline.
        assertEquals(states, ServerStore.loadStates(appContext))
    }
}
