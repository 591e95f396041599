/*
 * Draws the app's home screen as a composable: a header with a title, the combined device and user
 * identifier and a settings button, then a battery-optimization alert, a work box and four status
 * rows. Every flag arrives as a state holder from the caller, and invoke reads each value during
 * composition, so a change to any of them recomposes this screen. The settings button is the only
 * place here that writes state.
 */
package com.raldalin.wms24mqqt.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller keeps ownership of every state holder; isServerConnected is mutable but this class
 * only reads it.
 */
class HomeScreenContent(
    val context: ComponentActivity,
    val devId: String,
    val usrId: String,
    val showSheet: MutableState<Boolean>,
    val isIgnoringBatteryOptimizations: State<Boolean>,
    val hasInternet: State<Boolean>,
    val isGpsEnabled: State<Boolean>,
    val hasLocationPermission: State<Boolean>,
    val isServerConnected: MutableState<Boolean>
) {
    /**
     * As an invoke operator, an instance is called like a function, for example content() inside
     * another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
        ) {
            // --- Nagłówek ---
            Spacer(modifier = Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight of 1f gives this column all the width the settings button leaves over,
                // which pushes the button to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = "WMS-24",
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // With devId "A1" and usrId "7", this shows "UID: A1-7".
                    Text(
                        text = "UID: $devId-$usrId",
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                    )
                }
                // This only sets showSheet to true; nothing in this class sets it back to false.
                IconButton(
                    onClick = { showSheet.value = true },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Ustawienia",
                            modifier = Modifier.size(32.dp)
                        )
                    }
                )
            }

            // --- BatteryStatusAlert ---
            BatteryStatusAlert(isIgnoringBatteryOptimizations = isIgnoringBatteryOptimizations.value,context)

            // ---Worker ---

            Spacer(modifier = Modifier.height(10.dp))
            WorkBox()
            Spacer(modifier = Modifier.height(10.dp))

            // --- Statusy systemowe ---
            StatusBox(Icons.Default.Wifi, "Internet", hasInternet.value,context)
            // Each row gets the current Boolean rather than the State, so the read happens here
            // and it is this function that recomposes when the flag changes.
            StatusBox(Icons.Default.GpsFixed, "GPS", isGpsEnabled.value,context)
            StatusBox(Icons.Default.CheckCircle, "Uprawnienia GPS", hasLocationPermission.value,context)
            StatusBox(Icons.Default.Cloud, "Serwer", isServerConnected.value,context)
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
