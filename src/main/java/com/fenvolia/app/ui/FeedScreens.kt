/*
 * Compose screens for browsing and searching a listings catalog, all backed by shared state in
 * FenvoliaStore. FeedScreen and SearchScreen each reload the catalog from the start whenever
 * query, category, city or city scope changes, and the chips and text field write those same store
 * fields, so a tap or keystroke causes a reload. Location is handled in two steps:
 * rememberGeoBinder returns a callback that asks for permission when needed, then applyGeoOrigin
 * passes the last known position to the store. SearchScreen can replace the keyword list with an
 * AI-ordered id list, falling back to keyword results when none of those ids are loaded.
 */
package com.fenvolia.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.CITIES
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.hasLocationPermission
import com.fenvolia.app.data.lastKnownLocation
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.TealDark
import kotlinx.coroutines.launch

/**
 * Must be composable because rememberLauncherForActivityResult registers the permission launcher
 * during composition. The returned callback applies the location right away if permission is
 * already granted, otherwise it requests fine and coarse location together. Granting either one is
 * enough, since the result checks any value. A full denial shows a snack and leaves the origin
 * unchanged. The nearby flag is passed through to setOrigin unchanged.
 */
@Composable
private fun rememberGeoBinder(nearby: Boolean): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) applyGeoOrigin(context, nearby)
        else FenvoliaStore.setSnack("Нужно разрешение на геопозицию")
    }
    // Permission is checked when the callback runs, not at composition, so a grant made after this
    // screen was composed is picked up.
    return {
        if (hasLocationPermission(context)) applyGeoOrigin(context, nearby)
        else launcher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }
}

/**
 * When there is no last known fix, lastKnownLocation returns null, and the function shows a snack
 * and returns without touching the existing origin. Otherwise both values of the pair go to
 * setOrigin in the order lastKnownLocation gives them.
 */
private fun applyGeoOrigin(context: Context, nearby: Boolean) {
    val pair = lastKnownLocation(context)
    if (pair == null) {
        FenvoliaStore.setSnack("Нет геопозиции. Включите GPS и разрешите доступ.")
        return
    }
    FenvoliaStore.setOrigin(pair.first, pair.second, nearby = nearby)
}

