/*
 * Renders ReferralScreen as a navigation destination with a demo callback built from the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.ReferralScreen

class ReferralRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recompositions reuse this lambda unless nav is replaced.
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        ReferralScreen(onDemo = onDemo)
    }
}
