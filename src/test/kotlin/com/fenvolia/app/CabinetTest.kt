/*
 * Exercises the cabinet hub's screens (settings, security, notices, favourites, referrals, paid
 * services) and the account switcher in the chrome. Navigation uses three helpers: tab taps a bar
 * label by exact text, open goes from the Профиль tab to a hub entry, and back sends the system
 * back through the activity's dispatcher. Tests often set up state directly on FenvoliaStore on
 * the UI thread, then act through the UI. They then wait until pending is 0 and the store or the
 * screen shows the portal's answer.
 */
package com.fenvolia.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenvolia.app.data.FenvoliaStore
import org.junit.Assert.assertEquals
import org.junit.Test

/** The cabinet hub's screens and the chrome's account switcher, against the portal stand-in. */
class CabinetTest : AppTest() {
    /** A tab of the bar, by its exact label. */
    private fun tab(label: String) {
        waitText(label)
        // An exact match skips longer texts that merely contain the label; the first exact match
        // is tapped.
        nodes(label, substring = false).onFirst().performClick()
        rule.waitForIdle()
    }

    /** The system back, as the device's back gesture gives it. */
    private fun back() {
        // Calling the dispatcher on the UI thread runs the app's registered back callbacks, just
        // as a back gesture would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Профиль → an entry of the cabinet hub. */
    private fun open(entry: String) {
        tab("Профиль")
        click(entry)
    }

    @Test fun accountSwitcherSignsInDemoAccountAndBackToGuest() {
        // While signed out, the switcher's label reads Гость. After sign-in it shows the short
        // name Мария, which is tapped below to switch back.
        click("Гость")
        click("Мария Коваль")
        // This is the same condition loginAs waits for: the id has changed and a revision has
        // arrived.
        waitFor("maria signed in") { FenvoliaStore.userId == "maria" && FenvoliaStore.lastRevision > 0 }
        click("Мария")
        click("Гость")
        waitFor("guest") { FenvoliaStore.userId == null }
        tab("Профиль")
        waitText("Вы вошли как гость")
    }

    @Test fun settingsSaveProfileChannelAndLanguage() {
        loginAs("ivan")
        open("Настройки")
        // The name field is found by its current text, so this relies on ivan's stored name being
        // Иван Петров.
        rule.onNodeWithText("Иван Петров").performTextReplacement("Иван Смирнов")
        click("Сохранить профиль")
        click("Почта: сделки")
        click("EN")
        // The name, the email flag and the language are all checked after the queue drains; the
        // first two come back on currentUser.
        waitFor("saved on the portal") {
            FenvoliaStore.pending == 0 && FenvoliaStore.currentUser?.name == "Иван Смирнов" &&
                FenvoliaStore.currentUser?.notificationPrefs?.emailDeal == true
        }
        rule.onNodeWithText("Почта: сделки").assertIsOn()
        // Tapping EN stores the locale code "en".
        assertEquals("en", FenvoliaStore.locale)
        shot("settings.png")
        back()
        // After going back, the hub must show the new name next to its bookings entry.
        waitFor("hub shows the new name") { shows("Мои бронирования") && shows("Иван Смирнов") }
    }

    @Test fun settingsUnwatchCityThenResetLeavesGuestPrompt() {
        loginAs("ivan")
        // The watch is added straight through the store so that the settings screen has a city to
        // list.
        rule.runOnUiThread { FenvoliaStore.watchCity("Казань") }
        open("Настройки")
        waitText("Казань")
        click("Не следить")
        // The removal must hold on screen, in the queue and in the store's list, not just locally.
        waitFor("watch gone") { !shows("Казань") && FenvoliaStore.pending == 0 && FenvoliaStore.cityWatches.isEmpty() }
        // Resetting the session clears userId, the hub falls back to the guest prompt, and its
        // Войти opens password login.
        click("Сбросить сессию")
        waitText("Вы вошли как гость")
        assertEquals(null, FenvoliaStore.userId)
        click("Войти")
        waitText("Вход по паролю")
    }

    @Test fun securityRefusesShortKycNoteSendsRequestAndListsBlocks() {
        loginAs("ivan")
        rule.runOnUiThread { FenvoliaStore.blockUser("olga") }
        open("Безопасность")
        // The field is found by its placeholder. The same interaction is reused later, and the
        // second input is appended to the first.
        val note = rule.onNodeWithText("Какие документы готовы показать")
        note.performTextInput("паспорт")
        click("Отправить на проверку")
        // "паспорт" has 7 characters, under the 20-character minimum in the error text, so the
        // first submit is refused.
        waitText("Опишите проверку не короче 20 символов")
        // Appending gives "паспорт и водительское удостоверение", 36 characters, which is over the
        // minimum.
        note.performTextInput(" и водительское удостоверение")
        click("Отправить на проверку")
        // After the note is sent, the field empties, so "паспорт" no longer shows.
        waitFor("note sent") { !shows("паспорт") && FenvoliaStore.pending == 0 }
        shot("security.png")
        // olga was blocked above, so she appears on the security screen. Tapping her leaves it,
        // which shows when the Проверка личности heading is gone.
        click("Ольга Кузнецова")
        waitFor("profile opened") { !shows("Проверка личности") }
    }

    @Test fun noticesShowUnreadAndMarkRead() {
        loginAs("admin")
        rule.runOnUiThread { FenvoliaStore.createTicket("Не приходит код", "other", "Код подписи не приходит") }
        // The test waits until a ticket created as admin yields an unread notice for admin.
        waitFor("notice") { FenvoliaStore.unreadNotices() > 0 }
        open("Уведомления")
        waitText("Новое обращение")
        waitText("Не прочитано")
        shot("notices.png")
        click("Отметить все прочитанными")
        // Marking all read must clear the label and bring unreadNotices to 0 after the portal
        // answers, while the notice itself stays listed.
        waitFor("read") { !shows("Не прочитано") && FenvoliaStore.pending == 0 && FenvoliaStore.unreadNotices() == 0 }
        waitText("Новое обращение")
    }

    @Test fun favoritesEmptyThenListsLikedListing() {
        loginAs("ivan")
        open("Избранное")
        waitText("В избранном пусто")
        back()
        tab("Главная")
        click("Горный велосипед Trek Marlin 7")
        // The hollow heart ♡ means not liked. After liking, the filled ♥ must show again when the
        // listing is reopened from favourites.
        click("♡")
        waitFor("liked") { FenvoliaStore.isFavorite("trek-marlin-7") }
        open("Избранное")
        click("Горный велосипед Trek Marlin 7")
        waitText("♥")
    }

    @Test fun referralCountsInvitedUsersAndTheirPurchases() {
        loginAs("olga")
        open("Пригласить друзей")
        waitText("OLGA")
        // olga starts with two invitees and no purchases. The count later rises to 1 after maria
        // buys, so maria must be one of olga's invitees.
        waitText("Приглашено: 2")
        waitText("С покупками: 0")
        back()
        loginAs("maria")
        open("Платные услуги")
        // The match is by substring because the button's label goes on after "Поднять ·".
        click("Поднять ·")
        waitFor("lift recorded") { FenvoliaStore.pending == 0 && FenvoliaStore.myPurchases().isNotEmpty() }
        back()
        loginAs("olga")
        open("Пригласить друзей")
        waitText("С покупками: 1")
        // The bonus is 10% of the invitees' purchases: 49,00 is 10% of 490, the sum of maria's
        // purchases after this lift.
        waitText("Расчётный бонус (10% их покупок): 49,00")
    }

    @Test fun servicesBuyPromotionRecordsWithoutPayment() {
        loginAs("alexey")
        open("Платные услуги")
        click("Поднять ·")
        waitText("запись без оплаты")
        waitFor("recorded by the portal") {
            // The lift is recorded on the portal as a purchase of type "boost" for alexey.
            FenvoliaStore.pending == 0 && FenvoliaStore.myPurchases().any { it.userId == "alexey" && it.type == "boost" }
        }
        shot("services.png")
    }
}
