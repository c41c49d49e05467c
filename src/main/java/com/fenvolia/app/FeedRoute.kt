/*
 * Shows the feed screen with three callbacks that pass the held controller to go with a listing
 * path, "map" or "search".
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.FeedScreen

internal class FeedRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Lambdas are remembered under nav, so recomposition keeps the same instances. An id of
        // "a1" becomes "listing/a1", with the id inserted without changes.
        FeedScreen(
            onOpenListing = remember(nav) { { id: String -> go(nav, "listing/$id") } },
            onOpenMap = remember(nav) {
                {
                    go(nav, "map")
                }
            },
            onOpenSearch = remember(nav) {
                {
                    go(nav, "search")
                }
            },
        )
    }
}
