/*
 * Robolectric tests of the four settings-sheet items, each reached through the gear button and the
 * item's text. They cover the info dialog's version and device id, clearing the configuration and
 * relaunching, and the three answers of the exit dialog. They also cover the update flow, both
 * without the install permission and through DownloadManager to the install intent. activity holds
 * the launched MainActivity so tests can check finishing and moving to back.
 */
package com.raldalin.wms24mqqt

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldalin.wms24mqqt.api.ApiClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity

    /** Starts the app, then opens the settings sheet with the gear and taps the item. */
    private fun launchAndTap(item: String) {
        // onActivity runs before launch returns here, so activity is set before the first tap.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        shadowOf(app).clearNextStartedActivities() // the location permission request
        tap(item)
    }

    private fun tap(item: String) {
        // The sheet closes after every item, so each tap has to open it again through the gear.
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun infoShowsVersionAndDeviceId() {
        launchAndTap("Informacje o aplikacji")
        compose.onNodeWithText("Wersja: 1.0").assertExists()
        compose.onNodeWithText("ID urządzenia: ${DeviceCache.getDeviceId()}").assertExists()
    }

    @Test
    fun clearConfigurationRelaunchesTheApp() {
        launchAndTap("Usuń konfigurację")
        compose.onNodeWithText("Tak, usuń").performClick()
        // Reads deviceId rather than getDeviceId, which would create and store a new id.
        assertNull(DeviceCache.deviceId)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // The relaunch carries the launcher category, the same as a start from the home screen.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitDialogCancelsMovesToBackOrCloses() {
        launchAndTap("Zamknij aplikację")
        compose.onNodeWithText("Anuluj").performClick()
        compose.onNodeWithText("Opuścić aplikację?").assertDoesNotExist()
        // Cancel only closes the dialog: the activity neither finishes nor moves to back.
        assertFalse(activity.isFinishing || shadowOf(activity).isTaskMovedToBack)

        tap("Zamknij aplikację")
        compose.onNodeWithText("W tło").performClick()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        tap("Zamknij aplikację")
        // By now the sheet is closed, so this text matches only the dialog's button.
        compose.onNodeWithText("Zamknij aplikację").performClick()
        assertTrue(activity.isFinishing)
        // Closing both finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun updateWithoutPermissionOpensItsSettings() {
        launchAndTap("Aktualizuj aplikację")
        val intent = shadowOf(app).nextStartedActivity
        // Robolectric allows no package installs by default, so the update sends the user to this
        // app's install-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.raldalin.wms24mqqt", intent.dataString)
    }

    @Test
    fun updateDownloadsThenInstalls() {
        val storage = File("target/storage").absoluteFile.toPath()
        // Points external storage at a folder under target, so the download's destination exists
        // on the host.
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val earlier = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wms24_latest.apk")
        earlier.parentFile!!.mkdirs()
        // A file with the download's name is created first, to check that the update removes it.
        earlier.writeText("an earlier update")
        launchAndTap("Aktualizuj aplikację")
        assertFalse(earlier.exists()) // else the download would be saved under another name

        val downloads = app.getSystemService(DownloadManager::class.java)!!
        // The only download in the queue is the one the tap started, so its id is read from the
        // first row.
        val id = downloads.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        assertEquals(ApiClient.updateUrl, shadowOf(shadowOf(downloads).getRequest(id)).uri.toString())

        // A completion for another id (id + 1) must start nothing.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the broadcast receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI from the app's provider, under its downloads
        // path.
        assertEquals("content://com.raldalin.wms24mqqt.provider/downloads/wms24_latest.apk", install.dataString)
    }
}
