/*
 * End-to-end check that a GPS fix reaches a real broker. It uses mosquitto on a free port,
 * MainActivity connected to it, and a second Paho client subscribed to the location topic.
 * Robolectric only records the service start, so the test builds the recorded service itself and
 * feeds it a simulated fix.
 */
package com.raldalin.wms24mqqt

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun grantedServiceSendsFixesToTheBroker() {
        val broker = Servers.mosquitto()
        try {
            // Granted before launch, so the composable starts the service at once, with no
            // permission request.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            ActivityScenario.launch(MainActivity::class.java)
            // Waits for the Serwer row to show Połączono, because publish drops messages until the
            // client is connected.
            compose.waitUntilExactlyOneExists(hasText("Serwer") and hasText("Połączono"), 10_000)
            val started = shadowOf(app).nextStartedService
            assertEquals(LocationService::class.java.name, started.component?.className)

            val received = LinkedBlockingQueue<String>()
            // The subscriber has its own client id, so it does not take over the app's session,
            // which uses the device id.
            val subscriber = MqttClient(MqttManager.brokerUrl, "subscriber", MemoryPersistence())
            subscriber.connect()
            subscriber.subscribe("wms24/${DeviceCache.getDeviceId()}/location") { _, message -> received.add(String(message.payload)) }

            // create() runs onCreate, which registers the GPS listener with the shadow
            // LocationManager.
            Robolectric.buildService(LocationService::class.java, started).create()
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.25
                longitude = 21.0
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            // Runs the listener callback that is queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            // Publishing and delivery are asynchronous, so poll waits up to 10 s. The value 21.0
            // keeps its .0 because Kotlin prints a Double that way.
            assertEquals("{\"lat\":52.25,\"lon\":21.0}", received.poll(10, TimeUnit.SECONDS))
            subscriber.disconnect()
        } finally {
            broker.destroy()
        }
    }
}
