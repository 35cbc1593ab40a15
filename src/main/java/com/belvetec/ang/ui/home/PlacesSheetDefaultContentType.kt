/*
 * Content-type function that returns null for every item it gets.
 */
package com.belvetec.ang.ui.home

object PlacesSheetDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
