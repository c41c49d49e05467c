package com.fenvolia.app

import org.junit.Assert.assertTrue
import org.junit.Test

/** The app starts on the feed, under the portal chrome, with the five tabs. */
class StartTest : AppTest() {
    @Test fun startsOnFeedWithTabs() {
        listOf("Главная", "Поиск", "Сдать", "Чаты", "Профиль").forEach { waitText(it) }
        waitText("Горный велосипед Trek Marlin 7")
        assertTrue(shot("feed.png").length() > 0)
    }
}
