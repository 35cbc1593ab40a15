/*
 * Picks the service class from the stored mode and sends it either a start intent carrying a
 * server guid or a stop intent. Starts go through startForegroundService, which obliges the
 * service to call startForeground, while stops use plain startService. The mode is read anew at
 * every call.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import proxycore.ProxyCore

/** Starts and stops the tunnel service: [AngVpnService] in VPN mode, [AngProxyService] in proxy mode. */
object LauncherManager {

    /**
     * Also restarts a running tunnel, because runCore stops the core before starting this guid.
     */
    fun startService(context: Context, guid: String) {
        context.startForegroundService(Intent(context, serviceClass()).putExtra(EXTRA_GUID, guid))
    }

    fun stopService(context: Context) {
        context.startService(Intent(context, serviceClass()).setAction(ACTION_STOP))
    }

    /** Restarts with the selected server when the tunnel runs, else runs [start]. */
    fun restartServiceOrStart(context: Context, start: () -> Unit) {
        val guid = MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER)
        // Restarts only when the core runs and a server is selected; in every other case start
        // decides what happens.
        if (ProxyCore.isRunning && guid != null) startService(context, guid) else start()
    }

    private fun serviceClass() = if (SettingsManager.isVpnMode()) AngVpnService::class.java else AngProxyService::class.java
}
