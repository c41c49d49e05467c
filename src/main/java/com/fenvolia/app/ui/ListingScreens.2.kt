package com.fenvolia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.FxTable
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the photo index, the USD toggle, the exchange-rate table and the reply
// text, plus the click handlers that the listing screen passes to its buttons and cards.

private fun setPhoto(photo: MutableIntState, index: Int) {
    photo.intValue = index
}

private fun getPhoto(photo: MutableIntState): Int = photo.intValue

private fun isShowUsd(showUsd: MutableState<Boolean>): Boolean = showUsd.value

private fun setShowUsd(showUsd: MutableState<Boolean>, value: Boolean) {
    showUsd.value = value
}

private fun getFx(fx: MutableState<FxTable?>): FxTable? = fx.value

private fun setFx(fx: MutableState<FxTable?>, table: FxTable?) {
    fx.value = table
}

private fun selectPhoto(index: Int, photo: MutableIntState) {
    setPhoto(photo, index)
}

/**
 * Toggles the USD price: listings already priced in USD only get a snack, an active toggle is
 * switched off, otherwise the exchange rates are loaded and the toggle is switched on.
 */
private fun onUsdToggle(
    listing: Listing,
    fxScope: CoroutineScope,
    showUsd: MutableState<Boolean>,
    fx: MutableState<FxTable?>,
) {
    // The currency check runs first and ignores case, so "usd" also skips the rate fetch.
    if (listing.currency.equals("USD", ignoreCase = true)) {
        FenvoliaStore.setSnack("Цена уже в долларах США")
        return
    }
    // Switching off keeps the loaded table in fx.
    if (isShowUsd(showUsd)) {
        setShowUsd(showUsd, false)
        return
    }
    // Rates are fetched again on every switch-on. The toggle changes only after a non-null result,
    // so a failed fetch leaves it off.
    fxScope.launch {
        val table = FxService.fetchFx()
        if (table != null) {
            // The table is stored before the toggle is switched on, so anything that shows the USD
            // price once the toggle is on already finds rates to use.
            setFx(fx, table)
            setShowUsd(showUsd, true)
        } else {
            FenvoliaStore.setSnack("Курс валют недоступен")
        }
    }
}

private fun onOwnerClick(onOwner: (String) -> Unit, listing: Listing) {
    onOwner(listing.ownerId)
}

private fun onEditClick(onEdit: (String) -> Unit, listing: Listing) {
    onEdit(listing.id)
}

private fun getReplyText(replyText: MutableState<String>): String = replyText.value

private fun setReplyText(replyText: MutableState<String>, s: String) {
    replyText.value = s
}

private fun onListingClick(onListing: (String) -> Unit, other: Listing) {
    onListing(other.id)
}

private fun onAskAiClick(onAskAi: (String) -> Unit, listing: Listing) {
    onAskAi(listing.id)
}
