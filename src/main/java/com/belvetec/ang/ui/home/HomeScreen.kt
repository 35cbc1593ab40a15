/*
 * Draws the home screen of a connection app from a supplied HomeUiState and sends every user
 * action to HomeCallbacks, so it holds no state of its own beyond which bottom sheet is open.
 * HomeScreen sets the font, and HomeContent then chooses between a blank screen, onboarding for
 * adding a first key, and the main view with the connect button, the connection status and a card
 * for the chosen place. One saveable Sheet value decides which of the places, settings and add-key
 * sheets is shown, so at most one is open at a time. Places and their delay results come from the
 * state; opening the places sheet asks the callbacks to test delays.
 */
package com.belvetec.ang.ui.home

import android.app.Activity
import android.os.SystemClock
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.belvetec.ang.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Shared palette. Bg, TextMain and Muted are internal, so other files in the module can use them;
 * the rest are private to this screen.
 */
internal val Bg = Color(0xFF030303)
private val CardBg = Color(0xFF131313)
private val SheetBg = Color(0xFF0D0D0E)
private val Line = Color(0x1AFFFFFF)
internal val TextMain = Color(0xFFF2F2F2)
internal val Muted = Color(0xFF8C8C8C)
private val Ok = Color(0xFF3DDC84)
private val Warn = Color(0xFFE5C04A)
private val Bad = Color(0xFFFF6B6B)

/**
 * Вариативный шрифт Manrope: по одному экземпляру на каждый вес, ось `wght` задаётся
 * через [FontVariation.Settings].
 */
private val Manrope = FontFamily(
    listOf(
        400 to FontWeight.Normal,
        500 to FontWeight.Medium,
        600 to FontWeight.SemiBold,
        700 to FontWeight.Bold,
    ).map { (value, weight) ->
        Font(
            R.font.manrope,
            weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(value)),
        )
    }
)

/**
 * Единый корень экрана. Полностью управляемый: вся логика и состояние — снаружи, тут только
 * отрисовка [state] и вызов [actions].
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    actions: HomeCallbacks,
) {
    // Подменяем семейство шрифтов для всего под-дерева.
    ProvideTextStyle(LocalTextStyle.current.merge(TextStyle(fontFamily = Manrope))) {
        // HomeContent and everything it draws inherit the Manrope family from the merged text
        // style, unless a Text sets its own fontFamily, as Timer and SectionLabel do with
        // Monospace.
        HomeContent(state, actions)
    }
}

/**
 * Picks what fills the screen from the loaded and hasServers flags, lays the progress bar over it
 * while busy, and owns the single sheet selector that every sheet's open and dismiss lambdas write
 * to.
 */
@Composable
private fun HomeContent(
    state: HomeUiState,
    callbacks: HomeCallbacks,
) {
    // Иконки системных панелей на тёмном фоне — светлые. В режиме редактирования (preview)
    // окно не трогаем.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the light-icons setting is
        // applied again if anything else changes it. If the view's context is not an Activity, the
        // cast yields null and nothing is changed.
        SideEffect {
            (view.context as? Activity)?.window?.let { w ->
                WindowCompat.getInsetsController(w, view).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }
    // Какой sheet открыт.
    var sheet by rememberSaveable { mutableStateOf(Sheet.NONE) }

    // The status and navigation bar paddings keep the content and the progress bar out from under
    // the system bars. The sheets below are outside this Box and get no such padding.
    Box(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Order matters: loaded is checked before hasServers, so onboarding never appears before
        // the state has arrived.
        when {
            // Состояние ещё не загружено — оставляем пустой фон.
            !state.loaded -> {}

            // Серверов ещё нет — показываем онбординг.
            !state.hasServers -> Onboarding(callbacks)

            else ->
                Main(state, callbacks,
                    onPlaces = { sheet = Sheet.PLACES },
                    onSettings = { sheet = Sheet.SETTINGS },
                )
        }

        // The bar is drawn after the content, so it sits on top of it along the top edge and
        // covers the whole width.
        if (state.busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = TextMain,
                trackColor = Color.Transparent,
            )
        }
    }

    // The sheets sit outside the padded Box because ModalBottomSheet draws in its own window.
    // Because sheet is one value saved with rememberSaveable, the open sheet survives activity
    // recreation, and moving from settings to add-key replaces one sheet with the other.
    when (sheet) {
        // Dismissing only closes the sheet. Selecting a place forwards its id and then closes the
        // sheet as well.
        Sheet.PLACES ->
            PlacesSheet(
                state = state,
                onDismiss = { sheet = Sheet.NONE },
                onTest = callbacks.onTestDelays,
                onSelect = { place ->
                    callbacks.onSelectPlace(place)
                    // Место выбрано — закрываем sheet.
                    sheet = Sheet.NONE
                },
            )
        Sheet.SETTINGS ->
            SettingsSheet(state, callbacks,
                onDismiss = { sheet = Sheet.NONE },
                onAddKey = { sheet = Sheet.ADD_KEY },
            )

        Sheet.ADD_KEY ->
            AddKeySheet(callbacks, onDismiss = { sheet = Sheet.NONE })

        Sheet.NONE -> Unit
    }
}

