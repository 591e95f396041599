/*
 * Shows a card with the device's current work status and the actions that status allows, asking
 * for confirmation before any action is sent. On first composition it fetches the status for the
 * cached device id off the main thread, and the returned integer picks which buttons appear. Each
 * button stores an action id in pendingAction and opens a dialog. Confirming passes that id to
 * callButton, which posts it and then restarts MainActivity so the screen is built again with the
 * new status.
 */
package com.raldalin.wms24mqqt.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldalin.wms24mqqt.DeviceCache
import com.raldalin.wms24mqqt.MainActivity
import com.raldalin.wms24mqqt.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WorkBox() {

    // null means the status has not arrived yet or the reply was not a number; either case shows
    // the loading text.
    val status = remember { mutableStateOf<Int?>(null) }
    // A missing device id is sent to the server as an empty string, both here and in callButton.
    val deviceId = DeviceCache.deviceId
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val showDialog = remember { mutableStateOf(false) }
    // Holds the action id that the confirmation dialog will send; each button sets it before
    // opening the dialog.
    val pendingAction = remember { mutableStateOf<String?>(null) }


    // The Unit key makes the fetch run once while WorkBox stays composed, so recompositions caused
    // by the dialog state do not fetch again.
    LaunchedEffect(Unit) {
                val s = withContext(Dispatchers.IO) {
                    ApiClient.post("api/device/work", mapOf("device_id" to (deviceId ?: "")))
        }
        // For example, a reply of "1" gives 1 and shows the break and end-work buttons, while
        // "abc" or a null reply leaves the loading text on screen.
        status.value = s?.toIntOrNull()
    }


    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ){
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Status Pracy",
                modifier = Modifier.padding(bottom = 12.dp),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
            )
            // the work status reported by the server decides which actions are offered
            when (status.value) {
                // Status 0 offers only the start_work action.
                0 -> Button(
                    onClick = {
                        pendingAction.value = "start_work"
                        showDialog.value = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                ) { Text("ROZPOCZNIJ PRACę") }
                // Status 1 splits the row between start_break and end_work; both buttons use
                // weight 1 so they share the width equally around the 16 dp spacer.
                1 -> Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = {
                            pendingAction.value = "start_break"
                            showDialog.value = true
                        },
                        modifier = Modifier
                            .weight(1f)
                    ) { Text("RODZIAŁ") }
                    // odstęp między przyciskami
                    Spacer(modifier = Modifier.width(16.dp))
                    Button(
                        onClick = {
                            pendingAction.value = "end_work"
                            showDialog.value = true
                        },
                        modifier = Modifier
                            .weight(1f)
                    ) { Text("SKOŃCZYĆ PRACĘ") }
                }
                2 -> Button(
                    onClick = {

                    },
                    modifier = Modifier
                        .fillMaxWidth()
                ) { Text("PRZERWA W TOKU") }
                // Status 3 offers only end_break.
                3 -> Button(
                    onClick = {
                        pendingAction.value = "end_break"
                        showDialog.value = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                ) { Text("ZAKOŃCZYĆ PRZERWĘ") }
                // Any integer other than 0 to 3 matches no branch, so the card shows only its
                // title.
                null -> Text("Ładowanie statusu...")
            }
        }
    }

    // Both checks guard the non-null assertion in the confirm handler, which reads pendingAction
    // when the button is tapped.
    if (showDialog.value && pendingAction.value != null) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    callButton(coroutineScope, context, deviceId, pendingAction.value!!)
                    showDialog.value = false
                }) { Text("Tak") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text("Nie") }
            },
            title = { Text("Wybór opcji roboczej") },
            text = { Text("Czy na pewno chcesz wybrać tę opcję roboczą?") }
        )
    }

}

/**
 * Runs on the composable's scope, so the request is tied to WorkBox staying in composition. The
 * network call runs on the IO dispatcher, and the restart that follows runs back on the scope's
 * own dispatcher.
 */
private fun callButton(scope: CoroutineScope, context: Context, deviceId: String?, actionId: String){
    scope.launch {
        val result =
            withContext(Dispatchers.IO) {
                ApiClient.post("api/device/setwork",
                    mapOf("device_id" to (deviceId ?: ""),
                        "action_id" to actionId)
                )
            }
        // The reply is only logged, so the restart below happens whatever the server answered,
        // including a null result.
        println("odpowiedz serwera: ${result}")
        // Restart activity
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP reuses an existing MainActivity in the task and removes activities above it,
        // and NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
