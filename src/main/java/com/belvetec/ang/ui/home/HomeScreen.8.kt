package com.belvetec.ang.ui.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

private val TextMain = Color(0xFFF2F2F2)
private val Muted = Color(0xFF8C8C8C)

/**
 * A full-width tappable row with a 22dp icon and a 16sp label, announced as a button.
 */
@Composable
private fun MenuRow(
    @DrawableRes iconRes: Int,
    @StringRes labelRes: Int,
    enabled: Boolean = true,
    muted: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (muted) Muted else TextMain,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = stringResource(labelRes),
            color = if (muted) Muted else TextMain,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun Onboarding(callbacks: HomeCallbacks) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp),
    ) {
        // The weights 1f and 1.3f share the leftover height, so the mark and title sit a little
        // above centre. For example, 230dp of free space gives 100dp above and 130dp below.
        Spacer(Modifier.weight(1f))
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            modifier = Modifier
                .size(68.dp)
                .align(Alignment.CenterHorizontally),
            tint = TextMain,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.home_add_key),
            color = TextMain,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.home_add_key_hint),
            color = Muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.weight(1.3f))
        // These buttons stay pinned to the bottom because the weighted spacers above absorb all
        // spare height.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(bottom = 20.dp),
        ) {
            BigButton(
                R.drawable.ic_telegram_24dp,
                R.string.home_get_key_bot,
                true,
                onClick = callbacks.onGetKey,
            )
            BigButton(R.drawable.ic_copy, R.string.home_paste_key, onClick = callbacks.onPasteKey)
            BigButton(R.drawable.ic_scan_24dp, R.string.home_scan_qr, onClick = callbacks.onScanQr)
            BigButton(R.drawable.ic_image_24dp, R.string.home_qr_gallery, onClick = callbacks.onQrFromGallery)
        }
    }
}
