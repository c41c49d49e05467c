package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.AdminScreen

internal class AdminRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Unlike the other routes, this pops the controller's back stack directly rather than
        // going through go.
        AdminScreen(onBack = remember(nav) {
            { nav.popBackStack() }
        })
    }
}
