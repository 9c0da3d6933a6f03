/*
 * Serializable record pairing a server URL with intervalMin, defaulting to 15.
 */
package ch.soltafen.pong

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val url: String,
    val intervalMin: Int = 15
)
