package com.dramelia.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Цвет фона всего приложения (почти чёрно-синий #0E1420).
val LabuBg = Color(0xFF0E1420)

// Цвет панелей/карточек (#161F30).
val LabuPanel = Color(0xFF161F30)

// Основной акцентный цвет (зелёный #35D07F).
val LabuAccent = Color(0xFF35D07F)

// Цвет основного текста (#E8EDF5).
val LabuText = Color(0xFFE8EDF5)

// Цвет второстепенного текста (подписи, серый #93A1B8).
val LabuMuted = Color(0xFF93A1B8)

// Цвет тонких линий-границ (#24304A).
val LabuBorder = Color(0xFF24304A)

// Цвет опасных действий/ошибок (красный #E5484D).
val LabuDanger = Color(0xFFE5484D)

// "Цветовая палитра" для Material 3 на основе наших цветов.
private val LabuColors = darkColorScheme(
    primary = LabuAccent,            // основной акцент
    onPrimary = Color(0xFF07130C),   // текст на первичном цвете
    background = LabuBg,             // фон экрана
    onBackground = LabuText,         // текст на фоне
    surface = LabuPanel,             // цвет "поверхностей" (карточки и т.п.)
    onSurface = LabuText,            // текст на поверхности
    error = LabuDanger,              // цвет ошибки
)

// Главная функция-тема. Оборачивает все экраны (content) в MaterialTheme.
@Composable
fun LabuTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LabuColors, content = content)
}
