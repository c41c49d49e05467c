/*
 * Runs the business screens of the app from end to end. Each test first builds state through
 * FenvoliaStore, usually a confirmed booking made by confirmedDeal, then opens a cabinet entry
 * under the Профиль tab and checks the texts it renders. confirmedDeal switches accounts in a
 * fixed order: maria sends a request, the queue drains, and alexey sees and confirms it. The order
 * matters because each step reads what the previous account wrote to the portal. Screenshots are
 * written through shot.
 */
package com.fenvolia.app

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.iso
import com.fenvolia.app.data.money
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** CRM, analytics, finance, the landlord's templates and documents, from the running app. */
class BusinessTest : AppTest() {
    /** maria asks for the Makita drill for two nights (2 × 500 ₽); alexey confirms it. */
    private fun confirmedDeal(): String {
        // The renter, maria, must be signed in before createBooking so the request is made in her
        // name.
        loginAs("maria")
        var id = ""
        rule.runOnUiThread {
            // The stay starts three days ahead and ends five days ahead, which is two nights. If
            // createBooking returns null, the !! makes the test fail at this line.
            id = FenvoliaStore.createBooking("makita-18v", iso(LocalDate.now().plusDays(3)), iso(LocalDate.now().plusDays(5)), "")!!.id
        }
        // Once pending reaches 0, the request is on the portal, so the next account can read it.
        waitFor("request sent") { FenvoliaStore.pending == 0 }
        loginAs("alexey")
        // alexey's bookings load with his own session, so the test waits for the request to appear
        // there before confirming it.
        waitFor("request at alexey") { FenvoliaStore.bookings.any { it.id == id } }
        rule.runOnUiThread { FenvoliaStore.confirm(id) }
        // Confirmation counts as done only when the store lists documents for the deal; the CRM,
        // finance and documents checks rely on this.
        waitFor("deal documents") { FenvoliaStore.dealDocumentsFor(id).isNotEmpty() }
        return id
    }

    /**
     * Picks the role switch by its label (Арендодатель for a landlord, Арендатор otherwise) before
     * tapping the hub entry.
     */
    private fun openCabinet(entry: String, landlord: Boolean = true) {
        click("Профиль")
        click(if (landlord) "Арендодатель" else "Арендатор")
        click(entry)
    }

    @Test fun crmShowsDealInItsColumnWithMoneyInProgress() {
        val id = confirmedDeal()
        openCabinet("CRM сделок")
        // The column header with its count shows that the CRM has loaded the confirmed deal.
        waitText("Оформление · 1")
        assertTrue(shows("Ждут вашего действия: 1"))
        assertTrue(shows("Нужно ваше действие"))
        // «В процессе» shows the deal's 1 000 ₽ besides the deal's own row.
        assertEquals(2, nodes(money(1000), substring = false).fetchSemanticsNodes().size)
        shot("crm.png")
        // Tapping the listing title opens the deal, which is proven when its booking id appears on
        // screen.
        click("Дрель аккумуляторная Makita 18V")
        waitText(id)
    }

    @Test fun analyticsCountsPerListing() {
        confirmedDeal()
        loginAs("maria")
        // The view is recorded as maria rather than the owner, and it is then read back in
        // alexey's analytics.
        rule.runOnUiThread { FenvoliaStore.recordListingView("makita-18v") }
        waitFor("view recorded") { FenvoliaStore.pending == 0 }
        loginAs("alexey")
        openCabinet("Аналитика")
        waitText("Просмотры 1 · В избранном 0 · Отзывы 86")
        assertTrue(shows("Сделок: 1 · сумма ${money(1000)}"))
        assertTrue(shows("Помощник аналитики"))
    }

    @Test fun financeConvertsDealsWithLiveRates() {
        confirmedDeal()
        // alexey is still signed in after confirmedDeal, so this 300 ₽ promotion appears among his
        // expenses.
        rule.runOnUiThread { FenvoliaStore.buyPromotion("Поднятие в ленте", 300) }
        openCabinet("Финансы")
        // The portal gives a rate of 90 RUB to 1 USD. The ≈ line below divides the 1 000 ₽ deal by
        // it: 1000 / 90.0 ≈ 11.11 USD, formatted by money.
        waitText("1 USD = ${money(90.0, "RUB")}")
        assertTrue(shows("Источник: stand-in"))
        assertTrue(shows("в процессе ${money(1000)}"))
        assertTrue(shows("+${money(1000)}"))
        assertTrue(shows("≈ ${money(1000 / 90.0, "USD")}"))
        assertTrue(shows(money(300))) // spent on the paid service
        shot("finance.png")
    }

    @Test fun landlordUploadsPickedDocxTemplateThenDeletesIt() {
        loginAs("alexey")
        openCabinet("Кабинет арендодателя")
        // Robolectric records the picker intent instead of showing a picker, so the test reads
        // that intent and answers it itself.
        click("Загрузить .docx")
        val activity = rule.activity
        val picked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        // Builds a minimal .docx in memory: a zip that holds only word/document.xml, whose text
        // has one {{renter}} placeholder.
        val docx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Договор с {{renter}}</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }.toByteArray()
        // FileProvider.getUriForFile throws for paths outside the roots of that authority, so the
        // file is placed in the cache directory.
        val file = File(activity.cacheDir, "lease.docx").apply { writeBytes(docx) }
        val uri = FileProvider.getUriForFile(activity, "com.fenvolia.app.files", file)
        // The provider answers name and type; its bytes are served as Robolectric serves a provider's stream
        // (a real file descriptor needs java.io opened to Robolectric on this JDK).
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(docx))
        // Answers the recorded intent with RESULT_OK and the content URI, the way the platform
        // delivers a picked document.
        rule.runOnUiThread { shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // "Поля: renter" is the placeholder the app found in the uploaded document.
        waitText("Поля: renter")
        // single() also fails if the upload left anything other than exactly one template.
        assertEquals("lease.docx", FenvoliaStore.landlordTemplates.single().filename)
        shot("landlord.png")
        click("Удалить")
        // The test waits for the row to vanish and for the queue to drain, so the delete has
        // reached the portal before the session is reset.
        waitFor("template gone") { !shows("Поля: renter") && FenvoliaStore.pending == 0 }
        // A new session forgets the ids hidden on this device: the template stays gone only if the portal dropped it.
        rule.runOnUiThread { FenvoliaStore.logout() }
        waitFor("logged out") { FenvoliaStore.userId == null }
        // Signing in again loads the templates anew, so an empty list shows the delete took effect
        // beyond this device.
        loginAs("alexey")
        assertTrue(FenvoliaStore.landlordTemplates.isEmpty())
    }

    @Test fun documentsListDealPapersAndOpenThem() {
        val id = confirmedDeal()
        loginAs("maria")
        openCabinet("Документы", landlord = false)
        // Both lines carry the id that confirmedDeal returned, which ties the papers to this deal.
        waitText("Договор аренды № $id")
        waitText("Дрель аккумуляторная Makita 18V · $id")
        click("Акт приёма-передачи")
        waitText("Акт приёма-передачи к договору № $id")
        shot("documents.png")
    }
}
