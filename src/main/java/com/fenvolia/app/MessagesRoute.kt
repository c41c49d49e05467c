/*
 * Shows the message threads and routes a selected thread id to "chat/<id>" through go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvolia.app.ui.MessagesScreen

internal class MessagesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per nav so the callback survives recomposition; id "7" gives "chat/7".
        val onSelect = remember(nav) { { id: String -> go(nav, "chat/$id") } }
        MessagesScreen(onSelect)
    }
}
