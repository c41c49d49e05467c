/*
 * Displays a single chat, taking its id from the back stack entry; back pops the current
 * destination.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.ChatScreen

internal class ChatRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Empty string when no id argument is present.
        val id = entry.arguments?.getString("id") ?: ""
        ChatScreen(chatId = id, onBack = { nav.popBackStack() })
    }
}
