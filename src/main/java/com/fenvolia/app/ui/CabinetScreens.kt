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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import com.fenvolia.app.data.KycStatus
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.MintDeep
import com.fenvolia.app.ui.theme.Teal
import com.fenvolia.app.ui.theme.TealDark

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

/** A white card with a heading, as the cabinet screens group their parts. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    FadeUp {
        Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = Navy, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                content()
            }
        }
    }
}

/** Signed out: says what the screen needs and offers the sign-in route. */
@Composable
private fun SignInPrompt(text: String, onDemo: (() -> Unit)?) {
    EmptyBox(text)
    if (onDemo != null) {
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Войти", onClick = onDemo)
    }
}

@Composable
private fun CabinetColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        content()
        Spacer(Modifier.height(88.dp))
    }
}

@Composable
private fun PrefRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Navy, fontSize = 14.sp)
        Checkbox(checked, onCheckedChange = null)
    }
}

/** The codes FenvoliaStore.applyLocale accepts. */
private val localeCodes = listOf("ru", "en", "zh", "hi", "es", "fr", "ar", "bn", "pt", "ur")

@Composable
fun SettingsScreen(onDemo: () -> Unit) = CabinetColumn {
    ScreenTitle("Настройки")
    Section("Язык") {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            localeCodes.forEach { code -> FenvoliaChip(code.uppercase(), FenvoliaStore.locale == code) { FenvoliaStore.applyLocale(code) } }
        }
    }
    val me = FenvoliaStore.currentUser ?: return@CabinetColumn SignInPrompt("Вы вошли как гость. Войдите, чтобы менять профиль и уведомления.", onDemo)
    var name by remember(me.id) { mutableStateOf(me.name) }
    var city by remember(me.id) { mutableStateOf(me.city) }
    var bio by remember(me.id) { mutableStateOf(me.bio) }
    Section("Данные профиля") {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
        OutlinedTextField(city, { city = it }, Modifier.fillMaxWidth(), label = { Text("Город") }, singleLine = true)
        OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), label = { Text("О себе") }, minLines = 2)
        PrimaryButton("Сохранить профиль") { FenvoliaStore.updateProfile(name, city, bio) }
    }
    val p = me.notificationPrefs
    val save = FenvoliaStore::updateNotificationPrefs
    Section("Уведомления") {
        PrefRow("Почта: сообщения", p.emailMessage) { save(p.copy(emailMessage = it)) }
        PrefRow("Почта: бронирования", p.emailBooking) { save(p.copy(emailBooking = it)) }
        PrefRow("Почта: сделки", p.emailDeal) { save(p.copy(emailDeal = it)) }
        PrefRow("Push: сообщения", p.pushMessage) { save(p.copy(pushMessage = it)) }
        PrefRow("Push: бронирования", p.pushBooking) { save(p.copy(pushBooking = it)) }
        PrefRow("Push: сделки", p.pushDeal) { save(p.copy(pushDeal = it)) }
    }
    // unwatchCity drops plain city watches only; saved searches are left to the search screen.
    val watches = FenvoliaStore.cityWatches
        .filter { it.userId == me.id && it.query.isBlank() && (it.category.isBlank() || it.category == "all") }
        .distinctBy { it.city.lowercase() }
    Section("Слежу за городами") {
        if (watches.isEmpty()) InfoLine("Вы не следите ни за одним городом.")
        watches.forEach { w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(w.city, Modifier.weight(1f), color = Navy, fontWeight = FontWeight.SemiBold)
                GhostButton("Не следить") { FenvoliaStore.unwatchCity(w.city) }
            }
        }
    }
    Section("Сессия") {
        InfoLine("Выход из аккаунта на этом устройстве; поиск и фильтры сбрасываются.")
        GhostButton("Сбросить сессию") { FenvoliaStore.reset() }
    }
}

@Composable
fun SecurityScreen(onDemo: () -> Unit, onOpenProfile: (String) -> Unit) = CabinetColumn {
    ScreenTitle("Безопасность")
    val me = FenvoliaStore.currentUser ?: return@CabinetColumn SignInPrompt("Войдите, чтобы видеть проверку личности и блокировки.", onDemo)
    var note by remember(me.id) { mutableStateOf("") }
    Section("Проверка личности") {
        me.kyc.label().takeIf { it.isNotBlank() }?.let { Text(it, color = TealDark, fontWeight = FontWeight.SemiBold) }
        if (me.kyc != KycStatus.Verified) {
            InfoLine("Заявку рассматривает администратор. Без проверки нельзя отправлять заявки на аренду.")
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Какие документы готовы показать") }, minLines = 2)
            PrimaryButton("Отправить на проверку") { if (FenvoliaStore.submitKyc(note)) note = "" }
        }
    }
    Section("Заблокированные") {
        if (FenvoliaStore.blockedUsers.isEmpty()) InfoLine("Вы никого не блокировали.")
        FenvoliaStore.blockedUsers.forEach { id ->
            val user = FenvoliaStore.person(id)
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { onOpenProfile(id) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(avatarUrl(user), 36.dp)
                Text(user?.name ?: id, Modifier.weight(1f).padding(start = 10.dp), color = Navy, fontWeight = FontWeight.SemiBold)
                Text("›", color = Muted, fontSize = 18.sp)
            }
        }
    }
}

