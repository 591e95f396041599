/*
 * Builds the home screen: status content fed by polling helpers, a settings bottom sheet, three
 * dialogs (leave app, delete configuration, app info), and a routine that downloads an APK and
 * hands it to the system installer. HomeScreen reads the IDs from DeviceCache and starts the
 * polling composables. Each of these writes a Compose State from a coroutine loop that runs while
 * the screen stays composed. HomeScreen passes those states to HomeScreenContent and gives
 * SettingsSheet the MutableState flags for the sheet and dialogs. When the sheet flips a flag,
 * HomeScreen shows the matching dialog on the next recomposition. StatusBox draws one tile and
 * opens a system settings page when an inactive tile is tapped.
 */
package com.raldalin.wms24mqqt.screens

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.raldalin.wms24mqqt.CheckLocationPermissionAndStartService
import com.raldalin.wms24mqqt.DeviceCache
import com.raldalin.wms24mqqt.MqttManager
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay

/**
 * Downloads the APK at apkUrl into the public Downloads folder and opens the package installer
 * once DownloadManager reports that this download has finished. On Android 8+ without install
 * permission, it only opens this app's unknown-sources settings page and returns, so the caller
 * has to invoke it again after the user allows installs.
 */
fun downloadAndInstallApk(context: Context, apkUrl: String) {
    // 1. Sprawdź pozwolenie na instalację z nieznanych źródeł (Android 8+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // canRequestPackageInstalls is true only after the user has allowed this app to install
        // packages.
        val canInstall = context.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            // The package: URI opens the settings screen on this app's own entry rather than on
            // the full app list.
            intent.data = Uri.parse("package:${context.packageName}")
            context.startActivity(intent)
            return
        }
    }

    // 2. Pobierz APK przez DownloadManager (stary plik usuń, inaczej nowy zapisze się pod inną nazwą)
    val apkFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wms24_latest.apk")
    // delete returns false when no file exists, and that result is ignored, so the very first
    // download goes ahead normally.
    apkFile.delete()
    // Metered and roaming networks are both allowed, so the update also downloads over mobile
    // data. The destination name must stay equal to apkFile's name, because the receiver below
    // hands apkFile to FileProvider.
    val request = DownloadManager.Request(Uri.parse(apkUrl))
        .setTitle("Aktualizacja WMS24")
        .setDescription("Pobieranie najnowszej wersji aplikacji")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            "wms24_latest.apk"
        )
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)

    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The ID returned by enqueue is what lets the receiver tell this download's completion
    // broadcast apart from the others.
    val downloadId = downloadManager.enqueue(request)

    // 3. Po pobraniu – uruchom instalację
    context.registerReceiver(object : BroadcastReceiver() {
        // ACTION_DOWNLOAD_COMPLETE is sent for every DownloadManager download, so each broadcast
        // is checked against downloadId.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent gives null and a missing extra gives -1; neither equals an enqueued
            // ID, so both are ignored.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                // Unregistering on the first matching broadcast means the installer is launched at
                // most once per call.
                context.unregisterReceiver(this)
                // The authority is the package name plus ".provider". It has to match a
                // FileProvider configured for the app whose paths cover the Downloads file,
                // otherwise getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    ctx!!,
                    ctx.packageName + ".provider",
                    apkFile
                )
                val installIntent = Intent(Intent.ACTION_VIEW)
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity. The read grant lets the installer open the content URI.
                installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(installIntent)
            }
        }
    }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
}
/**
 * Screen root. It holds the sheet and dialog flags as MutableState objects and passes the objects
 * themselves down, so child composables can switch this screen's overlays on and off.
 */
