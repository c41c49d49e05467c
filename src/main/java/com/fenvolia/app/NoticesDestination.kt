/*
 * Shows the notices screen as a navigation destination. Its back action pops the top entry of the
 * controller's back stack.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.NoticesScreen

internal class NoticesDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The explicit type makes this lambda return Unit instead of the Boolean that popBackStack
        // returns.
        val onBack: () -> Unit = remember(nav) {
            {
                nav.popBackStack()
            }
        }
        NoticesScreen(onBack = onBack)
    }
}
