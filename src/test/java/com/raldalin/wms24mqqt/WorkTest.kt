/*
 * Tests of the start-work flow against the WMS server process that Servers.wms starts on a free
 * port. Each result is checked on screen and also by asking the server for the device's status
 * through ApiClient. Answering Tak sets status 1 and restarts MainActivity, and Nie leaves it at
 * 0. With no server, the screen stays on its loading text.
 */
package com.raldalin.wms24mqqt

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldalin.wms24mqqt.api.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WorkTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var wms: Process? = null

    /**
     * Makes the same call the app makes and returns the status body, or null when the request
     * fails.
     */
    private fun serverStatus() = ApiClient.post("api/device/work", mapOf("device_id" to DeviceCache.getDeviceId()))

    @After
    fun stopServer() {
        // Runs after each test, including failed ones. wms stays null in the test that starts no
        // server.
        wms?.destroy()
    }

    @Test
    fun startWorkSetsStatusAndRestarts() {
        wms = Servers.wms()
        ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).clearNextStartedActivities() // the location permission request
        // The button appears only after the status has loaded from the server.
        compose.waitUntilExactlyOneExists(hasText("ROZPOCZNIJ PRACę"), 10_000)
        compose.onNodeWithText("ROZPOCZNIJ PRACę").performClick()
        compose.onNodeWithText("Tak").performClick()
        // The restart comes after the server call finishes, so the test waits for it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals("1", serverStatus())

        // Relaunched with the recorded intent, the app reads status 1 and shows the working
        // screen.
        ActivityScenario.launch<MainActivity>(restart)
        compose.waitUntilExactlyOneExists(hasText("RODZIAŁ"), 10_000)
        compose.onNodeWithText("SKOŃCZYĆ PRACĘ").assertExists()
    }

    @Test
    fun noLeavesServerAlone() {
        wms = Servers.wms()
        ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).clearNextStartedActivities()
        compose.waitUntilExactlyOneExists(hasText("ROZPOCZNIJ PRACę"), 10_000)
        compose.onNodeWithText("ROZPOCZNIJ PRACę").performClick()
        compose.onNodeWithText("Nie").performClick()
        compose.onNodeWithText("Nie").assertDoesNotExist()
        assertEquals("0", serverStatus())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noServerKeepsLoading() {
        // Nothing listens on a port that has just been freed, so every post fails and returns
        // null.
        ApiClient.baseUrl = "http://localhost:${Servers.freePort()}/"
        ActivityScenario.launch(MainActivity::class.java)
        // Gives the failed request time to finish before checking that the loading text is still
        // shown.
        Thread.sleep(500)
        compose.onNodeWithText("Ładowanie statusu...").assertExists()
    }
}
