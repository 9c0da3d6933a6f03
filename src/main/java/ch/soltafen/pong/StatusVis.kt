package ch.soltafen.pong

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow

/**
 * Visual attributes of one link state.
 */
internal data class StatusVis(
    val label: String,
    val sub: String,
    val fg: Color,
    val glow: Shadow?,
    val border: Color,
    val bg: Color,
    val pulseSlow: Boolean,
    /** Color of the secondary label. */
    val subColor: Color,
)
