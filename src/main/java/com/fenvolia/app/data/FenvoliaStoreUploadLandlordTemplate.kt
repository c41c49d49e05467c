/*
 * Uploads a landlord template on the IO dispatcher, then records the returned row, shows a
 * snackbar with the stored filename (or the local one if that is blank) and forces a store
 * refresh. Any exception is caught, and its message code is mapped to a fixed user-facing text
 * shown as a snackbar.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads a .docx landlord template, remembers the returned row and refreshes the store. */
internal suspend fun uploadLandlordTemplateBody(bytes: ByteArray, filename: String, mime: String) {
    try {
        val row =
            withContext(Dispatchers.IO) {
                // A blank mime falls back to the standard .docx content type.
                val ct = mime.ifBlank { "application/vnd.openxmlformats-officedocument.wordprocessingml.document" }
                uploadLandlordTemplateRow(
                    bytes = bytes,
                    filename = filename,
                    mime = ct,
                )
            }
        // Only reached when the upload returned a row, so a failure skips remembering the row, the
        // success snackbar and the refresh.
        FenvoliaStore.rememberLandlordTemplate(row)
        FenvoliaStore.setSnack("Загружен: ${row.filename.ifBlank { filename }}")
        FenvoliaStore.pull(true)
    } catch (e: Exception) {
        // A null or unknown message code gets the generic failure text.
        val msg =
            when (e.message) {
                "limit" -> "Можно загрузить не больше 8 шаблонов."
                "empty" -> "В файле нет текста, который можно разобрать"
                "storage" -> "Сервер не сохранил файл. Обновите страницу и попробуйте ещё раз."
                "unauth" -> "Войдите, чтобы продолжить"
                "not-docx" -> "Нужен файл .docx"
                "legacy-doc" -> "Нужен файл .docx, не старый .doc"
                "not-zip" -> "Нужен файл .docx"
                "too-large" -> "Файл слишком большой"
                else -> "Не удалось загрузить .docx"
            }
        FenvoliaStore.setSnack(msg)
    }
}
