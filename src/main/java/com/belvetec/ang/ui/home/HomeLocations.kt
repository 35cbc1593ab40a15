package com.belvetec.ang.ui.home

/**
 * Groups the app's subscription nodes into the user-facing "locations" shown on the home screen.
 * Country nodes (a flag prefix) are merged under one location with several switchable configs;
 * games, mobile ("Белые списки" / LTE) and personal routes become their own locations;
 * "Автовыбор" configs back the automatic "fastest" row.
 */
object HomeLocations {
    const val FASTEST_ID = "fastest"
    const val GAMES_ID = "games"
    const val MOBILE_ID = "mobile"
    const val PERSONAL_ID = "personal"
    const val COUNTRY_PREFIX = "country:"
    const val SERVER_PREFIX = "server:"

    fun group(entries: List<ServerEntry>): List<Location> {
        val countryParts = LinkedHashMap<String, MutableList<ServerEntry>>()
        val countryMeta = HashMap<String, Pair<String, String?>>() // id -> (flag, city)
        val games = ArrayList<ServerEntry>()
        val mobile = ArrayList<ServerEntry>()
        val personal = ArrayList<ServerEntry>()
        val autoBackings = ArrayList<ServerEntry>()

        for (e in entries) {
            val r = e.remarks.trim()
            when {
                // The order of these checks matters. A remark matching several rules goes to the
                // first one, so "🔒 LTE" counts as personal, not mobile.
                r.isEmpty() || isSeparator(r) -> Unit
                isPersonal(r) -> personal.add(e)
                isMobile(r) -> mobile.add(e)
                isGames(r) -> games.add(e)
                isAuto(r) -> autoBackings.add(e)
                else -> {
                    val flag = leadingFlag(r)
                    val code = flag?.let { countryCode(it) }
                    // Nodes without a flag each get their own "server:" id keyed by guid, so they
                    // are never merged with one another.
                    val id = if (code != null) COUNTRY_PREFIX + code else SERVER_PREFIX + e.guid
                    countryParts.getOrPut(id) { ArrayList() }.add(e)
                    // The first node seen for a country supplies its flag and city label; later
                    // nodes only add members.
                    if (id !in countryMeta) {
                        countryMeta[id] = (flag ?: "🌐") to city(r, flag)
                    }
                }
            }
        }

        val result = ArrayList<Location>()

        // Fastest row: shown when there are country nodes or "Автовыбор" configs to back it.
        if (countryParts.isNotEmpty() || autoBackings.isNotEmpty()) {
            // The members are only the "Автовыбор" configs. Country nodes reach this row through
            // candidates().
            result.add(Location(FASTEST_ID, LocationKind.FASTEST, "⚡", null, null, autoBackings))
        }

        for ((id, list) in countryParts) {
            val (flag, city) = countryMeta.getValue(id)
            val code = id.removePrefix(COUNTRY_PREFIX)
            result.add(
                Location(
                    id, LocationKind.COUNTRY, flag,
                    code.takeIf { id.startsWith(COUNTRY_PREFIX) },
                    city ?: list.first().remarks.trim(), list,
                ),
            )
        }
        if (games.isNotEmpty()) {
            result.add(Location(GAMES_ID, LocationKind.GAMES, "🎮", null, null, games))
        }
        if (mobile.isNotEmpty()) {
            result.add(Location(MOBILE_ID, LocationKind.MOBILE, "📶", null, null, mobile))
        }
        if (personal.isNotEmpty()) {
            result.add(Location(PERSONAL_ID, LocationKind.PERSONAL, "🔒", null, null, personal))
        }
        return result
    }

    /** Candidate guids to rank for failover, best first. */
    fun candidates(locations: List<Location>, locationId: String): List<String> {
        val loc = locations.firstOrNull { it.id == locationId } ?: return emptyList()
        if (loc.kind != LocationKind.FASTEST) return ordered(loc.members)
        // Fastest ranks measured country nodes first, then its own backing configs and the
        // first node of each country, dead ones last.
        val real = locations.filter { it.kind == LocationKind.COUNTRY }
        val all = real.flatMap { it.members }
        val measured = all.filter { it.delayMillis > 0 }.sortedBy { it.delayMillis }
        // Members already listed as measured repeat here; distinct() keeps the first, sorted
        // position.
        val unmeasured = loc.members + real.mapNotNull { it.members.firstOrNull() }
        return (measured.map { it.guid } +
            unmeasured.filter { it.delayMillis >= 0 }.map { it.guid } +
            unmeasured.filter { it.delayMillis < 0 }.map { it.guid }).distinct()
    }

    /** Location that owns [guid], for sticky selection. */
    fun locationOf(locations: List<Location>, guid: String?): Location? {
        if (guid == null) return null
        // The fastest row is skipped, so an "Автовыбор" guid resolves to null.
        return locations.firstOrNull { it.kind != LocationKind.FASTEST && it.members.any { m -> m.guid == guid } }
    }

    /** Sort a location's members by latency: fastest known first, then untested, then dead. */
    private fun ordered(members: List<ServerEntry>): List<String> {
        // delayMillis is read as 0 = untested and negative = dead.
        val fast = members.filter { it.delayMillis > 0 }.sortedBy { it.delayMillis }
        val untested = members.filter { it.delayMillis == 0L }
        val dead = members.filter { it.delayMillis < 0 }
        return (fast + untested + dead).map { it.guid }
    }

    private fun isSeparator(r: String) =
        r.startsWith("━") || r.startsWith("---") || r.startsWith("===")

    private fun isPersonal(r: String) =
        r.startsWith("🔒") || r.contains("Личный", ignoreCase = true)

    private fun isMobile(r: String) =
        r.contains("Белые списки", ignoreCase = true) || r.contains("LTE") || r.contains("🏳")

    private fun isGames(r: String) =
        r.contains("🎮") || r.contains("Игров", ignoreCase = true)

    private fun isAuto(r: String) =
        r.startsWith("⚡") || r.contains("Автовыбор", ignoreCase = true)

    private const val REGIONAL_A = 0x1F1E6
    private const val REGIONAL_Z = 0x1F1FF

    /** The leading regional-indicator flag (two code points), or null if not a country node. */
    fun leadingFlag(r: String): String? {
        val s = r.trimStart()
        // This needs at least two code points, or codePointAt below would read past the end.
        if (s.codePointCount(0, s.length) < 2) return null
        var i = 0
        val c1 = s.codePointAt(i); i += Character.charCount(c1)
        val c2 = s.codePointAt(i)
        return if (isRegional(c1) && isRegional(c2)) s.substring(0, Character.charCount(c1) + Character.charCount(c2)) else null
    }

    /** Decode a flag into its ISO country code: 🇩🇪 → "DE". */
    fun countryCode(flag: String): String? {
        val cps = flag.codePoints().toArray()
        if (cps.size != 2 || !cps.all { it in REGIONAL_A..REGIONAL_Z }) return null
        // For 🇩🇪, 0x1F1E9 - 0x1F1E6 = 3, and 'A' + 3 = 'D'.
        return buildString { cps.forEach { append((it - REGIONAL_A + 'A'.code).toChar()) } }
    }

    /** The city part of a country remark: "🇩🇪 Франкфурт · node" → "Франкфурт". */
    private fun city(r: String, flag: String?): String? {
        // The flag came from the trimmed start of r, so indexOf finds it at 0.
        val rest = if (flag != null) r.substring(r.indexOf(flag) + flag.length) else r
        return rest.trim().substringBefore("·").trim().takeIf { it.isNotEmpty() }
    }

    private fun isRegional(cp: Int) = cp in REGIONAL_A..REGIONAL_Z
}
