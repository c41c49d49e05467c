/*
 * Shows favorites, sending a chosen listing to "listing/<id>" and the demo action to the fixed
 * "demo" route, both through go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.FavoritesScreen

internal class FavoritesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are keyed on nav, so FavoritesScreen receives the same instances across
        // recompositions.
        val onListing = remember(nav) { { id: String -> go(nav, "listing/$id") } }
        val onDemo = remember(nav) { { go(nav, "demo") } }
        FavoritesScreen(onListing, onDemo)
    }
}
