package com.belvetec.ang.ui.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardBg = Color(0xFF131313)
/**
 * Alpha 0x1A is about 10% white, a faint outline on the dark card.
 */
private val Line = Color(0x1AFFFFFF)
private val TextMain = Color(0xFFF2F2F2)

/**
 * Primary swaps to a light fill with dark content, centers it and drops the border.
 */
@Composable
private fun BigButton(
    @DrawableRes icon: Int,
    @StringRes label: Int,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    // Order matters: clip comes before background and clickable so the fill and press ripple stay
    // inside the rounded shape, and padding comes last so the whole row takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(shape)
            .background(if (primary) TextMain else CardBg)
            .then(if (primary) Modifier else Modifier.border(1.dp, Line, shape))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = if (primary) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, since the label text beside it already names the button.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (primary) Color(0xFF050505) else TextMain
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(label),
            color = if (primary) Color(0xFF050505) else TextMain,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
