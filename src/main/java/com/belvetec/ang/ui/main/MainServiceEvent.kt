/*
 * Lists every event on the shared service flow: tunnel state from runCore and from
 * MainRepository.mainServiceEvent, and delay-test progress from MainRepository. Measure events
 * carry the requestId of the call that started them, so a screen can ignore results of requests it
 * no longer waits for.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.ServerDelay

/** What the tunnel service and the delay tester report. */
sealed interface MainServiceEvent {
    data object StateRunning : MainServiceEvent
    data object StateNotRunning : MainServiceEvent
    data object StateStartSuccess : MainServiceEvent
    data class StateStartFailure(val message: String) : MainServiceEvent
    data object StateStopSuccess : MainServiceEvent
    data class MeasureDelayResult(val requestId: String, val result: ServerDelay) : MainServiceEvent
    data class MeasureDelayCancelled(val requestId: String) : MainServiceEvent
    data class MeasureConfigSuccess(val requestId: String, val result: ServerDelay) : MainServiceEvent
    data class MeasureConfigFinish(val requestId: String) : MainServiceEvent
    data class MeasureConfigCancelled(val requestId: String) : MainServiceEvent
    /** How many servers of the request are still being measured. */
    data class MeasureConfigNotify(val requestId: String, val remaining: Int) : MainServiceEvent
}
