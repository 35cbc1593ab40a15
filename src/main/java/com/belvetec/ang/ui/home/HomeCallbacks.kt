package com.belvetec.ang.ui.home

/** Все действия главного экрана одним объектом. */
data class HomeCallbacks(
    val onToggle: () -> Unit,
    val onSelectPlace: (String) -> Unit,
    val onTestDelays: () -> Unit,
    val onGetKey: () -> Unit,
    val onPasteKey: () -> Unit,
    val onScanQr: () -> Unit,
    val onQrFromGallery: () -> Unit,
    val onRenew: () -> Unit,
    val onSupport: () -> Unit,
    val onUpdateServers: () -> Unit,
    val onApps: () -> Unit,
    val onAdvanced: () -> Unit,
)
