/*
 * Lists every launchable app except this one, each with a checkbox, and stores the checked package
 * names as PREF_PER_APP_SET. AngVpnService reads that set when it builds its interface, so changes
 * take effect at the next VPN start, not on a running tunnel, and an empty set routes every app.
 * The app list is queried once per composition and sorted by label. The checked set is read from
 * storage once, then kept in Compose state, and each toggle writes the whole new set back.
 */
package com.belvetec.ang.ui.perappproxy

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.home.Bg
import com.belvetec.ang.ui.home.Muted
import com.belvetec.ang.ui.home.TextMain

/** "Apps": the launchable apps, each with a check; the checked ones alone go through the VPN. */
class PerAppProxyActivity : HelperBaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // remember keeps the package query from running again on every recomposition.
        val apps = remember { launchableApps() }
        // Read from storage once; after that this state leads and storage follows it.
        var checked by remember { mutableStateOf(MmkvManager.decodeSettingsStringSet(SettingsManager.PREF_PER_APP_SET)) }
        Column(Modifier.fillMaxSize().background(Bg).statusBarsPadding().padding(20.dp)) {
            Text(stringResource(R.string.home_apps), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.per_app_hint), color = Muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
            LazyColumn {
                // Rows are keyed by package name, since two apps may share a label.
                items(apps, key = { it.second }) { (label, packageName) ->
                    Row(
                        Modifier.fillMaxWidth()
                            .toggleable(packageName in checked, role = Role.Checkbox) { on ->
                                checked = if (on) checked + packageName else checked - packageName
                                // Each toggle is stored at once, so leaving the screen needs no
                                // save step.
                                MmkvManager.encodeSettings(SettingsManager.PREF_PER_APP_SET, checked)
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = packageName in checked, onCheckedChange = null)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(label, color = TextMain, fontSize = 15.sp)
                            Text(packageName, color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    /** (label, package name) of every other app with a launcher entry, by label. */
    private fun launchableApps(): List<Pair<String, String>> =
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != packageName }
            .map { it.loadLabel(packageManager).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
            .sortedBy { it.first.lowercase() }
}
