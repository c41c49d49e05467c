/*
 * Shows the analytics screen and gives it a single callback that passes the held controller and
 * "demo" to go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.AnalyticsScreen

internal class AnalyticsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav, remember keeps the same lambda across recompositions until a different
        // controller instance arrives.
        AnalyticsScreen(onOpenDemo = remember(nav) {
            {
                go(nav, "demo")
            }
        })
    }
}
