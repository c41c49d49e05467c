package com.fenvolia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.HANDOVER_CHECKS
import com.fenvolia.app.data.HandoverSide
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.ui.theme.navy
import com.fenvolia.app.ui.theme.teal

// Handover section for one side of a booking: title row with the ready status,
// the photo strip, the checklist and the photo buttons.
@Composable
private fun HandoverSideBlock(title: String, side: String, bookingId: String, data: HandoverSide, canEdit: Boolean) {
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on scope, booking and side so a recomposed block for another booking or side gets a
    // new callback, and captured photos never go to a stale target.
    val onCaptured = remember(scope, bookingId, side) {
        { jpeg: ByteArray -> onPhotoCaptured(scope, sending, bookingId, side, jpeg) }
    }
    val media = rememberPhoneMedia(true, onCaptured)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = navy,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (data.ready()) "готово" else "нужны фото и чек-лист",
                color = if (data.ready()) teal else Color(0xFFC2410C),
                fontSize = 11.sp,
            )
        }

        // Skipped when there are no photos, so no empty row adds spacing to the column.
        if (data.photos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The strip shows at most four photos; any others are not shown here.
                data.photos.take(4).forEach { url ->
                    AsyncImage(
                        model = mediaUrl(url),
                        contentDescription = null,
                        modifier = Modifier.width(72.dp).height(56.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        HANDOVER_CHECKS.forEach { (id, label) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = canEdit) { FenvoliaStore.toggleHandoverCheck(bookingId, side, id) },
            ) {
                Checkbox(
                    checked = id in data.checks,
                    onCheckedChange = { _ -> if (canEdit) FenvoliaStore.toggleHandoverCheck(bookingId, side, id) },
                    enabled = canEdit,
                )
                Text(label, modifier = Modifier.weight(1f), color = navy, fontSize = 13.sp)
            }
        }

        if (canEdit) {
            // The photo buttons are disabled while sending is true, which blocks new captures
            // during that time.
            PhoneMediaButtons(media, !sending.value, false)
        }
    }
}