@Composable
fun HomeScreen(mqttManager: MqttManager, modifier: Modifier = Modifier) {
    val activity = LocalContext.current as ComponentActivity
    // Invoked on every recomposition of HomeScreen, before any state is read.
    CheckLocationPermissionAndStartService(activity)
    // Both IDs are read directly from DeviceCache, not from Compose state, so a change there
    // appears only when something else triggers a recomposition.
    val deviceId = DeviceCache.getDeviceId()
    val userLogin = DeviceCache.getUserId()
    val internetState = rememberInternetStatePolling(activity)

    val gpsState = rememberGpsStatePolling(activity)
    val gpsPermissionState = rememberGpsPermissionPolling(activity)
    // MqttManager's own state object is passed through unchanged, so the connection tile reflects
    // whatever updates MqttManager makes to it.
    val mqttConnectedState = mqttManager.isConnected()

    val isIgnoringBatteryOptimizations = rememberBatteryOptimizationState(activity)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showSheetState = remember { mutableStateOf(false) }
    // Each flag is used twice, as the MutableState handed to children and as a delegated var read
    // and set here. Both refer to the same state.
    var showSheet by showSheetState
    val showConfirmDialogState = remember { mutableStateOf(false) }
    var showConfirmDialog by showConfirmDialogState
    val showInfoDialogState = remember { mutableStateOf(false) }
    var showInfoDialog by showInfoDialogState
    val showExitConfirmDialogState = remember { mutableStateOf(false) }
    var showExitConfirmDialog by showExitConfirmDialogState

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // HomeScreenContent returns a composable function, and the trailing () invokes it right
        // away inside the Surface.
        HomeScreenContent(
            activity,
            deviceId,
            userLogin,
            showSheetState,
            isIgnoringBatteryOptimizations,
            internetState,
            gpsState,
            gpsPermissionState,
            mqttConnectedState
        )()
    }

    // Swiping the sheet away or tapping outside it only clears the flag; the sheet then leaves
    // composition on the next recomposition.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState
        ) {
            // The sheet gets the raw states so its items can close the sheet and open one of the
            // three dialogs below.
            SettingsSheet(activity,showSheetState,showExitConfirmDialogState,showConfirmDialogState,showInfoDialogState)
        }
    }

        // Close calls finishAffinity to end this task's activities and then kills the process,
        // which also stops background work running in it. The background option only moves the
        // task behind others, so the process keeps running.
        if (showExitConfirmDialog) {
            AlertDialog(
                onDismissRequest = { showExitConfirmDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showExitConfirmDialog = false
                        activity.finishAffinity()
                        Process.killProcess(Process.myPid())
                    }) {
                        Text("Zamknij aplikację")
                    }
                },
                dismissButton = {
                    // Przycisk Anuluj
                    TextButton(onClick = { showExitConfirmDialog = false }) {
                        Text("Anuluj")
                    }
                    Spacer(Modifier.width(8.dp))
                    // Przycisk: przeniesienie aplikacji w tło
                    TextButton(onClick = {
                        showExitConfirmDialog = false
                        activity.moveTaskToBack(true)
                    }) {
                        Text("W tło")
                    }
                },
                title = { Text("Opuścić aplikację?") },
                text = { Text("Czy na pewno chcesz wyjść lub zamknąć aplikację? Może to zatrzymać licznik czasu i zadania w tle.") }
            )
        }
    // Confirming wipes DeviceCache and relaunches the launcher activity with CLEAR_TOP and
    // NEW_TASK, then finishes this activity, so the app starts again with no stored settings or
    // session.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    DeviceCache.clearAll()
                    val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                    intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    activity.finish()
                }) {
                    Text("Tak, usuń")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text("Anuluj")
                }
            },
            title = { Text("Usunąć konfigurację?") },
            text = { Text("Czy na pewno chcesz usunąć ustawienia i sesję?") }
        )
    }
    // The package info is looked up again on every recomposition while this dialog is open.
    if (showInfoDialog) {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val version = packageInfo.versionName
        // firstInstallTime is in milliseconds since the epoch and marks the first install, so app
        // updates do not change the date shown.
        val buildTime = packageInfo.firstInstallTime

        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = {
                TextButton(onClick = { showInfoDialog = false }) {
                    Text("Zamknij")
                }
            },
            title = { Text("Informacje o aplikacji") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Wersja: $version", fontWeight = FontWeight.Medium)
                    Text("Autor: Jan Kowalski", fontWeight = FontWeight.Medium)
                    // SimpleDateFormat formats the millisecond Long in the device's default time
                    // zone, as day.month.four-digit year.
                    Text("Data instalacji: ${SimpleDateFormat("dd.MM.yyyy").format(buildTime)}", fontWeight = FontWeight.Medium)
                    // deviceId is the value HomeScreen read from DeviceCache at the start of this
                    // composition.
                    Text("ID urządzenia: $deviceId", fontWeight = FontWeight.Medium)
                }
            }
        )
    }
}

/**
 * Draws one status tile: an icon on a filled circle, the title, and a connected or not-connected
 * line. The circle color and the text color both depend on isActive.
 */
