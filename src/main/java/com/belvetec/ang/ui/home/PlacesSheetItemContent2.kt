package com.belvetec.ang.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PlacesSheetItemContent2(
    private val items: List<Location>,
    private val state: HomeUiState,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val location = items[index]
        // Highlight compares against selectedLocationId itself, not the selectedLocation fallback,
        // so an unmatched id highlights no row.
        PlaceRow(
            location = location,
            selected = location.id == state.selectedLocationId,
            testing = state.testing,
            onSelect = onSelect,
        )
    }
}
