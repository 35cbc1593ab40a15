/*
 * Base for the Compose screens: subclasses supply ScreenContent, which onCreate sets as the
 * content, and get callback wrappers around three activity-result launchers. Each helper stores
 * its callback in a field and launches; the launcher's result handler then invokes that callback
 * once and clears it. The launchers are registered in field initialisers, as the activity result
 * API requires registration before the activity starts. One pending callback is kept per kind, so
 * a second launch before the first result comes back replaces the first callback.
 */
package com.belvetec.ang.ui.base

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.belvetec.ang.enums.PermissionType
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** A Compose activity showing [ScreenContent], with the permission, QR scanner and file chooser round trips. */
abstract class HelperBaseComponentActivity : ComponentActivity() {

    /**
     * Pending callback for the permission request, null when none is waiting.
     */
    private var onPermission: ((Boolean) -> Unit)? = null
    private var onScan: ((String?) -> Unit)? = null
    private var onFile: ((Uri?) -> Unit)? = null

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Cleared after the call so that a later result can't reach a callback that was already
        // answered.
        onPermission?.invoke(it); onPermission = null
    }
    private val scanLauncher = registerForActivityResult(ScanContract()) {
        // contents is null when the scan was cancelled.
        onScan?.invoke(it.contents); onScan = null
    }
    private val fileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) {
        onFile?.invoke(it); onFile = null
    }

    @Composable
    abstract fun ScreenContent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ScreenContent() }
    }

    /** Calls back at once when [type] is granted or does not exist on this Android, else asks for it first. */
    fun checkAndRequestPermission(type: PermissionType, callback: (Boolean) -> Unit) {
        // Below type.sinceSdk the permission does not exist, so it counts as granted:
        // POST_NOTIFICATIONS on SDK 32 calls back true at once.
        if (Build.VERSION.SDK_INT < type.sinceSdk ||
            checkSelfPermission(type.permission) == PackageManager.PERMISSION_GRANTED
        ) {
            callback(true)
            return
        }
        onPermission = callback
        permissionLauncher.launch(type.permission)
    }

    /** Opens the QR scanner; the code's text, or null when the scan is cancelled. */
    fun launchQRCodeScanner(callback: (String?) -> Unit) {
        onScan = callback
        // Only QR codes are read, and the scanner stays silent.
        scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false))
    }

    /** Lets the user pick a file of [mime]; null when nothing is picked. */
    fun launchFileChooser(mime: String, callback: (Uri?) -> Unit) {
        onFile = callback
        fileLauncher.launch(mime)
    }
}
