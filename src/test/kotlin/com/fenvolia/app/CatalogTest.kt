/*
 * Drives the catalog flows in the running app: demo sign-in, the paged feed, choosing a city by
 * location, keyword and AI search, listing details, and a booking request. When a test needs more
 * listings than the demo data holds, publishApproved sends them to the portal over HTTP, and the
 * test re-enters the feed so it reloads. inGrid brings items below the visible part of the grid
 * into view. It scrolls the first node that can scroll to an index until the text is found, then
 * taps it.
 */
package com.fenvolia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenvolia.app.data.FenvoliaStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The catalog jobs from the running app against the stand-in: demo hub, feed, search, listing, booking. */
class CatalogTest : AppTest() {

    // Password login and a wrong password on this screen: PortalTest.
    @Test fun demoHubSignsInADemoAccountByTapAndGoesBackToGuest() {
        click("Профиль")
        click("Войти")
        waitText("Часть портала ·")
        click("Тестовый вход")
        click("Мария Коваль")
        // Sign-in counts as done only when the id has changed, the main tab shows and the demo
        // login screen is gone.
        waitFor("signed in as maria") { FenvoliaStore.userId == "maria" && shows("Главная") && !shows("Тестовый вход") }
        // Tapping the short name reopens login, where Смотреть как гость goes back to a guest
        // session.
        click("Мария")
        click("Вход по паролю")
        click("Смотреть как гость")
        waitFor("guest") { FenvoliaStore.userId == null && shows("Гость") && shows("Главная") }
    }

    @Test fun feedShowsTheCatalogAndLoadsTheNextPage() {
        waitText("8 предложений · весь каталог")
        // Publishing 41 listings on top of the 8 shown should give 8 + 41 = 49.
        publishApproved(41)
        // Leaving and returning to Главная makes the feed reload its total.
        click("Профиль")
        click("Главная")
        waitText("49 предложений · весь каталог")
        // All 49 are counted but only 48 are loaded, so the first page holds 48 and one is left
        // for the next page.
        assertEquals(48, FenvoliaStore.catalogItems.size)
        inGrid("Показать ещё")
        // After Показать ещё, the 49th item arrives and catalogHasMore turns false.
        waitFor("second page") { FenvoliaStore.catalogItems.size == 49 && !FenvoliaStore.catalogHasMore }
        shot("catalog-more.png")
    }

