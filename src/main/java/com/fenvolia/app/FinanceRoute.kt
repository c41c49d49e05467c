/*
 * Shows the finance screen with one callback that passes the held controller and "demo" to go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.FinanceScreen

internal class FinanceRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav, remember returns the same lambda on each recomposition until the
        // controller instance changes.
        FinanceScreen(onOpenDemo = remember(nav) {
            {
                go(nav, "demo")
            }
        })
    }
}
