/*
 * Shows the demo hub screen as a navigation destination. When the screen calls onOpen, it goes to
 * the feed route and takes the demo route off the back stack.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.DemoHubScreen

internal class DemoHubDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on nav, so the same lambda instance survives recomposition until the controller
        // changes.
        val onOpen = remember(nav) {
            {
                nav.navigate("feed") {
                    // With inclusive, the demo entry itself is popped, so back from the feed skips
                    // the hub.
                    popUpTo("demo") { inclusive = true }
                }
            }
        }
        DemoHubScreen(onOpen = onOpen)
    }
}
