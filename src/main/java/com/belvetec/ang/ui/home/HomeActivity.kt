/*
 * Hosts the Compose home screen and turns its button callbacks into HomeAction messages for
 * HomeViewModel, whose uiState the screen collects. Config text can come from an intent extra, the
 * clipboard, the camera QR scanner or a gallery image, and each source that yields text sends
 * HomeAction.Import. To connect in VPN mode, the code calls VpnService.prepare first and, if
 * needed, shows the consent sheet through the result launcher before connectNow sends Toggle. A
 * disconnect, or any toggle in proxy mode, sends Toggle directly.
 */
package com.belvetec.ang.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.ui.perappproxy.PerAppProxyActivity
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.QRCodeDecoder
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home screen hosting [HomeScreen] in Compose. Imports a config passed in through [importIntent].
 */
class HomeActivity : HelperBaseComponentActivity() {

    /**
     * The view model is built with a new MainRepository over the application. Because it comes
     * from viewModels, the same instance survives configuration changes.
     */
    private val viewModel: HomeViewModel by viewModels {
        HomeViewModel.Factory(
            application,
            MainRepository(application as AngApplication)
        )
    }

    // VPN consent: the OS shows a consent sheet before the first connect; launch it for a result.
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result code, such as the user declining, leaves the connection as it is and
        // shows no message.
        if (it.resultCode == RESULT_OK) connectNow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, and the empty callback means the outcome does not affect
        // anything here.
        checkAndRequestPermission(PermissionType.POST_NOTIFICATIONS) { }
        // This is skipped when restoring from saved state, so a recreated activity does not import
        // the same text a second time.
        if (savedInstanceState == null) importFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An activity that already exists and receives a new intent imports through the same path.
        importFrom(intent)
    }

    private fun importFrom(intent: Intent?) {
        val text = intent?.getStringExtra(EXTRA_IMPORT) ?: return
        // Removing the extra marks it as consumed, so a later call with this same intent object
        // returns early on the line above.
        intent.removeExtra(EXTRA_IMPORT)
        viewModel.onAction(HomeAction.Import(text))
    }

    @Composable
    override fun ScreenContent() {
        // Collection pauses while the activity is below STARTED, and each new state recomposes
        // HomeScreen.
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        // Get-key and renew open the same fixed BOT_URL. Support reads supportUrl at tap time and
        // falls back to BOT_URL when it is null.
        HomeScreen(
            state,
            HomeCallbacks(
                onToggle = ::toggle,
                onSelectPlace = { viewModel.onAction(HomeAction.SelectLocation(it)) },
                onTestDelays = { viewModel.onAction(HomeAction.TestDelays) },
                onGetKey = { Utils.openUri(this, BOT_URL) },
                onPasteKey = ::pasteKey,
                onScanQr = { launchQRCodeScanner { code -> if (code != null) viewModel.onAction(HomeAction.Import(code)) } },
                onQrFromGallery = ::qrFromGallery,
                onRenew = { Utils.openUri(this, BOT_URL) },
                onSupport = { Utils.openUri(this, viewModel.uiState.value.supportUrl ?: BOT_URL) },
                onUpdateServers = { viewModel.onAction(HomeAction.UpdateSubscription) },
                onApps = { startActivity(Intent(this, PerAppProxyActivity::class.java)) },
                onAdvanced = { startActivity(Intent(this, MainActivity::class.java)) },
            )
        )
    }

    // Connect request. VPN mode: prepare for the consent sheet first; proxy mode needs nothing and
    // connects straight away (disconnect always goes straight to the view model).
    private fun toggle() {
        val connection = viewModel.uiState.value.connection
        // For example, in VPN mode with the state CONNECTING, a tap sends Toggle without calling
        // prepare, so consent is not requested again mid-connect.
        if (connection == Connection.CONNECTED || connection == Connection.CONNECTING || !SettingsManager.isVpnMode()) {
            viewModel.onAction(HomeAction.Toggle)
            return
        }
        val prepare = VpnService.prepare(this)
        // prepare returns null once consent has already been granted, so the sheet appears only
        // when it is needed.
        if (prepare == null) connectNow() else requestVpnPermission.launch(prepare)
    }

    // API 37+: ask for local network access when connecting.
    private fun connectNow() {
        if (android.os.Build.VERSION.SDK_INT >= 37) {
            checkAndRequestPermission(PermissionType.ACCESS_LOCAL_NETWORK) { }
        }
        // Toggle is sent whatever the permission outcome, since the callback above is empty.
        viewModel.onAction(HomeAction.Toggle)
    }

    private fun pasteKey() {
        // If reading the clipboard fails, the error is logged and an empty string is imported
        // instead, so HomeViewModel receives Import even then.
        val clip = try { Utils.getClipboard(this) } catch (e: Exception) {
            LogUtil.e("app.anonvps.client", "Home: clipboard", e); ""
        }
        viewModel.onAction(HomeAction.Import(clip))
    }

    private fun qrFromGallery() {
        launchFileChooser("image/*") { uri ->
            uri ?: return@launchFileChooser
            lifecycleScope.launch {
                // Opening the stream and decoding both the bitmap and the QR code run on
                // Dispatchers.Default, off the main thread. The result is handled back on the
                // lifecycle scope.
                val text = withContext(Dispatchers.Default) {
                    try {
                        // If openInputStream returns null, the text becomes null, which is treated
                        // the same as a decode failure. use closes the stream even if decoding
                        // throws.
                        contentResolver.openInputStream(uri)?.use { input ->
                            QRCodeDecoder.syncDecodeQRCode(BitmapFactory.decodeStream(input))
                        }
                    } catch (e: Exception) {
                        LogUtil.e("app.anonvps.client", "Home: QR from gallery", e); null
                    }
                }
                // A null or empty result, including one caused by a caught exception, shows the
                // decoding-failed toast instead.
                if (!text.isNullOrEmpty()) viewModel.onAction(HomeAction.Import(text))
                else toastError(R.string.toast_decoding_failed)
            }
        }
    }

    companion object {
        /**
         * importIntent writes this key, and importFrom reads it and then removes it.
         */
        private const val EXTRA_IMPORT = "app.anonvps.client.extra.IMPORT"
        private const val BOT_URL = "https://t.me/example_proxy_bot"

        /** Intent that opens the home screen and imports [text]. */
        fun importIntent(context: Context, text: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_IMPORT, text)
    }
}
