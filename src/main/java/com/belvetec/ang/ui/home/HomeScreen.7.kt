package com.belvetec.ang.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Fixed colours, so the sheet stays dark whatever the app theme is.
 */
private val SheetBg = Color(0xFF0D0D0E)
private val TextMain = Color(0xFFF2F2F2)

@Composable
private fun ColumnScope.settingsSheetContent(
    onDismiss: () -> Unit,
    callbacks: HomeCallbacks,
    state: HomeUiState,
    onAddKey: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
    ) {
        Text(
            stringResource(R.string.home_settings),
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
        )
        // Each row calls onDismiss before its callback, so the sheet is already asked to close
        // when the action starts.
        MenuRow(R.drawable.ic_telegram_24dp, R.string.home_renew) { onDismiss(); callbacks.onRenew() }
        MenuRow(R.drawable.ic_feedback_24dp, R.string.home_support) { onDismiss(); callbacks.onSupport() }
        // Disabled while state.busy, so a second server update cannot start while one is running.
        MenuRow(
            R.drawable.ic_refresh_24dp,
            R.string.home_update_servers,
            enabled = !state.busy,
        ) { onDismiss(); callbacks.onUpdateServers() }
        // Unlike the other rows, this one does not call onDismiss, so closing this sheet or
        // swapping it for the add-key sheet is left to onAddKey.
        MenuRow(R.drawable.ic_anon_plus, R.string.home_add_other_key) { onAddKey() }
        MenuRow(R.drawable.ic_per_apps_24dp, R.string.home_apps) { onDismiss(); callbacks.onApps() }
        MenuRow(R.drawable.ic_settings_24dp, R.string.home_advanced, highlighted = true) {
            onDismiss(); callbacks.onAdvanced()
        }
    }
}

// ===== Other key sheet =====

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddKeySheet(
    callbacks: HomeCallbacks,
    onDismiss: () -> Unit,
) {
    // onDismissRequest covers swipe-down and outside taps; the rows call onDismiss themselves.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.home_add_other_key),
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
            )
            MenuRow(R.drawable.ic_telegram_24dp, R.string.home_get_key_bot) {
                onDismiss(); callbacks.onGetKey()
            }
            MenuRow(R.drawable.ic_copy, R.string.home_paste_key) {
                onDismiss(); callbacks.onPasteKey()
            }
            MenuRow(R.drawable.ic_scan_24dp, R.string.home_scan_qr) {
                onDismiss(); callbacks.onScanQr()
            }
            MenuRow(R.drawable.ic_image_24dp, R.string.home_qr_gallery) {
                onDismiss(); callbacks.onQrFromGallery()
            }
        }
    }
}
