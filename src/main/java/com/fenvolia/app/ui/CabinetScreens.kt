package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.DemoData
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.avatarUrl
import com.fenvolia.app.data.label
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose

/** The root's navigation for pieces that sit outside the NavHost, such as the account switcher. */
val LocalRootGo = staticCompositionLocalOf<(String) -> Unit> { {} }

@Composable
fun AccountSwitcher(tight: Boolean) {
    val go = LocalRootGo.current
    var open by remember { mutableStateOf(false) }
    val me = FenvoliaStore.currentUser
    Box {
        Row(Modifier.clip(CircleShape).clickable { open = true }.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            if (me != null) Avatar(avatarUrl(me), 20.dp)
            if (!tight || me == null) Text(me?.firstName ?: "Гость", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DemoData.users.forEach { user ->
                DropdownMenuItem(
                    text = { Text(user.name + if (user.id == me?.id) " ✓" else "") },
                    onClick = { open = false; FenvoliaStore.login(user.id) },
                )
            }
            DropdownMenuItem(text = { Text("Гость") }, onClick = { open = false; FenvoliaStore.logout() })
            DropdownMenuItem(text = { Text("Вход по паролю") }, onClick = { open = false; go("demo") })
        }
    }
}

private val cabinetEntries = listOf(
    "bookings" to "Мои бронирования", "favorites" to "Избранное", "notices" to "Уведомления",
    "listings" to "Мои объявления", "documents" to "Документы", "calendar" to "Календарь",
    "crm" to "CRM сделок", "analytics" to "Аналитика", "finance" to "Финансы",
    "landlord" to "Кабинет арендодателя", "services" to "Платные услуги", "referral" to "Пригласить друзей",
    "support" to "Поддержка", "settings" to "Настройки", "security" to "Безопасность",
)

@Composable
fun CabinetScreen(onNavigate: (String) -> Unit) {
    val me = FenvoliaStore.currentUser
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle("Кабинет")
        if (me == null) {
            EmptyBox("Вы вошли как гость. Войдите, чтобы видеть брони, объявления и документы.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти") { onNavigate("demo") }
            return@Column
        }
        FadeUp {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(avatarUrl(me), 52.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(me.name, color = Navy, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(listOf(me.city, me.kyc.label()).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 13.sp)
                    }
                }
            }
        }
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FenvoliaChip("Арендатор", FenvoliaStore.role == "renter") { FenvoliaStore.role = "renter" }
            FenvoliaChip("Арендодатель", FenvoliaStore.role == "landlord") { FenvoliaStore.role = "landlord" }
        }
        val entries = cabinetEntries + if (me.isAdmin) listOf("admin" to "Админ-панель") else emptyList()
        entries.forEach { (route, label) ->
            val unread = if (route == "notices") FenvoliaStore.unreadNotices() else 0
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { onNavigate(route) }.padding(vertical = 12.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f), color = Navy, fontWeight = FontWeight.SemiBold)
                if (unread > 0) Text("$unread", color = Color.White, fontSize = 12.sp, modifier = Modifier.clip(CircleShape).background(Rose).padding(horizontal = 8.dp, vertical = 2.dp))
                Text("›", color = Muted, fontSize = 18.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
        Spacer(Modifier.height(88.dp))
    }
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
