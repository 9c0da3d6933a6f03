package ch.soltafen.pong

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {

    private val tick = MutableStateFlow(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PongWorker.enqueue(applicationContext)
        enableEdgeToEdge()
        setContent { PongApp(tick.asStateFlow()) { finishAndRemoveTask() } }
    }

    override fun onResume() {
        super.onResume()
        // Each resume stores a fresh timestamp, giving collectors of tick a new value; StateFlow
        // skips equal values, so a constant would not re-emit.
        tick.value = System.currentTimeMillis()
    }
}
