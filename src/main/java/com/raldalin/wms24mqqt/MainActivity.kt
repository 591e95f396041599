/*
 * Starts the app: loads DeviceCache, opens the MQTT connection and shows HomeScreen inside
 * MaterialTheme with that manager.
 */
package com.raldalin.wms24mqqt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.raldalin.wms24mqqt.screens.HomeScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before connect, which takes the device id from the preferences as the MQTT
        // client id.
        DeviceCache.init(this)
        val mqttManager = MqttManager()
        mqttManager.connect()
        setContent {
            MaterialTheme {
                HomeScreen(mqttManager)
            }
        }
    }
}