/**
 * The weighted spacers share the height left over after the fixed items in a 1 to 1.2 ratio, so
 * the button and label sit a little above the middle of the free space. For example, 220dp of free
 * space gives 100dp above the button and 120dp above the place card.
 */
@Composable
private fun Main(
    state: HomeUiState,
    actions: HomeCallbacks,
    onPlaces: () -> Unit,
    onSettings: () -> Unit,
) {
    // The three regions: header, action, place. They keep their places.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: brand mark and settings gear.
        TopBar(onSettings)

        // The chip draws nothing when expireAt is zero or negative, so the header then holds only
        // the top bar.
        SubscriptionChip(state.expireAt, actions.onRenew)

        // Breathing room before the action block.
        Spacer(Modifier.weight(1f))

        // Action: the connect button.
        ConnectButton(
            state.connection,
            actions.onToggle,
            Modifier.align(Alignment.CenterHorizontally),
        )

        // 28dp below the button, then the connection label.
        Spacer(Modifier.height(28.dp))

        // Connection label.
        StateText(
            state,
            Modifier.align(Alignment.CenterHorizontally),
        )

        // Push the place card to the bottom.
        Spacer(Modifier.weight(1.2f))

        // Place card.
        PlaceCard(state, onPlaces)

        // 20dp bottom space.
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * The spacer with weight 1 takes all free width, pushing the settings button to the end edge
 * whatever the title's width.
 */
@Composable
private fun TopBar(onSettings: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brand mark and title on the start side.
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = TextMain,
        )
        // The brand icon has no content description, so the title text gives screen readers the
        // name.
        Spacer(Modifier.width(10.dp))
        Text(
            "Anon",
            color = TextMain,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        // The 44dp box gives the gear a larger touch target than its 22dp icon.
        Spacer(Modifier.weight(1f))

        // Settings gear in a rounded, bordered touch target.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Line, RoundedCornerShape(14.dp))
                .clickable(
                    onClickLabel = stringResource(R.string.home_settings),
                    role = Role.Button,
                    onClick = onSettings,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_settings_24dp),
                contentDescription = stringResource(R.string.home_settings),
                modifier = Modifier.size(22.dp),
                tint = TextMain,
            )
        }
    }
}

// Shows the subscription end date; once it has passed, the chip becomes clickable to renew.
@Composable
private fun SubscriptionChip(
    expireAt: Long,
    onRenew: () -> Unit,
) {
    // expireAt is read as epoch seconds: it is compared with the current time divided by 1000 and
    // multiplied by 1000 before formatting. Zero or a negative value means there is nothing to
    // show.
    if (expireAt <= 0) return
    // For example, with now at 1_000_000 seconds, an expireAt of 1_000_001 is active and shows the
    // date, while 1_000_000 counts as ended because the comparison is strict.
    val nowSec = System.currentTimeMillis() / 1000
    val active = expireAt > nowSec
    val label = if (active) {
        // The pattern has day and month name only and follows the device locale, so the year is
        // not shown.
        val fmt = SimpleDateFormat("d MMMM", Locale.getDefault())
        stringResource(R.string.home_sub_until, fmt.format(Date(expireAt * 1000)))
    } else {
        stringResource(R.string.home_sub_ended)
    }
    // Order of modifiers: clip comes before background and clickable, so the fill and the ripple
    // stay inside the pill. The padding at the end adds space inside the clickable area, not
    // outside it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 16.dp)
            .clip(CircleShape)
            .background(Color(0x0DFFFFFF))
            .border(1.dp, Line, CircleShape)
            .clickable(enabled = !active, role = Role.Button, onClick = onRenew)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        // The dot uses Ok while the subscription is active and Bad once it has ended, matching
        // when the chip becomes clickable.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (active) Ok else Bad),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = label,
            color = Color(0xFFC4C4C4),
            fontSize = 13.sp,
        )
    }
}

