/*
 * A pickable location that groups server entries; bestDelay skips delays of zero or below, so
 * members at 0, 120 and 80 give 80.
 */
package com.belvetec.ang.ui.home

data class Location(
    val id: String,
    val kind: LocationKind,
    val icon: String,
    val countryCode: String? = null,
    val city: String? = null,
    val members: List<ServerEntry> = emptyList(),
) {
    /** Fastest member's delay — 0 or below means unknown. */
    val bestDelay: Long?
        get() = members.mapNotNull { it.delayMillis.takeIf { ms -> ms > 0 } }.minOrNull()
}
