/*
 * Renders ServicesScreen as a navigation destination with a demo callback built from the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.ServicesScreen

class ServicesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so a new lambda is created only when the controller instance changes.
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        ServicesScreen(onDemo = onDemo)
    }
}