@Composable
fun StatusBox(icon: ImageVector, title: String, isActive: Boolean, context: Context) {
    // animateColorAsState fades between the two colors when isActive flips, instead of switching
    // at once.
    val backgroundColor by animateColorAsState(
        if (isActive) Color(0xFF4CAF50) else Color(0xFFF44336)
    )
    val text = if (isActive) "Połączono" else "Brak połączenia"
    val textColor = if (isActive) Color(0xFF4CAF50) else Color(0xFFF44336)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clickable {
                // A tap does nothing while the tile is active. Otherwise the settings page is
                // picked by the exact title text, so any other title, or any change to these
                // strings at the call site, makes the tap do nothing.
                if(!isActive) {
                    when (title) {
                        "GPS" -> context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        "Internet" -> context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        "Uprawnienia GPS" -> context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package URI opens this app's details page, where the
                                // location permission can be granted.
                                data = Uri.fromParts("package", context.packageName, null)
                            }
                        )
                    }
                }
            },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(48.dp).background(backgroundColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The title also serves as the icon's accessibility description.
                Icon(icon, contentDescription = title, Modifier.size(24.dp), tint = Color.White)
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = textColor)
            }
        }
    }
}


/**
 * Starts as true, so the battery banner stays hidden until the first check. It then re-reads the
 * setting every second. The loop is cancelled when the caller leaves composition and restarts when
 * the context changes.
 */
@Composable
fun rememberBatteryOptimizationState(context: Context): State<Boolean> {
    val state = remember { mutableStateOf(true) }
    LaunchedEffect(key1 = context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        while (true) {
            // The value is written on every tick; mutableStateOf's default structural-equality
            // policy skips recomposition when the Boolean has not changed.
            state.value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            delay(1000L)
        }
    }
    return state
}

/**
 * Starts as false and polls every five seconds. Any default network counts as connected, even one
 * with no working internet access.
 */
@Composable
fun rememberInternetStatePolling(context: Context): State<Boolean> {
    val state = remember { mutableStateOf(false) }
    LaunchedEffect(key1 = context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        while (true) {
            val connected = cm.activeNetwork != null
            if (state.value != connected) state.value = connected
            delay(5000L)
        }
    }
    return state
}

/**
 * Reports true only when fine location is granted and the GPS provider is enabled. Because &&
 * stops at the first false, the provider is not queried while the permission is missing.
 */
@Composable
fun rememberGpsStatePolling(context: Context): State<Boolean> {
    val state = remember { mutableStateOf(false) }
    // The LocationManager is fetched on every recomposition and used as an effect key, so the loop
    // restarts only if a different instance comes back.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    LaunchedEffect(key1 = context, key2 = lm) {
        while (true) {
            val isGpsEnabled = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            state.value = isGpsEnabled
            delay(5000L)
        }
    }
    return state
}

/**
 * Tracks the fine location permission alone, whether or not the GPS provider is on, so a missing
 * permission and disabled GPS show up as separate tiles.
 */
@Composable
fun rememberGpsPermissionPolling(context: Context): State<Boolean> {
    val state = remember { mutableStateOf(false) }
    LaunchedEffect(key1 = context) {
        while (true) {
            val hasGpsPermission = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (state.value != hasGpsPermission) state.value = hasGpsPermission
            delay(5000L)
        }
    }
    return state
}

@Composable
fun rememberMqttConnectionPolling(mqttManager: MqttManager): State<Boolean> {
    // The initial value is taken at first composition, so the state is correct before the effect's
    // first tick.
    val isConnected = remember { mutableStateOf(mqttManager.isConnected().value) }

    // The value is copied once right away and then once a second, with each read printed to
    // standard output.
    LaunchedEffect(key1 = mqttManager) {
        isConnected.value = mqttManager.isConnected().value
        delay(1000L)
        while (true) {
            println("isConnected: ${mqttManager.isConnected().value}")
            isConnected.value = mqttManager.isConnected().value
            delay(1000L)
        }
    }
    return isConnected
}

/**
 * Shows a warning banner only while the app is still subject to battery optimization. The flag
 * normally comes from rememberBatteryOptimizationState.
 */
@Composable
fun BatteryStatusAlert(isIgnoringBatteryOptimizations: Boolean, context: Context) {
    if (!isIgnoringBatteryOptimizations) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .clickable {
                    // The tap opens the system battery optimization list. Any exception, such as
                    // an ActivityNotFoundException on a device without that screen, is printed
                    // instead of crashing the app.
                    try {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
            shape = MaterialTheme.shapes.medium,
            color = Color(0xFFFFE0E0),
            shadowElevation = 8.dp
        ) {
            // All three lines share one text color and are separated by 8 dp spacers.
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Text(
                    "Wyłącz optymalizacje baterii, aby aplikacja mogła działać w tle",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFFB96200)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Aplikacja może być wyłączana w tle, co powoduje przerwanie otrzymywania komend oraz wysyłania danych",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFFB96200)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "(Baterie -> 3-kropki -> Optymalizacja baterii -> Zmień na Wszystkie aplikacje -> odszukaj WMS24 -> Nie optymalizuj)",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFFB96200)
                )
            }
        }
    }
}
