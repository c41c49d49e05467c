/*
 * Drives the owner's screens through the Compose test rule and checks each result twice: on screen
 * and in FenvoliaStore. Each test signs in with loginAs and moves through the UI by its visible
 * labels. It then waits with settled, which reads store state only once FenvoliaStore.pending is
 * zero. The map test finds the WebView by walking the view tree, reads the page through
 * Robolectric's shadow and calls the JavaScript bridge object directly. Screenshots are taken only
 * after the checks before them have passed.
 */
package com.fenvolia.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.iso
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.MapJsBridge
import java.io.File
import java.net.URL
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The owner's screens: create, assistant, edit, my listings, map, calendar. */
class OwnerTest : AppTest() {
    /**
     * The entry is clicked only after the profile tab, so it must be a label that the profile
     * screen shows.
     */
    private fun openCabinet(entry: String) {
        click("Профиль")
        click(entry)
    }

    /**
     * The caller's check alone is not enough: a condition that is already true locally still waits
     * here until the store reports no pending work.
     */
    private fun settled(what: String, check: () -> Boolean) = waitFor(what) { FenvoliaStore.pending == 0 && check() }

    /** The photo picker, as the platform answers it: the picked picture's address in the result. */
    private fun pickPhoto() {
        click("Галерея")
        // The picked file is a JPEG written into the activity's cache directory and handed to
        // picked as the platform's answer.
        picked(File(rule.activity.cacheDir, "picked.jpg").apply { writeBytes(jpeg()) })
    }

    @Test fun publishesListingWithPhotoAndOpensIt() {
        loginAs("alexey")
        click("Сдать")
        type("Название", "Сапборд Aqua Marina")
        click("Спорт и отдых")
        type("Цена за день, ₽", "900")
        type("Город, район", "Санкт-Петербург")
        click("Опубликовать")
        waitText("Добавьте фото") // the store's refusal, as its snack
        pickPhoto()
        waitText("Фото: 1")
        click("Опубликовать")
        waitText("Это ваше объявление")
        // The first publish was refused, so exactly one listing with this title is expected once
        // the store settles.
        settled("published") { FenvoliaStore.listings.any { it.title == "Сапборд Aqua Marina" } }
        val listing = FenvoliaStore.listings.first { it.title == "Сапборд Aqua Marina" }
        assertTrue(shows("Сапборд Aqua Marina") && shows("Санкт-Петербург"))
        // The price is compared through its string form, so the typed "900" must be stored as the
        // Double 900.0. A fresh listing is expected in "moderation" rather than live.
        assertEquals(listOf("moderation", "sport", "900.0"), listOf(listing.status, listing.category, "${listing.pricePerDay}"))
        // Fetching the stored image through mediaUrl proves that the uploaded bytes are actually
        // served, not just recorded as an address.
        assertTrue(URL(mediaUrl(listing.images.single())).readBytes().isNotEmpty())
        shot("owner-created.png")
    }

    @Test fun assistantFillsDraftFromAnalysisAndSuggestsPrice() {
        loginAs("alexey")
        click("Сдать")
        click("Заполнить с AI-ассистентом")
        type("Название", "Велосипед Trek")
        click("Разобрать с AI")
        // The stand-in: a description from the title, the median day price of transport (600, 800, 900).
        waitText("Велосипед Trek в аренду.")
        // 800 is the middle of the three transport prices 600, 800 and 900, so the draft gets the
        // median.
        rule.onNodeWithText("Цена за день, ₽").assertTextContains("800")
        // The field is overwritten with "1" so that the next check shows the suggestion replacing
        // it with 800 again.
        type("Цена за день, ₽", "1")
        click("Подсказать цену")
        waitText("По 3 похожим")
        rule.onNodeWithText("Цена за день, ₽").assertTextContains("800")
        shot("owner-assistant.png")
    }

    @Test fun editsPriceAndShowsIt() {
        loginAs("alexey")
        openCabinet("Мои объявления")
        // The id is read after the screen opens; the test relies on "Изменить" acting on the same
        // listing that myListings().first() returns.
        val id = FenvoliaStore.myListings().first().id
        click("Изменить")
        type("Цена за день, ₽", "1500")
        click("Сохранить")
        settled("price saved") { FenvoliaStore.listing(id)?.pricePerDay == 1500.0 }
        waitText(money(1500.0))
    }

    @Test fun pausesListing() {
        loginAs("alexey")
        openCabinet("Мои объявления")
        // Only an active listing offers "Снять с показа", so the first active one is chosen.
        val id = FenvoliaStore.myListings().first { it.status == "active" }.id
        click("Снять с показа")
        settled("paused") { FenvoliaStore.listing(id)?.status == "paused" }
        waitText("Вернуть в ленту")
        shot("owner-listings.png")
    }

    @Test fun closesDayInCalendar() {
        loginAs("alexey")
        openCabinet("Календарь")
        val id = FenvoliaStore.myListings().first().id
        val day = LocalDate.now().plusDays(3)
        // substring = false stops a day such as 3 from also matching 13 or 23. onFirst takes the
        // earliest exact match, and it is scrolled into view before the click.
        rule.onAllNodesWithText("${day.dayOfMonth}", substring = false, useUnmergedTree = true).onFirst().run { performScrollTo(); performClick() }
        // !! holds because the id came from the owner's own listings a moment earlier.
        settled("day closed") { iso(day) in FenvoliaStore.listing(id)!!.unavailableDates }
        waitText("Закрыто вами: ${iso(day)}")
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree has none.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun mapPageCarriesPinsAndBridgeOpensListing() {
        loginAs("alexey")
        // Both store writes run on the UI thread; the pin coordinates and the origin are what the
        // map page must then embed.
        rule.runOnUiThread {
            FenvoliaStore.updateListing("trek-marlin-7", JSONObject().put("lat", 55.75).put("lng", 37.6))
            FenvoliaStore.setOrigin(55.76, 37.62)
        }
        settled("pin saved") { FenvoliaStore.listing("trek-marlin-7")?.lat == 55.75 }
        click("Карта")
        var page = ""
        waitFor("map page") {
            // Robolectric records the last HTML given to loadDataWithBaseURL. The loop polls until
            // that HTML contains this listing's pin JSON.
            page = webView(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()
            page.contains("\"id\":\"trek-marlin-7\"")
        }
        // The origin set above must appear as the page's literal const me array, with no space
        // after the comma.
        assertTrue(page.contains("\"lat\":55.75") && page.contains("const me = [55.76,37.62]"))
        val web = webView(rule.activity.window.decorView)!!
        // What the page's pin tap runs: window.Fenvolia.openListing(id).
        (shadowOf(web).getJavascriptInterface("Fenvolia") as MapJsBridge).openListing("trek-marlin-7")
        waitText("Горный велосипед Trek Marlin 7")
        waitText("Это ваше объявление")
    }
}
