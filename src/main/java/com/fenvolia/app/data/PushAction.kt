package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends one action and applies the returned snapshot. Any failure becomes a snack message instead
 * of being thrown.
 */
suspend fun FenvoliaStore.pushAction(url: String, action: JSONObject) {
    try {
        // The request runs on Dispatchers.IO, while the snapshot and Online status are applied on
        // the caller's context, only on success.
        val snap = withContext(Dispatchers.IO) { pushSnap(url, action) }
        // Pushes run side by side, so a reply may come after a newer one; applying it would roll
        // the state back.
        if (snap.revision >= lastRevision) applySnapshot(snap)
        portalStatus = PortalStatus.Online
    } catch (error: Exception) {
        // Server error codes become user-facing messages; unknown HTTP or blank errors keep the current snack
        snack = when (error.message) {
            "unauth" -> "Войдите, чтобы продолжить"
            "forbidden" -> "Нет доступа"
            "invalid" -> "Проверьте поля"
            "limit" -> "Можно загрузить не больше 8 шаблонов."
            "legacy-doc" -> "Нужен файл .docx, не старый .doc"
            "not-docx" -> "Нужен файл .docx"
            "not-completed" -> "Сначала завершите аренду"
            "handover" -> "Сначала добавьте фото выдачи и отметьте чек-лист"
            "return" -> "Сначала добавьте фото возврата и отметьте чек-лист"
            "kyc" -> "Подтвердите личность, чтобы отправить заявку"
            "exists" -> "Уже есть в контуре"
            "dates" -> "Нельзя бронировать уже прошедшие даты"
            "inactive" -> "Объявление недоступно"
            "unavailable" -> "Эти даты уже заняты"
            "overlap" -> "Эти даты уже заняты"
            "mismatch" -> "Неверный код"
            "storage" -> "Сервер не сохранил файл. Обновите страницу и попробуйте ещё раз."
            "missing" -> "Не хватает данных"
            else -> error.message?.takeIf { it.isNotBlank() && !it.startsWith("HTTP") } ?: snack
        }
        // After any failure, re-pull so local state matches the server again.
        pull(true)
    } finally {
        // Runs on success and failure, and the clamp keeps pending from ever dropping below zero.
        pending = (pending - 1).coerceAtLeast(0)
    }
}
