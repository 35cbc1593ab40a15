/*
 * Defines the home screen's state values and the actions it sends to HomeViewModel, so that the
 * screen and the view model share one set of names.
 */
package com.belvetec.ang.ui.home

/** Which bottom sheet the home screen shows. */
enum class Sheet { NONE, PLACES, SETTINGS, ADD_KEY }

enum class Connection { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

enum class LocationKind { FASTEST, COUNTRY, GAMES, MOBILE, PERSONAL }

/** One saved server: delayMillis is 0 when untested and negative when it did not answer. */
data class ServerEntry(val guid: String, val remarks: String, val delayMillis: Long)

/** What the screen asks of [HomeViewModel]. */
sealed interface HomeAction {
    data object Toggle : HomeAction
    data class SelectLocation(val id: String) : HomeAction
    data object TestDelays : HomeAction
    data object UpdateSubscription : HomeAction
    data class Import(val text: String) : HomeAction
}
