package com.fenvolia.app

import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.PortalStatus
import com.fenvolia.portal.PortalStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app starts from the manifest, offline, and is pointed at the
 * portal stand-in the way a user does it, on the demo screen. What shows is written as PNGs.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    override fun connect() {}

    @Test fun start() {
        val url = portalUrl
        PortalStandIn.reset()
        waitText("Главная")
        report("start.png")
        click("Гость")
        click("Вход по паролю")
        click("Другой адрес портала")
        type("Адрес портала", url)
        click("Сохранить адрес")
        waitFor("portal online") { FenvoliaStore.portalStatus == PortalStatus.Online }
        type("Логин", "+7 903 222-11-00")
        type("Пароль", "Fenvolia1")
        click("Войти")
        waitFor("signed in") { FenvoliaStore.userId == "ivan" }
        waitText("Главная")
        report("portal.png")
    }

    private fun report(name: String) {
        val file = shot(name)
        println("== $name (${FenvoliaStore.portalStatus}, ${FenvoliaStore.portalUrl}) -> $file")
        screenTexts().forEach { println("  $it") }
    }
}
