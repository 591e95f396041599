/*
 * Holds one MQTT client for the whole process in the companion object, so every MqttManager
 * instance uses it, including the one LocationService makes for each fix. connect creates the
 * client once. The callback keeps a Compose state in step with the connection, and publish sends
 * only while connected.
 */
package com.raldalin.wms24mqqt

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/** The connection to the MQTT broker. It is one for the whole app: every instance shares it. */
class MqttManager {
    companion object {
        /** The broker's address, a setting that points at this machine. */
        var brokerUrl = "tcp://localhost:1883"
        private var client: MqttAsyncClient? = null
        private val connected = mutableStateOf(false)
    }

    fun connect() {
        // A second call, for example when the activity is created again, keeps the first client
        // and its connection.
        if (client != null) return
        client = MqttAsyncClient(brokerUrl, DeviceCache.getDeviceId(), MemoryPersistence()).apply {
            setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    connected.value = true
                }

                override fun connectionLost(cause: Throwable?) {
                    connected.value = false
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {}

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            // With automatic reconnect, connectComplete runs again after each reconnect and sets
            // the state back to true.
            connect(MqttConnectOptions().apply { isAutomaticReconnect = true })
        }
    }

    fun isConnected(): MutableState<Boolean> = connected

    fun publish(topic: String, payload: String) {
        // Messages published while disconnected, or before connect, are dropped without an error.
        client?.takeIf { it.isConnected }?.publish(topic, MqttMessage(payload.toByteArray()))
    }
}
