/*
 * Bottom-sheet content with four rows: app info, update, clearing the configuration and closing
 * the app. Every row first sets showSheet to false. It then either raises one of the dialog flags
 * the caller passes in or, for the update, calls downloadAndInstallApk with ApiClient.updateUrl.
 * The sheet only flips these flags and holds no state of its own.
 */
package com.raldalin.wms24mqqt.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldalin.wms24mqqt.api.ApiClient

/** Content of the settings sheet: each item closes the sheet and opens its dialog or starts its action. */
@Composable
fun SettingsSheet(
    activity: ComponentActivity,
    showSheet: MutableState<Boolean>,
    showExitConfirmDialog: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    showInfoDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        SheetItem(Icons.Default.Info, "Informacje o aplikacji") {
            showSheet.value = false
            showInfoDialog.value = true
        }
        // This row opens no dialog. SettingsTest shows it opening the install-sources setting when
        // installs are not allowed, and starting a download when they are.
        SheetItem(Icons.Default.SystemUpdate, "Aktualizuj aplikację") {
            showSheet.value = false
            downloadAndInstallApk(activity, ApiClient.updateUrl)
        }
        SheetItem(Icons.Default.Delete, "Usuń konfigurację") {
            showSheet.value = false
            showConfirmDialog.value = true
        }
        SheetItem(Icons.AutoMirrored.Filled.ExitToApp, "Zamknij aplikację") {
            showSheet.value = false
            showExitConfirmDialog.value = true
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * One full-width row. clickable comes before padding in the chain, so the 16 dp of vertical
 * padding is part of the touch area.
 */
@Composable
private fun SheetItem(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so the row is found by its title text.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(16.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
    }
}