@Composable
fun NoticesScreen(onBack: () -> Unit) = CabinetColumn {
    TextButton(onBack) { Text("Назад") }
    ScreenTitle("Уведомления")
    if (!FenvoliaStore.isLoggedIn) return@CabinetColumn SignInPrompt("Войдите, чтобы видеть уведомления.", null)
    // The store and the portal both put new notices first, so list order is newest first.
    val mine = FenvoliaStore.myNotices()
    if (mine.any { !it.read }) {
        PrimaryButton("Отметить все прочитанными") { FenvoliaStore.markNotificationsRead() }
        Spacer(Modifier.height(10.dp))
    }
    if (mine.isEmpty()) EmptyBox("Уведомлений пока нет.")
    mine.forEach { n ->
        FadeUp {
            Surface(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, if (n.read) Border else Teal)) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!n.read) Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(Teal))
                        Text(n.title, Modifier.weight(1f), color = Navy, fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold)
                        if (!n.read) Text("Не прочитано", color = Teal, fontSize = 11.sp)
                    }
                    if (n.text.isNotBlank()) Text(n.text, color = Muted, fontSize = 13.sp)
                    if (n.time.isNotBlank()) Text(n.time.take(16).replace('T', ' '), color = Muted, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
fun FavoritesScreen(onListing: (String) -> Unit, onDemo: () -> Unit) {
    val liked = FenvoliaStore.favoriteListings()
    Column(Modifier.fillMaxSize().padding(horizontal = contentPad())) {
        ScreenTitle("Избранное")
        if (!FenvoliaStore.isLoggedIn) {
            InfoLine("Вы гость: избранное хранится только на этом устройстве.")
            TextButton(onDemo) { Text("Войти", color = TealDark) }
        }
        if (liked.isEmpty()) EmptyBox("В избранном пусто. Отмечайте объявления ♡ на их странице.")
        else LazyVerticalGrid(
            columns = listingGridCells(),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(liked, key = { it.id }) { listing -> ListingPublicCard(listing) { onListing(listing.id) } }
        }
    }
}

@Composable
fun ReferralScreen(onDemo: () -> Unit) = CabinetColumn {
    ScreenTitle("Пригласить друзей")
    val me = FenvoliaStore.currentUser ?: return@CabinetColumn SignInPrompt("Войдите, чтобы получить свой код приглашения.", onDemo)
    val stats = FenvoliaStore.referralStats()
    Section("Ваш код") {
        Text(me.referralCode, color = TealDark, fontWeight = FontWeight.Black, fontSize = 26.sp, letterSpacing = 2.sp)
        InfoLine("Друг указывает этот код при регистрации.")
    }
    Section("Приглашения") {
        InfoLine("Приглашено: ${stats.invited}")
        InfoLine("С покупками: ${stats.active}")
        InfoLine("Расчётный бонус (10% их покупок): ${money(stats.payout)}")
    }
}

/** The price of one feed lift; the store sends a 7-day term with a listing. */
private const val BOOST_PRICE = 490

@Composable
fun ServicesScreen(onDemo: () -> Unit) = CabinetColumn {
    ScreenTitle("Платные услуги")
    if (!FenvoliaStore.isLoggedIn) return@CabinetColumn SignInPrompt("Войдите как арендодатель, чтобы продвигать объявления.", onDemo)
    Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(16.dp), color = MintDeep) {
        Text("Платёжного провайдера в приложении нет: покупка создаёт запись, оплата не проводится.", Modifier.padding(12.dp), color = TealDark, fontSize = 12.sp)
    }
    val mine = FenvoliaStore.myListings()
    Section("Поднять в ленте на 7 дней") {
        if (mine.isEmpty()) InfoLine("У вас нет объявлений для продвижения.")
        mine.forEach { l ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(l.title, color = Navy, fontWeight = FontWeight.SemiBold)
                if (l.boosted) Text("В продвижении", color = Teal, fontSize = 12.sp)
                GhostButton("Поднять · ${money(BOOST_PRICE)}") { FenvoliaStore.buyPromotion("Поднятие в ленте: ${l.title}", BOOST_PRICE, l.id) }
            }
        }
    }
    Section("Записи об услугах") {
        val bought = FenvoliaStore.myPurchases()
        if (bought.isEmpty()) InfoLine("Записей пока нет.")
        bought.forEach { p ->
            Column {
                Text(p.title, color = Navy, fontWeight = FontWeight.SemiBold)
                Text("${p.date} · ${money(p.amount)} · запись без оплаты", color = Muted, fontSize = 12.sp)
            }
        }
    }
}
