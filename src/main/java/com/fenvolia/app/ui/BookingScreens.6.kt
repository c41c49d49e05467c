package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal
import kotlinx.coroutines.launch

/**
 * Keeps the briefing state for one card. It is remembered without a key, so it stays the same when
 * bookingId changes.
 */
@Composable private fun DealBriefingCard(bookingId: String) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<String?>(null) }
    val next = remember { mutableStateOf<String?>(null) }
    val blockers = remember { mutableStateOf<List<String>>(emptyList()) }
    // All state is created before the sign-in check, so it survives the card being hidden and
    // shown again.
    val scope = rememberCoroutineScope()
    // The briefing is only shown to signed-in users.
    if (!FenvoliaStore.isLoggedIn()) return
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("AI по сделке", color = Teal, fontWeight = FontWeight.SemiBold)
            Text(
                "Разбор статуса из фактов сделки. Не юридическая консультация.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            // The label has three states: loading, refresh once a summary exists, and a first
            // request otherwise.
            PrimaryButton(
                text = if (busy.value) "Собираем факты…" else summary.value?.let { "Обновить разбор" } ?: "Что дальше по сделке",
                enabled = !busy.value,
                onClick = remember(scope, bookingId) {
                    {
                        // Disabling first blocks double taps before the coroutine starts. The old
                        // summary stays visible during a reload.
                        busy.value = true
                        error.value = null
                        // The load runs in the composition's scope, so leaving the screen cancels
                        // it.
                        scope.launch {
                            dealBriefingLoad(bookingId, summary, next, blockers, error, busy)
                        }
                    }
                },
            )
            error.value?.let { Text(it, color = Rose, fontSize = 13.sp) }
            summary.value?.let { Text(it, color = Navy, fontSize = 13.sp) }
            next.value?.let { Text("Дальше: $it", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            blockers.value.forEach { Text("• $it", color = Color(0xFFC2410C), fontSize = 12.sp) }
        }
    }
}
