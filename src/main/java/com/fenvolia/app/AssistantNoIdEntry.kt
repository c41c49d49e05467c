/*
 * Shows the assistant screen without reading any entry argument. Publishing routes to the reported
 * listing through go, and closing pops the back stack.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.AssistantScreen

/**
 * Holds only the controller, and each invocation builds fresh callbacks that capture it.
 */
class AssistantNoIdEntry(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The listing id is left to the screen's default value.
        AssistantScreen(
            onPublished = { listingId ->
                go(nav, "listing/$listingId")
            },
            onClose = { nav.popBackStack() },
        )
    }
}
