package com.fenvolia.app

import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.PortalStatus
import com.fenvolia.app.data.defaultEnd
import com.fenvolia.app.data.defaultStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Signing in with a password on the demo screen against the portal stand-in. */
class PortalTest : AppTest() {
    private fun passwordLogin(login: String, password: String) {
        click("Гость")
        click("Вход по паролю")
        type("Логин", login)
        type("Пароль", password)
        click("Войти")
    }

    @Test fun passwordLoginBringsTheUsersDealsFromThePortal() {
        // A booking made earlier in another session lives only on the portal.
        loginAs("maria")
        rule.runOnUiThread { FenvoliaStore.createBooking("trek-marlin-7", defaultStart(), defaultEnd(), "") }
        waitFor("booking on the portal") { FenvoliaStore.bookings.isNotEmpty() && FenvoliaStore.pending == 0 }
        rule.runOnUiThread { FenvoliaStore.logout() }
        waitFor("signed out") { FenvoliaStore.bookings.isEmpty() && FenvoliaStore.conversations.isEmpty() }

        passwordLogin("+7 916 555-44-33", "Fenvolia1")
        waitFor("deals pulled") { FenvoliaStore.bookings.size == 1 && FenvoliaStore.conversations.isNotEmpty() }
        assertEquals("maria", FenvoliaStore.userId)
        assertEquals(PortalStatus.Online, FenvoliaStore.portalStatus)
        assertEquals("trek-marlin-7", FenvoliaStore.bookings.single().listingId)
    }

    @Test fun wrongPasswordIsRefused() {
        passwordLogin("+7 903 222-11-00", "nope")
        waitText("Неверный логин или пароль")
        assertNull(FenvoliaStore.userId)
        // The demo screen stays open with its fields.
        waitText("Вход по паролю")
    }
}
