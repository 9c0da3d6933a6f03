/*
 * Persists the server list and a string-keyed state map as JSON in private SharedPreferences.
 * Loading falls back to a one-entry default list or an empty map when nothing is stored or
 * decoding throws. Each save replaces the whole stored value via apply.
 */
package ch.soltafen.pong

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ServerStore {
    private const val PREFS = "pong_prefs"
    private const val KEY_SERVERS = "servers_json"
    private const val KEY_STATES = "states_json"

    /**
     * Fallback list that loadServers returns without saving it, so the preferences stay empty
     * until saveServers runs.
     */
    private val DEFAULT = listOf(ServerConfig("https://server.example/health", 15))

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * ignoreUnknownKeys lets stored JSON with fields these classes lack still decode instead of
     * falling back.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }
    private val SERVERS_SER = ListSerializer(ServerConfig.serializer())
    private val STATES_SER  = MapSerializer(String.serializer(), ServerState.serializer())

    fun loadServers(ctx: Context): List<ServerConfig> {
        val raw = prefs(ctx).getString(KEY_SERVERS, null) ?: return DEFAULT
        return runCatching { json.decodeFromString(SERVERS_SER, raw) }.getOrElse { DEFAULT }
    }

    fun saveServers(ctx: Context, servers: List<ServerConfig>) {
        prefs(ctx).edit().putString(KEY_SERVERS, json.encodeToString(SERVERS_SER, servers)).apply()
    }

    fun loadStates(ctx: Context): Map<String, ServerState> {
        val raw = prefs(ctx).getString(KEY_STATES, null) ?: return emptyMap()
        // Stored JSON that fails to decode yields an empty map, so every stored state is dropped
        // without any error.
        return runCatching {
            json.decodeFromString(STATES_SER, raw)
        }.getOrElse { emptyMap() }
    }

    fun saveStates(ctx: Context, states: Map<String, ServerState>) {
        prefs(ctx).edit().putString(KEY_STATES, json.encodeToString(STATES_SER, states)).apply()
    }
}
