/*
 * Hosts the app's single-activity Compose UI: a navigation graph of string routes framed by a top
 * status/identity chrome and a bottom tab bar. MainActivity sets the theme and hands off to
 * FenvoliaRoot, which owns the NavHostController, reads the current route to decide whether the
 * chrome is drawn, and shows snackbars posted through FenvoliaStore.snack. Descendant screens can
 * navigate by route string through LocalRootGo, which routes to go. PortalChrome reads
 * FenvoliaStore.portalStatus and renders it differently by width: as strip text on compact
 * screens, or as a separate banner on wider ones.
 */
package com.fenvolia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.PortalStatus
import com.fenvolia.app.ui.AccountSwitcher
import com.fenvolia.app.ui.LocalRootGo
import com.fenvolia.app.ui.BrandMark
import com.fenvolia.app.ui.isCompactWidth
import com.fenvolia.app.ui.isNarrowWidth
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.FenvoliaTheme
import com.fenvolia.app.ui.theme.Mint
import com.fenvolia.app.ui.theme.MintScreenBrush
import com.fenvolia.app.ui.theme.MintWash
import com.fenvolia.app.ui.theme.Navy

/**
 * Turns on edge-to-edge drawing before setContent, so system-bar insets reach Compose. The outer
 * Scaffold's content padding is then applied to FenvoliaRoot as a plain modifier.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FenvoliaTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    FenvoliaRoot(
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }
}


/**
 * One bottom-bar destination. The route must equal a route string registered in FenvoliaRoot's
 * NavHost, or navigating to it finds no destination.
 */
internal data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * Five entries in display order. Each route matches a composable registered in the NavHost below;
 * "bookings" and the other registered routes have no tab.
 */
internal val tabs = listOf(
    Tab("feed", "Главная", Icons.Outlined.Home),
    Tab("search", "Поиск", Icons.Outlined.Search),
    Tab("create", "Сдать", Icons.Outlined.AddCircle),
    Tab("messages", "Чаты", Icons.Outlined.ChatBubbleOutline),
    Tab("cabinet", "Профиль", Icons.Outlined.Person),
)

/**
 * The slide offsets are fixed pixel counts returned by the lambdas, not fractions of the page
 * height. An entering page starts 18 px lower and fades in over 180 ms. An exiting page moves 12
 * px down while fading out over a shorter 120 ms. Back navigation uses the fade-only pop
 * transitions instead.
 */
private val pageIn: EnterTransition = fadeIn(tween(180)) + slideInVertically(tween(180)) { 18 }
private val pageOut: ExitTransition = fadeOut(tween(120)) + slideOutVertically(tween(120)) { 12 }

