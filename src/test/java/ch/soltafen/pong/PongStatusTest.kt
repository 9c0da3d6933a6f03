/*
 * Checks that the status tile reloads the stored ServerState each time the activity resumes. Each
 * case saves a state for the default server, moves the activity to CREATED and back to RESUMED,
 * then waits for the expected texts.
 */
package ch.soltafen.pong

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PongStatusTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun tileShowsStoredStateAfterEachResume() {
        val url = ServerStore.loadServers(appContext).first().url
        val scenario = launchPong(rule)
        // No state is stored yet, so the tile shows "CHECKING" and no check time.
        rule.onNodeWithText("CHECKING").assertExists()
        rule.onNodeWithText("—").assertExists()

        // Each state gets a system clock one second later before the lifecycle round trip that
        // triggers the reload.
        fun showAfterResume(state: ServerState, vararg texts: String) {
            ServerStore.saveStates(appContext, mapOf(url to state))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            rule.waitForText(texts.first())
            texts.forEach { rule.onNodeWithText(it).assertExists() }
        }
        val now = System.currentTimeMillis()
        // lastWasOffline wins over lastOk = true, so the tile shows OFFLINE.
        showAfterResume(ServerState(now, lastOk = true, lastWasOffline = true), "OFFLINE", "KEIN INTERNET", "> KEIN INTERNET")
        showAfterResume(ServerState(now, lastOk = true), "PONG", "SERVER ONLINE", "> IT, DIE EINFACH FUNKTIONIERT")
        // With a blank lastMessage the tile is expected to show "SERVER ANTWORTET NICHT".
        showAfterResume(ServerState(now, lastOk = false, lastMessage = " "), "ALARM", "SERVER ANTWORTET NICHT")
        // Once any state with a check time is stored, the "—" placeholder is gone.
        rule.onNodeWithText("—").assertDoesNotExist()
    }
}
