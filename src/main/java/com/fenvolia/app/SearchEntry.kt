/*
 * Shows the search screen and, when it reports a chosen listing id, navigates to that listing's
 * route through go.
 */
package com.fenvolia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvolia.app.ui.SearchScreen

class SearchEntry(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The navigation callback is passed as SearchScreen's trailing lambda.
        SearchScreen { listingId ->
            go(nav, "listing/$listingId")
        }
    }
}
