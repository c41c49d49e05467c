/*
 * Draws one bottom navigation item for each entry in tabs, inside the given row. It marks the item
 * that matches the current route and switches tabs when one is tapped. A tap uses the usual tab
 * pattern: pop back to the graph's start destination while saving state, avoid a duplicate copy on
 * top, and restore saved state. The messages tab gets a badge when the store reports unread
 * messages, the create tab's icon is tinted, and narrow layouts use smaller labels.
 */
package com.fenvolia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.TealDark

internal class NavBarItemContent(
    private val route: String,
    private val nav: NavHostController,
    private val narrow: Boolean,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Built once per call and shared by every item. Selected items use TealDark on a white
        // indicator, and unselected items use Muted.
        val itemColors = NavigationBarItemDefaults.colors(
            selectedIconColor = TealDark,
            selectedTextColor = TealDark,
            indicatorColor = Color.White,
            unselectedIconColor = Muted,
            unselectedTextColor = Muted,
        )
        // Examples: route "cabinet/orders" selects the cabinet tab, while "feed" selects only a
        // tab whose route is exactly "feed".
        tabs.forEach { tab ->
            // The cabinet tab also stays selected on its nested routes
            val selected = route == tab.route ||
                (tab.route == "cabinet" && route.startsWith("cabinet"))
            // Keyed on nav and tab, so each item's handler is reused across recompositions.
            val onClick = remember(nav, tab) {
                {
                    nav.navigate(tab.route) {
                        // saveState keeps the state of the popped entries, so a later restoreState
                        // can bring them back.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        // Prevents a second copy of the tapped route when it is already at the
                        // top.
                        launchSingleTop = true
                        // Brings back the state saved for this tab when it was last left; not for
                        // the start tab, under whose id popUpTo saves the stack of the tab left.
                        restoreState = tab.route != nav.graph.findStartDestination().route
                    }
                }
            }
            scope.NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    if (tab.route == "messages" && FenvoliaStore.unreadTotal() > 0) {
                        BadgedBox(badge = { Badge() }) {
                            Icon(tab.icon, tab.label)
                        }
                    } else {
                        // Only the create tab gets a fixed tint; Color.Unspecified leaves the
                        // color to itemColors.
                        Icon(
                            tab.icon,
                            tab.label,
                            tint = if (tab.route == "create") TealDark else Color.Unspecified,
                        )
                    }
                },
                label = {
                    Text(
                        tab.label,
                        fontSize = if (narrow) 10.sp else 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                colors = itemColors,
            )
        }
    }
}