/**
 * Three looks come from one Connection value: a light filled disc when connected, a pulsing border
 * and halo while connecting, and a dim dark disc otherwise. FAILED and DISCONNECTED look the same
 * here.
 */
@Composable
private fun ConnectButton(
    connection: Connection,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val connected = connection == Connection.CONNECTED
    val connecting = connection == Connection.CONNECTING
    // The transition runs for as long as the button is composed, moving alpha from 0.25 to 0.9 and
    // back over 900ms each way. Only the connecting branches read it.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val alpha by pulse.animateFloat(
        initialValue = 0.25f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
        label = "pulseAlpha"
    )
    // The description says disconnect both while connected and while connecting, since tapping
    // during either state goes to the same onToggle.
    val cd = stringResource(if (connected || connecting) R.string.home_disconnect_cd else R.string.home_connect_cd)

    val fill = if (connected) {
        Brush.radialGradient(listOf(Color.White, Color(0xFFE6E6E6)))
    } else {
        Brush.radialGradient(listOf(Color(0xFF1C1C1C), Color(0xFF090909)))
    }
    val borderColor = when {
        connecting -> Color.White.copy(alpha = alpha)
        connected -> Color.White
        else -> Color(0x2EFFFFFF)
    }
    val iconColor = when {
        connected -> Color(0xFF050505)
        connecting -> TextMain.copy(alpha = alpha)
        else -> Color(0xFF7A7A7A)
    }

    // drawBehind comes before clip, so the halo circles are drawn outside the circular clip. With
    // the 210dp box, the outer halo radius is 105dp plus 30dp, that is 135dp.
    Box(
        modifier = modifier
            .size(210.dp)
            .drawBehind {
                // The two fixed faint rings appear only when connected. The connecting ring's
                // opacity follows the pulse, from 0.025 up to 0.09.
                if (connected) {
                    drawCircle(color = Color.White.copy(alpha = 0.025f), radius = size.minDimension / 2f + 30.dp.toPx())
                    drawCircle(color = Color.White.copy(alpha = 0.045f), radius = size.minDimension / 2f + 14.dp.toPx())
                }
                if (connecting) {
                    drawCircle(color = Color.White.copy(alpha = 0.1f * alpha), radius = size.minDimension / 2f + 16.dp.toPx())
                }
            }
            .clip(CircleShape)
            .background(fill)
            .border(BorderStroke(1.5.dp, borderColor), CircleShape)
            .semantics { contentDescription = cd }
            .clickable(role = Role.Button, onClickLabel = cd, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative; the box's semantics already carry the description.
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(70.dp),
        )
    }
}

/**
 * The headline maps each Connection value to a string. The second line gives a hint, a timer or a
 * blank, and the spacer keeps the gap between them the same in every state.
 */
@Composable
private fun StateText(state: HomeUiState, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(
                when (state.connection) {
                    Connection.DISCONNECTED -> R.string.home_off
                    Connection.CONNECTING -> R.string.home_connecting
                    Connection.CONNECTED -> R.string.home_on
                    Connection.FAILED -> R.string.home_failed
                }
            ),
            color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // Secondary line below the status; a blank line holds its place while connecting.
        when (state.connection) {
            Connection.DISCONNECTED -> Text(stringResource(R.string.home_tap), color = Muted, fontSize = 15.sp)
            // A single space keeps the line's height, so the layout does not jump when connecting
            // moves on to connected.
            Connection.CONNECTING -> Text(" ", fontSize = 15.sp)
            Connection.CONNECTED -> Timer(state.connectedSince)
            Connection.FAILED -> Text(stringResource(R.string.home_try_other), color = Muted, fontSize = 15.sp)
        }
    }
}

