package com.fenvolia.app.ui

import androidx.compose.runtime.Composable

@Composable
fun SupportScreen(onDemo: () -> Unit, onNewTicket: () -> Unit) {
    ScreenTitle("Поддержка")
}

@Composable
fun NewTicketScreen(onBack: () -> Unit) {
    ScreenTitle("Новое обращение")
}

@Composable
fun AdminScreen(onBack: () -> Unit) {
    ScreenTitle("Админ-панель")
}

@Composable
fun UserProfileScreen(userId: String, onBack: () -> Unit, onOpenListing: (String) -> Unit, onOpenChat: (String) -> Unit) {
    ScreenTitle("Профиль")
}

@Composable
fun ReviewScreen(bookingId: String, onBack: () -> Unit) {
    ScreenTitle("Отзыв")
}
