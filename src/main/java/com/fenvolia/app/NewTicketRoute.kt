/*
 * Renders NewTicketScreen as a navigation destination whose back action works on the held
 * controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.NewTicketScreen

class NewTicketRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pops the current entry directly instead of going through go. Remembering it keeps the
        // lambda across recompositions.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NewTicketScreen(onBack = onBack)
    }
}
