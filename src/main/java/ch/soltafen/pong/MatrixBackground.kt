/*
 * Draws a falling-character rain effect as a full-screen Compose background. A frame loop bumps a
 * tick counter about 18 times a second, and the Canvas reads that counter so it redraws on each
 * tick. Each redraw paints onto an off-screen bitmap that persists between frames, so glyphs from
 * earlier ticks fade out gradually. The finished bitmap is then copied onto the Compose canvas.
 * The drops array holds one position per column, measured in cells, and each redraw advances it.
 */
package ch.soltafen.pong

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import android.graphics.Canvas as AndroidCanvas

private const val MATRIX_CHARS = "モエヤキオカケサスz152ヨタワネヌナヒホアウセミラリツテニハソコムメシマ0123456789"

@Composable
fun MatrixBackground(modifier: Modifier = Modifier) {
    val cellDp      = 14.dp
    val fontSizeDp  = 13.dp
    val density     = LocalDensity.current
    val cellPx      = with(density) { cellDp.toPx() }
    val fontSizePx  = with(density) { fontSizeDp.toPx() }
    val paint = remember {
        Paint().apply {
            typeface = Typeface.MONOSPACE
            textSize = fontSizePx
            isAntiAlias = false
        }
    }
    // Lokale Spaltenliste – tick erzwingt Neuzeichnen
    val drops = remember { FloatArray(256) { Random.nextFloat() * -50f } }

    // reusable bitmap – recreated when screen size changes
    var bitmapVersion by remember { mutableLongStateOf(0L) }
    // These single-slot arrays let the draw lambda swap the bitmap and its canvas in place,
    // because writing to them is not a state change and does not trigger recomposition.
    val bitmapRef = remember { arrayOfNulls<Bitmap>(1) }
    val canvasRef = remember { arrayOfNulls<AndroidCanvas>(1) }
    // width and height packed as (w shl 16) or h
    var lastSize by remember { mutableIntStateOf(0) }
    var lastNanos by remember { mutableLongStateOf(0L) }
    var tick by remember { mutableLongStateOf(0L) }

    // The counter only advances when more than 55 ms have passed since the last accepted frame,
    // which caps redraws near 18 per second on any refresh rate.
    LaunchedEffect(Unit) {
        while (true) {
            withFrameNanos { nanos ->
                if (nanos - lastNanos > 55_000_000L) { // ~18 fps
                    lastNanos = nanos
                    tick++
                }
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        // reading tick makes the canvas redraw on every tick
        @Suppress("UNUSED_EXPRESSION")
        tick
        val w = size.width.toInt()
        val h = size.height.toInt()
        if (w <= 0 || h <= 0) return@Canvas
        // Packs both dimensions into one int, for example 1080 and 2400 become 70781280; this
        // relies on the height fitting in 16 bits.
        val sizeKey = (w shl 16) or h
        if (sizeKey != lastSize) {
            bitmapRef[0]?.recycle()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmapRef[0] = bmp
            canvasRef[0] = AndroidCanvas(bmp).apply {
                // SRC mode makes the new bitmap start fully opaque black.
                drawColor(Color.BLACK, PorterDuff.Mode.SRC)
            }
            lastSize = sizeKey
            bitmapVersion++
        }
        val bc = canvasRef[0] ?: return@Canvas

        // A translucent fill over the whole bitmap dims earlier glyphs a little each tick instead
        // of clearing them, which produces the trails.
        paint.color = 0x0D000000.toInt()
        paint.style = Paint.Style.FILL
        bc.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)

        // For example, 1080 px at 42 px per cell gives 25 columns, capped at 256 by the drops
        // array.
        val cols = (w / cellPx).toInt().coerceAtMost(drops.size)
        for (i in 0 until cols) {
            val headRnd  = Random.nextFloat()
            // Each head is bright about 3% of the time, mid-tone about 9% of the time, and dim
            // otherwise.
            paint.color  = when {
                headRnd > 0.97f -> 0x8CB4FFB4.toInt()
                headRnd > 0.88f -> 0x3800B43C.toInt()
                else            -> 0x1A00641E.toInt()
            }
            bc.drawText(MATRIX_CHARS[Random.nextInt(MATRIX_CHARS.length)].toString(),
                i * cellPx, drops[i] * cellPx, paint)
            // A column restarts at the top only after passing the bottom edge, and then only with
            // a 2.5% chance per tick, so columns restart at staggered times.
            if (drops[i] * cellPx > h && Random.nextFloat() > 0.975f)
                drops[i] = 0f
            else
                drops[i] += 0.45f
        }

        drawIntoCanvas { canvas ->
            bitmapRef[0]?.let { canvas.nativeCanvas.drawBitmap(it, 0f, 0f, null) }
        }
    }
}
