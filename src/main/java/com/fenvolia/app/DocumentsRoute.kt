/*
 * Renders DocumentsScreen as a navigation destination with one callback built from the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.DocumentsScreen

class DocumentsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so the screen gets the same lambda until nav changes.
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        DocumentsScreen(onDemo = onDemo)
    }
}
