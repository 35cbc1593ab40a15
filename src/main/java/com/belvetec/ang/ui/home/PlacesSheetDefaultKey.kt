/*
 * Key function that returns null for every item it is given.
 */
package com.belvetec.ang.ui.home

object PlacesSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
