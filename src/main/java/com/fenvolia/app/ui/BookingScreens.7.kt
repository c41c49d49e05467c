package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.ui.theme.navy
import kotlinx.coroutines.launch

@Composable
private fun DealBriefingCard(apiBase: String, conversationId: String) {
    // Keyed on conversationId so all briefing state resets when the conversation changes.
    var busy by remember(conversationId) { mutableStateOf(false) }
    var error by remember(conversationId) { mutableStateOf("") }
    var summary by remember(conversationId) { mutableStateOf("") }
    var next by remember(conversationId) { mutableStateOf("") }
    var blockers by remember(conversationId) { mutableStateOf(emptyList<String>()) }
    val scope = rememberCoroutineScope()
    fun refresh() {
        // Returning while busy stops overlapping requests, and a blank id never reaches the API.
        if (busy || conversationId.isBlank()) return
        busy = true
        // The old error is cleared, but the previous summary stays visible until new data arrives.
        error = ""
        scope.launch {
            runCatching { NegotiationCoachApi(apiBase).dealBriefing(conversationId) }
                .onSuccess {
                    summary = it.summary
                    next = it.nextAction
                    blockers = it.blockers
                }
                .onFailure { error = (it as? ApiVersionUnsupported)?.message ?: "Briefing sauvegardé. Réponse IA indisponible." }
            // Cleared after success or failure alike, which re-enables the button.
            busy = false
        }
    }
    // Fetches automatically once per conversation, only when no summary is held yet; refresh()
    // does not check apiBase itself, so it is checked here and on the button.
    LaunchedEffect(conversationId) { if (apiBase.isNotBlank() && summary.isBlank()) refresh() }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Dossier Smart", fontWeight = FontWeight.ExtraBold, color = navy)
            if (summary.isNotBlank()) Text(summary, color = navy)
            if (next.isNotBlank()) {
                Text("Prochaine action", fontWeight = FontWeight.SemiBold, color = navy)
                Text(next, color = Color.DarkGray)
            }
            if (blockers.isNotEmpty()) Text("Points à vérifier", fontWeight = FontWeight.SemiBold, color = Color(0xFF7A5A00))
            blockers.forEach { Text("• $it", color = Color.DarkGray) }
            if (error.isNotBlank()) Text(error, color = Color.DarkGray)
            // Enabled under the same conditions refresh() and the auto-fetch require.
            Button(onClick = { refresh() }, enabled = apiBase.isNotBlank() && conversationId.isNotBlank() && !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (summary.isBlank()) "Résumer ce deal" else "Actualiser")
            }
        }
    }
}

// Label on the left, value on the right, end-aligned and cut after two lines.
@Composable private fun InfoRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // fill = false lets the label take only its own width, leaving the rest to the value.
        Text(k, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.weight(1f, fill = false))
        Text(
            v,
            color = navy,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        )
    }
}
