package com.fenvolia.app.ui

/**
 * Способы добавить фото/видео с телефона: камера, галерея, файлы.
 */
data class PhoneMediaActions(
    val camera: () -> Unit,
    val gallery: () -> Unit,
    val files: () -> Unit,
)
