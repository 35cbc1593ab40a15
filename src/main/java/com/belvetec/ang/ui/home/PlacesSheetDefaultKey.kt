package com.belvetec.ang.ui.home

/**
 * Returns null for every item, so no explicit key is supplied.
 */
object PlacesSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
