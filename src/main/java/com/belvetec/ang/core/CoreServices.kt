/*
 * Runs the proxy core inside a foreground service, either on its own or behind a VPN interface.
 * Both service classes hand onStartCommand to runCore, each passing a lambda that yields the
 * tunnel descriptor or null. runCore always stops a running core first, then starts it with the
 * server whose guid the intent carries, unless the intent is a stop request. Every state change
 * goes out through AngApplication.serviceEvents with tryEmit, so the service never suspends
 * waiting for a screen. A successful start keeps the service sticky; a stop, a missing server or a
 * failed start removes the notification and stops the service.
 */
package com.belvetec.ang.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.home.HomeActivity
import com.belvetec.ang.ui.main.MainServiceEvent
import com.belvetec.ang.util.LogUtil
import java.net.InetAddress
import proxycore.ProxyCore

/**
 * Carries the guid of the server to start; runCore looks it up with
 * MmkvManager.decodeServerConfig.
 */
const val EXTRA_GUID = "com.belvetec.ang.extra.GUID"
const val ACTION_STOP = "com.belvetec.ang.action.STOP"
private const val CHANNEL_ID = "anon_tunnel"
private const val NOTIFICATION_ID = 1

/** Proxy mode: the core runs without a VPN interface. */
class AngProxyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Proxy mode gives the core no interface, so tun yields null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = runCore(this, intent) { null }
}

/** VPN mode: the core runs behind a VPN interface, for the checked apps or for every app. */
class AngVpnService : VpnService() {
    /**
     * This lambda is only invoked inside runCore's try, so any exception here, including the one
     * from error below, becomes a StateStartFailure message.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = runCore(this, intent) {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(InetAddress.getByAddress(byteArrayOf(10, 111, 0, 1)), 30)
            .addRoute(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), 0)
        // Only the stored packages are allowed; with an empty set none is added, and VpnService
        // then covers every app.
        for (app in MmkvManager.decodeSettingsStringSet(SettingsManager.PREF_PER_APP_SET)) {
            try {
                builder.addAllowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
                LogUtil.w("Anon", "VPN: $app is not installed")
            }
        }
        // establish returns null when the app is not prepared as the VPN, and error turns that
        // into the failure message.
        builder.establish() ?: error("the VPN interface could not be set up")
    }

    /**
     * When the system takes the VPN away, the core is stopped and the service ends as on an
     * explicit stop.
     */
    override fun onRevoke() {
        runCore(this, Intent(ACTION_STOP)) { null }
    }
}

/** Stops the core if it runs, then starts it with the intent's server, or stops the service on [ACTION_STOP]. */
private fun runCore(service: Service, intent: Intent?, tun: () -> ParcelFileDescriptor?): Int {
    // The application's flow is the one MainRepository.mainServiceEvent reads, so events reach the
    // screens.
    val events = (service.application as AngApplication).serviceEvents
    // Stopping first turns every start into a restart, which LauncherManager.restartServiceOrStart
    // relies on to switch servers.
    if (ProxyCore.isRunning) {
        ProxyCore.stop()
        // Emitted on a restart too, before the new start's own result.
        events.tryEmit(MainServiceEvent.StateStopSuccess)
    }
    // Null when the intent has no guid, the guid is unknown, or the system restarted the sticky
    // service with a null intent; the last two end as "no such server".
    val config = intent?.getStringExtra(EXTRA_GUID)?.let(MmkvManager::decodeServerConfig)
    if (intent?.action != ACTION_STOP) {
        // startForeground comes before the start attempt because a service begun with
        // startForegroundService must call it promptly.
        service.startForeground(NOTIFICATION_ID, notification(service, config?.remarks.orEmpty()))
        // failure is null on success, otherwise the text for StateStartFailure; an exception from
        // tun() or the core becomes its message.
        val failure = try {
            if (config == null) "no such server"
            else if (ProxyCore.start(config.protocol, config.server, config.serverPort, tun())) null
            else "the core can't use ${config.remarks}"
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        if (failure == null) {
            events.tryEmit(MainServiceEvent.StateStartSuccess)
            return Service.START_STICKY
        }
        events.tryEmit(MainServiceEvent.StateStartFailure(failure))
    }
    // Reached on ACTION_STOP and after every failed start.
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
    return Service.START_NOT_STICKY
}

/**
 * Re-creating a channel with the same id does not add a second one, so this runs on every start.
 */
private fun notification(service: Service, remarks: String): Notification {
    service.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
    )
    // Tapping the notification opens HomeActivity.
    val open = PendingIntent.getActivity(
        service, 0, Intent(service, HomeActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )
    // Ongoing, so the user can't swipe away the notice while the tunnel runs.
    return Notification.Builder(service, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_anon_mark)
        .setContentTitle(service.getString(R.string.app_name))
        .setContentText(remarks)
        .setContentIntent(open)
        .setOngoing(true)
        .build()
}
