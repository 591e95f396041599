/*
 * Gets the fine location permission from a composable, then runs a foreground service that listens
 * for GPS fixes and publishes each one as JSON over the shared MQTT connection. The composable
 * starts the service either at once, when the permission is already held, or from the permission
 * result. The service then shows its notification, registers for GPS updates and turns every fix
 * into a message on a topic built from the device id.
 */
package com.raldalin.wms24mqqt

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.core.location.LocationListenerCompat

/** Asks for the location permission when it is missing; once it is granted, starts LocationService. */
@Composable
fun CheckLocationPermissionAndStartService(activity: ComponentActivity) {
    val startService = { activity.startForegroundService(Intent(activity, LocationService::class.java)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the fine permission counts, so a grant of the coarse one alone leaves the service
        // stopped.
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) startService()
    }
    // Keyed on Unit, so the check runs once when the composable enters the composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService()
        } else {
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

/** Foreground service that sends each GPS fix over the MQTT connection. */
class LocationService : Service(), LocationListenerCompat {
    override fun onCreate() {
        super.onCreate()
        // onLocationChanged reads the device id, which needs the preferences loaded; init is
        // repeated here so that works whichever of the activity and the service runs first.
        DeviceCache.init(this)
        val channel = NotificationChannel(CHANNEL_ID, "Lokalizacja", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("WMS-24")
            .setContentText("Wysyłanie lokalizacji")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        // Called in onCreate because a service started with startForegroundService must move to
        // the foreground soon after it starts.
        startForeground(1, notification)
        (getSystemService(LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        // A new MqttManager shares the companion's client, so a fix is sent only while the
        // connection opened by MainActivity is up; otherwise it is dropped. Latitude 52.25 and
        // longitude 21.0 give {"lat":52.25,"lon":21.0}.
        MqttManager().publish(
            "wms24/${DeviceCache.getDeviceId()}/location",
            "{\"lat\":${location.latitude},\"lon\":${location.longitude}}"
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "location"
    }
}