/**
 * since is compared with SystemClock.elapsedRealtime, so it must be a value from that clock in
 * milliseconds, not wall-clock time. A null since draws a blank line of the same size.
 */
@Composable
private fun Timer(since: Long?) {
    if (since == null) {
        Text(" ", fontSize = 15.sp); return
    }
    // Elapsed whole seconds since the connection started, refreshed every second.
    val elapsed by produceState(0L, since) {
        while (true) {
            value = (SystemClock.elapsedRealtime() - since) / 1000
            delay(1000)
        }
    }
    // For example, 3725 seconds gives 3725/3600 = 1 hour, (3725/60)%60 = 2 minutes and 3725%60 = 5
    // seconds, shown as 01:02:05. Hours are not wrapped, so 100 hours or more shows three digits.
    val text = String.format("%02d:%02d:%02d", elapsed / 3600, (elapsed / 60) % 60, elapsed % 60)
    Text(text, color = Color(0xFFC4C4C4), fontSize = 16.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
}

@Composable
private fun PlaceCard(
    state: HomeUiState,
    onClick: () -> Unit,
) {
    // Without a selected location the card is not drawn at all.
    val baseLoc = state.selectedLocation ?: return
    // "Fastest" resolves to the server actually in use once we are connected.
    val resolved = if (baseLoc.kind == LocationKind.FASTEST && state.connection == Connection.CONNECTED) {
        HomeLocations.locationOf(state.locations, state.activeGuid)
    } else null
    val loc = resolved ?: baseLoc

    val description = stringResource(R.string.home_choose_place_cd)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(CardBg)
            .border(1.dp, Line, RoundedCornerShape(22.dp))
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(loc.icon, fontSize = 28.sp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = placeName(loc),
                color = TextMain,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the server in use has been resolved, the hint shows the fastest label, so the
            // card still says the choice was automatic even though it shows the real server's name
            // and icon.
            val hint = if (resolved != null) stringResource(R.string.home_fastest) else placeHint(loc)
            DelayLine(loc, state.testing, hint)
        }
        Icon(
            painter = painterResource(R.drawable.ic_anon_chevron),
            contentDescription = null,
            tint = Muted,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Chooses at most one status text, in priority order: none for FASTEST, a known delay, a test in
 * progress, then no answer. Nothing is drawn if there is neither a hint nor a status.
 */
@Composable
private fun DelayLine(loc: Location, testing: Boolean, hint: String?) {
    // What we know about how this place is answering.
    val delay = loc.bestDelay
    // A place with no members is never counted as offline. Only a non-empty list in which every
    // member's delay is negative is.
    val offline = loc.members.isNotEmpty() && loc.members.all { it.delayMillis < 0 }
    val (delayText, delayColor) = when {
        loc.kind == LocationKind.FASTEST -> null to Muted
        // The threshold is strict: 149ms shows in Ok and 150ms in Warn. A known delay wins over
        // testing, so the old value stays visible while a new test runs.
        delay != null -> stringResource(R.string.home_ms, delay.toInt()) to
            (if (delay < 150) Ok else Warn)
        testing -> stringResource(R.string.home_checking) to Muted
        offline -> stringResource(R.string.home_no_answer) to Bad
        else -> null to Muted
    }
    if (hint == null && delayText == null) return
    // The hint has weight with fill false, so it shrinks and ellipsizes only when the delay text
    // would otherwise be pushed out, and otherwise takes just the width it needs.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (hint != null) {
            Text(
                hint,
                color = Muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // The separator appears only when both parts are present.
        if (hint != null && delayText != null) Text(" · ", color = Muted, fontSize = 13.sp)
        if (delayText != null) Text(delayText, color = delayColor, fontSize = 13.sp)
    }
}

/** A place's human name, with Fastest/Games/Mobile/Personal translated. */
@Composable
private fun placeName(location: Location): String = when (location.kind) {
    LocationKind.FASTEST -> stringResource(R.string.home_fastest)
    LocationKind.GAMES -> stringResource(R.string.home_games)
    LocationKind.MOBILE -> stringResource(R.string.home_mobile)
    LocationKind.PERSONAL -> stringResource(R.string.home_personal)
    // Country places prefer the localized country name from countryCode, then the city, and fall
    // back to an empty string when both are null.
    LocationKind.COUNTRY -> location.countryCode?.let { countryName(it) } ?: location.city.orEmpty()
}

/** Subtitle under the place name; personal places have none. */
@Composable
private fun placeHint(location: Location): String? = when (location.kind) {
    LocationKind.FASTEST -> stringResource(R.string.home_fastest_hint)
    LocationKind.GAMES -> stringResource(R.string.home_games_hint)
    LocationKind.MOBILE -> stringResource(R.string.home_mobile_hint)
    LocationKind.PERSONAL -> null
    // Country places use the city as the subtitle, which may be null, so DelayLine can drop the
    // hint.
    LocationKind.COUNTRY -> location.city
}

/** "US" -> "United States" in the default locale's language; falls back to the code. */
private fun countryName(code: String): String {
    // The US entry is a fixed override for Russian-language locales. Every other code goes through
    // the platform's display name for the device locale.
    val locale = Locale.getDefault()
    if (code == "US" && locale.language == "ru") return "США"
    // getDisplayCountry returns an empty or blank name when the platform has nothing for the
    // region, and ifBlank then returns the code itself.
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
    // Keyed on Unit, the test runs once each time the sheet enters composition, so every opening
    // of the places sheet starts a delay test.
    LaunchedEffect(Unit) { onTest() }
    // skipPartiallyExpanded makes the sheet open fully, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        // The locations are split three ways: the first FASTEST entry under the optimal label,
        // COUNTRY entries, and everything else. Any further FASTEST entries are shown nowhere.
        val countries = state.locations.filter { it.kind == LocationKind.COUNTRY }
        val others = state.locations.filter {
            it.kind != LocationKind.COUNTRY && it.kind != LocationKind.FASTEST
        }
        // Every row is keyed by location id across all three sections, which share one key space,
        // so ids must be unique in the whole list or the lazy list will reject duplicate keys.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // This label is drawn even when no FASTEST entry exists.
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
            // The countries and places sections, labels included, are left out entirely when they
            // would be empty.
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

/**
 * Locale.ROOT keeps the upper-casing the same in every device locale, so language-specific case
 * rules cannot change the label.
 */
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

/**
 * The settings actions close the sheet first and then call their callback. The add-key row instead
 * switches the selector straight to the add-key sheet, and the update row is disabled while busy
 * so a second refresh cannot start from here.
 */
@Composable
private fun ColumnScope.settingsSheetContent(
    onDismiss: () -> Unit,
    callbacks: HomeCallbacks,
    state: HomeUiState,
    onAddKey: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
    ) {
        Text(
            stringResource(R.string.home_settings),
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
        )
        MenuRow(R.drawable.ic_telegram_24dp, R.string.home_renew) { onDismiss(); callbacks.onRenew() }
        MenuRow(R.drawable.ic_feedback_24dp, R.string.home_support) { onDismiss(); callbacks.onSupport() }
        MenuRow(
            R.drawable.ic_refresh_24dp,
            R.string.home_update_servers,
            enabled = !state.busy,
        ) { onDismiss(); callbacks.onUpdateServers() }
        MenuRow(R.drawable.ic_anon_plus, R.string.home_add_other_key) { onAddKey() }
        MenuRow(R.drawable.ic_per_apps_24dp, R.string.home_apps) { onDismiss(); callbacks.onApps() }
        MenuRow(R.drawable.ic_settings_24dp, R.string.home_advanced, muted = true) {
            onDismiss(); callbacks.onAdvanced()
        }
    }
}

/**
 * Unlike the places sheet, this one does not skip the half-expanded state. Every row closes the
 * sheet before running its callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddKeySheet(
    callbacks: HomeCallbacks,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.home_add_other_key),
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
            )
            MenuRow(R.drawable.ic_telegram_24dp, R.string.home_get_key_bot) {
                onDismiss(); callbacks.onGetKey()
            }
            MenuRow(R.drawable.ic_copy, R.string.home_paste_key) {
                onDismiss(); callbacks.onPasteKey()
            }
            MenuRow(R.drawable.ic_scan_24dp, R.string.home_scan_qr) {
                onDismiss(); callbacks.onScanQr()
            }
            MenuRow(R.drawable.ic_image_24dp, R.string.home_qr_gallery) {
                onDismiss(); callbacks.onQrFromGallery()
            }
        }
    }
}

/**
 * A disabled row keeps its normal colors and only stops reacting to taps. muted only dims the icon
 * and text.
 */
@Composable
private fun MenuRow(
    @DrawableRes iconRes: Int,
    @StringRes labelRes: Int,
    enabled: Boolean = true,
    muted: Boolean = false,
    onClick: () -> Unit,
) {
    // The clip comes before clickable so the ripple follows the 14dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (muted) Muted else TextMain,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            text = stringResource(labelRes),
            color = if (muted) Muted else TextMain,
            fontSize = 16.sp,
        )
    }
}

/**
 * Shown while there are no servers. The two weighted spacers split the free height 1 to 1.3 above
 * and below the title block, and the four key sources are stacked at the bottom.
 */
@Composable
private fun Onboarding(callbacks: HomeCallbacks) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.weight(1f))
        Icon(
            painter = painterResource(R.drawable.ic_anon_mark),
            contentDescription = null,
            modifier = Modifier
                .size(68.dp)
                .align(Alignment.CenterHorizontally),
            tint = TextMain,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.home_add_key),
            color = TextMain,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.home_add_key_hint),
            color = Muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.weight(1.3f))
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(bottom = 20.dp),
        ) {
            // Only the bot button is primary, so it is the one filled, borderless, centered
            // choice.
            BigButton(
                R.drawable.ic_telegram_24dp,
                R.string.home_get_key_bot,
                true,
                onClick = callbacks.onGetKey,
            )
            BigButton(R.drawable.ic_copy, R.string.home_paste_key, onClick = callbacks.onPasteKey)
            BigButton(R.drawable.ic_scan_24dp, R.string.home_scan_qr, onClick = callbacks.onScanQr)
            BigButton(R.drawable.ic_image_24dp, R.string.home_qr_gallery, onClick = callbacks.onQrFromGallery)
        }
    }
}

