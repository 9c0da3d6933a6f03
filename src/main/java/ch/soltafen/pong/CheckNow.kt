package ch.soltafen.pong

import android.content.Context
import androidx.compose.runtime.MutableState

// Runs all checks, then shows the first server and its stored state
internal suspend fun checkNow(
    ctx: Context,
    checking: MutableState<Boolean>,
    server: MutableState<ServerConfig>,
    state: MutableState<ServerState>,
) {
    checking.value = true
    PongChecker.runForAll(ctx, true)
    // Needs at least one stored server; first() throws on an empty list.
    server.value = ServerStore.loadServers(ctx).first()
    // A server without a stored state gets a default ServerState.
    state.value  = ServerStore.loadStates(ctx)[server.value.url] ?: ServerState()
    checking.value = false
}
