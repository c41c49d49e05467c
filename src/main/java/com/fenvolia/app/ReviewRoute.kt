/*
 * Shows the review screen for the "id" argument of the back-stack entry, with back handled by
 * popping the stack.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.ReviewScreen

internal class ReviewRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or absent "id" key yields an empty string rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ReviewScreen(id, onBack)
    }
}
