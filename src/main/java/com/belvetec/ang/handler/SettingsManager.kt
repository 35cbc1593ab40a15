/*
 * Names the settings keys that the services and screens share and reads the connection mode, which
 * defaults to VPN when it was never set.
 */
package com.belvetec.ang.handler

object SettingsManager {
    const val PREF_VPN_MODE = "pref_vpn_mode"
    /** The package names that the VPN routes through the tunnel; empty routes every app. */
    const val PREF_PER_APP_SET = "pref_per_app_set"

    /** VPN mode (a TUN interface, behind the system's consent sheet) unless proxy-only mode was chosen. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsBool(PREF_VPN_MODE, true)
}
