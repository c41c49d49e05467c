/*
 * Shows a user's profile by id and maps its callbacks to routes: back pops, listings open
 * "listing/<id>", chats open "chat/<id>".
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.UserProfileScreen

internal class UserProfileRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing id argument becomes an empty string.
        val id = entry.arguments?.getString("id") ?: ""
        UserProfileScreen(
            userId = id,
            onBack = { nav.popBackStack() },
            onOpenListing = { lid -> go(nav, "listing/$lid") },
            onOpenChat = { cid -> go(nav, "chat/$cid") },
        )
    }
}
