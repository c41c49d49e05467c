package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Портал не поддерживает разбор сделки. */
class ApiVersionUnsupported(message: String) : Exception(message)

/** Разбор сделки по переписке через ИИ портала: итог, следующий шаг и препятствия. */
class NegotiationCoachApi(private val apiBase: String) {
    class Briefing(val summary: String, val nextAction: String, val blockers: List<String>)

    suspend fun dealBriefing(conversationId: String): Briefing = withContext(Dispatchers.IO) {
        val bookingId = FenvoliaStore.conversations.firstOrNull { it.id == conversationId }?.bookingId
            ?: throw ApiVersionUnsupported("Нет сделки для этой переписки")
        if (apiBase != FenvoliaStore.portalUrl) throw ApiVersionUnsupported("Другой портал")
        val result = AiClient.resultOf(AiClient.deal(FenvoliaStore.userId.orEmpty(), bookingId))
        Briefing(AiClient.clean(result, "summary"), AiClient.clean(result, "next_action"), AiClient.stringList(result, "blockers"))
    }
}
