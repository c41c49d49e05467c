/*
 * Drives a booking through its deal stages on the booking screen: request, owner confirmation,
 * signing by code, date proposals, handover with photos and checklist, and the document pack. Each
 * test starts with request(), where admin verifies ivan and ivan asks for the drill. Tests then
 * switch accounts with loginAs and either tap through the UI or call FenvoliaStore directly on the
 * UI thread. settled waits for the queue to drain and the booking to reach the expected status.
 */
package com.fenvolia.app

import android.Manifest
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.HANDOVER_CHECKS
import com.fenvolia.app.data.KycStatus
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Waits out the snackbar (it may cover the node), as a user reads it, then clicks the first node showing [text]. */
internal fun AppTest.tap(text: String, exact: Boolean = true) {
    rule.mainClock.advanceTimeBy(5_000)
    waitFor("'$text'") { nodes(text, !exact).fetchSemanticsNodes().isNotEmpty() }
    // exact = true becomes substring = false, and the first matching node is tapped.
    nodes(text, !exact)[0].apply { runCatching { performScrollTo() } }.performClick()
    rule.waitForIdle()
}

/** The deal jobs of booking/{id}, each from the running app against the stand-in. */
class DealTest : AppTest() {
    /**
     * The ISO date n days from today, the same form the date fields and booking dates use.
     */
    private fun day(n: Long) = LocalDate.now().plusDays(n).toString()
    private fun booking(id: String) = FenvoliaStore.bookings.firstOrNull { it.id == id }
    private fun settled(id: String, status: BookingStatus) =
        waitFor("$id $status") { FenvoliaStore.pending == 0 && booking(id)?.status == status }
    private fun ui(block: () -> Unit) = rule.runOnUiThread(block)

    /** The admin verifies ivan, who then asks for the drill as the book screen does. */
    private fun request(): String {
        loginAs("admin")
        // ivan is verified first because a booking without identity checks is refused.
        ui { FenvoliaStore.setKyc("ivan", KycStatus.Verified) }
        waitFor("ivan verified") { FenvoliaStore.pending == 0 }
        loginAs("ivan")
        var id = ""
        // If createBooking returns null, the !! makes the test fail right away.
        ui { id = FenvoliaStore.createBooking("makita-18v", day(2), day(4), "На выходные")!!.id }
        settled(id, BookingStatus.Requested)
        return id
    }

    /** From the cabinet's bookings to the drill's booking. */
    private fun openBooking() {
        click("Профиль")
        tap("Мои бронирования")
        tap("Дрель аккумуляторная Makita 18V")
        waitText("Бронирование #")
    }

    /** A party asks for a code, reads it in its notices and enters it. */
    private fun signWithCode(user: String) {
        // The code is read from the last six characters of the first Код подписи notice, matching
        // the 6-digit field.
        tap("Пуш на подпись")
        waitFor("code for $user") { FenvoliaStore.notices.any { it.userId == user && it.title == "Код подписи" } }
        type("6 цифр из уведомления / email", FenvoliaStore.notices.first { it.title == "Код подписи" }.text.takeLast(6))
        tap("Подтвердить код")
    }

    @Test fun ownerConfirmsRequestThenBothSignWithCode() {
        val id = request()
        loginAs("alexey")
        click("Профиль")
        tap("Мои бронирования")
        // The bookings list marks the new request as the owner's next action.
        waitText("CRM: Заявка · нужно ваше действие")
        shot("bookings.png")
        // Matched by substring, because the button's label continues after "💬 Чат сделки".
        tap("💬 Чат сделки", exact = false)
        waitText("Заявка $id")
        tap("Назад")
        tap("Дрель аккумуляторная Makita 18V")
        tap("Подтвердить")
        // The owner's confirmation moves the booking to Documents, which shows the rental
        // contract.
        settled(id, BookingStatus.Documents)
        waitText("Договор аренды")
        signWithCode("alexey")
        // The owner's signature must be on the portal before ivan signs; once both have signed,
        // the status becomes Signed.
        waitFor("owner signed") { FenvoliaStore.pending == 0 && booking(id)!!.signedByOwner }
        loginAs("ivan")
        signWithCode("ivan")
        settled(id, BookingStatus.Signed)
        waitText("Выдача и возврат")
    }