@Composable
fun FeedScreen(
    onOpenListing: (String) -> Unit,
    onOpenMap: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    // Read on every recomposition, so whatever the store currently holds after loads and filters
    // is what the grid shows.
    val items = FenvoliaStore.feedListings()
    val recent = FenvoliaStore.recentListings()
    val compact = isCompactWidth()
    val pad = contentPad()
    // nearby = true is used only by the "Рядом" chip, so a tap on it may open the permission
    // prompt.
    val setGeoNearby = rememberGeoBinder(nearby = true)
    val context = LocalContext.current

    // Runs once when the screen enters composition. Location is used here only if permission is
    // already granted, so opening the feed never prompts. nearby = false records the origin
    // without narrowing the results to nearby listings.
    LaunchedEffect(Unit) {
        FenvoliaStore.hydrateRecent()
        FenvoliaStore.loadCatalog(reset = true)
        if (!hasLocationPermission(context)) return@LaunchedEffect
        val loc = lastKnownLocation(context) ?: return@LaunchedEffect
        FenvoliaStore.setOrigin(loc.first, loc.second, nearby = false)
    }

    // Changing any key cancels the running effect and starts a new one, which reloads the catalog
    // from the first page. The scope and city chips below work only by changing these fields.
    LaunchedEffect(
        FenvoliaStore.category,
        FenvoliaStore.query,
        FenvoliaStore.city,
        FenvoliaStore.cityScope,
    ) {
        FenvoliaStore.loadCatalog(reset = true)
    }

    // Any scope other than "all" counts as local. Scope "city" with an origin gives the nearby
    // title, scope "city" with no origin gives the city title, and "all" gives the catalog title.
    val title = when {
        FenvoliaStore.cityScope != "all" && FenvoliaStore.hasOrigin() -> "Объявления рядом с вами"
        FenvoliaStore.cityScope != "all" -> "В вашем городе"
        else -> "Каталог"
    }
    // Uses the server total when it is positive, otherwise the number of listings loaded. With a
    // total of 0 and 30 loaded listings, the subtitle reads "30 предложений".
    val offerCount = if (FenvoliaStore.catalogTotal > 0) FenvoliaStore.catalogTotal else items.size
    val scopeHint = if (FenvoliaStore.cityScope == "all") " · весь каталог" else ""
    val subtitle = "$offerCount предложений$scopeHint"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = pad),
    ) {
        // On compact widths the title sits above right-aligned buttons. On wider layouts the title
        // column takes the remaining width through weight, which keeps both buttons at the right
        // edge.
        if (compact) {
            ScreenTitle(title, subtitle)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onOpenMap) { Text("Карта") }
                TextButton(onClick = onOpenSearch) { Text("Поиск") }
            }
        } else {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    ScreenTitle(title, subtitle)
                }
                TextButton(onClick = onOpenMap) { Text("Карта") }
                TextButton(onClick = onOpenSearch) { Text("Поиск") }
            }
        }

        ChipRow {
            QuickCategoryChips()
        }

        Spacer(Modifier.height(6.dp))

        ChipRow {
            FenvoliaChip(
                "Весь каталог",
                selected = FenvoliaStore.cityScope == "all",
            ) {
                FenvoliaStore.cityScope = "all"
            }
            // Selected only when an origin exists and the scope is "city". If permission is denied
            // or there is no fix, the scope is still "city" but no origin is set, so this chip
            // stays unselected and the title reads "В вашем городе".
            FenvoliaChip(
                "Рядом",
                selected = FenvoliaStore.hasOrigin() && FenvoliaStore.cityScope == "city",
            ) {
                FenvoliaStore.cityScope = "city"
                setGeoNearby()
            }
            // Each chip shows the text before the first comma, so "A, B" is shown as "A". A city
            // chip and "Рядом" can both appear selected when an origin exists and that city is the
            // current one.
            CITIES.forEach { city ->
                val short = city.split(",").first()
                FenvoliaChip(
                    short,
                    selected = FenvoliaStore.city == city && FenvoliaStore.cityScope == "city",
                ) {
                    FenvoliaStore.city = city
                    FenvoliaStore.cityScope = "city"
                }
            }
        }

        // The empty box is shown only when loading has finished. During a first load with no
        // items, the grid is shown and contains only the spinner footer.
        if (items.isEmpty() && !FenvoliaStore.catalogLoading) {
            Spacer(Modifier.height(12.dp))
            EmptyBox("Ничего не нашлось. Измените фильтры или запрос.")
        } else {
            // The recently viewed rail is shown after the first 48 listings.
            val first = items.take(48)
            // With 60 listings the grid shows 48 cards, then the rail, then 12 cards. With 48 or
            // fewer listings, rest is empty and the rail comes last.
            val rest = items.drop(48)
            LazyVerticalGrid(
                columns = listingGridCells(),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                itemsIndexed(first, key = { _, l -> l.id }) { _, listing ->
                    ListingPublicCard(listing) { onOpenListing(listing.id) }
                }
                if (recent.isNotEmpty()) {
                    // maxLineSpan makes the rail span the full row, whatever column count
                    // listingGridCells picks.
                    item(key = "recent-rail", span = { GridItemSpan(maxLineSpan) }) {
                        Column(Modifier.padding(vertical = 8.dp)) {
                            Text(
                                "Недавно просмотрено",
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                color = TealDark,
                            )
                            LazyRow(
                                Modifier.padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // These keys belong to the inner LazyRow, so they cannot clash
                                // with the grid's keys even when a listing appears in both.
                                items(recent, key = { it.id }) { listing ->
                                    MiniListingCard(listing) { onOpenListing(listing.id) }
                                }
                            }
                        }
                    }
                }
                // A lazy grid needs every key to be unique. The "more-" prefix gives these items
                // keys that differ from the plain ids used in the first section.
                itemsIndexed(rest, key = { _, l -> "more-${l.id}" }) { _, listing ->
                    ListingPublicCard(listing) { onOpenListing(listing.id) }
                }
                // The footer stays while either flag is true. The spinner is checked first, so the
                // load-more button is hidden while a load is running.
                if (FenvoliaStore.catalogHasMore || FenvoliaStore.catalogLoading) {
                    item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                        Column(
                            Modifier.padding(vertical = 16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            if (FenvoliaStore.catalogLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(28.dp),
                                    strokeWidth = 2.dp,
                                    color = TealDark,
                                )
                            } else if (FenvoliaStore.catalogHasMore) {
                                // Only asks the store for the next page; catalogLoading and
                                // catalogHasMore then decide what this footer shows.
                                TextButton(onClick = { FenvoliaStore.loadMoreCatalog() }) {
                                    Text("Показать ещё", color = TealDark, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun SearchScreen(onOpen: (String) -> Unit) {
    // aiIds set to null means no AI result is in use. It is reset whenever the trimmed query
    // changes.
    var aiLoading by remember { mutableStateOf(false) }
    var aiNote by remember { mutableStateOf<String?>(null) }
    var aiIds by remember { mutableStateOf<List<String>?>(null) }
    val scope = rememberCoroutineScope()

    val keywordItems = FenvoliaStore.feedListings()
    // Same keys and reload as the feed screen, so keyword results follow the query as it is typed.
    LaunchedEffect(
        FenvoliaStore.query,
        FenvoliaStore.category,
        FenvoliaStore.city,
        FenvoliaStore.cityScope,
    ) {
        FenvoliaStore.loadCatalog(reset = true)
    }
    // Ids are looked up in FenvoliaStore.listings, not in the keyword list, and keep the AI order.
    // For ids [a, b, z] where z is not loaded, the result is [a, b]. If none of the ids are
    // loaded, the keyword items are shown instead.
    val items = aiIds?.let { ids ->
        val byId = FenvoliaStore.listings.associateBy { it.id }
        val scored = ids.mapNotNull { byId[it] }
        if (scored.isEmpty()) keywordItems else scored
    } ?: keywordItems

    // Works on the trimmed query, and a blank query shows a hint instead of sending a request.
    fun onAiSearch() {
        val q = FenvoliaStore.query.trim()
        if (q.isBlank()) {
            FenvoliaStore.setSnack("Введите фразу — например «дрель до 600»")
            return
        }
        aiLoading = true
        scope.launch {
            try {
                val result = FenvoliaStore.aiSearch(q)
                // Drops the answer if the trimmed query changed while the request was running, so
                // old AI results never replace results for newer text. The finally block clears
                // the loading flag even when the call throws or is cancelled.
                if (FenvoliaStore.query.trim() == q) {
                    aiIds = result.ids
                    aiNote = result.note
                }
            } finally {
                aiLoading = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = contentPad()),
    ) {
        ScreenTitle("Поиск")
        // The comparison uses trimmed text, so typing only extra leading or trailing spaces keeps
        // the current AI results.
        OutlinedTextField(
            value = FenvoliaStore.query,
            modifier = Modifier.fillMaxWidth(),
            onValueChange = {
                if (it.trim() != FenvoliaStore.query.trim()) {
                    // Changing the query drops the AI results and note, so the list returns to
                    // keyword results.
                    aiIds = null
                    aiNote = null
                }
                FenvoliaStore.query = it
            },
            placeholder = { Text("Что вы ищете?") },
            singleLine = true,
        )
        // Disabled while a request is running, so this button starts only one AI search at a time.
        TextButton(
            enabled = !aiLoading,
            onClick = {
                onAiSearch()
            },
        ) {
            Text(
                if (aiLoading) "Ищем в каталоге…" else "Найти с AI",
                color = TealDark,
            )
        }
        aiNote?.let {
            Text(it, modifier = Modifier.padding(bottom = 4.dp), fontSize = 13.sp, color = Navy.copy(alpha = 0.7f))
        }
        ChipRow {
            QuickCategoryChips(includeAll = false)
        }
        // Counts the list actually shown, whether it came from AI or from keyword search.
        Text("${items.size} объявлений", modifier = Modifier.padding(vertical = 8.dp), fontSize = 13.sp, color = Muted)
        if (items.isEmpty()) {
            EmptyBox("Ничего не нашлось. Измените запрос.")
            if (FenvoliaStore.isLoggedIn) {
                Spacer(Modifier.height(8.dp))
                // A matching watch must belong to the current user, match city and query ignoring
                // case, and match category exactly. The button switches between removing that
                // watch by id and creating a new one from the same city text, query and category.
                val cityQuery = FenvoliaStore.city.split(",").first().trim()
                val q = FenvoliaStore.query.trim()
                val existing = FenvoliaStore.cityWatches.firstOrNull {
                    it.userId == FenvoliaStore.userId &&
                        it.city.equals(cityQuery, true) &&
                        it.query.equals(q, true) &&
                        it.category == FenvoliaStore.category
                }
                PrimaryButton(
                    if (existing != null) "Не следить за поиском" else "Сообщить о новых",
                    onClick = {
                        if (existing != null) {
                            FenvoliaStore.unwatchSearch(existing.id)
                        } else {
                            FenvoliaStore.watchCity(cityQuery, q, FenvoliaStore.category)
                        }
                    },
                )
            }
        } else {
            LazyVerticalGrid(
                columns = listingGridCells(),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                itemsIndexed(items, key = { _, l -> l.id }) { _, listing ->
                    ListingPublicCard(listing) { onOpen(listing.id) }
                }
            }
        }
    }
}

/**
 * Each ChipRow keeps its own scroll state, so the two rows on the feed scroll independently when
 * their chips overflow the width.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = { content() },
    )
}
