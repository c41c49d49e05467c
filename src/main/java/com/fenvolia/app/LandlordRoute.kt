/*
 * Shows the landlord screen with two callbacks that pass the held controller to go, either with a
 * destination chosen by the screen or with "demo".
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.LandlordScreen

internal class LandlordRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // onNavigate adds no prefix, so the screen's string reaches go unchanged, unlike the
        // id-based callbacks that build a path. Both lambdas are remembered under nav.
        LandlordScreen(
            onNavigate = remember(nav) {
                { dest: String -> go(nav, dest) }
            },
            onOpenDemo = remember(nav) {
                {
                    go(nav, "demo")
                }
            },
        )
    }
}
