package com.fenvolia.app.ui

import androidx.compose.runtime.Composable

@Composable
fun CreateListingScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    ScreenTitle("Сдать вещь")
}

@Composable
fun AssistantScreen(publishedListingId: String? = null, onPublished: (String) -> Unit, onClose: () -> Unit) {
    ScreenTitle("Ассистент")
}

@Composable
fun EditListingScreen(listingId: String, onBack: () -> Unit, onSaved: (String) -> Unit) {
    ScreenTitle("Редактирование")
}

@Composable
fun MyListingsScreen(onListing: (String) -> Unit, onCreate: () -> Unit, onDemo: () -> Unit, onEdit: (String) -> Unit) {
    ScreenTitle("Мои объявления")
}

@Composable
fun MapScreen(onListing: (String) -> Unit, onBack: () -> Unit) {
    ScreenTitle("Карта")
}

@Composable
fun CalendarScreen(onBooking: (String) -> Unit, onDemo: () -> Unit) {
    ScreenTitle("Календарь")
}
