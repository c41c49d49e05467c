/*
 * Renders CalendarScreen as a navigation destination and gives it callbacks built from the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.CalendarScreen

class CalendarRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recompositions reuse one lambda. An id of 42 passes the
        // route "booking/42" to go.
        val onBooking: (String) -> Unit = remember(nav) { { id: String -> go(nav, "booking/$id") } }
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        CalendarScreen(onBooking = onBooking, onDemo = onDemo)
    }
}
