/*
 * Keeps the home screen's state in one StateFlow and drives connecting through a queue of
 * candidate servers. A connect press fills `attempt` with up to MAX_ATTEMPTS guids and starts the
 * head. Service events from the data source then move the queue along: a start success sends a
 * real ping through that server, and a failed start or a non-positive delay drops the head and
 * starts the next. A positive delay clears the queue and marks the state connected. The server
 * list, expiry and support link are reloaded under a mutex after imports and subscription updates.
 * Single checks and bulk measurements are told apart by the request ids kept in `checkRequestId`
 * and `bulkRequestId`, and events carrying any other id are ignored.
 */
package com.belvetec.ang.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.ui.main.MainDataSource
import com.belvetec.ang.ui.main.MainServiceEvent
import com.belvetec.ang.util.LogUtil
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel(
  application: Application,
  private val dataSource: MainDataSource,
) : BaseViewModel(application) {

  /**
   * The stored location id is read once at construction, and a null decode falls back to the
   * fastest-location id. `reload` later replaces the stored id with the fastest one if that
   * location no longer exists.
   */
  private val _ui =
    MutableStateFlow(
      HomeUiState(
        selectedLocationId =
          MmkvManager.decodeSettingsString(PREF_LOCATION, HomeLocations.FASTEST_ID)
            ?: HomeLocations.FASTEST_ID
      )
    )
  val uiState: StateFlow<HomeUiState> = _ui.asStateFlow()

  // The servers left to try, in order. Empty when no connect is in progress.
  private var attempt = ArrayDeque<String>()
  /**
   * Id of the pending single real-ping check. Null means no check is pending, so a MeasureDelay
   * event that arrives late is dropped.
   */
  private var checkRequestId: String? = null
  /**
   * Id of the running bulk measurement. While it is non-null, `testDelays` refuses to start
   * another run.
   */
  private var bulkRequestId: String? = null
  // One reload at a time, so that an older read can't overwrite a newer state.
  private val reloading = Mutex()

  /**
   * Two coroutines are launched. The second one reloads, prepares assets on IO (a failure there is
   * only logged), may run a quiet subscription update that reloads again, and only then checks
   * whether any delay has been measured.
   */
  init {
    viewModelScope.launch { dataSource.mainServiceEvent.collect(::onServiceEvent) }
    viewModelScope.launch {
      reload()
      withContext(Dispatchers.IO) {
        runCatching { dataSource.initAssets() }
          .onFailure { LogUtil.e("com.example.tunnel", "Home: assets", it) }
      }
      // Stale subscriptions are refreshed quietly in the background.
      if (subscriptionIsStale()) updateSubscription(quiet = true)
      // Measure delays only if nothing has been measured yet.
      if (_ui.value.hasServers && _ui.value.locations.none { it.bestDelay != null }) {
        testDelays()
      }
    }
  }

  /**
   * Only UpdateSubscription is launched here, because `updateSubscription` suspends. Each of the
   * other handlers launches its own work or runs synchronously.
   */
  fun onAction(action: HomeAction) {
    when (action) {
      HomeAction.Toggle -> toggle()
      is HomeAction.SelectLocation -> selectLocation(action.id)
      HomeAction.TestDelays -> testDelays()
      HomeAction.UpdateSubscription -> viewModelScope.launch { updateSubscription(quiet = false) }
      is HomeAction.Import -> import(action.text)
    }
  }

  // region Data

  private suspend fun reload() = reloading.withLock {
    // Guids whose config can't be decoded are dropped, and a missing affiliation gives a delay of
    // 0. Expiry is the largest expire value among subscriptions with a non-empty guid, so values
    // 100 and 200 give 200, and it is 0 when there are none. The support link is the first
    // non-null one.
    val (entries, expire, support) =
      withContext(Dispatchers.IO) {
        val entries =
          dataSource.getServerGuidList("")
            .mapNotNull { guid ->
              val config = dataSource.decodeServerConfig(guid) ?: return@mapNotNull null
              val delay = dataSource.decodeAffiliationInfo(guid)?.testDelayMillis ?: 0L
              ServerEntry(guid, config.remarks, delay)
            }

        val withInfo = dataSource.subscriptions.filter { it.guid.isNotEmpty() }
        val usage = withInfo.mapNotNull { it.subscription.usageInfo }
        Triple(entries, usage.maxOfOrNull { it.expire } ?: 0L, usage.firstNotNullOfOrNull { it.supportUrl })
      }
    val locations = withContext(Dispatchers.Default) { HomeLocations.group(entries) }
    // An activeGuid that is already set wins. Otherwise it is taken from the data source's
    // selected server.
    _ui.update {
      it.copy(
        loaded = true,
        locations = locations,
        // Keep the user's choice across a reload as long as that location still exists.
        selectedLocationId =
          if (locations.any { loc -> loc.id == it.selectedLocationId }) it.selectedLocationId
          else HomeLocations.FASTEST_ID,
        activeGuid = it.activeGuid ?: dataSource.selectServer,
        expireAt = expire,
        supportUrl = support,
      )
    }
  }

  /** True if any subscription has gone [STALE_MS] without a refresh. */
  private fun subscriptionIsStale(): Boolean =
    dataSource.subscriptions
      .filter { it.guid.isNotEmpty() && it.subscription.url.isNotBlank() }
      .minOfOrNull { it.subscription.lastUpdated }
      ?.let { System.currentTimeMillis() - it > STALE_MS } ?: false

  /**
   * `busy` is cleared only after the reload, so the list is already fresh when the spinner stops.
   * The result is null when the update threw, and a non-zero failureCount also counts as a
   * failure. `quiet` suppresses both toasts.
   */
  private suspend fun updateSubscription(quiet: Boolean) {
    _ui.update { it.copy(busy = true) }
    val result =
      withContext(Dispatchers.IO) {
        runCatching { dataSource.updateConfigViaSubAll() }
          .onFailure { LogUtil.e("com.example.tunnel", "Home: update", it) }
          .getOrNull()
      }
    reload()
    _ui.update { it.copy(busy = false) }
    when {
      quiet -> Unit
      result != null && result.failureCount == 0 -> toastSuccess(R.string.home_servers_updated)
      else -> toastError(R.string.home_update_failed)
    }
  }

  private fun import(text: String) {
    // Blank input is rejected before any coroutine is launched.
    if (text.isBlank()) {
      toastError(R.string.home_key_not_found)
      return
    }
    // Re-importing a known subscription refreshes it instead of adding a duplicate.
    viewModelScope.launch {
      val isKnown =
        withContext(Dispatchers.IO) {
          dataSource.subscriptions.any { sameSubscription(it.subscription.url, text) }
        }
      if (isKnown) {
        updateSubscription(quiet = false)
        return@launch
      }
      _ui.update { it.copy(busy = true) }
      val (servers, subs) =
        withContext(Dispatchers.IO) {
          // Cancellation is rethrown so a cancelled scope stops instead of being reported as an
          // import that found nothing. Any other exception counts as zero servers and zero
          // subscriptions.
          try {
            dataSource.importBatchConfig(text, "", false)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            LogUtil.e("com.example.tunnel", "Home: import", e)
            0 to 0
          }
        }
      reload()
      _ui.update { it.copy(busy = false) }
      // Adding anything counts as success. For example, 0 servers and 1 subscription shows the
      // success toast and starts a delay test.
      if (servers + subs > 0) {
        toastSuccess(R.string.home_key_added)
        testDelays()
      } else {
        toastError(R.string.home_key_not_found)
      }
    }
  }

  // endregion

  // region Connection

  private fun toggle() {
    val state = _ui.value
    when (state.connection) {
      Connection.CONNECTED,
      Connection.CONNECTING -> {
        // The queue and the check id are cleared before stopping. This way the stop events that
        // follow are treated as a plain disconnect, and a late ping result is ignored instead of
        // advancing the queue.
        attempt.clear()
        checkRequestId = null
        LauncherManager.stopService(getApplication())
        _ui.update { it.copy(connection = Connection.DISCONNECTED, connectedSince = null) }
      }

      else -> {
        val candidates = HomeLocations.candidates(state.locations, state.selectedLocationId)
        if (candidates.isEmpty()) {
          toastError(R.string.home_no_servers)
          return
        }
        // Only the first MAX_ATTEMPTS candidates are tried, so 7 candidates give a queue of 4.
        attempt = ArrayDeque(candidates.take(MAX_ATTEMPTS))
        startNext()
      }
    }
  }

  /**
   * The head of the queue is the server being tried, and it stays there until `tryNext` removes
   * it. selectServer is written so that events reading it later report this guid.
   */
  private fun startNext() {
    val guid = attempt.firstOrNull()
    if (guid == null) {
      // Every candidate was tried; the user can try again from the button.
      _ui.update { it.copy(connection = Connection.FAILED, connectedSince = null) }
      LauncherManager.stopService(getApplication())
      return
    }
    _ui.update { it.copy(connection = Connection.CONNECTING, activeGuid = guid) }
    dataSource.selectServer = guid
    LauncherManager.restartServiceOrStart(getApplication()) {
      LauncherManager.startService(getApplication(), guid)
    }
  }

  /**
   * Drops the head that failed and starts the next one. For example, with a queue of [a, b]: when
   * a fails, b starts; when b fails, the queue is empty and `startNext` marks the state FAILED and
   * stops the service.
   */
  private fun tryNext() {
    if (attempt.isNotEmpty()) {
      attempt.removeFirst()
    }
    startNext()
  }

  /**
   * The core only proves the process started; a real ping through the current server checks that
   * traffic actually passes.
   */
  private fun checkConnection() {
    // A fresh random id per check means a result from an earlier check, carrying an older id, no
    // longer matches.
    val id = UUID.randomUUID().toString()
    checkRequestId = id
    dataSource.testCurrentServerRealPing(id)
  }

  // endregion

  // region Service events

  private fun onServiceEvent(event: MainServiceEvent) {
    when (event) {
      // This only raises DISCONNECTED or FAILED to CONNECTED, as when the service is already
      // running. During CONNECTING it leaves the decision to the ping check.
      MainServiceEvent.StateRunning ->
        _ui.update {
          if (it.connection == Connection.DISCONNECTED || it.connection == Connection.FAILED)
            it.copy(connection = Connection.CONNECTED, activeGuid = dataSource.selectServer)
          else it
        }

      // While the queue is non-empty, a start success only proves the process started, so the
      // connection is checked with a real ping. With an empty queue the state is marked connected
      // and an existing connectedSince is kept.
      MainServiceEvent.StateStartSuccess -> {
        if (attempt.isNotEmpty()) {
          checkConnection()
        } else {
          _ui.update { it.copy(connection = Connection.CONNECTED, activeGuid = dataSource.selectServer, connectedSince = it.connectedSince ?: SystemClock.elapsedRealtime()) }
        }
      }

      is MainServiceEvent.StateStartFailure -> {
        // With candidates left the next one is tried. Otherwise the state goes straight to FAILED.
        if (attempt.isNotEmpty()) tryNext()
        else _ui.update { it.copy(connection = Connection.FAILED) }
      }

      MainServiceEvent.StateNotRunning,
      MainServiceEvent.StateStopSuccess ->
        // Stops while switching between candidates are not a disconnect.
        if (attempt.isEmpty())
          _ui.update {
            // FAILED is kept so that the stop issued by `startNext` after the last candidate does
            // not turn a failure into a plain disconnect.
            if (it.connection != Connection.FAILED)
              it.copy(connection = Connection.DISCONNECTED, connectedSince = null)
            else it
          }

      is MainServiceEvent.MeasureDelayResult -> {
        if (event.requestId != checkRequestId) return
        checkRequestId = null
        // The head is read before `tryNext` removes it, so it names the server that was just
        // checked. A delay of 0 or less means no answer.
        val guid = attempt.firstOrNull()
        if (event.result.delayMillis <= 0L) {
          // The service is up but no traffic passes; move on to the next candidate.
          LogUtil.w("com.example.tunnel", "Home: server $guid did not answer, trying the next one")
          tryNext()
        } else {
          attempt.clear()
          _ui.update {
            it.copy(
              connection = Connection.CONNECTED,
              activeGuid = guid ?: it.activeGuid,
              connectedSince = SystemClock.elapsedRealtime(),
            )
          }
        }
      }

      is MainServiceEvent.MeasureDelayCancelled -> {
        // A cancelled check is accepted only for the current check id, matched the same way as a
        // result.
        if (event.requestId != checkRequestId) return
        checkRequestId = null
        // The check could not finish; treat the connection as up.
        attempt.clear()
        _ui.update { it.copy(connection = Connection.CONNECTED, connectedSince = SystemClock.elapsedRealtime()) }
      }

      is MainServiceEvent.MeasureConfigSuccess -> {
        // Each result updates one guid's delay across every location's members. `bulkRequestId`
        // stays set because more results follow.
        if (event.requestId != bulkRequestId) return
        val result = event.result
        _ui.update {
          val updated =
            it.locations.flatMap(Location::members).map { entry ->
              if (entry.guid == result.guid) entry.copy(delayMillis = result.delayMillis) else entry
            }
          it.copy(locations = regroupKeepingOrder(it.locations, updated))
        }
      }

      is MainServiceEvent.MeasureConfigFinish,
      is MainServiceEvent.MeasureConfigCancelled -> {
        // Finish and cancel are handled alike. The id is taken from whichever event type arrived,
        // and only the current bulk run may clear `testing`.
        val id = (event as? MainServiceEvent.MeasureConfigFinish)?.requestId
          ?: (event as? MainServiceEvent.MeasureConfigCancelled)?.requestId
        if (id != bulkRequestId) return
        bulkRequestId = null
        _ui.update { it.copy(testing = false) }
      }

      is MainServiceEvent.MeasureConfigNotify -> Unit
    }
  }

  /** Replaces each location's members with the matching entries, keeping the location order. */
  private fun regroupKeepingOrder(old: List<Location>, entries: List<ServerEntry>): List<Location> {
    // An entry whose guid is not in the new list keeps its old value. A guid that appears in
    // several locations is updated in each of them.
    val byGuid = entries.associateBy { it.guid }
    return old.map { location ->
      location.copy(members = location.members.map { byGuid[it.guid] ?: it })
    }
  }

  // endregion

  private fun selectLocation(id: String) {
    val state = _ui.value
    // An unknown id is ignored without saving it.
    if (state.locations.none { it.id == id }) return
    MmkvManager.encodeSettings(PREF_LOCATION, id)
    _ui.update { it.copy(selectedLocationId = id) }

    // Choosing a location changes where you go. If we are already connected, move there now
    // rather than making the user press the button twice.
    if (state.connection == Connection.CONNECTED || state.connection == Connection.CONNECTING) {
      // Candidates come from the state read before the update, using the new id. The pending check
      // id is cleared so the old server's ping result is ignored when it arrives.
      attempt = ArrayDeque(HomeLocations.candidates(state.locations, id).take(MAX_ATTEMPTS))
      checkRequestId = null
      startNext()
    }
  }

  private fun testDelays() {
    // Only one bulk run at a time is allowed, and none is started while there are no servers.
    if (bulkRequestId != null || !_ui.value.hasServers) return
    val id = UUID.randomUUID().toString()
    bulkRequestId = id
    _ui.update { it.copy(testing = true) }
    // Measure every server.
    dataSource.sendMsg2TestService(TestServiceMessage(TestServiceMessage.MSG_MEASURE_CONFIG), id)
  }

  override fun onCleared() {
    // Pings are cancelled only when a bulk run is still pending. The data source is closed in
    // every case.
    if (bulkRequestId != null) dataSource.cancelAllPing()
    dataSource.close()
    super.onCleared()
  }

  class Factory(
    private val application: Application,
    private val dataSource: MainDataSource,
  ) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because `create` ignores `modelClass` and always builds a
     * HomeViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
      HomeViewModel(application, dataSource) as T
  }

  companion object {
    /**
     * Settings key under which the chosen location id is stored.
     */
    const val PREF_LOCATION = "anon_home_location"

    /** Most candidates tried for one connect press. */
    private const val MAX_ATTEMPTS = 4

    /** A subscription not refreshed for this long is updated quietly on start. */
    private const val STALE_MS = 60 * 60 * 1000L

    /** True if [text] is a single link to the same subscription as [url], ignoring the fragment. */
    internal fun sameSubscription(url: String, text: String): Boolean {
      val incoming = text.trim()
      // Text with whitespace anywhere inside, such as several links on separate lines, never
      // matches. Everything from '#' onward is dropped, so "sub/a#one" and " sub/a#two " compare
      // equal.
      if (url.isBlank() || incoming.isEmpty() || incoming.any(Char::isWhitespace)) return false
      return url.trim().substringBefore('#').trimEnd(*charArrayOf()) ==
        incoming.substringBefore('#').trimEnd(*charArrayOf())
    }
  }
}
