/*
 * Draws the brand logo at a chosen size; with animation on, it starts slightly shrunk and
 * invisible, then eases to full size and opacity after first composition.
 */
package com.fenvolia.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvolia.app.R

/** The brand mark logo; when [animate] is set it scales and fades in on first composition. */
@Composable
fun BrandMark(markSize: Dp = 40.dp, modifier: Modifier = Modifier, animate: Boolean = true) {
    // Starting true when animation is off puts both targets at 1f from the first frame, so nothing
    // plays.
    var shown by remember { mutableStateOf(!animate) }
    // Runs after first composition, flipping the targets so both animations below begin.
    LaunchedEffect(animate) { shown = true }
    // Scale runs from 0.86 to 1 over 550 ms, ending 100 ms after the fade.
    val logoScale by animateFloatAsState(if (shown) 1f else 0.86f, tween(550, easing = FenvoliaEase), label = "logo-in")
    val logoAlpha by animateFloatAsState(if (shown) 1f else 0f, tween(450, easing = FenvoliaEase), label = "logo-a")
    Image(
        painter = painterResource(R.drawable.ic_brand_mark),
        contentDescription = "FENVOLIA",
        modifier = modifier
            .size(markSize)
            .graphicsLayer { scaleX = logoScale; scaleY = logoScale; alpha = logoAlpha },
    )
}
