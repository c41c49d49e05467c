package com.fenvolia.app.data

/** Одна сторона передачи (выдача или возврат): фото и отмеченные пункты проверки. */
data class HandoverSide(
    val photos: List<String> = emptyList(),
    val checks: List<String> = emptyList(),
) {
    /** Готова ли сторона: есть фото и отмечены все пункты проверки. */
    fun ready(): Boolean = photos.isNotEmpty() && HANDOVER_CHECKS.all { it.first in checks }
}
