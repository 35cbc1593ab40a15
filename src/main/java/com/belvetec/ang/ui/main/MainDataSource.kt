/*
 * The contract for the home screen's data: stored servers and subscriptions, the selected server,
 * imports, subscription refreshes and delay tests. Delay results and tunnel state do not come back
 * from the calls; they arrive later as MainServiceEvent values on mainServiceEvent, matched to the
 * requestId that was passed in.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.TestServiceMessage
import kotlinx.coroutines.flow.Flow

/** Servers, subscriptions, the tunnel's state and delay tests, as the home screen reads them. */
interface MainDataSource {
    /** Starts with [MainServiceEvent.StateRunning] or [MainServiceEvent.StateNotRunning], then what happens. */
    val mainServiceEvent: Flow<MainServiceEvent>
    val subscriptions: List<SubscriptionCache>
    /** The server that the tunnel runs, or runs next. */
    var selectServer: String?

    fun initAssets()

    /** The servers of subscription [subid], or of all when it is empty. */
    fun getServerGuidList(subid: String): List<String>

    fun decodeServerConfig(guid: String): ProfileItem?

    fun decodeAffiliationInfo(guid: String): ServerAffiliationInfo?

    fun updateConfigViaSubAll(): SubscriptionUpdateResult

    /** Imports share links and subscription links from [text]; (servers added, subscriptions added). */
    fun importBatchConfig(text: String, subid: String, append: Boolean): Pair<Int, Int>

    fun testCurrentServerRealPing(requestId: String)

    fun sendMsg2TestService(message: TestServiceMessage, requestId: String)

    fun cancelAllPing()

    fun close()
}
