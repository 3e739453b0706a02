/*
 * The app's theme: the palette for each ThemeMode, the typography the settings choose, the fonts
 * bundled in res/font, and ReaderTheme, which hands both to the screens through LocalColors and
 * LocalTypo (and to the few Material widgets through MaterialTheme).
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.FontChoice
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.data.TextSize
import com.syvefen.readersbooks.data.ThemeMode

/** Literata, the bundled book face (regular and bold). */
val literataFamily: FontFamily = FontFamily(
    Font(R.font.literata_regular, FontWeight.Normal),
    Font(R.font.literata_bold, FontWeight.Bold),
)

/** Roboto, the bundled sans face. */
val robotoFamily: FontFamily = FontFamily(
    Font(R.font.roboto, FontWeight.Normal),
    Font(R.font.roboto_light, FontWeight.Light),
    Font(R.font.roboto_bold, FontWeight.Bold),
)

/** Roboto Mono, the bundled monospaced face. */
val robotoMonoFamily: FontFamily = FontFamily(
    Font(R.font.roboto_mono_regular, FontWeight.Normal),
    Font(R.font.roboto_mono_bold, FontWeight.Bold),
)

/** The light palette: dark ink on warm paper, plain text rows. */
val LightColors = ReaderColors(
    bg = Color(0xFFFBF8F1),
    fg = Color(0xFF1F1C18),
    accent = Color(0xFF8C4A26),
    onAccent = Color(0xFFFFFFFF),
    tile = Color(0xFFF1ECE1),
    selectedTile = Color(0xFFE7DFCF),
    press = Color(0xFFE9E2D4),
    tiles = false,
)

/** The dark palette: light ink on near black, rows drawn as tiles. */
val DarkColors = ReaderColors(
    bg = Color(0xFF121212),
    fg = Color(0xFFE9E5DD),
    accent = Color(0xFFE0A46E),
    onAccent = Color(0xFF1A1A1A),
    tile = Color(0xFF1E1E1E),
    selectedTile = Color(0xFF2A2A2A),
    press = Color(0xFF333333),
    tiles = true,
)

/** The palette for a theme choice; SYSTEM follows [systemDark]. */
fun readerColors(mode: ThemeMode, systemDark: Boolean): ReaderColors = when (mode) {
    ThemeMode.DARK -> DarkColors
    ThemeMode.LIGHT -> LightColors
    ThemeMode.SYSTEM -> if (systemDark) DarkColors else LightColors
}

/** The face of a font choice. */
fun fontFamily(font: FontChoice): FontFamily = when (font) {
    FontChoice.SERIF -> literataFamily
    FontChoice.SANS -> robotoFamily
    FontChoice.MONO -> robotoMonoFamily
}

/** The UI's base ("tile") text size for a size choice. */
fun tileSize(size: TextSize): TextUnit = when (size) {
    TextSize.SMALL -> 17.sp
    TextSize.MEDIUM -> 20.sp
    TextSize.LARGE -> 23.sp
}

/** The typography the settings choose: face from [Settings.font], size from [Settings.textSize]. */
fun readerTypography(s: Settings): ReaderTypography =
    ReaderTypography(fontFamily(s.font), FontWeight.Normal, tileSize(s.textSize), alignLeft = true)

/** The current palette. */
val LocalColors = staticCompositionLocalOf { LightColors }

/** The current typography. */
val LocalTypo = staticCompositionLocalOf {
    ReaderTypography(literataFamily, FontWeight.Normal, 20.sp, alignLeft = true)
}

/** Provides the palette and typography that [settings] choose to [content]. */
@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    val colors = readerColors(settings.theme, isSystemInDarkTheme())
    val typo = remember(settings.font, settings.textSize) { readerTypography(settings) }
    val scheme = remember(colors) {
        if (colors.isDark) {
            darkColorScheme(
                primary = colors.accent, onPrimary = colors.onAccent,
                background = colors.bg, onBackground = colors.fg,
                surface = colors.bg, onSurface = colors.fg, onSurfaceVariant = colors.dim,
                surfaceVariant = colors.tile, outline = colors.rule,
            )
        } else {
            lightColorScheme(
                primary = colors.accent, onPrimary = colors.onAccent,
                background = colors.bg, onBackground = colors.fg,
                surface = colors.bg, onSurface = colors.fg, onSurfaceVariant = colors.dim,
                surfaceVariant = colors.tile, outline = colors.rule,
            )
        }
    }
    CompositionLocalProvider(LocalColors provides colors, LocalTypo provides typo) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
