/*
 * Shows the security screen with two callbacks that pass the held controller to go, either with
 * "demo" or with a user path built from a profile id.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.SecurityScreen

internal class SecurityRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An id of "7" becomes "user/7", with the id inserted as given. Both lambdas are
        // remembered under nav, so recomposition does not rebuild them.
        SecurityScreen(
            onDemo = remember(nav) {
                { go(nav, "demo") }
            },
            onOpenProfile = remember(nav) { { id: String -> go(nav, "user/$id") } },
        )
    }
}
