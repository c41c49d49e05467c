package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.CabinetScreen

internal class CabinetRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // CabinetScreen supplies full route strings, which pass to go unchanged with no
        // prefix.
        val onNavigate = remember(nav) { { route: String -> go(nav, route) } }
        CabinetScreen(onNavigate)
    }
}