@Composable
fun FenvoliaRoot(modifier: Modifier = Modifier) {
    // Remembered across recompositions. The same controller is passed to every destination, to the
    // tab bar and to go.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // For destinations with an argument, this is the route pattern, not the filled-in path: on a
    // listing page it is "listing/{id}", not "listing/42". It is empty before the first entry
    // exists.
    val route = backStack?.destination?.route.orEmpty()
    // Only the "demo" destination hides both bars. Because "feed" is the start destination, demo
    // is reached only by navigating to it explicitly.
    val chromeless = route == "demo"
    val snackbar = remember { SnackbarHostState() }
    val compact = isCompactWidth()
    val tight = isNarrowWidth()
    // Re-runs whenever the value of FenvoliaStore.snack changes. showSnackbar suspends until the
    // snackbar is dismissed, and only then is the message cleared. Clearing it re-keys the effect,
    // which then finds null and does nothing. Setting the same text again while it is still
    // non-null does not change the key, so it does not show twice.
    LaunchedEffect(FenvoliaStore.snack) {
        FenvoliaStore.snack?.let {
            snackbar.showSnackbar(it)
            FenvoliaStore.snack = null
        }
    }

    // Gives descendants a way to navigate by route string without holding the controller. It has
    // the same push-every-time behaviour as go.
    CompositionLocalProvider(LocalRootGo provides { target: String -> go(nav, target) }) {
    // The container is transparent so the mint brush behind it shows through. Content insets are
    // zero, so the inner padding reflects only the measured bars. The status-bar inset is taken by
    // the chrome's own windowInsetsPadding, and the navigation-bar inset is taken by
    // NavigationBar.
    Scaffold(
        modifier = modifier.fillMaxSize().background(MintScreenBrush),
        topBar = {
            if (!chromeless) PortalChrome(compact, tight, onMap = { go(nav, "map") }, onNotices = { go(nav, "notices") })
        },
        bottomBar = {
            if (!chromeless) {
                // When chromeless, the bottom slot is empty and the content gets no bottom padding
                // for it.
                NavigationBar(
                    containerColor = Color.White,
                    tonalElevation = 0.dp,
                    windowInsets = NavigationBarDefaults.windowInsets,
                ) {
                    // NavBarItemContent returns a function taking the bar's RowScope. It is called
                    // with this so its items are placed as children of the bar's row.
                    NavBarItemContent(route, nav, tight)(this)
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = "feed",
            modifier = Modifier.padding(inner),
            enterTransition = { pageIn },
            exitTransition = { pageOut },
            popEnterTransition = { fadeIn(tween(160)) },
            popExitTransition = { fadeOut(tween(120)) },
        ) {
            // Each destination builds its handler from the shared controller and invokes it with
            // the animated-content scope and the back-stack entry. Handlers that need an id read
            // it from that entry's arguments.
            composable("demo") { DemoHubDestination(nav)(this, it) }
            composable("feed") { FeedRoute(nav)(this, it) }
            composable("search") { SearchEntry(nav)(this, it) }
            // "create" uses the handler's Content extension, and its back-stack entry is not
            // passed on.
            composable("create") { with(CreateListingRoute(nav)) { Content() } }
            composable("bookings") { BookingsRoute(nav)(this, it) }
            composable("messages") { MessagesRoute(nav)(this, it) }
            composable("cabinet") { CabinetRoute(nav)(this, it) }

            // Secondary destinations are reached through go or LocalRootGo rather than from the
            // tab bar; map and notices are opened from the chrome's icon buttons.
            composable("map") { MapRoute(nav)(this, it) }
            composable("favorites") { FavoritesRoute(nav)(this, it) }
            composable("notices") { NoticesDestination(nav)(this, it) }
            composable("listings") { MyListingsDestination(nav)(this, it) }
            composable("documents") { DocumentsRoute(nav)(this, it) }
            composable("calendar") { CalendarRoute(nav)(this, it) }
            composable("support") { SupportRoute(nav)(this, it) }
            composable("ticket-new") { NewTicketRoute(nav)(this, it) }
            composable("services") { ServicesRoute(nav)(this, it) }
            composable("referral") { ReferralRoute(nav)(this, it) }
            composable("settings") { SettingsRoute(nav)(this, it) }
            composable("security") { SecurityRoute(nav)(this, it) }
            composable("analytics") { AnalyticsRoute(nav)(this, it) }
            composable("crm") { CrmRoute(nav)(this, it) }
            composable("finance") { FinanceRoute(nav)(this, it) }
            composable("landlord") { LandlordRoute(nav)(this, it) }
            composable("admin") { AdminRoute(nav)(this, it) }
            // Path arguments are required string segments, so "listing-edit" with no id matches no
            // destination.
            composable("listing-edit/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { EditListingEntry(nav)(this, it) }
            // Registered separately from "assistant/{id}" because a bare "assistant" does not
            // match the pattern with a required id segment.
            composable("assistant") { AssistantNoIdEntry(nav)(this, it) }
            composable("assistant/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { AssistantEntry(nav)(this, it) }

            composable("listing/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { ListingEntry(nav)(this, it) }
            composable("book/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(BookScreenRoute(nav)) { Content(it) } }
            composable("booking/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(BookingDetailRoute(nav)) { Content(it) } }
            composable("chat/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(ChatRoute(nav)) { Content(it) } }
            composable("user/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(UserProfileRoute(nav)) { Content(it) } }
            composable("review/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { ReviewRoute(nav)(this, it) }
        }
    }
    }
}

// A plain navigate with no options, so every call pushes a new back-stack entry. The tab bar
// navigates on its own, single-top.
fun go(nav: NavHostController, target: String) = nav.navigate(target)

/** Белый identity-bar + тонкая статус-полоска портала. */
@Composable
private fun PortalChrome(compact: Boolean, tight: Boolean, onMap: () -> Unit, onNotices: () -> Unit) {
    // Read once per composition, then used by the strip text, the dot colour and the banner, so
    // all three agree.
    val status = FenvoliaStore.portalStatus
    Column {
        // Статус-полоска
        Row(
            Modifier
                .fillMaxWidth()
                .background(Navy)
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(36.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Wide screens show the slogan here and move the connection status into the banner
            // below. Compact screens have no banner, so the status text replaces the slogan.
            if (!compact) Text(
                "Найди. Возьми. Верни.",
                Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            ) else Text(
                when (status) {
                    PortalStatus.Online -> "Часть портала"
                    PortalStatus.Connecting -> "Подключаемся…"
                    PortalStatus.Offline -> "Офлайн"
                },
                Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Connecting and Offline use the same colour value, so on compact screens only the
            // text tells them apart.
            val statusDot = when (status) {
                PortalStatus.Online -> Color(0xFF34D399)
                PortalStatus.Connecting -> Color(0xFFFBBF24)
                PortalStatus.Offline -> Color(0xFFFBBF24)
            }
            // A 6 dp dot, clipped to a circle, placed just before the account switcher at the end
            // of the strip.
            Box(Modifier.size(6.dp).clip(CircleShape).background(statusDot))
            AccountSwitcher(tight)
        }
        // Identity-bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.94f))
                .height(56.dp)
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark is always shown. The text wordmark next to it is dropped on tight widths to
            // leave room for the two icon buttons.
            BrandMark(32.dp)
            if (!tight) Text(
                "FENVOLIA",
                Modifier.padding(start = 8.dp),
                color = Navy,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.6.sp,
                maxLines = 1,
            )
            // Takes all remaining width, pushing both icon buttons to the end of the bar.
            Spacer(Modifier.weight(1f))
            // The icons have no content description, so the buttons carry no spoken label of their
            // own.
            IconButton(onClick = onMap) { Icon(Icons.Outlined.Map, null, tint = Navy) }
            IconButton(onClick = onNotices) {
                Icon(Icons.Outlined.Notifications, null, tint = Navy)
            }
        }
        // A 1 dp divider between the identity bar and either the banner or the page content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Border.copy(alpha = 0.7f)))
        // Баннер связи (только на широком экране; на малом статус виден текстом в полоске)
        if (!compact && status != PortalStatus.Online) {
            // The Online branch cannot be reached under the guard above, but the when must still
            // cover every status to compile. Connecting gets the navy background; Offline gets a
            // separate colour.
            Text(
                when (status) {
                    PortalStatus.Online -> ""
                    PortalStatus.Connecting -> "Подключаемся к порталу…"
                    PortalStatus.Offline -> "Нет связи с порталом · можно работать офлайн"
                },
                Modifier
                    .fillMaxWidth()
                    .background(if (status == PortalStatus.Connecting) Navy else Color(0xFFB45309))
                    .padding(horizontal = 16.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
