package com.belvetec.ang.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Alpha 0x1A is 26 of 255, so this is white at about 10% opacity, a faint outline.
 */
private val Line = Color(0x1AFFFFFF)
private val TextMain = Color(0xFFF2F2F2)

/**
 * The two weighted spacers share the leftover height 1 : 1.2, so the button sits a little above
 * centre. With 440dp spare, 200dp goes above the button and 240dp below the label. Fixed spacers
 * and widgets are measured first.
 */
@Composable
private fun Main(
    state: HomeUiState,
    actions: HomeCallbacks,
    onPlaces: () -> Unit,
    onSettings: () -> Unit,
) {
    // The three regions: header, action, place. They keep their places.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: brand mark and settings gear.
        TopBar(onSettings)

        SubscriptionChip(state.expireAt, actions.onRenew)

        // Breathing room before the action block.
        Spacer(Modifier.weight(1f))

        // Action: the connect button.
        ConnectButton(
            state.connection,
            actions.onToggle,
            Modifier.align(Alignment.CenterHorizontally),
        )

        // 28dp below the button, then the connection label.
        Spacer(Modifier.height(28.dp))

        // Connection label.
        StateText(
            state,
            Modifier.align(Alignment.CenterHorizontally),
        )

        // Push the place card to the bottom.
        Spacer(Modifier.weight(1.2f))

        // Place card.
        PlaceCard(state, onPlaces)

        // 20dp bottom space.
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun TopBar(onSettings: () -> Unit) {
    // The 44dp gear box sets the row height, so the bar takes at least 54dp with the 10dp top
    // padding. The 22dp mark and title are centred within it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brand mark and title on the start side.
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = TextMain,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Anon",
            color = TextMain,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        // This is the only weighted child in the row, so it takes all spare width and pushes the
        // gear to the end edge.
        Spacer(Modifier.weight(1f))

        // Settings gear in a rounded, bordered touch target.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Line, RoundedCornerShape(14.dp))
                .clickable(
                    onClickLabel = stringResource(R.string.home_settings),
                    role = Role.Button,
                    onClick = onSettings,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // This icon carries the spoken description. The brand mark passes null, so it is
            // treated as decorative.
            Icon(
                painter = painterResource(R.drawable.ic_settings_24dp),
                contentDescription = stringResource(R.string.home_settings),
                modifier = Modifier.size(22.dp),
                tint = TextMain,
            )
        }
    }
}
