/*
 * Shows the CRM screen with two callbacks, each of which hands the held controller and a route
 * string to go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.CrmScreen

internal class CrmRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An id of "42" reaches go as "booking/42". Each lambda is remembered under nav, so it is
        // rebuilt only when the controller instance changes.
        CrmScreen(
            onOpenBooking = remember(nav) {
                { id: String -> go(nav, "booking/$id") }
            },
            onOpenDemo = remember(nav) {
                {
                    go(nav, "demo")
                }
            },
        )
    }
}
