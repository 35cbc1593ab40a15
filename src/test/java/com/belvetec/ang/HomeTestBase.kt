/*
 * Shared setup for the home screen tests. A Compose rule does the querying, and helpers build stub
 * operators, save their servers, and launch the activity or a bare view model. Other helpers wait
 * while pumping the main looper and any started services. Everything a test opens goes into
 * closing and is closed in reverse order at the end, and then the proxy core is stopped, so tests
 * don't leak servers, activities or running cores into each other.
 */
package com.belvetec.ang

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.home.HomeActivity
import com.belvetec.ang.ui.home.HomeViewModel
import com.belvetec.ang.ui.main.MainDataSource
import com.belvetec.ang.ui.main.MainRepository
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import proxycore.ProxyCore
import stubs.StubOperator

/** Plays the host's part where Robolectric has none: started services run, and the VPN interface is set up. */
abstract class HomeTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    val app: AngApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * Scenarios, stub operators and view model stores, closed last-in first-out by close().
     */
    private val closing = mutableListOf<AutoCloseable>()

    @Before fun reset() {
        // Stops any core left running and clears the allowed apps, which live in a companion
        // shared by all tests.
        ProxyCore.stop()
        VpnBuilderShadow.allowed.clear()
    }

    @After fun close() {
        // Reversed so resources close in the opposite order to how they were opened.
        closing.reversed().forEach { it.close() }
        ProxyCore.stop()
    }

    /**
     * Each StubOperator is registered for closing; expire is set only when given.
     */
    fun operator(vararg servers: Pair<String, Boolean>, expire: Long? = null, supportUrl: String? = null) =
        StubOperator(servers.toList(), supportUrl = supportUrl).also { op -> expire?.let { op.expire = it }; closing += op }

    /** The operator's servers saved as if imported; [delays] are earlier measurements, by server. */
    fun saveServers(op: StubOperator, vararg delays: Long) {
        // All links are joined with newlines into one import under the empty subscription id.
        MainRepository(app).importBatchConfig(op.shareLinks.joinToString("\n"), "", true)
        // zip stops at the shorter list, so delays go to the first servers in list order: with
        // four servers, delays 5, 40, 30, 5 give one each, and fewer delays leave the rest
        // untouched.
        MmkvManager.decodeServerList().zip(delays.toList()).forEach { (guid, ms) -> MmkvManager.encodeServerTestDelayMillis(guid, ms) }
    }

    /**
     * With VPN mode off, Connect starts the proxy without asking for consent.
     */
    fun proxyMode() = MmkvManager.encodeSettings(SettingsManager.PREF_VPN_MODE, false)

    /**
     * Typed as a plain Activity so any intent can be launched, including those for other screens.
     */
    fun launch(intent: Intent = Intent(app, HomeActivity::class.java)): ActivityScenario<Activity> =
        ActivityScenario.launch<Activity>(intent).also { closing += it }

    /** A home view model on [source], as the activity would make it; cleared when the test ends. */
    fun viewModel(source: MainDataSource): HomeViewModel {
        // A fresh store tied to no activity; its clear() is registered so the model is cleared at
        // test end.
        val store = ViewModelStore().also { closing += AutoCloseable(it::clear) }
        return ViewModelProvider(store, HomeViewModel.Factory(app, source))[HomeViewModel::class.java]
    }

    fun <A : Activity> activity(scenario: ActivityScenario<A>): A {
        var found: A? = null
        // onActivity runs the block on the main thread before returning, so found is set by the
        // next line.
        scenario.onActivity { found = it }
        return found!!
    }

    /** Runs every service start that the app asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        while (true) {
            // Each read removes the intent from the shadow's queue, so the loop ends once every
            // requested start has run.
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Builds the service with its intent, calls onCreate, then onStartCommand with flags 0
            // and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    fun waitFor(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) { hasText(text) }

    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) {
            // Each poll first drains the main looper and pending service starts, so queued app
            // work moves on while the rule waits; a timeout throws.
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            condition()
        }

    /**
     * Exact match on a whole text entry of any node in the merged tree.
     */
    fun hasText(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * matches needs the whole text to fit, so 123 ms passes and about 123 ms fails.
     */
    fun hasText(pattern: Regex) = rule.onAllNodes(SemanticsMatcher("text ~ $pattern") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.matches(it.text) }
    }).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        waitFor(text)
        // onNodeWithText needs exactly one match, so a text shown twice makes the click fail.
        rule.onNodeWithText(text).performClick()
    }

    fun clickDescribed(description: String) {
        waitUntil { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    /**
     * Only the latest toast counts, so a later toast with other text hides an earlier match.
     */
    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** The URL the app last asked the system to open. */
    fun openedUri(): String? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** The VPN interface: Robolectric has no TUN device, so a file stands for it; the allowed apps are recorded. */
    @Implements(VpnService.Builder::class)
    class VpnBuilderShadow {
        /**
         * The real builder, returned so chained calls keep working.
         */
        @RealObject lateinit var builder: VpnService.Builder

        /**
         * Records the package in place of the real method.
         */
        @Implementation fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

        /**
         * A new empty temp file for each call, opened read-write.
         */
        @Implementation fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

        companion object {
            // Shared across tests, hence cleared in reset().
            val allowed = mutableListOf<String>()
        }
    }

    companion object {
        const val BOT_URL = "https://t.me/example_proxy_bot"
    }
}
