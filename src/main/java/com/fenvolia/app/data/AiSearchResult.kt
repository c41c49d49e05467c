package com.fenvolia.app.data

/** Ответ ИИ-поиска: id найденных юнитов по порядку и пояснение, если оно есть. */
data class AiSearchResult(val ids: List<String>, val note: String?)
