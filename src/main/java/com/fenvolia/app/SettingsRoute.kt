/*
 * Renders SettingsScreen as a navigation destination with a demo callback built from the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.SettingsScreen

class SettingsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Passes the fixed route "demo" to go. Remembering it keeps the callback identity stable
        // across recompositions.
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        SettingsScreen(onDemo = onDemo)
    }
}