    @Test fun nearbyAsksForLocationAndPicksTheClosestCity() {
        val lm = rule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix is set as the last known location; the assertion below expects it to resolve
        // to Санкт-Петербург.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.95; longitude = 30.31; time = System.currentTimeMillis()
        })
        click("Рядом")
        // Robolectric records the permission request instead of showing a dialog. The test grants
        // the permissions and passes the result to the activity itself.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(rule.activity.application).grantPermissions(*asked.requestedPermissions)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // hasOrigin must also be true, so the position itself was stored, not only the city name.
        waitFor("nearest city") { FenvoliaStore.city == "Санкт-Петербург" && FenvoliaStore.hasOrigin() }
        waitText("Объявления рядом с вами")
    }

    @Test fun searchFindsByWordAndByAi() {
        click("Поиск")
        // The search screen has a single node that accepts text input, and hasSetTextAction finds
        // it.
        rule.onNode(hasSetTextAction()).performTextInput("дрель")
        waitText("1 объявлений")
        assertTrue(shows("Дрель аккумуляторная Makita 18V") && !shows("Камера Sony A7 III"))
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("палатка для похода")
        // The camping-tent phrase finds nothing by keyword, so the screen offers the AI search.
        waitText("Ничего не нашлось")
        click("Найти с AI")
        waitText("Найдено: 1.")
        assertTrue(shows("Палатка 4-местная Quechua"))
        rule.onNode(hasSetTextAction()).performTextReplacement("дрель")
        // Replacing the query must switch back to keyword results, so the AI's "Найдено: 1." line
        // must disappear.
        waitFor("keyword results for the edited query") { shows("Дрель аккумуляторная Makita 18V") && !shows("Найдено: 1.") }
        click("Дрель аккумуляторная Makita 18V")
        waitText("Ударная дрель-шуруповёрт")
        // Opening the listing records a view, and pending reaching 0 waits for it to reach the
        // portal.
        waitFor("view recorded") { FenvoliaStore.pending == 0 }
    }

    @Test fun listingConvertsThePriceAsksAiAndFavoritesAndTheFeedRemembersTheView() {
        loginAs("ivan")
        inGrid("Камера Sony A7 III")
        click("USD")
        // 13,33 is the price after conversion at the portal's USD rate.
        waitText("13,33")
        click("Оценить цену с AI")
        waitText("Ориентир:")
        click("♡")
        waitFor("favorite saved") {
            // Comparing with the whole list proves only sony-a7iii was added to ivan's favourites.
            FenvoliaStore.pending == 0 && FenvoliaStore.favoritesByUser["ivan"].orEmpty() == listOf("sony-a7iii") && shows("♥")
        }
        click("←")
        // Back on the feed, the grid is scrolled until the Недавно просмотрено rail can be
        // reached; the rail may not be composed at first, so the scroll is retried.
        waitFor("recent rail") { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Недавно просмотрено")) }.isSuccess }
    }

    @Test fun bookingRequestIsRefusedWithoutKycThenCreatedAndOpened() {
        loginAs("ivan")
        inGrid("Дрель аккумуляторная Makita 18V")
        click("Забронировать")
        // ivan has not passed identity checks, so the request is refused and Продолжить is
        // disabled.
        waitText("Подтвердите личность, чтобы отправить заявку")
        rule.onNode(hasText("Продолжить")).assertIsNotEnabled()
        loginAs("olga")
        // Switching to olga while on the same screen must remove the warning, after which
        // Продолжить can be tapped.
        waitFor("olga may book") { !shows("Подтвердите личность") }
        click("Продолжить")
        click("Отправить заявку")
        waitText("Бронирование #")
        // The test takes the first booking as the new one, then checks its renter and listing.
        val booking = FenvoliaStore.bookings.first()
        assertTrue(shows(booking.id) && booking.renterId == "olga" && booking.listingId == "makita-18v")
        waitFor("booking on the portal") { FenvoliaStore.pending == 0 && FenvoliaStore.bookings.any { it.id == booking.id } }
        shot("booking-created.png")
    }

    /** Scrolls the feed's lazy grid to [text] and taps it. */
    private fun inGrid(text: String) {
        // performScrollToNode throws until the text is in the grid. runCatching turns that into
        // false so waitFor tries again.
        waitFor("'$text' in the grid") { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
        click(text)
    }

    /** A landlord publishes [n] listings through the stand-in's API and the admin approves them. */
    private fun publishApproved(n: Int) {
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
            val req = Request.Builder().url(portalUrl + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
            // The body is parsed before the status is checked, so a failed reply's JSON goes into
            // the assertion message; a body that is not JSON throws instead.
            return http.newCall(req).execute().use { JSONObject(it.body!!.string()).also { j -> assertTrue(j.toString(), it.isSuccessful) } }
        }
        // Logs in through /api/auth and returns the session token used as the bearer header.
        fun token(login: String) = post("/api/auth", JSONObject().put("action", "login").put("login", login).put("password", "Fenvolia1")).getString("token")
        fun act(token: String, action: JSONObject) = post("/api/contour", JSONObject().put("action", action), token)
        val owner = token("alexey")
        val admin = token("admin")
        // Each listing gets the id extra-i and is published by alexey, then the admin sets its
        // status to active.
        repeat(n) { i ->
            act(owner, JSONObject().put("type", "publishListing").put("listing", JSONObject().put("id", "extra-$i")
                .put("title", "Лопата $i").put("category", "garden").put("city", "Москва").put("pricePerDay", 100)
                .put("images", JSONArray().put("/api/media/none"))))
            act(admin, JSONObject().put("type", "setListingStatus").put("listingId", "extra-$i").put("status", "active"))
        }
    }
}
