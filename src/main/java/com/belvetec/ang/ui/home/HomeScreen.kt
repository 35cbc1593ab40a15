package com.belvetec.ang.ui.home

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.belvetec.ang.R

private val Bg = Color(0xFF030303)
private val CardBg = Color(0xFF131313)
private val SheetBg = Color(0xFF0D0D0E)
/**
 * The alpha 0x1A is 26/255, about 10% white.
 */
private val Line = Color(0x1AFFFFFF)
private val TextMain = Color(0xFFF2F2F2)
private val Muted = Color(0xFF8C8C8C)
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
        HomeContent(state, actions)
    }
}

@Composable
private fun HomeContent(
    state: HomeUiState,
    callbacks: HomeCallbacks,
) {
    // Иконки системных панелей на тёмном фоне — светлые. В режиме редактирования (preview)
    // окно не трогаем.
    val view = LocalView.current
    if (!view.isInEditMode) {
        val updateBars =
            remember(view) {
                {
                    (view.context as? Activity)?.window?.let { w ->
                        WindowCompat.getInsetsController(w, view).apply {
                            isAppearanceLightStatusBars = false
                            isAppearanceLightNavigationBars = false
                        }
                    }
                    // The let block yields the controller or null, so Unit is needed to keep the
                    // lambda's type as () -> Unit, which SideEffect expects.
                    Unit
                }
            }
        // SideEffect runs after every successful recomposition, so the bar appearance is applied
        // again if something else in the window changed it since the last frame.
        SideEffect(updateBars)
    }
    // Какой sheet открыт.
    var sheet by rememberSaveable { mutableStateOf(Sheet.NONE) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The loaded check must come before hasServers, so onboarding is never shown before the
        // state has loaded.
        when {
            // Состояние ещё не загружено — оставляем пустой фон.
            !state.loaded -> {}

            // Серверов ещё нет — показываем онбординг.
            !state.hasServers -> Onboarding(callbacks)

            else ->
                Main(state, callbacks,
                    onOpenPlaces = { sheet = Sheet.PLACES },
                    onOpenSettings = { sheet = Sheet.SETTINGS },
                )
        }

        // The indicator is drawn last in the Box, so it overlays the top edge of whatever content
        // is shown.
        if (state.busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = TextMain,
                trackColor = Color.Transparent,
            )
        }
    }

    when (sheet) {
        Sheet.PLACES ->
            PlacesSheet(
                state = state,
                onDismiss = { sheet = Sheet.NONE },
                onTestDelays = callbacks.onTestDelays,
                onSelectPlace = { place ->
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

        // Opening this from settings replaces the settings sheet, because only one sheet value is
        // held at a time.
        Sheet.ADD_KEY ->
            AddKeySheet(callbacks, onDismiss = { sheet = Sheet.NONE })

        Sheet.NONE -> Unit
    }
}
