/*
 * Draws the single screen for the first stored server and connects its controls to the stored
 * settings, the background worker and the checker. The activity schedules the worker when it is
 * created and writes a new timestamp into a tick flow on every resume. PongApp collects that tick,
 * so each resume restarts the 30-second reload loop and refreshes the server and its state at
 * once. Server and state live in remembered MutableState values. The reload loop, the interval
 * picker and checkNow write them, and the composables below only read them. StatusTile turns the
 * stored state into one of four looks, and formatAge shows when the last check ran.
 */
package ch.soltafen.pong

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Hosts the Compose UI. Passing finishAndRemoveTask as onQuit makes the header's close glyph end
 * the whole task, not only this activity.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the time of the latest resume. It starts at 0 and only onResume changes it, so it
     * matters only as a key that differs from one resume to the next.
     */
    private val tick = MutableStateFlow(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Schedules background checking each time the activity is created, before any UI is set.
        PongWorker.enqueue(applicationContext)
        enableEdgeToEdge()
        setContent { PongApp(tick.asStateFlow()) { finishAndRemoveTask() } }
    }

    override fun onResume() {
        super.onResume()
        // A new timestamp changes the tick, which re-keys the reload effect in PongApp. Stored
        // data then reloads right away instead of up to 30 s later.
        tick.value = System.currentTimeMillis()
    }
}

// palette
private val Green = Color(0xFF00FF41)
private val GreenMid = Color(0xFF00C832)
private val GreenDim = Color(0xFF007A20)
private val GreenFaint = Color(0xFF002A0A)
private val Red = Color(0xFFFF2020)
private val RedMid = Color(0xFFFF6666)
private val Gray = Color(0xFF888888)
private val GrayDim = Color(0xFF444444)
private val Bg = Color(0xFF000400)
private val TileBg = Color(0xFF052805)
private val AlarmBg = Color(0xFF1E0000)
private val OfflineBg = Color(0xFF101010)
private val PageBg = Color(0xFF000000)

private val SpaceMono = FontFamily(Font(R.font.space_mono, FontWeight.Normal))

/**
 * Text shadows used as glow. The stronger green one marks the PONG status and the red one the
 * alarm.
 */
private val GlowSubtle = Shadow(Green.copy(alpha = 0.4f), blurRadius = 14f)
private val GlowStrong = Shadow(Green.copy(alpha = 0.6f), blurRadius = 22f)
private val GlowAlarm = Shadow(Red.copy(alpha = 0.5f), blurRadius = 18f)

/**
 * Root screen. t is read only as the key of the reload effect.
 */
@Composable
fun PongApp(tick: StateFlow<Long>, onQuit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val t by tick.collectAsState()

    // True while a manual check runs. Both the button's disabled clickable and the guard in its
    // onClick read it.
    val checking = remember { mutableStateOf(false) }

    // ask for notification permission
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, so the request runs once when PongApp enters composition, not on every
    // recomposition. The result callback is empty, so a denial is ignored. API 33 is where
    // POST_NOTIFICATIONS became a runtime permission.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33) {
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The screen needs at least one stored server, because first() throws on an empty list. Only
    // that first server is ever shown or edited.
    val server = remember { mutableStateOf(ServerStore.loadServers(context).first()) }
    // States are keyed by server URL. A URL with no stored entry falls back to a fresh
    // ServerState().
    val state = remember { mutableStateOf(ServerStore.loadStates(context)[server.value.url] ?: ServerState()) }

    // reload server config and state every 30 s, restarted on each tick
    LaunchedEffect(t) {
        // The first pass runs before any delay, so every restart loads fresh data immediately. The
        // loop exits only when the effect is cancelled while waiting in delay.
        while (true) {
            server.value = ServerStore.loadServers(context).first()
            state.value = ServerStore.loadStates(context)[server.value.url] ?: ServerState()
            delay(30_000)
        }
    }

    // MatrixBackground is drawn first, and the Column with a 55% translucent dark fill sits on
    // top, so the background shows through dimmed.
    Surface(modifier = Modifier.fillMaxSize(), color = PageBg) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MatrixBackground()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Bg.copy(alpha = 0.55f))
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HeaderBar(onQuit = onQuit)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    HeroLogo(offline = state.value.lastWasOffline)

                    // lastCheckMs > 0 is the only test for "ever checked". At 0 the tile shows
                    // CHECKING whatever the other flags say.
                    StatusTile(state = state.value, hasEverChecked = state.value.lastCheckMs > 0)

                    Section("server") {
                        InfoRow(server.value.url)
                    }

                    Section("interval") {
                        // enqueue receives only the context, so the new interval is saved before
                        // the worker is re-enqueued, and the UI state is updated last. Only one
                        // server is written back, so the saved list has a single entry after any
                        // choice.
                        IntervalPicker(
                            current = server.value.intervalMin,
                            onChoose = { mins ->
                                val updated = server.value.copy(intervalMin = mins)
                                ServerStore.saveServers(context, listOf(updated))
                                PongWorker.enqueue(context)
                                server.value = updated
                            },
                        )
                    }

                    Section("last check") {
                        InfoRow(formatAge(state.value.lastCheckMs))
                    }

                    // checking is set inside checkNow, not here. The coroutine runs in the
                    // composition's scope, so it is cancelled if PongApp leaves composition.
                    CheckNowButton(
                        busy = checking.value,
                        onClick = {
                            if (!checking.value) scope.launch { checkNow(context, checking, server, state) }
                        },
                    )

                    Section("diagnose") {
                        // Fires the test alarm straight away, without touching checking or the
                        // stored state.
                        TestAlarmButton(onClick = { PongChecker.fireTestAlarm(context) })
                    }

                    // weight(1f) takes the leftover height of the column, which pushes the footer
                    // to the bottom.
                    Spacer(Modifier.weight(1f))
                    Footer()
                }
            }
        }
    }
}

