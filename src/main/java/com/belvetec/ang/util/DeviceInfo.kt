package com.belvetec.ang.util

import android.os.Build
import android.provider.Settings

import com.belvetec.ang.AngApplication

/**
 * Device identity sent to Anon.
 *
 * Emit [headers] on requests that need to identify the device.
 */
object DeviceInfo {

    /** Client identity in the form `<name>/<version> Anon/<version>`. */
    val USER_AGENT = "v2rayNG/2.3.15 Anon/1.0.0"

    /** Hardware id (ANDROID_ID), or null where it is blank or unavailable. */
    private fun hwid(): String? = try {
        Settings.Secure.getString(AngApplication.application.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        LogUtil.e("Anon", "DeviceInfo: ANDROID_ID unavailable", e)
        null
    }

    /** Headers describing the device; the model is capped at 64 characters. */
    fun headers(): Map<String, String> = buildMap {
        // The x-hwid header is left out, not sent empty, when no id is available.
        hwid()?.let { put("x-hwid", it) }
        put("x-device-os", "Android")
        put("x-ver-os", Build.VERSION.RELEASE ?: "")
        // Null parts are dropped before joining, so one missing field leaves no stray space.
        put("x-device-model", listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").take(64))
    }
}
