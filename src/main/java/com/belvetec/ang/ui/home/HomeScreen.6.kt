package com.belvetec.ang.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import java.util.Locale

private val SheetBg = Color(0xFF0D0D0E)

private val TextMain = Color(0xFFF2F2F2)

/** A place's human name, with Fastest/Games/Mobile/Personal translated. */
@Composable
private fun placeName(location: Location): String = when (location.kind) {
    LocationKind.FASTEST -> stringResource(R.string.home_fastest)
    LocationKind.GAMES -> stringResource(R.string.home_games)
    LocationKind.MOBILE -> stringResource(R.string.home_mobile)
    LocationKind.PERSONAL -> stringResource(R.string.home_personal)
    // A country without a code shows its city, or an empty name if that is null too.
    LocationKind.COUNTRY -> location.countryCode?.let { countryName(it) } ?: location.city.orEmpty()
}

/** Subtitle under the place name; personal places have none. */
@Composable
private fun placeHint(location: Location): String? = when (location.kind) {
    LocationKind.FASTEST -> stringResource(R.string.home_fastest_hint)
    LocationKind.GAMES -> stringResource(R.string.home_games_hint)
    LocationKind.MOBILE -> stringResource(R.string.home_mobile_hint)
    LocationKind.PERSONAL -> null
    LocationKind.COUNTRY -> location.city
}

/** "US" -> "United States" in the default locale's language; falls back to the code. */
private fun countryName(code: String): String {
    val locale = Locale.getDefault()
    // Russian gets a fixed short name for US before the locale lookup; every other language and
    // region goes through the JDK display name.
    if (code == "US" && locale.language == "ru") return "США"
    // setRegion throws IllformedLocaleException unless the code is two letters or three digits; a
    // well-formed code the JDK has no name for yields blank, which falls back to the raw code.
    return Locale.Builder()
        .setRegion(code)
        .build()
        .getDisplayCountry(locale)
        .ifBlank { code }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlacesSheet(
    state: HomeUiState,
    onDismiss: () -> Unit,
    onTest: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Keyed on Unit, so the test runs once each time the sheet enters composition, not on
    // recomposition; reopening the sheet runs it again.
    LaunchedEffect(Unit) { onTest() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        // FASTEST is kept out of both lists because only the first FASTEST entry is shown, in its
        // own section; any further FASTEST entries are not listed.
        val countries = state.locations.filter { it.kind == LocationKind.COUNTRY }
        val others = state.locations.filter {
            it.kind != LocationKind.COUNTRY && it.kind != LocationKind.FASTEST
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            item { SectionLabel(stringResource(R.string.home_section_optimal)) }
            state.locations.firstOrNull { it.kind == LocationKind.FASTEST }?.let { best ->
                item(key = best.id) {
                    PlaceRow(
                        location = best,
                        selected = best.id == state.selectedLocationId,
                        testing = state.testing,
                        onSelect = onSelect,
                    )
                }
            }
            if (countries.isNotEmpty()) {
                item { SectionLabel(stringResource(R.string.home_section_countries)) }
                items(countries, key = { it.id }) { location ->
                    PlaceRow(
                        location = location,
                        selected = location.id == state.selectedLocationId,
                        testing = state.testing,
                        onSelect = onSelect,
                    )
                }
            }
            if (others.isNotEmpty()) {
                item { SectionLabel(stringResource(R.string.home_section_places)) }
                items(others, key = { it.id }) { location ->
                    PlaceRow(
                        location = location,
                        selected = location.id == state.selectedLocationId,
                        testing = state.testing,
                        onSelect = onSelect,
                    )
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text.uppercase(Locale.ROOT),
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        letterSpacing = 2.sp,
        color = Color(0xFF6A6A6A),
        modifier = Modifier.padding(start = 6.dp, top = 16.dp, bottom = 6.dp),
    )
}
