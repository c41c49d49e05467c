/*
 * Shows the assistant screen for a back-stack entry with its "id" argument, and wires the publish
 * and close callbacks to the held navigation controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.AssistantScreen

class AssistantEntry(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle or "id" key gives an empty string, never null.
        val id = entry.arguments?.getString("id").orEmpty()
        // On publish, the route uses the id the screen reports, not the id read above.
        AssistantScreen(
            publishedListingId = id,
            onPublished = { listingId ->
                go(nav, "listing/$listingId")
            },
            onClose = { nav.popBackStack() },
        )
    }
}
