package com.fenvolia.app.ui

import androidx.compose.runtime.Composable

@Composable
fun CrmScreen(onOpenBooking: (String) -> Unit, onOpenDemo: () -> Unit) {
    ScreenTitle("CRM")
}

@Composable
fun AnalyticsScreen(onOpenDemo: () -> Unit) {
    ScreenTitle("Аналитика")
}

@Composable
fun FinanceScreen(onOpenDemo: () -> Unit) {
    ScreenTitle("Финансы")
}

@Composable
fun LandlordScreen(onNavigate: (String) -> Unit, onOpenDemo: () -> Unit) {
    ScreenTitle("Арендодатель")
}

@Composable
fun DocumentsScreen(onDemo: () -> Unit) {
    ScreenTitle("Документы")
}
