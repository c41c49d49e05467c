package com.fenvolia.app.ui

import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.Booking
import org.json.JSONObject

// Requests smart-deal recognition for the booking.
internal fun smartDealRequest(booking: Booking): JSONObject {
    // smartDealRefresh calls this on Dispatchers.IO and ignores the returned JSON.
    return AiClient.smartDeal(booking.id)
}
