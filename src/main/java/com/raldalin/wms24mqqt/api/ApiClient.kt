package com.raldalin.wms24mqqt.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The WMS server's HTTP API. */
object ApiClient {
    /** The server's base address, a setting that points at this machine. */
    var baseUrl = "http://localhost:8080/"

    /** Where the newest build of the app is downloaded from. */
    val updateUrl get() = baseUrl + "download/wms24_latest.apk"

    /** Posts params form-encoded to baseUrl + path: the answer's body, or null when the server can't be reached or answers with an error. */
    fun post(path: String, params: Map<String, String>): String? = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Keys and values are URL-encoded in UTF-8, e.g. device_id = "a b&c" gives
        // "device_id=a+b%26c".
        val form = params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        // The body is written before responseCode is read, which sends the request.
        connection.outputStream.use { it.write(form.toByteArray()) }
        // On a non-2xx answer the error body is not read, and the result is null.
        if (connection.responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
    } catch (e: IOException) {
        null
    }
}
