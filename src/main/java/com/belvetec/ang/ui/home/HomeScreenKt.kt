package com.belvetec.ang.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

private val SheetBg = Color(0xFF0D0D0E)
private val TextMain = Color(0xFFF2F2F2)

@Composable
private fun PlaceRow(
    location: Location,
    selected: Boolean,
    testing: Boolean,
    onSelect: (String) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background and clickable so the highlight and the press ripple follow the
    // rounded corners. The border is drawn with the same shape so it lines up.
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
        // The weight takes the width left over, which keeps the check icon at the end edge even
        // with long names.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = placeName(location),
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            DelayLine(location, testing, placeHint(location))
        }
        if (selected) {
            // This icon only decorates. The selected state already reaches accessibility through
            // the row's semantics.
            Icon(
                painter = painterResource(id = R.drawable.ic_anon_check),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = TextMain,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(
    state: HomeUiState,
    callbacks: HomeCallbacks,
    onDismiss: () -> Unit,
    onAddKey: () -> Unit,
) {
    // Swiping the sheet away or tapping outside it calls onDismiss. The caller must then stop
    // showing this sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SheetBg,
        contentColor = TextMain,
    ) {
        // Scroll comes before padding, so the padding is inside the scrolled content. The 32dp
        // bottom gap scrolls into view with the last row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
        ) {
            Text(text = T("Настройки", "Sozlamalar"), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))

            // Language
            SettingRow(
                title = T("Язык", "Til"),
                value = langName(callbacks.lang),
                subtitle = T("Какой язык использовать", "Qaysi tilda yozilamiz"),
                onClick = { callbacks.onToggleLang() },
            )
            Spacer(Modifier.height(20.dp))

            // Saved keys
            Text(text = T("Сохранённые ключи", "Saqlangan kalitlar"), color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(text = T("Выберите ключ для подключения", "Ulash uchun kalitni tanlang"), color = TextDim, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // With no saved servers, a single hint line takes the place of the list. The add row
            // below is shown either way.
            if (state.snapshot.serverNames.isEmpty()) {
                Text(text = T("Ключей ещё нет", "Hozircha kalit yo'q"), color = TextDim, fontSize = 12.sp)
            } else {
                for (name in state.snapshot.serverNames) {
                    SettingRow(
                        title = name.ifBlank { T("Ключ", "Kalit") },
                        subtitle = null,
                        trailing = if (state.snapshot.isCurrentServer(name)) "✔" else null,
                        emphasized = true,
                        onClick = { callbacks.onPickServer(name) },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            SettingRow(
                title = T("+ Добавить ключ", "+ Kalit qo'shish"),
                subtitle = null,
                emphasized = true,
                onClick = onAddKey,
            )

            Spacer(Modifier.height(20.dp))
            SettingRow(
                title = T("Сообщить о номере", "Raqamni bildirish"),
                subtitle = T("Мы его заблокировали", "Biz bloklab quydik"),
                onClick = callbacks.onReportBlocked,
            )
        }
    }
}
