package com.raldalin.wms24mqqt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.raldalin.wms24mqqt.api.ApiClient
import java.io.FileOutputStream
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, outside the normal test run (mvn test -Dtest=Start): runs the stand-in WMS server and
 * mosquitto at the addresses the app's settings name, starts MainActivity as Android would, lets it
 * run a few seconds and saves its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Uses the ports in the settings' own URLs, 8080 and 1883 by default, so the app keeps its
        // configured addresses.
        val wms = Servers.wms(URI(ApiClient.baseUrl).port)
        val broker = Servers.mosquitto(URI(MqttManager.brokerUrl).port)
        try {
            // setup runs create, start and resume, as on a device.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Fifty rounds of 100 ms on the looper clock and 100 ms of real time, about 5 s each.
            // Looper work and the HTTP and MQTT threads both get to run.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val view = activity.window.decorView
            // In NATIVE graphics mode, draw fills the bitmap with real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png")
        } finally {
            wms.destroy()
            broker.destroy()
        }
    }
}
