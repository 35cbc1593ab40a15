/*
 * Immutable snapshot of the home screen: the locations, the chosen location id, connection status
 * and timing, and the busy and testing flags.
 */
package com.belvetec.ang.ui.home

data class HomeUiState(
    val loaded: Boolean = false,
    val locations: List<Location> = emptyList(),
    val selectedLocationId: String = HomeLocations.FASTEST_ID,
    val connection: Connection = Connection.DISCONNECTED,
    val activeGuid: String? = null,
    val connectedSince: Long? = null,
    val expireAt: Long = 0L,
    val supportUrl: String? = null,
    val busy: Boolean = false,
    val testing: Boolean = false,
) {
    val hasServers: Boolean get() = locations.isNotEmpty()
    /**
     * Falls back to the first location when no id matches, such as a stale id after a list change;
     * null only for an empty list.
     */
    val selectedLocation: Location?
        get() = locations.find { it.id == selectedLocationId } ?: locations.firstOrNull()
}