    @Test fun briefingShowsNextAction() {
        request()
        loginAs("alexey")
        openBooking()
        tap("Что дальше по сделке")
        waitText("Дальше: Подтвердите или отклоните заявку")
    }

    @Test fun ownerProposesDatesRenterAccepts() {
        val id = request()
        loginAs("alexey")
        openBooking()
        type("Предложить дату с", day(5))
        type("Предложить дату по", day(7))
        tap("Предложить другие даты")
        waitFor("proposal") { FenvoliaStore.pending == 0 && booking(id)?.proposedStartDate == day(5) }
        loginAs("ivan")
        tap("Принять новые даты")
        // Accepting moves the proposal into the booking's dates and clears proposedStartDate to
        // "".
        waitFor("new dates") { FenvoliaStore.pending == 0 && booking(id)?.startDate == day(5) && booking(id)?.proposedStartDate == "" }
        // The range is shown as start and end joined by " — ", here day(5) and day(7).
        waitText("${day(5)} — ${day(7)}")
    }

    @Test fun handoverPhotosAndChecklistStartAndEndRental() {
        val id = request()
        loginAs("alexey")
        // Confirmation and both signatures go straight through the store, since this test is about
        // the handover.
        ui { FenvoliaStore.confirm(id) }
        settled(id, BookingStatus.Documents)
        ui { FenvoliaStore.sign(id) }
        waitFor("owner signed") { FenvoliaStore.pending == 0 && booking(id)!!.signedByOwner }
        loginAs("ivan")
        ui { FenvoliaStore.sign(id) }
        settled(id, BookingStatus.Signed)
        loginAs("alexey")
        // Camera permission is granted in advance so the camera button starts a capture without a
        // permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openBooking()
        // Returns the pickup or the return side of the deal's handover record.
        fun side(returning: Boolean) = FenvoliaStore.dealFor(id)?.handover?.let { if (returning) it.returning else it.pickup }
        fun handover(index: Int, returning: Boolean) {
            rule.mainClock.advanceTimeBy(5_000)
            // There are two camera buttons: index 0 for pickup, index 1 for return.
            nodes("📷 Камера")[index].performScrollTo().performClick()
            // cameraShot fills the empty capture file and returns OK, as the camera app would.
            cameraShot()
            waitFor("photo") { FenvoliaStore.pending == 0 && side(returning)?.photos?.isNotEmpty() == true }
            // The toggles are read in order: pickup checks first, then return checks. With 4
            // checks per side, index 1 covers toggles 4 to 7, and after toggle 5 the return side
            // holds 5 % 4 + 1 = 2 checks.
            val boxes = rule.onAllNodes(isToggleable())
            (HANDOVER_CHECKS.size * index until HANDOVER_CHECKS.size * (index + 1)).forEach { i ->
                rule.mainClock.advanceTimeBy(5_000)
                boxes[i].performScrollTo().performClick()
                waitFor("check $i") { FenvoliaStore.pending == 0 && side(returning)!!.checks.size == i % HANDOVER_CHECKS.size + 1 }
            }
        }
        handover(0, false)
        // Starting after the pickup handover moves the booking to Active; ending after the return
        // moves it to Completed.
        tap("Начать аренду")
        settled(id, BookingStatus.Active)
        handover(1, true)
        tap("Завершить аренду")
        settled(id, BookingStatus.Completed)
        shot("deal-completed.png")
        tap("Оценить арендатора")
        // Rating the renter opens the review form.
        waitText("Как прошла аренда?")
    }

    @Test fun smartDealReachesItsPack() {
        val id = request()
        loginAs("alexey")
        ui { FenvoliaStore.confirm(id) }
        settled(id, BookingStatus.Documents)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openBooking()
        // This flow waits for a document photo, which comes in through the camera as one page.
        tap("Оформить передачу имущества")
        waitText("Ожидается документ")
        tap("📷 Камера")
        cameraShot()
        waitFor("passport page") { FenvoliaStore.pending == 0 && FenvoliaStore.dealFor(id)?.smartDeal?.pages?.isNotEmpty() == true }
        tap("Проверить документ")
        // Checking the page must pass before the documents can be built.
        waitText("Сверка пройдена")
        tap("Сформировать документы")
        waitText("Документы подготовлены")
        // The built pack must include the rental contract.
        assertTrue(FenvoliaStore.dealDocumentsFor(id).any { it.title == "Договор аренды" })
    }
}
