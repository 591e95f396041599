/*
 * Robolectric tests of the home screen that MainActivity shows. They cover the title and the id
 * line built from the stored device id and login, and status rows that open system settings only
 * while their check fails. They also cover the battery-optimisation alert and the location
 * permission flow that ends with LocationService started. Each test sets state through Robolectric
 * shadows, launches the activity and reads the Compose tree through the empty compose rule, which
 * attaches to whatever activity is launched.
 */
package com.raldalin.wms24mqqt

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val battery = "Wyłącz optymalizacje baterii, aby aplikacja mogła działać w tle"

    @Test
    fun showsTitleAndStoredIds() {
        // commit writes at once, so the values are stored before MainActivity reads them.
        app.getSharedPreferences("device_cache", Context.MODE_PRIVATE).edit()
            .putString("device_id", "dev-7").putString("user_login", "jan").commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("WMS-24").assertIsDisplayed()
        // The line joins the device id and the user login with a hyphen: dev-7 and jan give
        // dev-7-jan.
        compose.onNodeWithText("UID: dev-7-jan").assertIsDisplayed()
    }

    @Test
    fun rowsOpenTheirSettingsOnlyWhileInactive() {
        ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).clearNextStartedActivities() // the location permission request
        compose.onNode(hasText("Internet") and hasText("Połączono")).performClick()
        // While the Internet row reads Połączono, clicking it starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        compose.onNode(hasText("GPS") and hasText("Brak połączenia")).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        compose.onNode(hasText("Uprawnienia GPS") and hasText("Brak połączenia")).performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The details screen opens for this app's own package, given as a package: URI.
        assertEquals("package:com.raldalin.wms24mqqt", details.dataString)

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // Moves the Compose clock on by 5000 ms so the screen picks up the network change before
        // the row is read again.
        compose.mainClock.advanceTimeBy(5000)
        compose.onNode(hasText("Internet") and hasText("Brak połączenia")).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun batteryAlertOpensOptimisationSettings() {
        ActivityScenario.launch(MainActivity::class.java)
        // Tapping the alert opens the battery optimisation settings. Once the app is exempt and
        // the clock has moved on 5000 ms, the alert is gone.
        compose.onNodeWithText(battery).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        compose.mainClock.advanceTimeBy(5000)
        compose.onNodeWithText(battery).assertDoesNotExist()
    }

    @Test
    fun batteryAlertHiddenWhenExempt() {
        // The exemption is set before launch, so the alert never shows. The title is checked first
        // so the alert's absence does not just mean an empty screen.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("WMS-24").assertIsDisplayed()
        compose.onNodeWithText(battery).assertDoesNotExist()
    }

    @Test
    fun asksForLocationAndStartsServiceOnceGranted() {
        // onActivity hands over the live activity. The next activity started for a result is the
        // request made by the permission launcher.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
            val asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertTrue(ACCESS_FINE_LOCATION in asked)
            assertNull(shadowOf(app).nextStartedService)

            // Granting in the shadow first keeps checkSelfPermission in step with the result that
            // is fed back by hand.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            val granted = IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }
            activity.onRequestPermissionsResult(request.requestCode, asked, granted)
        }
        // This start comes from the launcher's result callback, since the service was not started
        // before the grant.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
