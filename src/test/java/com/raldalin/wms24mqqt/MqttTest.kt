/*
 * Checks that the Serwer row follows the broker. It shows Połączono once MqttManager connects to a
 * mosquitto started on a free port. It shows Brak połączenia after that process is destroyed and
 * connectionLost sets the state to false.
 */
package com.raldalin.wms24mqqt

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MqttTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun serverRowFollowsTheBroker() {
        val broker = Servers.mosquitto()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            compose.waitUntilExactlyOneExists(hasText("Serwer") and hasText("Połączono"), 10_000)
        } finally {
            // Because this is in finally, mosquitto is also stopped when the first wait fails.
            broker.destroy()
        }
        compose.waitUntilExactlyOneExists(hasText("Serwer") and hasText("Brak połączenia"), 10_000)
    }
}
