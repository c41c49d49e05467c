/*
 * A Compose card that lets the user ask an AI helper a question, either typed or picked from
 * preset suggestion chips, and shows the answer, an optional next step or an error. askCopy turns
 * each AskPreset into a title, a hint and a list of suggestions. AskHelper holds the question, a
 * busy flag, the error, the answer and the next action in remembered state. Its local ask function
 * clears that state, runs the network call on the IO dispatcher in a coroutine and writes the
 * results back. A question about the focused deal goes to AiClient.deal; any other question goes
 * to AiClient.assistant.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The when has no else branch, so each preset needs its own entry. Suggestions are sent word for
 * word as questions through ask(title), so a chip matching the deal regex in AskHelper, such as
 * the first Cabinet one, takes the deal-brief path when showDealBrief is on.
 */
private fun askCopy(preset: AskPreset): AskCopy = when (preset) {
    AskPreset.Cabinet -> AskCopy("Помощник кабинета", "По правилам FENVOLIA: заявки, документы, выдача. Не бронирует и не обещает доход.", listOf("Что дальше по сделке?", "Как принять заявку?", "Как подписать документы?", "Как оформить выдачу?"))
    AskPreset.Deal -> AskCopy("Помощник по сделке", "Объясняет шаг по фактам сделки. Это не юридическая консультация и не УКЭП.", listOf("Что дальше по сделке?", "Как подписать документы?", "Как работает Smart Deal?", "Как вернуть залог?"))
    AskPreset.Listings -> AskCopy("Помощник объявлений", "Ставка — ориентир по каталогу. Пустые поля ИИ сам не заполняет.", listOf("Сколько стоит Trek?", "Как создать объявление?", "Как проходит модерация?"))
    AskPreset.Documents -> AskCopy("Помощник документов", "Комплект собирается из шаблонов сделки. Подпись — внутри FENVOLIA.", listOf("Как подписать документы?", "Где скачать договор?", "Как работает Smart Deal?"))
    AskPreset.Calendar -> AskCopy("Помощник календаря", "Занятые дни сделки закрыть нельзя. Это календарь контура, не внешний сервис.", listOf("Как закрыть день в календаре?", "Что дальше по сделке?"))
    AskPreset.Analytics -> AskCopy("Помощник аналитики", "Цифры только из контура. FENVOLIA не обещает доход.", listOf("Как читать эти цифры?", "Сколько стоит Trek?", "Что дальше по сделке?"))
    AskPreset.Messages -> AskCopy("Помощник чатов", "ИИ не пишет арендодателю за вас. Чаты сделок остаются отдельными.", listOf("Как написать арендодателю?", "Как забронировать юнит?"))
    AskPreset.Admin -> AskCopy("Помощник модерации", "AI только подсказывает. Решение по объявлению и KYC принимает человек.", listOf("Как проходит модерация?", "Как подтвердить KYC?"))
    AskPreset.Support -> AskCopy("Помощник поддержки", "Тикет — не чат с арендодателем. ИИ отвечает по правилам сервиса.", listOf("Как открыть обращение?", "Как вернуть залог?", "Как забронировать юнит?"))
    AskPreset.Book -> AskCopy("Помощник заявки", "Заявка уходит владельцу. ИИ не бронирует за вас.", listOf("Как забронировать юнит?", "Как вернуть залог?", "Нужна проверка личности?"))
}

@Composable
fun AskHelper(
    preset: AskPreset,
    listingId: String = "",
    bookingId: String = "",
    showDealBrief: Boolean = false,
    compact: Boolean = false,
) {
    // Keyed on preset, so the copy is rebuilt only when the preset changes, not on every
    // recomposition.
    val copy = remember(preset) { askCopy(preset) }
    var question by remember { mutableStateOf("") }
    var thinking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var answer by remember { mutableStateOf<String?>(null) }
    var nextAction by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // An explicit bookingId wins. If it is blank, the first entry from crmNeedsAction is used,
    // with true passed when role is "landlord". If there is none, the id is empty, which turns off
    // the deal path. This value is not remembered and is recomputed on each recomposition.
    val focusDealId = bookingId.ifBlank {
        FenvoliaStore.crmNeedsAction(FenvoliaStore.role == "landlord").firstOrNull()?.id.orEmpty()
    }

    // The default argument reads the text field, while chips pass their own title. A blank
    // question only sets an error and sends nothing. Earlier answer, next action and error are
    // cleared before the request, so a stale result never shows beside a new question.
    fun ask(raw: String = question) {
        val q = raw.trim()
        if (q.isBlank()) {
            error = "Напишите вопрос."
            return
        }
        thinking = true
        error = null
        answer = null
        nextAction = null
        question = q
        // The scope belongs to this composition, so leaving the screen cancels a request that is
        // still running.
        scope.launch {
            try {
                // Questions about the focused deal get the deal brief instead of the general consultant.
                val wantsDeal = showDealBrief && focusDealId.isNotBlank() &&
                    q.contains(Regex("что дальше|разбор сделк|по этой сделк", RegexOption.IGNORE_CASE))
                if (wantsDeal) {
                    // Returning here still runs the finally block, so thinking is reset even when
                    // no request was made.
                    if (!FenvoliaStore.isLoggedIn) {
                        error = "Войдите, чтобы разобрать сделку."
                        return@launch
                    }
                    // A null userId is sent as an empty string.
                    val json = withContext(Dispatchers.IO) { AiClient.deal(FenvoliaStore.userId.orEmpty(), focusDealId) }
                    // The reply is parsed once, and both the summary and next_action fields are
                    // read from that same result.
                    val parsed = AiClient.resultOf(json)
                    answer = AiClient.clean(parsed, "summary")
                    nextAction = AiClient.clean(parsed, "next_action")
                } else {
                    // Passes the trimmed question and listingId, which may be empty.
                    val json = withContext(Dispatchers.IO) { AiClient.assistant(FenvoliaStore.userId.orEmpty(), q, listingId) }
                    answer = AiClient.clean(AiClient.resultOf(json), "answer")
                }
            } catch (e: Exception) {
                // Shows the exception message if there is one, otherwise a fixed fallback text.
                error = e.message ?: "Не удалось спросить помощника"
            } finally { thinking = false }
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(copy.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Teal)
            // The compact variant drops the hint line.
            if (!compact) Text(copy.hint, fontSize = 12.sp, color = Color.Gray)
            // Chips are disabled while a request runs, so a tap cannot start a second one at the
            // same time.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(copy.suggestions) { title ->
                    GhostButton(title, enabled = !thinking) { ask(title) }
                }
            }
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                placeholder = { Text("Ваш вопрос") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Row {
                // Disabled while thinking or while the field is blank; the label switches to show
                // progress.
                PrimaryButton(
                    if (thinking) "Думаем…" else "Спросить",
                    enabled = !thinking && question.isNotBlank(),
                ) { ask() }
            }
            // Each of these three lines appears only when its value is non-null. ask clears all of
            // them, so a general answer never shows a leftover next action from an earlier deal
            // brief.
            error?.let { Text(it, color = Rose, fontSize = 12.sp) }
            answer?.let {
                Text(it, color = Navy, fontSize = 13.sp)
            }
            nextAction?.let {
                Text("Дальше: $it", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
