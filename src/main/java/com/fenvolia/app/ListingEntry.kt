/*
 * Shows a listing's detail screen for the entry's "id" argument and maps each of its seven
 * callbacks onto the held navigation controller. The ids in the routes come from the screen, so
 * the owner and chat routes use those ids, and onOpenListing may target a listing other than the
 * one shown.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.ListingScreen

class ListingEntry(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing bundle or key yields an empty string.
        val id = entry.arguments?.getString("id").orEmpty()
        // Every action except back goes through go with a route prefix plus the id the
        // screen supplies; back only pops the top entry.
        ListingScreen(
            listingId = id,
            onBack = { nav.popBackStack() },
            onBook = { listingId ->
                go(nav, "book/$listingId")
            },
            onOwnerProfile = { ownerId ->
                go(nav, "user/$ownerId")
            },
            onAssistant = { listingId ->
                go(nav, "assistant/$listingId")
            },
            onChat = { chatId ->
                go(nav, "chat/$chatId")
            },
            onEdit = { listingId ->
                go(nav, "listing-edit/$listingId")
            },
            onOpenListing = { listingId ->
                go(nav, "listing/$listingId")
            },
        )
    }
}
