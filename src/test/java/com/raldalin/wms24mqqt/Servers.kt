package com.raldalin.wms24mqqt

import com.raldalin.wms24mqqt.api.ApiClient
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts the servers the app talks to on this machine, the stand-in WMS server (stubs/) and Debian's
 * mosquitto, and points the app's settings at them.
 */
object Servers {
    /**
     * Port 0 lets the system pick a free port. The socket is closed on return, so the port is free
     * only at that moment.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    fun wms(port: Int = freePort()): Process {
        ApiClient.baseUrl = "http://localhost:$port/"
        // The setting is changed before the server starts, so anything launched afterwards uses
        // this port.
        return start(port, System.getProperty("java.home") + "/bin/java", "stubs/WmsServer.java", "$port")
    }

    fun mosquitto(port: Int = freePort()): Process {
        MqttManager.brokerUrl = "tcp://localhost:$port"
        return start(port, "/usr/sbin/mosquitto", "-p", "$port")
    }

    private fun start(port: Int, vararg command: String): Process {
        // Output is discarded so an unread pipe cannot block the child process.
        val process = ProcessBuilder(*command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // 300 tries 100 ms apart give the server about 30 s to start listening.
        repeat(300) {
            try {
                Socket("localhost", port).close()
                return process
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        // Stops the process before failing, so it does not outlive the test.
        process.destroy()
        error("${command.joinToString(" ")} does not listen on port $port")
    }
}
