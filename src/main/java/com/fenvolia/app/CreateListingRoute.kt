/*
 * Hosts the listing creation form, which needs no route arguments.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.CreateListingScreen

internal class CreateListingRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content() {
        CreateListingScreen(
            onBack = { go(nav, "demo") },
            onCreated = { listingId -> go(nav, "listing/$listingId") },
        )
    }
}
