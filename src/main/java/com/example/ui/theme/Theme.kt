/*
 * Chooses a Material 3 color scheme and wraps the given content in MaterialTheme with it. Two
 * fixed schemes are built once from the Color.kt palette plus a few inline colors. At composition,
 * MyApplicationTheme uses a wallpaper-derived dynamic scheme when that is requested and the device
 * supports it. Otherwise it uses the fixed dark or light scheme, chosen by the caller's darkTheme
 * flag.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The container roles are inverted compared with the light scheme: the dark cobalt sits under
 * light cobalt text, and the error container uses the dark rose with the pale rose on it.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF76C5FF),
    onPrimary = Color(0xFF003258),
    primaryContainer = CobaltPrimaryDark,
    onPrimaryContainer = CobaltContainer,

    secondary = Color(0xFFBBC7DB),
    onSecondary = Color(0xFF253140),
    secondaryContainer = Slate800,
    onSecondaryContainer = Slate200,

    tertiary = CoinGold,
    onTertiary = Slate950,

    background = Slate950,
    onBackground = Slate50,
    surface = Slate900,
    onSurface = Slate50,
    surfaceVariant = Slate850,
    onSurfaceVariant = Slate200,

    error = ExpenseRose,
    onError = Color.White,
    errorContainer = ExpenseRoseDark,
    onErrorContainer = ExpenseRoseContainer,

    outline = Slate700,
    outlineVariant = Slate800
)

/**
 * Tertiary roles here use the amber warning colors. The dark scheme instead uses CoinGold and sets
 * no tertiary container, so Material's default fills that slot there.
 */
private val LightColorScheme = lightColorScheme(
    primary = CobaltPrimary,
    onPrimary = Color.White,
    primaryContainer = CobaltContainer,
    onPrimaryContainer = OnCobaltContainer,

    secondary = CobaltSecondary,
    onSecondary = Color.White,
    secondaryContainer = CobaltSecondaryContainer,
    onSecondaryContainer = Color(0xFF101C2B),

    tertiary = WarningAmber,
    onTertiary = Color.White,
    tertiaryContainer = WarningAmberContainer,
    onTertiaryContainer = Color(0xFF281800),

    background = BackgroundLight,
    onBackground = Color(0xFF191C1E),
    surface = SurfaceLight,
    onSurface = Color(0xFF191C1E),
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = Color(0xFF43474E),

    error = ExpenseRose,
    onError = Color.White,
    errorContainer = ExpenseRoseContainer,
    onErrorContainer = ExpenseRoseDark,

    outline = OutlineLight,
    outlineVariant = OutlineVariantLight
)

/**
 * dynamicColor defaults to false, so callers get the fixed palette unless they opt in.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color requires API 31 (VERSION_CODES.S). On older devices this branch is skipped
        // even when dynamicColor is true, and the fixed schemes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
