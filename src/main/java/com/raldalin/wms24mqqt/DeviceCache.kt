package com.raldalin.wms24mqqt

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** The device's identity, kept in the app's SharedPreferences. */
object DeviceCache {
    private const val DEVICE_ID = "device_id"
    private const val USER_LOGIN = "user_login"
    private lateinit var prefs: SharedPreferences

    /**
     * Must run before any other member, since prefs is lateinit and reading it earlier throws. The
     * application context keeps no activity alive.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("device_cache", Context.MODE_PRIVATE)
    }

    /** The stored device id, or null while none is stored. */
    val deviceId: String?
        @JvmName("storedDeviceId") get() = prefs.getString(DEVICE_ID, null)

    /** The device id, created once as a random UUID when none is stored. */
    fun getDeviceId(): String = deviceId ?: UUID.randomUUID().toString().also {
        // apply writes in the background but updates the in-memory copy at once, so the next call
        // returns this same id.
        prefs.edit().putString(DEVICE_ID, it).apply()
    }

    /** The stored user login, "" when there is none. */
    fun getUserId(): String = prefs.getString(USER_LOGIN, null) ?: ""

    /**
     * After this, getDeviceId makes a new random id.
     */
    fun clearAll() {
        prefs.edit().remove(DEVICE_ID).remove(USER_LOGIN).apply()
    }
}
