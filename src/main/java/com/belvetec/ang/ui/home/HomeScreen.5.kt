package com.belvetec.ang.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

private val CardBg = Color(0xFF131313)
private val Line = Color(0x1AFFFFFF)
private val TextMain = Color(0xFFF2F2F2)
private val Muted = Color(0xFF8C8C8C)
private val Ok = Color(0xFF3DDC84)
private val Warn = Color(0xFFE5C04A)
private val Bad = Color(0xFFFF6B6B)

@Composable
private fun PlaceCard(
    state: HomeUiState,
    onClick: () -> Unit,
) {
    // With no selected location the card is not drawn at all.
    val baseLoc = state.selectedLocation ?: return
    // "Fastest" resolves to the server actually in use once we are connected.
    val resolved = if (baseLoc.kind == LocationKind.FASTEST && state.connection == Connection.CONNECTED) {
        // This may find nothing for the active server, in which case the card falls back to the
        // "Fastest" entry itself.
        HomeLocations.locationOf(state.locations, state.activeGuid)
    } else null
    val loc = resolved ?: baseLoc

    val description = stringResource(R.string.home_choose_place_cd)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(CardBg)
            .border(1.dp, Line, RoundedCornerShape(22.dp))
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(loc.icon, fontSize = 28.sp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = placeName(loc),
                color = TextMain,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Once resolved, the name shows the concrete server, so the hint keeps saying it was
            // picked as fastest.
            val hint = if (resolved != null) stringResource(R.string.home_fastest) else placeHint(loc)
            DelayLine(loc, state.testing, hint)
        }
        Icon(
            painter = painterResource(R.drawable.ic_anon_chevron),
            contentDescription = null,
            tint = Muted,
            modifier = Modifier.size(20.dp),
        )
    }
}

@Composable
private fun DelayLine(loc: Location, testing: Boolean, hint: String?) {
    // What we know about how this place is answering.
    val delay = loc.bestDelay
    // The isNotEmpty guard is needed because all() is true on an empty list, which would mark a
    // place with no members as not answering.
    val offline = loc.members.isNotEmpty() && loc.members.all { it.delayMillis < 0 }
    // Order matters: a measured delay wins over "checking", and "checking" wins over "no answer".
    val (delayText, delayColor) = when {
        loc.kind == LocationKind.FASTEST -> null to Muted
        delay != null -> stringResource(R.string.home_ms, delay.toInt()) to
            (if (delay < 150) Ok else Warn)
        testing -> stringResource(R.string.home_checking) to Muted
        offline -> stringResource(R.string.home_no_answer) to Bad
        else -> null to Muted
    }
    // With nothing to show, the row is skipped so it takes no vertical space.
    if (hint == null && delayText == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (hint != null) {
            // fill = false lets the hint shrink and ellipsize so the delay text stays visible.
            Text(
                hint,
                color = Muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (hint != null && delayText != null) Text(" · ", color = Muted, fontSize = 13.sp)
        if (delayText != null) Text(delayText, color = delayColor, fontSize = 13.sp)
    }
}
