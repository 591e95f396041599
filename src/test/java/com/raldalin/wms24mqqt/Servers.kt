package com.raldalin.wms24mqqt

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/** Starts the servers the app talks to on this machine: the stand-in WMS server (stubs/) and Debian's mosquitto. */
object Servers {
    fun freePort() = ServerSocket(0).use { it.localPort }

    fun wms(port: Int) = start(port, System.getProperty("java.home") + "/bin/java", "stubs/WmsServer.java", "$port")

    fun mosquitto(port: Int) = start(port, "/usr/sbin/mosquitto", "-p", "$port")

    private fun start(port: Int, vararg command: String): Process {
        val process = ProcessBuilder(*command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(300) {
            try {
                Socket("localhost", port).close()
                return process
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        process.destroy()
        error("${command.joinToString(" ")} does not listen on port $port")
    }
}
