/*
 * Drives connection through the home screen, and in one case through the view model directly,
 * against a stub operator whose servers are marked live or dead. Most tests switch to proxy mode
 * so no VPN consent is needed, save the servers with earlier delays, launch, pick a place and
 * press Connect. They then check ProxyCore and the saved selected server. The VPN test answers the
 * consent request itself, and the builder shadow supplies the interface.
 */
package com.belvetec.ang

import android.app.Activity
import android.net.VpnService
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.core.AngVpnService
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.home.Connection
import com.belvetec.ang.ui.home.HomeAction
import com.belvetec.ang.ui.main.MainDataSource
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.ui.main.MainServiceEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import proxycore.ProxyCore

@RunWith(AndroidJUnit4::class)
@Config(shadows = [HomeTestBase.VpnBuilderShadow::class])
class ConnectTest : HomeTestBase() {
    // Germany: a server measured fast earlier that is dead now, then a live one; Finland: dead only.
    private fun savedPlaces() = operator(
        "🇩🇪 Berlin" to false, "🇩🇪 Frankfurt" to true, "🇳🇱 Amsterdam" to true, "🇫🇮 Helsinki" to false,
    ).also { saveServers(it, 5, 40, 30, 5) }

    /**
     * Opens the place picker by its current label, then taps the place; from defaults to Fastest,
     * the label shown before any place is chosen.
     */
    private fun choose(place: String, from: String = "Fastest") {
        click(from)
        click(place)
    }

    private fun connect(place: String) {
        choose(place)
        // Connect is a content description, not visible text, so clickDescribed finds it.
        clickDescribed("Connect")
        waitFor("Connected")
    }

    @Test fun connectsInProxyModeThroughALiveServer() {
        proxyMode()
        savedPlaces()
        launch()
        connect("Netherlands")
        assertTrue(ProxyCore.isRunning)
        // Delays 5, 40, 30, 5 go to the servers in list order; index 2 is the Amsterdam entry, the
        // only Netherlands server.
        assertEquals(MmkvManager.decodeServerList()[2], MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER))
    }

    @Test fun deadFirstServerFailsOverToTheNext() {
        proxyMode()
        savedPlaces()
        launch()
        connect("Germany")
        // Berlin holds the lower saved delay (5 ms against 40) but is dead, so reaching index 1,
        // Frankfurt, shows the failover.
        assertEquals(MmkvManager.decodeServerList()[1], MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER))
    }

    @Test fun placeWithOnlyDeadServersFails() {
        proxyMode()
        savedPlaces()
        launch()
        choose("Finland")
        clickDescribed("Connect")
        waitFor("Failed")
        // Polled rather than asserted once, giving the core time to be seen stopped.
        waitUntil { !ProxyCore.isRunning }
    }

    @Test fun vpnModeAsksForConsentThenConnects() {
        // No proxyMode here, so the default VPN mode makes Connect ask for consent first.
        savedPlaces()
        val home = activity(launch())
        choose("Netherlands")
        clickDescribed("Connect")
        // Robolectric records the consent activity from VpnService.prepare instead of showing it.
        val consent = shadowOf(home).nextStartedActivityForResult
        assertTrue(consent.intent.filterEquals(VpnService.prepare(app)))
        // With no prepare result, later prepare calls report consent as already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Only peeked, so the start stays queued for runServices to run during the next wait.
        assertEquals(AngVpnService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        waitFor("Connected")
    }

    @Test fun tappingAgainDisconnects() {
        proxyMode()
        savedPlaces()
        launch()
        connect("Netherlands")
        clickDescribed("Disconnect")
        waitFor("Off")
        waitUntil { !ProxyCore.isRunning }
    }

    @Test fun placesShowDelaysOfLiveAndDeadServers() {
        operator("🇳🇱 Amsterdam" to true, "🇫🇮 Helsinki" to false).also { saveServers(it) }
        launch()
        click("Fastest")
        waitFor("no answer")
        // A live server shows its delay as digits plus ms, such as 87 ms, and the regex must match
        // the whole text.
        assertTrue(hasText("""^\d+ ms$""".toRegex()))
        assertTrue(MmkvManager.decodeServerAffiliationInfo(MmkvManager.decodeServerList()[0])!!.testDelayMillis > 0)
    }

    @Test fun chosenPlaceSurvivesARestart() {
        savedPlaces()
        // The first scenario is closed before relaunching, so the second start has to read the
        // chosen place from storage.
        launch().let { scenario ->
            choose("Netherlands")
            waitFor("Amsterdam")
            scenario.close()
        }
        launch()
        waitFor("Netherlands")
        // Once a place is saved, the picker label is the place and Fastest no longer shows.
        assertFalse(hasText("Fastest"))
    }

    @Test fun choosingAPlaceMovesARunningConnection() {
        proxyMode()
        savedPlaces()
        launch()
        connect("Netherlands")
        choose("Germany", from = "Netherlands")
        // Index 1 is Frankfurt, the live German server; the connection must end up there and still
        // be connected.
        waitUntil { MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER) == MmkvManager.decodeServerList()[1] && hasText("Connected") }
    }

    @Test fun choosingAPlaceWhileConnectingIgnoresTheOldCheck() {
        proxyMode()
        savedPlaces()
        val repository = MainRepository(app)
        val gate = CompletableDeferred<Unit>()
        var held = false
        // Delegates everything to the real repository except the event stream, which it wraps.
        val source = object : MainDataSource by repository {
            // The first place's check reports only once another place has been chosen.
            override val mainServiceEvent = repository.mainServiceEvent.onEach {
                // held tells the test that the first check has arrived; await suspends the
                // collector until the gate completes.
                if (it is MainServiceEvent.MeasureDelayResult) { held = true; gate.await() }
            }
        }
        val model = viewModel(source)
        waitUntil { model.uiState.value.hasServers }
        // Finland's only server is dead, so its check would fail; choosing Netherlands before
        // releasing it shows that the stale result is dropped.
        model.onAction(HomeAction.SelectLocation("country:FI"))
        model.onAction(HomeAction.Toggle)
        waitUntil { held }
        model.onAction(HomeAction.SelectLocation("country:NL"))
        // Released only after the new place is chosen, so the held result arrives late.
        gate.complete(Unit)
        waitUntil { model.uiState.value.connection == Connection.CONNECTED && ProxyCore.isRunning }
        assertEquals(MmkvManager.decodeServerList()[2], MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER))
    }

    @Test fun reopeningWhileConnectedShowsConnected() {
        proxyMode()
        savedPlaces()
        launch().let { scenario ->
            connect("Netherlands")
            scenario.close()
        }
        launch()
        waitFor("Connected")
    }

    @Test fun serverTheCoreCannotUseFails() {
        proxyMode()
        // Saved through the repository directly; the link's scheme is one the core cannot run, so
        // Connect is expected to fail and the core to stay stopped.
        MainRepository(app).importBatchConfig("unknown://id@127.0.0.1:1#%F0%9F%87%A9%F0%9F%87%AA%20Odd", "", true)
        launch()
        choose("Germany")
        clickDescribed("Connect")
        waitFor("Failed")
        assertFalse(ProxyCore.isRunning)
    }
}
