/*
 * Covers each way a key reaches the app and what follows: clipboard paste, scanner result, gallery
 * image, import intent and direct repository imports. It also covers subscription downloads with
 * their headers, expiry, support link, stale refresh and failure handling. UI tests launch the
 * home activity, act, then read the places list or toasts. The stub operator records each download
 * request, so counting requests shows whether a refresh happened. Two tests wrap the repository in
 * a delegating data source to slow down or count calls, and drive a view model with no activity.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.home.HomeAction
import com.belvetec.ang.ui.home.HomeActivity
import com.belvetec.ang.ui.main.MainDataSource
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.util.DeviceInfo
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class KeysTest : HomeTestBase() {
    /**
     * Three servers: two in countries, and one non-country entry that is listed as Games.
     */
    private val servers = arrayOf("🇩🇪 Frankfurt" to true, "🇳🇱 Amsterdam" to true, "🎮 Games" to true)

    private fun setClipboard(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("key", text))

    /**
     * Fastest is the picker's label while no place is chosen.
     */
    private fun openPlaces() = click("Fastest")

    @Test fun pastedKeysShowTheirPlaces() {
        setClipboard(operator(*servers).shareLinks.joinToString("\n"))
        launch()
        click("Paste key")
        waitForToast("Key added")
        openPlaces()
        listOf("Germany", "Netherlands", "Games").forEach { waitFor(it) }
    }

    @Test fun scannedCodeIsImportedAndCancelledScanIsNot() {
        val home = activity(launch())
        click("Scan QR")
        val scan = shadowOf(home).nextStartedActivityForResult
        // A cancelled result with no data must import nothing, which the empty server list
        // confirms.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        // Lets the result be handled before the list is read.
        rule.waitForIdle()
        assertEquals(0, MmkvManager.decodeServerList().size)
        click("Scan QR")
        val link = operator(*servers).shareLinks.first()
        // The scan result goes back under the Intents.Scan.RESULT extra.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, link))
        openPlaces()
        waitFor("Germany")
    }

    @Test fun galleryImageIsDecodedOrRefused() {
        fun pick(home: Activity, image: BufferedImage) {
            val file = File.createTempFile("code", ".png").also { ImageIO.write(image, "png", it) }
            click("QR from gallery")
            shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        val home = activity(launch())
        // A new TYPE_INT_RGB image is all black and holds no code, so decoding fails and the app
        // shows a toast.
        pick(home, BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB))
        waitForToast("No QR code found")
        // Encodes the first link as a 300×300 bit matrix; set modules become black (0) and clear
        // ones white (0xFFFFFF).
        val bits = QRCodeWriter().encode(operator(*servers).shareLinks.first(), BarcodeFormat.QR_CODE, 300, 300)
        pick(home, BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).apply {
            // bits[x, y] takes the column first, matching setRGB's x, y order.
            for (x in 0 until 300) for (y in 0 until 300) setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        })
        openPlaces()
        waitFor("Germany")
    }

    @Test fun handedInKeyIsImportedOnceAcrossRecreation() {
        val scenario = launch(HomeActivity.importIntent(app, operator(*servers).shareLinks.first()))
        waitFor("Fastest")
        // Recreation hands the same intent back, so the import must not run twice; exactly one
        // saved server proves it.
        scenario.recreate()
        waitFor("Fastest")
        assertEquals(1, MmkvManager.decodeServerList().size)
    }

    @Test fun aSlowReloadFromBeforeAnImportDoesNotHideTheKey() {
        val repository = MainRepository(app)
        val stateWrites = AtomicInteger()
        val source = object : MainDataSource by repository {
            // The start's read, which finds no servers yet, ends after the import's.
            override fun getServerGuidList(subid: String) = repository.getServerGuidList(subid).also { if (it.isEmpty()) Thread.sleep(1_000) }
            // Read by each reload as it writes the state.
            override var selectServer: String?
                get() = repository.selectServer.also { stateWrites.incrementAndGet() }
                set(value) { repository.selectServer = value }
        }
        val model = viewModel(source)
        model.onAction(HomeAction.Import(operator(*servers).shareLinks.first()))
        // Two state writes, one from the start's reload and one from the import's; the slow start
        // read ends last, yet hasServers must still be true.
        waitUntil { stateWrites.get() == 2 }
        assertTrue(model.uiState.value.hasServers)
    }

    @Test fun importReadsLinksAndBase64AndReplacesASubscriptionsServers() {
        val repository = MainRepository(app)
        val links = operator(*servers).shareLinks
        // Of the three lines, one is not a link, so two are imported.
        assertEquals(2 to 0, repository.importBatchConfig("not a key\n${links[0]}\n${links[1]}", "", true))
        assertEquals("🇩🇪 Frankfurt", repository.decodeServerConfig(MmkvManager.decodeServerList().first())?.remarks)
        val block = Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())
        // Base64 of all three links, newline-joined, is imported as one block under subscription
        // id sub.
        assertEquals(3 to 0, repository.importBatchConfig(block, "sub", false))
        // Importing the same block again with false still reports three, and the size check below
        // shows sub holds 3, not 6.
        assertEquals(3 to 0, repository.importBatchConfig(block, "sub", false))
        assertEquals(3, repository.getServerGuidList("sub").size)
        repository.importBatchConfig(block, "sub", true)
        // With true the block is added on top: 3 + 3 = 6.
        assertEquals(6, repository.getServerGuidList("sub").size)
        // Text that is neither links nor Base64 of links imports nothing.
        assertEquals(0 to 0, repository.importBatchConfig("hello there", "", false))
    }

    @Test fun subscriptionDownloadSendsDeviceHeadersAndShowsExpiryAndSupport() {
        // Expiry in Unix seconds, ten days ahead (86,400 s a day); multiplied by 1000 below for
        // Date.
        val expire = System.currentTimeMillis() / 1000 + 10 * 86_400
        val op = operator(*servers, expire = expire, supportUrl = "https://help.operator-one.example/anon")
        launch(HomeActivity.importIntent(app, op.url))
        // The label is until followed by the day and the full month name in the default locale.
        waitFor("until " + SimpleDateFormat("d MMMM", Locale.getDefault()).format(Date(expire * 1000)))
        // single() also asserts that exactly one download happened.
        assertEquals(DeviceInfo.USER_AGENT, op.requests.single()["user-agent"])
        DeviceInfo.headers().forEach { (name, value) -> assertEquals(value, op.requests.single()[name]) }
        clickDescribed("Settings")
        click("Support")
        assertEquals("https://help.operator-one.example/anon", openedUri())
    }

    @Test fun untrustedSupportLinkFallsBackToTheBot() {
        // This support host is not accepted, so Support opens BOT_URL instead.
        launch(HomeActivity.importIntent(app, operator(*servers, supportUrl = "https://help.attacker.example/").url))
        waitFor("Fastest")
        clickDescribed("Settings")
        click("Support")
        assertEquals(BOT_URL, openedUri())
    }

    @Test fun endedSubscriptionRenewsThroughTheBot() {
        // Expired sixty seconds ago, so the home screen shows ended, which leads to the bot.
        launch(HomeActivity.importIntent(app, operator(*servers, expire = System.currentTimeMillis() / 1000 - 60).url))
        waitFor("ended")
        click("ended")
        assertEquals(BOT_URL, openedUri())
    }

    @Test fun updatingServersRefreshesAndAFailureKeepsThem() {
        val op = operator(*servers)
        launch(HomeActivity.importIntent(app, op.url))
        waitFor("Fastest")
        clickDescribed("Settings")
        click("Update servers")
        waitForToast("Servers updated")
        // Two requests: the import's download and the update's.
        assertEquals(2, op.requests.size)
        // Status 500 makes the next download fail, and the three saved servers must remain.
        op.status = 500
        clickDescribed("Settings")
        click("Update servers")
        waitForToast("Update failed")
        assertEquals(3, MmkvManager.decodeServerList().size)
    }

    @Test fun staleSubscriptionIsRefreshedQuietlyOnStart() {
        val op = operator(*servers)
        // Last updated two hours ago (2 × 3,600,000 ms), beyond the one-hour mark checked below,
        // so the start refreshes it once.
        MmkvManager.encodeSubscription("stale", SubscriptionItem(op.url, System.currentTimeMillis() - 2 * 3_600_000))
        launch()
        waitFor("Fastest")
        assertEquals(1, op.requests.size)
        // After the refresh, lastUpdated falls within the last hour.
        assertFalse(MmkvManager.decodeSubscriptions().single().subscription.lastUpdated < System.currentTimeMillis() - 3_600_000)
        // The refresh is quiet: no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun importingAKnownSubscriptionRefreshesIt() {
        val op = operator(*servers)
        launch(HomeActivity.importIntent(app, op.url))
        waitFor("Fastest")
        setClipboard(op.url)
        clickDescribed("Settings")
        click("Add another key")
        click("Paste key")
        waitForToast("Servers updated")
        // Pasting the known URL downloads again, for two requests, but adds no second
        // subscription.
        assertEquals(2, op.requests.size)
        assertEquals(1, MmkvManager.decodeSubscriptions().size)
    }
}