/**
 * A prompt-style title with a close glyph on the right, then a 1 dp rule across the full width.
 * The rule is a sibling emitted after the Row, so it depends on the calling Column to stack it
 * underneath.
 */
@Composable
private fun HeaderBar(onQuit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(top = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = GreenDim)) { append("// ") }
                withStyle(SpanStyle(color = Green)) { append("pong") }
            },
            style = TextStyle(fontSize = 16.sp, fontFamily = SpaceMono, shadow = GlowSubtle),
        )
        Spacer(Modifier.weight(1f))
        IconBoxButton(glyph = "×", onClick = onQuit)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(GreenDim),
    )
}

/**
 * A 34 dp outlined square. clickable is applied at full size with no inner padding, so the whole
 * square is the touch target.
 */
@Composable
private fun IconBoxButton(glyph: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(34.dp)
            .height(34.dp)
            .border(1.dp, GreenDim)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            style = TextStyle(color = Green, fontSize = 18.sp, fontFamily = SpaceMono),
        )
    }
}

/**
 * Saturation 0 turns the logo grey when offline, and alpha 0.45 dims it further. Online, the
 * filter is null and alpha is 1, so the image is drawn unchanged. The tagline text and its colour
 * switch on the same flag.
 */
@Composable
private fun HeroLogo(offline: Boolean) {
    val grayscale = ColorMatrix().apply { setToSaturation(0f) }
    val colorFilter = if (offline) ColorFilter.colorMatrix(grayscale) else null
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.soltafen_logo),
            contentDescription = "Acme",
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .padding(vertical = 4.dp),
            alpha = if (offline) 0.45f else 1f,
            colorFilter = colorFilter,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = if (offline) "> KEIN INTERNET" else "> IT, DIE EINFACH FUNKTIONIERT",
            style = TextStyle(
                color = if (offline) GrayDim else GreenDim,
                fontSize = 10.sp,
                fontFamily = SpaceMono,
                letterSpacing = 0.3.em,
            ),
        )
    }
}

