/*
 * Renders SupportScreen as a navigation destination and wires its demo and new-ticket callbacks to
 * the held controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.SupportScreen

class SupportRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onDemo: () -> Unit = remember(nav) { { go(nav, "demo") } }
        // Passes "ticket-new" to go. Both lambdas are keyed on nav, so they stay the same
        // instances between recompositions.
        val onNewTicket: () -> Unit = remember(nav) { { go(nav, "ticket-new") } }
        SupportScreen(onDemo = onDemo, onNewTicket = onNewTicket)
    }
}
