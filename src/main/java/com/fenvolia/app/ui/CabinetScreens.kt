package com.fenvolia.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun AccountSwitcher(tight: Boolean) {
    Text("Аккаунт", color = Color.White, fontSize = 11.sp)
}

@Composable
fun CabinetScreen(onNavigate: (String) -> Unit) {
    ScreenTitle("Кабинет")
}

@Composable
fun SettingsScreen(onDemo: () -> Unit) {
    ScreenTitle("Настройки")
}

@Composable
fun SecurityScreen(onComposeAlert: () -> Unit, onOpenProfile: (String) -> Unit) {
    ScreenTitle("Безопасность")
}

@Composable
fun NoticesScreen(onBack: () -> Unit) {
    ScreenTitle("Уведомления")
}

@Composable
fun FavoritesScreen(onListing: (String) -> Unit, onDemo: () -> Unit) {
    ScreenTitle("Избранное")
}

@Composable
fun ReferralScreen(onDemo: () -> Unit) {
    ScreenTitle("Пригласить друзей")
}

@Composable
fun ServicesScreen(onDemo: () -> Unit) {
    ScreenTitle("Услуги")
}
