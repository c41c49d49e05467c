/*
 * Sets up a fixed light palette, two gradient brushes and a type scale, then applies the scheme
 * and type scale through MaterialTheme. The colours and brushes are public so screens can use them
 * directly; the scheme and type scale are private and reach composables only inside FenvoliaTheme.
 */
package com.fenvolia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Palette maison.
val Teal = Color(0xFF0E9F93)
val TealDark = Color(0xFF0C7F76)
val TealDeep = Color(0xFF0E8A96)
val TealGlow = Color(0xFF2ED3C8)
val Navy = Color(0xFF0B2545)
val Ink = Color(0xFF12233A)
val Mint = Color(0xFFF4F5F6)
val MintWash = Color(0xFFF3F6F6)
val MintDeep = Color(0xFFE7F3F1)
val MintRadial = Color(0xFFE8F3F1)
val Border = Color(0xFFE3E8E7)
val Muted = Color(0xFF5C6B75)
val Rose = Color(0xFFE11D48)
val Amber = Color(0xFFF59E0B)
val Peach = Color(0xFFFF9F6E)

/**
 * Fades from MintRadial at the top to Mint by 42% of the height, then stays flat Mint to the
 * bottom.
 */
val MintScreenBrush = Brush.verticalGradient(
    0f to MintRadial,
    0.42f to Mint,
    1f to Mint,
)

/**
 * With no start or end given, the gradient runs diagonally from the top-left to the bottom-right
 * of the drawn area.
 */
val MarkGradient = Brush.linearGradient(listOf(TealDeep, TealGlow))

/**
 * Colour roles not listed keep the Material 3 light defaults.
 */
private val colors = lightColorScheme(
    primary = TealDark,
    onPrimary = Color.White,
    secondary = Navy,
    onSecondary = Color.White,
    tertiary = Teal,
    background = Mint,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = MintWash,
    onSurfaceVariant = Muted,
    error = Rose,
    outline = Border,
    // Snackbars: the text styles keep their Ink colour, so the snackbar surface stays light.
    inverseSurface = MintDeep,
)

/**
 * Each style fixes its own colour, so text using it ignores the content colour its surface
 * provides.
 */
private val type = Typography(
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        color = Navy
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        color = Navy
    ),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = Ink),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        color = Navy
    ),
)

@Composable
fun FenvoliaTheme(content: @Composable () -> Unit) {
    // Shapes are not passed, so they stay at Material defaults.
    MaterialTheme(colorScheme = colors, typography = type, content = content)
}
