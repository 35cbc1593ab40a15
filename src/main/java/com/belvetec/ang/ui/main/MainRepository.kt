/*
 * Implements MainDataSource over MmkvManager, the shared event flow and the proxy core. Imports
 * parse share links into ProfileItems and download subscription URLs over HTTP, putting a
 * subscription's fresh servers in place of its old ones. Delay tests run on an IO coroutine scope
 * and report through AngApplication.serviceEvents. measureJob and measureRequestId track the one
 * batch measurement in progress: starting another cancels it, and cancelAllPing ends it. close
 * cancels the scope, and nothing launched afterwards runs.
 */
package com.belvetec.ang.ui.main

import android.net.Uri
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.dto.ServerDelay
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.UsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.home.KeyLinks
import com.belvetec.ang.util.DeviceInfo
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import proxycore.ProxyCore

class MainRepository(private val app: AngApplication) : MainDataSource {

    /**
     * SupervisorJob keeps one failed measurement from cancelling the others or the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var measureJob: Job? = null
    /**
     * Volatile because a batch clears it on an IO thread while cancelAllPing reads it on the
     * caller's thread.
     */
    @Volatile private var measureRequestId: String? = null

    /**
     * Each new collector first gets the current state, sent after it has subscribed, so it can't
     * miss the events that follow.
     */
    override val mainServiceEvent: Flow<MainServiceEvent> = app.serviceEvents.onSubscription {
        emit(if (ProxyCore.isRunning) MainServiceEvent.StateRunning else MainServiceEvent.StateNotRunning)
    }

    /**
     * Read fresh from storage on every access.
     */
    override val subscriptions: List<SubscriptionCache> get() = MmkvManager.decodeSubscriptions()

    override var selectServer: String?
        get() = MmkvManager.decodeSettingsString(MmkvManager.KEY_SELECTED_SERVER)
        set(value) = MmkvManager.encodeSettings(MmkvManager.KEY_SELECTED_SERVER, value)

