package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.HandoverSide
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.navy
import kotlinx.coroutines.launch

@Composable
private fun SmartDealCard(booking: Booking) {
    val scope = rememberCoroutineScope()
    // Keyed on the booking id, so the flag starts over when the card is reused for another
    // booking.
    var busy by remember(booking.id) { mutableStateOf(false) }
    // Captured JPEG is handed to the store in the background while the card is marked busy.
    val media = remember(booking.id) {
        { jpeg: ByteArray ->
            busy = true
            // This scope belongs to the composition, so leaving the screen cancels an unfinished
            // hand-off.
            scope.launch {
                try {
                    FenvoliaStore.smartDealMediaCaptured(booking, jpeg)
                } finally {
                    // Runs even when the store call throws, so the card never stays marked busy
                    // after a failed capture.
                    busy = false
                }
            }
            // Makes the lambda return Unit rather than the Job that launch returns.
            Unit
        }
    }
    CameraCaptureButton("Сфотографировать паспорт для контракта", media)
}

// Maps a smart deal stage code to its label; unknown codes are shown as is.
private fun smartDealStageRu(stage: String): String = when (stage) {
    "idle" -> "Оформление не начато"
    "retake_required" -> "Нужно повторное фото"
    "mismatch" -> "Обнаружено несовпадение"
    "documents_ready" -> "Документы подготовлены"
    "awaiting_document" -> "Ожидается документ"
    "paper_signing" -> "Выбрано бумажное подписание"
    "complete" -> "Оформление завершено"
    "signed_both" -> "Подписано обеими сторонами"
    "document_uploaded" -> "Документ загружен"
    "error" -> "Ошибка оформления"
    "match_ok" -> "Сверка пройдена"
    "needs_clarification" -> "Нужно уточнение данных"
    "awaiting_tenant_signature" -> "Ожидается подпись арендатора"
    "awaiting_landlord_signature" -> "Ожидается подпись арендодателя"
    else -> stage
}

@Composable
private fun HandoverCard(booking: Booking) {
    val deal = FenvoliaStore.dealFor(booking.id)
    // Active allows both pickup and return. Signed allows pickup only.
    val canPickup = booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active
    // Unreturned allows return only, so an overdue rental can still be closed.
    val canReturn = booking.status == BookingStatus.Active || booking.status == BookingStatus.Unreturned
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Выдача и возврат", color = navy, fontWeight = FontWeight.SemiBold)
            Text(
                "Фото до и после остаются в сделке. Без чек-листа портал не даст начать или завершить аренду.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            // With no deal or no pickup record, an empty side is shown instead.
            HandoverSideBlock("Выдача", "pickup", booking.id, deal?.handover?.pickup ?: HandoverSide(), canPickup)
            // The return block stays visible after the rental while return photos exist.
            if (canReturn || deal?.handover?.returning?.photos?.isNotEmpty() == true) {
                HandoverSideBlock("Возврат", "return", booking.id, deal?.handover?.returning ?: HandoverSide(), canReturn)
            }
        }
    }
}