/**
 * A primary button gets the TextMain fill with dark content and no border, and centers its
 * content; the others are card-colored, bordered and start-aligned.
 */
@Composable
private fun BigButton(
    @DrawableRes icon: Int,
    @StringRes label: Int,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(shape)
            .background(if (primary) TextMain else CardBg)
            .then(if (primary) Modifier else Modifier.border(1.dp, Line, shape))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = if (primary) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (primary) Color(0xFF050505) else TextMain
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(label),
            color = if (primary) Color(0xFF050505) else TextMain,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * One selectable row in the places sheet. It reports the location id, not the object, through
 * onSelect, and marks the selected row with a tint, a border and a check.
 */
@Composable
fun PlaceRow(
    location: Location,
    selected: Boolean,
    testing: Boolean,
    onSelect: (String) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (selected) {
                    Modifier
                        .background(Color(0x12FFFFFF))
                        .border(1.dp, Color(0x24FFFFFF), shape)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) { this.selected = selected }
            .clickable(role = Role.RadioButton) { onSelect(location.id) }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = location.icon, fontSize = 24.sp)
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = placeName(location),
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Unlike PlaceCard, the row always uses placeHint, so a FASTEST row shows its hint and
            // never a delay.
            DelayLine(location, testing, placeHint(location))
        }
        if (selected) {
            Icon(
                painter = painterResource(id = R.drawable.ic_anon_check),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = TextMain,
            )
        }
    }
}

/**
 * A thin wrapper: the sheet shell is here and the rows are in settingsSheetContent, which gets the
 * same onDismiss so each row can close the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(
    state: HomeUiState,
    callbacks: HomeCallbacks,
    onDismiss: () -> Unit,
    onAddKey: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        settingsSheetContent(onDismiss, callbacks, state, onAddKey)
    }
}