@Composable
private fun StatusTile(state: ServerState, hasEverChecked: Boolean) {
    // Picks a look by priority: never checked, then offline, then ok, otherwise alarm. Offline is
    // tested before lastOk, so an offline result hides lastOk. The alarm subtitle uses the stored
    // message unless that message is blank.
    val vis = when {
        !hasEverChecked -> StatusVis("CHECKING", "noch nie geprüft", GreenDim, null, GreenFaint, TileBg, true, GreenMid)
        state.lastWasOffline -> StatusVis("OFFLINE", "kein internet", Gray, null, GrayDim, OfflineBg, false, GrayDim)
        state.lastOk -> StatusVis("PONG", "server online", Green, GlowStrong, GreenDim, TileBg, false, GreenMid)
        else -> StatusVis("ALARM", state.lastMessage.ifBlank { "server antwortet nicht" }, Red, GlowAlarm, Red, AlarmBg, true, RedMid)
    }

    val transition = rememberInfiniteTransition(label = "status")
    // Alpha runs from initialValue to 1 and back. With initialValue 1 both ends match and the dot
    // stays steady. With pulseSlow it fades between 0.55 and 1. Each leg takes 2500 ms when the
    // state is ok and online, and 900 ms in every other case. The duration is read from the state,
    // not from vis.
    val pulse by transition.animateFloat(
        initialValue = if (vis.pulseSlow) 0.55f else 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (state.lastOk && !state.lastWasOffline) 2500 else 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(vis.bg)
            .border(1.dp, vis.border)
            .padding(horizontal = 18.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "●",
                style = TextStyle(color = vis.fg.copy(alpha = pulse), fontSize = 14.sp, fontFamily = SpaceMono, shadow = vis.glow),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = vis.label,
                style = TextStyle(
                    color = if (hasEverChecked && !state.lastWasOffline && !state.lastOk) Color.White else vis.fg,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SpaceMono,
                    letterSpacing = 0.3.em,
                    shadow = vis.glow,
                ),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = vis.sub.uppercase(),
                style = TextStyle(color = vis.subColor, fontSize = 10.sp, fontFamily = SpaceMono, letterSpacing = 0.15.em),
            )
        }
    }
}

/**
 * Labels a block with a // prefix and an uppercased title, placed 6 dp above its content.
 */
@Composable
private fun Section(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = "// ${label.uppercase()}",
            style = TextStyle(color = GreenDim, fontSize = 10.sp, fontFamily = SpaceMono, letterSpacing = 0.25.em),
        )
        content()
    }
}

@Composable
private fun InfoRow(label: String) {
    Text(text = label, style = TextStyle(color = GreenMid, fontSize = 13.sp, fontFamily = SpaceMono))
}

/**
 * Only 15, 30 and 60 minutes are offered. A current value outside these leaves no option
 * highlighted. Tapping the already selected option still calls onChoose, which saves and
 * re-enqueues again.
 */
@Composable
private fun IntervalPicker(current: Int, onChoose: (Int) -> Unit) {
    val options = listOf(15, 30, 60)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { mins ->
            val selected = mins == current
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) GreenFaint else PageBg)
                    .border(1.dp, if (selected) Green else GreenFaint)
                    .clickable { onChoose(mins) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "$mins MIN",
                    style = TextStyle(
                        color = if (selected) Green else GreenDim,
                        fontSize = 13.sp,
                        fontFamily = SpaceMono,
                        letterSpacing = 0.12.em,
                        shadow = if (selected) GlowSubtle else null,
                    ),
                )
            }
        }
    }
}

@Composable
private fun TestAlarmButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg)
            .border(1.dp, GreenFaint)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "ALARM TESTEN (TON + VIBRATION)",
            style = TextStyle(color = GreenDim, fontSize = 11.sp, fontFamily = SpaceMono, letterSpacing = 0.15.em),
        )
    }
}

/**
 * While busy, clicks are disabled and the label, background, border and text all switch to the
 * muted variant without glow.
 */
@Composable
private fun CheckNowButton(busy: Boolean, onClick: () -> Unit) {
    val label = if (busy) "» CHECKING..." else "» JETZT PRÜFEN"
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (busy) PageBg else GreenFaint)
            .border(1.dp, if (busy) GreenFaint else GreenDim)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = if (busy) GreenDim else Green,
                fontSize = 13.sp,
                fontFamily = SpaceMono,
                letterSpacing = 0.12.em,
                shadow = if (busy) null else GlowSubtle,
            ),
        )
    }
}

@Composable
private fun Footer() {
    Text(
        text = "pong v0.2  ·  ch.soltafen.pong",
        style = TextStyle(color = GreenDim, fontSize = 9.sp, fontFamily = SpaceMono, letterSpacing = 0.15.em),
    )
}

/**
 * Zero or negative means never checked and shows a dash. Otherwise the time is relative to now at
 * minute resolution, in the device locale, then lowercased. For example, a check 90 s ago reads
 * roughly "1 minute ago". The text is computed when the composable runs, not on a timer.
 */
private fun formatAge(ms: Long): String {
    if (ms <= 0) return "—"
    return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString().lowercase()
}
