/*
 * Serializable result of a server's last check; defaults are time zero, ok, empty message.
 */
package ch.soltafen.pong

import kotlinx.serialization.Serializable

@Serializable
data class ServerState(
    val lastCheckMs: Long = 0L,
    val lastOk: Boolean = true,
    val lastMessage: String = "",
    val lastWasOffline: Boolean = false
)
