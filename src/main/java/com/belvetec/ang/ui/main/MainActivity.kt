/*
 * Shows the VPN mode switch and a list, for reading only, of saved servers with their last
 * measured delay. The server list is built once through MainRepository when the composition starts
 * and is not refreshed while the screen stays open. The switch writes PREF_VPN_MODE straight to
 * storage; LauncherManager reads it at its next start or stop, so a running tunnel keeps its mode
 * until it is restarted. The repository is created lazily on first use and closed in onDestroy,
 * which cancels its coroutine scope.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.home.Bg
import com.belvetec.ang.ui.home.Muted
import com.belvetec.ang.ui.home.TextMain

/** "Advanced": the VPN mode switch and the saved servers with their last delay. */
class MainActivity : HelperBaseComponentActivity() {

    /**
     * Lazy because application is only available once the activity is attached.
     */
    private val repository by lazy { MainRepository(application as AngApplication) }

    @Composable
    override fun ScreenContent() {
        // Seeded from storage once; after that only this switch changes it.
        var vpnMode by remember { mutableStateOf(SettingsManager.isVpnMode()) }
        // Pairs of remarks and last delay; guids whose config is gone are skipped by mapNotNull.
        val servers = remember {
            // An empty subid lists the servers of every subscription together with those added by
            // hand.
            repository.getServerGuidList("").mapNotNull { guid ->
                repository.decodeServerConfig(guid)?.let { it.remarks to repository.decodeAffiliationInfo(guid)?.testDelayMillis }
            }
        }
        Column(Modifier.fillMaxSize().background(Bg).statusBarsPadding().padding(20.dp)) {
            Text(stringResource(R.string.home_advanced), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.main_vpn_mode), color = TextMain, fontSize = 16.sp)
                    Text(stringResource(R.string.main_vpn_mode_hint), color = Muted, fontSize = 13.sp)
                }
                // UI state and storage are updated together, so the switch shows what is stored.
                Switch(checked = vpnMode, onCheckedChange = {
                    vpnMode = it
                    MmkvManager.encodeSettings(SettingsManager.PREF_VPN_MODE, it)
                })
            }
            Text(stringResource(R.string.main_servers), color = Muted, fontSize = 13.sp)
            LazyColumn {
                items(servers) { (remarks, delay) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                        Text(remarks, color = TextMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // No delay or 0 means untested and shows nothing; a positive delay such as
                        // 123 shows the home_ms text with 123; a negative one shows
                        // home_no_answer.
                        when {
                            delay == null || delay == 0L -> Unit
                            delay > 0 -> Text(stringResource(R.string.home_ms, delay.toInt()), color = Muted, fontSize = 13.sp)
                            else -> Text(stringResource(R.string.home_no_answer), color = Muted, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels any measurements this screen's repository still has running.
        repository.close()
        super.onDestroy()
    }
}
