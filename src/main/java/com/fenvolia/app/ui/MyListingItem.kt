/*
 * Draws one listing row: a cover image, a text column and an edit button. Tapping the image or the
 * text column calls onOpen with the listing id, and the edit button calls onEdit. A rejected
 * listing also shows a button that sets its status to "moderation" straight through FenvoliaStore
 * instead of through a callback.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.listingStatusLabel
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.Navy

/**
 * Строка объявления на экране MyListingsScreen.
 */
internal class MyListingItem(
    private val listing: Listing,
    private val onOpen: (String) -> Unit,
    private val onEdit: (String) -> Unit
) : @Composable () -> Unit {
    /**
     * The class implements a composable function type, so the caller can invoke an instance as
     * composable content.
     */
    @Composable
    override fun invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before clickable, so the press ripple is cut to the rounded 12.dp
            // corners.
            AsyncImage(
                model = listingCover(listing),
                contentDescription = null,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpen(listing.id) },
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes the width left over, which keeps the edit button at the right edge.
            Column(Modifier.weight(1f).clickable { onOpen(listing.id) }) {
                Text(listing.title, color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("${money(listing.pricePerDay, listing.currency)} · ${listingStatusLabel(listing.status)} · ${listing.views} просм.", color = Color.Gray, fontSize = 12.sp)
                // отклонённое объявление можно снова отправить на модерацию
                if (listing.status == "rejected") {
                    // The new status is written with the same listing id the row shows.
                    TextButton(onClick = { FenvoliaStore.setListingStatus(listing.id, "moderation") }) { Text("На модерацию" ) }
                }
            }
            // This button sits outside the clickable column, so a tap on it calls only onEdit.
            TextButton(onClick = { onEdit(listing.id) }) { Text("Изменить") }
        }
    }
}
