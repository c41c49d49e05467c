/*
 * Covers support tickets, the admin KYC queue, blocking a user from their profile and reviewing a
 * finished rental. The UI tests sign in, click through by labels, and wait until
 * FenvoliaStore.pending is zero before reading store state. The review test first drives a booking
 * through its whole lifecycle with act, calling store actions as alternating users. It then
 * returns to the UI to write the review and checks that the review appears on the listing.
 */
package com.fenvolia.app

import androidx.compose.ui.test.performClick
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.HANDOVER_CHECKS
import com.fenvolia.app.data.KycStatus
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Support tickets, the admin panel, a user's profile and the review of a finished rental. */
class SupportTest : AppTest() {
    /**
     * Tracks the last user that act signed in. A loginAs made outside act does not update it.
     */
    private var who: String? = null

    /** One store action as [user] (signing in first when needed), sent and answered by the portal. */
    private fun act(user: String, action: FenvoliaStore.() -> Unit) {
        // Signs in only when the acting user changes, so several steps in a row by the same user
        // share one session.
        if (who != user) { loginAs(user); who = user }
        rule.runOnUiThread { FenvoliaStore.action() }
        waitFor("portal answer") { FenvoliaStore.pending == 0 }
    }

    @Test fun ticketIsOpenedAndAnsweredInSupport() {
        loginAs("ivan")
        click("Профиль"); click("Поддержка")
        // A ticket without text: the portal refuses it and the refusal shows.
        click("Новое обращение")
        type("Тема", "Пустое")
        click("Отправить")
        waitText("Не хватает данных")
        // The refused ticket must also disappear from the store, not just show the refusal
        // message.
        waitFor("refused ticket dropped") { FenvoliaStore.pending == 0 && FenvoliaStore.tickets.isEmpty() }

        click("Новое обращение")
        type("Тема", "Не пришёл код")
        type("Опишите вопрос", "Код подписи не пришёл на телефон")
        click("Отправить")
        waitText("Ваш ответ")
        waitText("Не пришёл код")
        waitFor("ticket stored") { FenvoliaStore.pending == 0 && FenvoliaStore.tickets.singleOrNull()?.text == "Код подписи не пришёл на телефон" }
        type("Ваш ответ", "Уже пришёл, спасибо")
        click("Ответить")
        waitText("Иван: Уже пришёл, спасибо")
        waitFor("reply stored") { FenvoliaStore.pending == 0 && FenvoliaStore.tickets.single().replies.single().text == "Уже пришёл, спасибо" }
        shot("support.png")
    }

    @Test fun adminVerifiesKycRequest() {
        loginAs("admin")
        click("Профиль"); click("Админ-панель")
        waitText("Иван Петров")
        shot("admin.png")
        click("Подтвердить")
        waitFor("ivan verified") { FenvoliaStore.pending == 0 && FenvoliaStore.person("ivan")?.kyc == KycStatus.Verified }
        waitFor("ivan leaves the queue") { !shows("Иван Петров") }
        // Dmitry stays Pending, which shows that the confirm acted only on Ivan's request.
        assertEquals(KycStatus.Pending, FenvoliaStore.person("dmitry")?.kyc)
    }

    @Test fun ownerIsBlockedFromTheirProfile() {
        loginAs("ivan")
        click("Горный велосипед Trek Marlin 7")
        click("Открыть профиль")
        waitText("Алексей Иванов")
        click("Заблокировать")
        waitText("Пользователь заблокирован")
        // The comparison is with the whole list, so exactly one blocked user is expected.
        waitFor("block stored") { FenvoliaStore.pending == 0 && FenvoliaStore.blockedUsers == listOf("alexey") }
        shot("profile.png")
    }

    @Test fun reviewOfCompletedBookingShowsOnListing() {
        val day = { n: Long -> LocalDate.now().plusDays(n).toString() }
        // Every handover check key is ticked, so both the pickup and the return handovers count as
        // complete.
        val checks = HANDOVER_CHECKS.map { it.first }
        var id = ""
        // The steps that follow must keep this order: confirm, both signatures, pickup handover,
        // start, return handover, complete. Each step depends on the status the one before it
        // leaves.
        act("maria") { id = createBooking("trek-marlin-7", day(1), day(3), "")!!.id }
        act("alexey") { confirm(id) }
        act("alexey") { sign(id) }
        act("maria") { sign(id) }
        act("alexey") { patchHandover(id, "pickup", listOf("pickup.jpg"), checks) }
        act("alexey") { startRental(id) }
        act("alexey") { patchHandover(id, "return", listOf("return.jpg"), checks) }
        act("alexey") { complete(id) }
        assertEquals(BookingStatus.Completed, FenvoliaStore.bookings.single { it.id == id }.status)

        loginAs("maria")
        click("Профиль"); click("Мои бронирования")
        click("Горный велосипед Trek Marlin 7")
        click("Оставить отзыв")
        waitText("Как прошла аренда?")
        // Index 3 is the fourth ★ node, which gives the rating of 4 checked below and the ★★★★
        // shown on the listing.
        rule.onAllNodes(androidx.compose.ui.test.hasText("★"))[3].performClick()
        type("Как прошла аренда?", "Велосипед в отличном состоянии")
        shot("review.png")
        click("Отправить отзыв")
        // This text replaces the form, confirming that a second review of the same rental is not
        // offered.
        waitText("Отзыв по этой аренде уже отправлен.")
        waitFor("review stored") { FenvoliaStore.pending == 0 && FenvoliaStore.reviews.singleOrNull()?.rating == 4 }

        click("Главная")
        click("Горный велосипед Trek Marlin 7")
        click("Велосипед в отличном состоянии")
        waitText("Мария Коваль · ★★★★")
    }
}
