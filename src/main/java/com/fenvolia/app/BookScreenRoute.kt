/*
 * Renders the booking form for one listing and turns the screen's callbacks into navigation calls
 * on the shared controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.BookScreen

internal class BookScreenRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing bundle or "id" argument yields an empty id.
        val id = entry.arguments?.getString("id") ?: ""
        BookScreen(
            listingId = id,
            onBack = { nav.popBackStack() },
            onCreated = { bid ->
                // Open the new booking and clear the back stack down to the feed.
                nav.navigate("booking/$bid") {
                    // Without inclusive, the "feed" destination itself stays on the stack.
                    popUpTo("feed")
                }
            },
            onOpenChat = { cid -> go(nav, "chat/$cid") },
        )
    }
}
