/*
 * Lays out one booking as a horizontal card. A cropped cover image sits on the left, and a column
 * on the right stacks the title with a status pill, the date range, the formatted total and a deal
 * path for the booking's status.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.Navy

/** Booking row: cover thumbnail, title with status, dates, total and deal path. */
@Composable
internal fun BookingCardContent(listing: Listing, booking: Booking) {
    return Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The thumbnail has a fixed 88 by 72 dp box, and Crop fills the box and trims any
        // overflow. The clip then rounds the corners of that sized box.
        AsyncImage(
            listingCover(listing),
            listing.title,
            Modifier.width(88.dp).height(72.dp).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all the width left after the image and the 10 dp spacer, so
        // long titles wrap instead of widening the card.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                // The title takes the leftover row width, so the status pill keeps its natural
                // size at the right edge.
                Text(
                    listing.title,
                    modifier = Modifier.weight(1f),
                    color = Navy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                StatusPill(booking.status)
            }
            Text(
                "${booking.startDate} \u2014 ${booking.endDate}",
                color = Color.Gray, fontSize = 12.sp
            )
            Text(money(booking.total), color = Navy, fontWeight = FontWeight.Bold)
            DealPath(booking.status, true)
        }
    }
}
