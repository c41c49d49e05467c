/*
 * Checks a chat thread from end to end. ivan opens a conversation with alexey about the drill and
 * sends a text, a gallery photo and a file. alexey then sees three unread messages, and opening
 * the thread clears them. sent(n) confirms each send by waiting for the queue to drain and thread
 * c-makita-18v-ivan to hold n messages. Attachments come back through picked, which answers the
 * started picker with a FileProvider URI into the cache.
 */
package com.fenvolia.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvolia.app.data.FenvoliaStore
import java.io.File
import org.junit.Test

/** messages and chat/{id}: ivan writes to the drill's owner; alexey reads. */
class ChatTest : AppTest() {
    private fun thread() = FenvoliaStore.thread("c-makita-18v-ivan")
    private fun sent(n: Int) = waitFor("$n sent") { FenvoliaStore.pending == 0 && thread().size == n }

    @Test fun textPhotoAndFileReachTheThreadAndUnreadClears() {
        loginAs("ivan")
        // The conversation is created through the store so that the chats list has a thread to
        // open.
        rule.runOnUiThread { FenvoliaStore.openConversation("alexey", "makita-18v") }
        click("Чаты")
        waitText("Помощник чатов")
        tap("Дрель аккумуляторная Makita 18V")
        waitText("Алексей Иванов")
        rule.onNodeWithText("Сообщение").performTextInput("Добрый день! Свободна на выходные?")
        // Advancing the compose clock by 5 s lets a snackbar expire before the send button is
        // tapped.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithContentDescription("Отправить").performClick()
        sent(1)
        tap("🖼 Галерея")
        picked(File(rule.activity.cacheDir, "drill.jpg").apply { writeBytes(jpeg()) })
        sent(2)
        tap("📎 Файл")
        picked(File(rule.activity.cacheDir, "notes.txt").apply { writeText("Список вопросов") })
        sent(3)
        waitText("Добрый день! Свободна на выходные?")
        waitText("notes.txt")
        // The second and third messages, the photo and the file, must both carry an uploaded URL
        // in photoUrl.
        check(thread()[1].photoUrl.isNotBlank() && thread()[2].photoUrl.isNotBlank())
        shot("chat.png")
        tap("Назад")

        loginAs("alexey")
        // Besides the store count, a node whose whole text is "3" must be on screen.
        waitFor("unread") { FenvoliaStore.unreadTotal() == 3 && nodes("3", substring = false).fetchSemanticsNodes().isNotEmpty() }
        shot("messages.png")
        tap("Дрель аккумуляторная Makita 18V")
        waitText("notes.txt")
        // Opening the thread as alexey marks it read, so unreadTotal falls to 0 once the queue
        // drains.
        waitFor("read") { FenvoliaStore.pending == 0 && FenvoliaStore.unreadTotal() == 0 }
    }
}
