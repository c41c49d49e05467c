/*
 * Renders one deal document as a row, with its title and creation date stacked on the left and a
 * status label pinned to the right.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.DealDocument
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Teal

@Composable
fun DocumentItemContent(document: DealDocument) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all width left after the status text, so the label stays at
        // the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            DocumentTitleText(document)
            // The creation date is shown exactly as stored, with no formatting.
            Text(document.createdAt, color = Color.Gray, fontSize = 12.sp)
        }
        // Only "signed", "sent" and "ready" get Russian labels, and any other status is shown raw.
        // Only "signed" is teal, and every other value, including unknown ones, uses the fixed
        // ARGB color.
        Text(
            text = when (document.status) {
                "signed" -> "Подписан"
                "sent" -> "На подписи"
                "ready" -> "Готов"
                else -> document.status
            },
            color = if (document.status == "signed") Teal else Color(0xFFC2410C),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
