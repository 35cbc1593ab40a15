/*
 * Reaches the apps screen and the advanced screen from the settings sheet and checks their effect
 * back home. fromSettings saves one live server with a 30 ms delay, opens the row and asserts
 * which activity was started. It runs the given steps on that screen and then resumes home. The
 * tests then connect and check what was allowed through the VPN or which service was started.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.core.AngProxyService
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.ui.perappproxy.PerAppProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(shadows = [HomeTestBase.VpnBuilderShadow::class])
class ScreensTest : HomeTestBase() {

    /** Opens [row] of the settings sheet, runs [onScreen] on the screen it starts, then goes back home. */
    private fun fromSettings(row: String, screen: Class<*>, onScreen: () -> Unit): Activity {
        saveServers(operator("🇳🇱 Amsterdam" to true), 30)
        val home = launch()
        waitFor("Fastest")
        clickDescribed("Settings")
        click(row)
        // Robolectric only records the start, so the screen is launched by hand below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // use closes the screen's scenario before home is resumed.
        launch(intent).use { onScreen() }
        // Brings home back to the foreground, as returning from the screen would.
        home.moveToState(Lifecycle.State.RESUMED)
        return activity(home)
    }

    @Test fun appTickedOnTheAppsScreenIsKeptAndRoutedThroughTheVpn() {
        // Registers one launcher app so the apps screen has a single entry, labelled Browser.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Main"; nonLocalizedLabel = "Browser" }
                nonLocalizedLabel = "Browser"
            },
        )
        fromSettings("Apps", PerAppProxyActivity::class.java) {
            waitFor("Browser")
            click("Browser")
        }
        assertEquals(setOf("org.example.browser"), MmkvManager.decodeSettingsStringSet(SettingsManager.PREF_PER_APP_SET))
        // Consent counts as given, so Connect goes straight to the VPN service.
        ShadowVpnService.setPrepareResult(null)
        clickDescribed("Connect")
        waitFor("Connected")
        // Only the ticked app reached addAllowedApplication.
        assertEquals(listOf("org.example.browser"), VpnBuilderShadow.allowed)
    }

    @Test fun vpnModeSwitchedOffOnAdvancedConnectsWithoutConsent() {
        val home = fromSettings("Advanced", MainActivity::class.java) {
            waitFor("🇳🇱 Amsterdam")
            // The 30 ms saved by fromSettings shows on this list.
            assertTrue(hasText("30 ms"))
            // The only toggleable node here; the next assertion expects it to turn VPN mode off.
            rule.onNode(isToggleable()).performClick()
        }
        assertFalse(SettingsManager.isVpnMode())
        // Clears earlier starts, so a null below means Connect asked for no consent.
        shadowOf(home).clearNextStartedActivities()
        clickDescribed("Connect")
        assertNull(shadowOf(home).nextStartedActivityForResult)
        // The proxy service is started in place of the VPN service.
        assertEquals(AngProxyService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        waitFor("Connected")
    }
}
