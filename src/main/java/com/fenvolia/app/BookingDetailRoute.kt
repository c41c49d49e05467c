/*
 * Shows one booking by id and routes its back, chat and review actions through the shared
 * navigation controller.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.BookingDetailScreen

internal class BookingDetailRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Falls back to an empty id when the entry carries no "id" argument.
        val id = entry.arguments?.getString("id") ?: ""
        BookingDetailScreen(
            bookingId = id,
            onBack = { nav.popBackStack() },
            onChat = { cid -> go(nav, "chat/$cid") },
            onReview = { bid -> go(nav, "review/$bid") },
        )
    }
}
