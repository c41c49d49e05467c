/*
 * Shows the bookings list and maps a chosen booking id to a "booking/<id>" route handed to go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.BookingsScreen

internal class BookingsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav so recompositions reuse one callback; id "42" becomes "booking/42".
        val onSelect = remember(nav) { { id: String -> go(nav, "booking/$id") } }
        BookingsScreen(onSelect)
    }
}
