/*
 * Fetches a deal briefing off the main thread and writes its parts into caller-owned Compose
 * state.
 */
package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the AI briefing for a deal: summary, next action and blockers.
internal suspend fun loadDealBriefing(
    bookingId: String,
    summary: MutableState<String?>, next: MutableState<String?>,
    blockers: MutableState<List<String>>, error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // With no signed-in user it returns without touching any field, yet finally still clears
        // busy.
        val actor = FenvoliaStore.userId ?: return
        val json = withContext(Dispatchers.IO) { AiClient.deal(actor, bookingId) }
        val result = AiClient.resultOf(json)
        summary.value = AiClient.clean(result, "summary")
        next.value = AiClient.clean(result, "next_action")
        blockers.value = AiClient.stringList(result, "blockers")
    } catch (e: Exception) {
        // On failure error gets the message or a fallback and summary is cleared; next and
        // blockers keep their old values.
        error.value = e.message ?: "Не удалось разобрать сделку"
        summary.value = null
    } finally {
        busy.value = false
    }
}