    /** Copies the files that the app ships in its assets into the core's folder, once. */
    override fun initAssets() {
        // An existing file is never overwritten, so each asset is copied only while its file is
        // missing.
        val dir = File(app.filesDir, "assets").apply { mkdirs() }
        app.assets.list("")?.filter { !File(dir, it).exists() }?.forEach { name ->
            // Folders of the asset tree can't be opened as files; they are passed over.
            runCatching { app.assets.open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } } }
        }
    }

    /**
     * Keeps the stored order; with a subid, each server's config is read to match subscriptionId,
     * so guids without a config drop out.
     */
    override fun getServerGuidList(subid: String): List<String> = MmkvManager.decodeServerList().filter {
        subid.isEmpty() || MmkvManager.decodeServerConfig(it)?.subscriptionId == subid
    }

    override fun decodeServerConfig(guid: String): ProfileItem? = MmkvManager.decodeServerConfig(guid)

    override fun decodeAffiliationInfo(guid: String): ServerAffiliationInfo? = MmkvManager.decodeServerAffiliationInfo(guid)

    override fun importBatchConfig(text: String, subid: String, append: Boolean): Pair<Int, Int> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Links in a subscription's own body (subid set) are not followed as further subscriptions.
        val subscriptionUrls = if (subid.isNotEmpty()) emptyList()
        else lines.filter { it.startsWith("http://", true) || it.startsWith("https://", true) }
        // http(s) lines yield null here and are counted only as subscriptions.
        var configs = lines.mapNotNull { parseShareLink(it, subid) }
        // Only when no line parsed as a server or a subscription is the whole text tried as
        // base64, so a base64 body whose decoded lines are share links still imports.
        if (configs.isEmpty() && subscriptionUrls.isEmpty()) {
            configs = decodeBase64(text)?.lines()?.mapNotNull { parseShareLink(it.trim(), subid) }.orEmpty()
        }
        // A refresh (subid set, append false) removes the subscription's old servers, and only
        // once new ones were found, so an empty or broken body keeps them.
        if (configs.isNotEmpty() && !append && subid.isNotEmpty()) {
            getServerGuidList(subid).forEach(MmkvManager::removeServer)
        }
        // Every config gets a fresh random guid, so importing the same link twice stores it twice.
        configs.forEach { MmkvManager.encodeServerConfig(UUID.randomUUID().toString(), it) }
        // A subscription is downloaded at once so that its servers appear; the download saves it,
        // so it is saved here only when that fails (and never looks fresh before its servers are in).
        for (url in subscriptionUrls) {
            val subscription = SubscriptionCache(UUID.randomUUID().toString(), SubscriptionItem(url))
            if (!updateConfigViaSub(subscription)) MmkvManager.encodeSubscription(subscription.guid, subscription.subscription)
        }
        // Counts what was found, not what was stored: the second number includes subscriptions
        // whose download failed.
        return configs.size to subscriptionUrls.size
    }

    override fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        // Blank URLs are skipped and counted nowhere; three subscriptions with one failed download
        // give (2, 1).
        val results = subscriptions.filter { it.subscription.url.isNotBlank() }.map(::updateConfigViaSub)
        return SubscriptionUpdateResult(results.count { it }, results.count { !it })
    }

    /** Downloads [sub] and puts its servers in place of the old ones; false keeps the old ones. */
    private fun updateConfigViaSub(sub: SubscriptionCache): Boolean = try {
        // A non-HTTP URL fails the cast and, like a network or parse error, is logged and counted
        // as a failure; disconnect runs either way.
        val connection = URL(sub.subscription.url).openConnection() as HttpURLConnection
        try {
            download(sub, connection)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        LogUtil.e("Anon", "Subscription: ${sub.subscription.url}", e)
        false
    }

    private fun download(sub: SubscriptionCache, connection: HttpURLConnection): Boolean {
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        // DeviceInfo's headers go first and User-Agent is set after, replacing any User-Agent
        // among them.
        DeviceInfo.headers().forEach(connection::setRequestProperty)
        connection.setRequestProperty("User-Agent", DeviceInfo.USER_AGENT)
        // Reading responseCode sends the request; any final status other than 200 is a failure.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        // Passing sub.guid as subid replaces the old servers and stops nested links being
        // followed; a body with no servers returns here, keeping the old lastUpdated.
        if (importBatchConfig(body, sub.guid, false).first == 0) return false
        // "upload=1; expire=42" is split on ';' and then once on '=' to give expire 42; a missing
        // or non-numeric expire gives null.
        val expire = connection.getHeaderField("subscription-userinfo")?.split(';')
            ?.map { it.trim().split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0].trim() == "expire" }?.get(1)?.trim()?.toLongOrNull()
        // Kept only when KeyLinks.trusted accepts it.
        val supportUrl = connection.getHeaderField("support-url")?.takeIf(KeyLinks::trusted)
        // Either header alone makes a UsageInfo, with a missing expire stored as 0.
        val usage = if (expire == null && supportUrl == null) null else UsageInfo(expire ?: 0L, supportUrl)
        // lastUpdated is stamped only here, after a successful import.
        MmkvManager.encodeSubscription(sub.guid, sub.subscription.copy(lastUpdated = System.currentTimeMillis(), usageInfo = usage))
        return true
    }

    override fun testCurrentServerRealPing(requestId: String) {
        // The result arrives as an event with requestId; it is MeasureDelayCancelled when no
        // server is selected or measureDelay gives null.
        scope.launch {
            // Read before measuring, so the result belongs to the server selected at that moment.
            val guid = selectServer
            val delay = ProxyCore.measureDelay()
            app.serviceEvents.emit(
                if (guid == null || delay == null) MainServiceEvent.MeasureDelayCancelled(requestId)
                else MainServiceEvent.MeasureDelayResult(requestId, ServerDelay(guid, delay))
            )
        }
    }

    override fun sendMsg2TestService(message: TestServiceMessage, requestId: String) {
        // Every other message key is ignored.
        if (message.key != TestServiceMessage.MSG_MEASURE_CONFIG) return
        // A new batch cancels the previous one and takes over measureRequestId.
        measureJob?.cancel()
        measureRequestId = requestId
        measureJob = scope.launch {
            val guids = getServerGuidList("")
            // Counts down as servers finish, so three servers give MeasureConfigNotify with 2, 1,
            // 0; a server whose config is gone returns early without counting down.
            val remaining = AtomicInteger(guids.size)
            // One child coroutine per server, so all servers are measured in parallel on the IO
            // dispatcher.
            guids.map { guid ->
                launch {
                    val config = MmkvManager.decodeServerConfig(guid) ?: return@launch
                    val delay = ProxyCore.measureDelay(config.server, config.serverPort)
                    // Stored before the events go out, so a screen reacting to them reads the new
                    // value.
                    MmkvManager.encodeServerTestDelayMillis(guid, delay)
                    app.serviceEvents.emit(MainServiceEvent.MeasureConfigSuccess(requestId, ServerDelay(guid, delay)))
                    app.serviceEvents.emit(MainServiceEvent.MeasureConfigNotify(requestId, remaining.decrementAndGet()))
                }
            }.joinAll()
            // Cleared before Finish, so a cancelAllPing after the batch ends finds nothing to
            // cancel.
            measureRequestId = null
            app.serviceEvents.emit(MainServiceEvent.MeasureConfigFinish(requestId))
        }
    }

    override fun cancelAllPing() {
        // Does nothing when no batch is running.
        val requestId = measureRequestId ?: return
        measureRequestId = null
        measureJob?.cancel()
        // tryEmit because this function does not suspend; with a full buffer the event is dropped.
        app.serviceEvents.tryEmit(MainServiceEvent.MeasureConfigCancelled(requestId))
    }

    /**
     * Stops every coroutine this repository launched; the scope can't be used again.
     */
    override fun close() = scope.cancel()

    companion object {
        private const val TIMEOUT_MS = 15_000

        /** `protocol://userinfo@host:port[/path][?query][#remarks]`; http(s) links are subscriptions, not servers. */
        private val SHARE_LINK = Regex("""^([a-zA-Z][a-zA-Z0-9+.-]*)://[^@\s/]+@(\[[0-9a-fA-F:.]+]|[^:/?#@\s\[\]]+):(\d{1,5})(?:[/?][^#\s]*)?(?:#(\S*))?$""")

        private fun parseShareLink(line: String, subid: String): ProfileItem? {
            val match = SHARE_LINK.matchEntire(line) ?: return null
            val (protocol, host, port, fragment) = match.destructured
            if (protocol.lowercase() == "http" || protocol.lowercase() == "https") return null
            // Brackets are removed, so "[::1]" is stored as "::1".
            val server = host.removePrefix("[").removeSuffix("]")
            // Remarks are the percent-decoded fragment, or server:port such as "::1:443" when it
            // is blank; the protocol is stored in lower case.
            return ProfileItem(Uri.decode(fragment).ifBlank { "$server:$port" }, protocol.lowercase(), server, port.toInt(), subid, line)
        }

        /** Base64 (standard or URL-safe, padding and line breaks optional), or null when [text] is not. */
        private fun decodeBase64(text: String): String? = try {
            // '-' and '_' become '+' and '/' so URL-safe text decodes too; the MIME decoder skips
            // characters outside the alphabet, so most text decodes, and lines that are not share
            // links are dropped afterwards.
            String(Base64.getMimeDecoder().decode(text.trim().replace('-', '+').replace('_', '/')), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
