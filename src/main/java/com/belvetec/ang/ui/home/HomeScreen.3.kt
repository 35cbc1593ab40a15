package com.belvetec.ang.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val Line = Color(0x1AFFFFFF)

private val TextMain = Color(0xFFF2F2F2)

private val Ok = Color(0xFF3DDC84)

private val Bad = Color(0xFFFF6B6B)

// Shows the subscription end date; once it has passed, the chip becomes clickable to renew.
@Composable
private fun SubscriptionChip(
    expireAt: Long,
    onRenew: () -> Unit,
) {
    // Zero or negative means there is no subscription date, so no chip is shown at all.
    if (expireAt <= 0) return
    val nowSec = System.currentTimeMillis() / 1000
    // expireAt is in epoch seconds. An end time equal to now already counts as ended.
    val active = expireAt > nowSec
    val label = if (active) {
        val fmt = SimpleDateFormat("d MMMM", Locale.getDefault())
        // Seconds are converted to milliseconds for Date, e.g. 1_700_000_000 becomes
        // 1_700_000_000_000.
        stringResource(R.string.home_sub_until, fmt.format(Date(expireAt * 1000)))
    } else {
        stringResource(R.string.home_sub_ended)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 16.dp)
            .clip(CircleShape)
            .background(Color(0x0DFFFFFF))
            .border(1.dp, Line, CircleShape)
            .clickable(enabled = !active, role = Role.Button, onClick = onRenew)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (active) Ok else Bad),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = label,
            color = Color(0xFFC4C4C4),
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun ConnectButton(
    connection: Connection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val connected = connection == Connection.CONNECTED
    val connecting = connection == Connection.CONNECTING
    // The pulse runs in every state, but its alpha is only read while connecting.
    val pulse = rememberInfiniteTransition(label = "pulse")
            val all = pulse.animateFloat(
            initialValue = 0.25f,
            targetValue = 0.9f,
            animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
            label = "pulseAlpha"
        )
    val alpha by all
    // Connecting gets the same disconnect description as connected.
    val cd = stringResource(if (connected || connecting) R.string.home_disconnect_cd else R.string.home_connect_cd)

    val fill = if (connected) {
        Brush.radialGradient(listOf(Color.White, Color(0xFFE6E6E6)))
    } else {
        Brush.radialGradient(listOf(Color(0xFF1C1C1C), Color(0xFF090909)))
    }
    val borderColor = when {
        connecting -> Color.White.copy(alpha = alpha)
        connected -> Color.White
        else -> Color(0x2EFFFFFF)
    }
    val iconColor = when {
        connected -> Color(0xFF050505)
        connecting -> TextMain.copy(alpha = alpha)
        else -> Color(0xFF7A7A7A)
    }

    Box(
        modifier = modifier
            .size(210.dp)
            .drawBehind {
                // drawBehind comes before clip, so these halos can reach past the circle: 105dp +
                // 30dp = 135dp radius on a 210dp button. Moving it after clip would cut them off.
                if (connected) {
                    drawCircle(color = Color.White.copy(alpha = 0.025f), radius = size.minDimension / 2f + 30.dp.toPx())
                    drawCircle(color = Color.White.copy(alpha = 0.045f), radius = size.minDimension / 2f + 14.dp.toPx())
                }
                if (connecting) {
                    // Halo alpha follows the pulse, from 0.025 to 0.09.
                    drawCircle(color = Color.White.copy(alpha = 0.1f * alpha), radius = size.minDimension / 2f + 16.dp.toPx())
                }
            }
            .clip(CircleShape)
            .background(fill)
            .border(BorderStroke(1.5.dp, borderColor), CircleShape)
            .semantics { contentDescription = cd }
            .clickable(role = Role.Button, onClickLabel = cd, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(70.dp),
        )
    }
}
