/*
 * Shows the listing editor for the entry's "id" argument. Back pops the stack, and a save routes
 * to the saved listing's page through go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.EditListingScreen

class EditListingEntry(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An absent bundle or key falls back to an empty string.
        val id = entry.arguments?.getString("id").orEmpty()
        EditListingScreen(
            listingId = id,
            onBack = { nav.popBackStack() },
            onSaved = { listingId ->
                go(nav, "listing/$listingId")
            },
        )
    }
}
