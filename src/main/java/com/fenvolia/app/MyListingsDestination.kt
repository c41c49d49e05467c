/*
 * Connects the four actions of the my-listings screen to routes: a listing's page, its edit form,
 * the create form and the demo hub. Each action hands go the controller and a route string. Each
 * lambda is remembered with nav as its key, so it keeps the same identity across recompositions.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.MyListingsScreen

internal class MyListingsDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The id goes into the path as it is. For example, id "42" gives "listing/42".
        val onListing = remember(nav) {
            { id: String ->
                go(nav, "listing/$id")
            }
        }
        val onCreate = remember(nav) {
            {
                go(nav, "create")
            }
        }
        val onDemo = remember(nav) {
            {
                go(nav, "demo")
            }
        }
        // For example, id "42" gives "listing-edit/42".
        val onEdit = remember(nav) {
            { id: String ->
                go(nav, "listing-edit/$id")
            }
        }
        MyListingsScreen(
            onListing = onListing,
            onCreate = onCreate,
            onDemo = onDemo,
            onEdit = onEdit,
        )
    }
}
