package com.fenvolia.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Responsive helpers: layout decisions read from the current screen size.
 */

/** Editorial ease — cubic-bezier(.22,1,.36,1). */
val FenvoliaEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/** Screen width in dp. */
@Composable
fun screenWidthDp(): Int = LocalConfiguration.current.screenWidthDp

/** Screen height in dp. */
@Composable
fun screenHeightDp(): Int = LocalConfiguration.current.screenHeightDp

/** True when the device is compact-width (< 400 dp). */
@Composable
fun isCompactWidth(): Boolean = screenWidthDp() < 400

/** True when the device qualifies as a narrow phone (< 360 dp). */
@Composable
fun isNarrowWidth(): Boolean = screenWidthDp() < 360

/** True when the viewport is short (< 640 dp). */
@Composable
fun isCompactHeight(): Boolean = screenHeightDp() < 640

/**
 * Grid columns for the listing feed: 1 column on narrow phones, 2 on regular
 * phones, 3 below 900 dp and 4 above.
 */
@Composable
fun listingGridCells(): GridCells {
    val w = screenWidthDp()
    // Branches are checked top-down, so the thresholds must stay ascending; for example 412 dp
    // gives 2 columns, 700 dp gives 3, and exactly 900 dp gives 4.
    return when {
        w < 360 -> GridCells.Fixed(1)
        w < 600 -> GridCells.Fixed(2)
        w < 900 -> GridCells.Fixed(3)
        else -> GridCells.Fixed(4)
    }
}

/**
 * Shared horizontal padding for the editorial scroll containers:
 * tighter on narrow phones so screens don't overflow, comfortable otherwise.
 */
@Composable
fun contentPad(): Dp = if (isNarrowWidth()) 12.dp else 16.dp

/**
 * Fades content in and slides it up by 10 px over 220 ms, after an optional delay.
 */
@Composable
fun FadeUp(delayMs: Int = 0, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition; a later change to delayMs does
    // not replay the animation.
    LaunchedEffect(Unit) {
        // A zero or negative delay shows the content at once.
        if (delayMs > 0) delay(delayMs.toLong())
        shown = true
    }
    val a by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(220, easing = FenvoliaEase),
        label = "fade-up-a",
    )
    // The 10f offset is in pixels, not dp, so the visible slide shrinks on denser screens.
    val ty by animateFloatAsState(
        targetValue = if (shown) 0f else 10f,
        animationSpec = tween(220, easing = FenvoliaEase),
        label = "fade-up-y",
    )
    // The alpha and translation are applied in the graphics layer, so layout and neighbouring
    // items never shift while this animates.
    Box(
        modifier = modifier.graphicsLayer {
            alpha = a
            translationY = ty
        },
    ) { content() }
}
