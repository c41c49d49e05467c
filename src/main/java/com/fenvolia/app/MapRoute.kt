/*
 * Shows the map, opening a chosen listing at "listing/<id>" via go and leaving by popping the back
 * stack.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.MapScreen

internal class MapRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onListing = remember(nav) { { id: String -> go(nav, "listing/$id") } }
        // The trailing Unit drops popBackStack's Boolean result, giving the lambda type () ->
        // Unit.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        MapScreen(onListing, onBack)
    }
}
