/*
 * Runs the home screen under Robolectric as a manual start rather than as an assertion. It builds
 * either a plain launch intent or an import intent from the key property, launches the activity
 * and waits a fixed time. It then prints every text in the semantics tree. The runner subclass
 * sets the graphics mode when it loads, and the screenshot step reads that same property, so both
 * follow the machine's architecture.
 */
package com.belvetec.ang

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.ui.home.HomeActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: Robolectric hosts [HomeActivity], handing it `-Dkey=` (a key or subscription
 * link) through [HomeActivity.importIntent]. It lets the screen settle, prints its texts and, where
 * native graphics load (x86), writes target/home.png.
 */
@RunWith(StartHome.Host::class)
class StartHome {
    class Host(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            init {
                // The companion's init runs when Host is first loaded, before its constructor, so
                // the property holds for the whole run; on other architectures it stays unset and
                // the screenshot is skipped.
                if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    /**
     * Empty rule: ActivityScenario launches the activity, and the rule only queries and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<AngApplication>()
        val key = System.getProperty("key").orEmpty()
        val intent = if (key.isBlank()) Intent(app, HomeActivity::class.java) else HomeActivity.importIntent(app, key)
        ActivityScenario.launch<HomeActivity>(intent).use { scenario ->
            // Downloads and delay tests run off the main thread: give them time, then let the screen settle.
            repeat(30) { rule.waitForIdle(); Thread.sleep(100) }
            // The unmerged tree exposes each node's own Text property; texts() gathers them.
            val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }
            println("HOME SCREEN:\n" + texts.joinToString("\n") { "  $it" })
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's laid-out size, and draw renders the whole
                // view tree into it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative, so the file lands in the target folder of the working
                // directory, and that folder must already exist.
                File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/home.png")
            }
        }
    }

    /**
     * Depth-first: a node's own texts come before its children's, in child order.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
}
