package com.belvetec.ang.ui.home

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import kotlinx.coroutines.delay

private val TextMain = Color(0xFFF2F2F2)
private val Muted = Color(0xFF8C8C8C)

@Composable
private fun StateText(state: HomeUiState, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(
                when (state.connection) {
                    Connection.DISCONNECTED -> R.string.home_off
                    Connection.CONNECTING -> R.string.home_connecting
                    Connection.CONNECTED -> R.string.home_on
                    Connection.FAILED -> R.string.home_failed
                }
            ),
            color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // Secondary line below the status; a blank line holds its place while connecting.
        when (state.connection) {
            Connection.DISCONNECTED -> Text(stringResource(R.string.home_tap), color = Muted, fontSize = 15.sp)
            Connection.CONNECTING -> Text(" ", fontSize = 15.sp)
            Connection.CONNECTED -> Timer(state.connectedSince)
            Connection.FAILED -> Text(stringResource(R.string.home_try_other), color = Muted, fontSize = 15.sp)
        }
    }
}

@Composable
private fun Timer(since: Long?) {
    // A blank line keeps the same height as the timer.
    if (since == null) {
        Text(" ", fontSize = 15.sp); return
    }
    // Elapsed whole seconds since the connection started, refreshed every second.
    val elapsed by produceState(0L, since) {
        while (true) {
            // since must come from elapsedRealtime, which keeps counting through deep sleep; a
            // wall-clock start would give a wrong span. Example: 3,726,000 − 1,000 ms gives 3725
            // s.
            value = (SystemClock.elapsedRealtime() - since) / 1000
            delay(1000)
        }
    }
    // 3725 s formats as 01:02:05. Hours never wrap, so past 99 hours the text gets wider.
    val text = String.format("%02d:%02d:%02d", elapsed / 3600, (elapsed / 60) % 60, elapsed % 60)
    Text(text, color = Color(0xFFC4C4C4), fontSize = 16.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
}
