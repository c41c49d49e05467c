package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.DealDocument
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.FxTable
import com.fenvolia.app.data.localToUsd
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.Amber
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.TealDark

// The columns FenvoliaStore.crmColumn sorts deals into, in the order of the deal path.
private val crmColumns = listOf(
    "requested" to "Заявки", "pipeline" to "Оформление", "active" to "Аренда",
    "completed" to "Завершены", "closed" to "Закрыты",
)

// Columns whose deals count as money done or in progress (FenvoliaStore.crmMoney).
private val moneyColumns = setOf("pipeline", "active", "completed")

@Composable
private fun BusinessPage(title: String, subtitle: String, onOpenDemo: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle(title, subtitle)
        if (!FenvoliaStore.isLoggedIn) {
            EmptyBox("Войдите, чтобы видеть свои сделки, деньги и документы.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", onClick = onOpenDemo)
        } else FadeUp { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
        Spacer(Modifier.height(88.dp))
    }
}

@Composable
private fun Figure(label: String, value: String, modifier: Modifier = Modifier, note: String? = null) {
    Surface(modifier, shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
        Column(Modifier.padding(14.dp)) {
            Text(label, color = Muted, fontSize = 12.sp)
            Text(value, color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (note != null) Text(note, color = TealDark, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 8.dp), color = Navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun WhiteCard(onClick: (() -> Unit)? = null, pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(tap.padding(pad), content = content)
    }
}

@Composable
fun CrmScreen(onOpenBooking: (String) -> Unit, onOpenDemo: () -> Unit) {
    val asLandlord = FenvoliaStore.role == "landlord"
    BusinessPage("CRM сделок", if (asLandlord) "Сделки по вашим объявлениям" else "Ваши аренды", onOpenDemo) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Figure("Завершено", money(FenvoliaStore.crmMoney(asLandlord)), Modifier.weight(1f))
            Figure("В процессе", money(FenvoliaStore.crmMoney(asLandlord, completedOnly = false)), Modifier.weight(1f))
        }
        val deals = FenvoliaStore.crmDeals(asLandlord)
        val urgent = FenvoliaStore.crmNeedsAction(asLandlord)
        if (urgent.isNotEmpty()) InfoLine("Ждут вашего действия: ${urgent.size}")
        if (deals.isEmpty()) EmptyBox("Сделок пока нет.")
        crmColumns.forEach { (key, label) ->
            // Deals that wait for this user come first in their column.
            val column = deals.filter { FenvoliaStore.crmColumn(it.status) == key }
                .sortedByDescending { FenvoliaStore.bookingNeedsAction(it, asLandlord) }
            if (column.isNotEmpty()) Section("$label · ${column.size}")
            column.forEach { b ->
                Surface(onClick = BookingOpenAction(b, onOpenBooking), shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Column {
                        if (FenvoliaStore.bookingNeedsAction(b, asLandlord)) {
                            Text("Нужно ваше действие", Modifier.padding(start = 12.dp, top = 10.dp), color = Amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                        BookingCardContent(FenvoliaStore.listingOrStub(b.listingId), b)
                    }
                }
            }
        }
    }
}

@Composable
fun AnalyticsScreen(onOpenDemo: () -> Unit) {
    BusinessPage("Аналитика", "Просмотры, отзывы и сделки по объявлениям", onOpenDemo) {
        val mine = FenvoliaStore.listings.filter { it.ownerId == FenvoliaStore.userId }
        val deals = FenvoliaStore.crmDeals(true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Figure("Просмотры", "${mine.sumOf { it.views }}", Modifier.weight(1f))
            Figure("Сделки", "${deals.size}", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Figure("Завершено", money(FenvoliaStore.crmMoney(true)), Modifier.weight(1f))
            Figure("В процессе", money(FenvoliaStore.crmMoney(true, completedOnly = false)), Modifier.weight(1f))
        }
        if (mine.isEmpty()) EmptyBox("У вас пока нет объявлений.")
        mine.forEach { l ->
            val own = deals.filter { it.listingId == l.id }
            val counted = own.filter { FenvoliaStore.crmColumn(it.status) in moneyColumns }
            WhiteCard {
                Text(l.title, color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                InfoLine("Просмотры ${l.views} · В избранном ${l.favoritesCount} · Отзывы ${l.reviewsCount} · ★ ${"%.1f".format(l.rating)}")
                InfoLine("Сделок: ${own.size} · сумма ${money(counted.sumOf { it.total }, l.currency)}")
            }
        }
        AskHelper(AskPreset.Analytics)
    }
}

@Composable
fun FinanceScreen(onOpenDemo: () -> Unit) {
    var fx by remember { mutableStateOf<FxTable?>(null) }
    LaunchedEffect(Unit) { fx = FenvoliaStore.liveFx() }
    BusinessPage("Финансы", "Доходы и расходы по сделкам", onOpenDemo) {
        val purchases = FenvoliaStore.myPurchases()
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Figure("Заработано", money(FenvoliaStore.crmMoney(true)), Modifier.weight(1f),
                "в процессе ${money(FenvoliaStore.crmMoney(true, completedOnly = false))}")
            Figure("Потрачено", money(FenvoliaStore.crmMoney(false) + purchases.sumOf { it.amount }), Modifier.weight(1f),
                "в процессе ${money(FenvoliaStore.crmMoney(false, completedOnly = false))}")
        }
        SettlementNotice()
        val deals = (FenvoliaStore.crmDeals(true) + FenvoliaStore.crmDeals(false))
            .filter { FenvoliaStore.crmColumn(it.status) in moneyColumns }
        val table = fx
        Section("Курсы")
        if (table == null) InfoLine("Курсы недоступны")
        else {
            deals.map { FenvoliaStore.listingOrStub(it.listingId).currency }.distinct().filter { it != "USD" }.forEach { cur ->
                table.rates[cur]?.let { InfoLine("1 USD = ${money(it, cur)}") }
            }
            InfoLine("Источник: ${table.source}" + if (table.stale) " · устарели" else "")
        }
        Section("Сделки")
        if (deals.isEmpty()) EmptyBox("Нет сделок с суммами.")
        deals.forEach { b ->
            val l = FenvoliaStore.listingOrStub(b.listingId)
            WhiteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(l.title, Modifier.weight(1f), color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    StatusPill(b.status)
                }
                val sign = if (b.ownerId == FenvoliaStore.userId) "+" else "−"
                Text(sign + money(b.total, l.currency), color = if (sign == "+") TealDark else Rose, fontWeight = FontWeight.Bold)
                localToUsd(b.total.toDouble(), l.currency, table)?.let { InfoLine("≈ ${money(it, "USD")}") }
            }
        }
        if (purchases.isNotEmpty()) Section("Платные услуги")
        purchases.forEach { p ->
            WhiteCard {
                Text(p.title, color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                InfoLine("${p.date} · −${money(p.amount)}")
            }
        }
    }
}

private val landlordEntries = listOf(
    "listings" to "Мои объявления", "calendar" to "Календарь", "crm" to "CRM сделок", "documents" to "Документы",
)

@Composable
fun LandlordScreen(onNavigate: (String) -> Unit, onOpenDemo: () -> Unit) {
    // A picked file reaches the store as it is; pictures are no templates.
    val media = rememberPhoneMedia(imagesOnly = false, onJpeg = { FenvoliaStore.setSnack("Нужен файл .docx") }) { name, mime, bytes ->
        FenvoliaStore.uploadLandlordTemplate(name, mime, bytes)
    }
    BusinessPage("Кабинет арендодателя", "Шаблоны договоров и управление сдачей", onOpenDemo) {
        landlordEntries.forEach { (route, label) ->
            WhiteCard(onClick = { onNavigate(route) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = Navy, fontWeight = FontWeight.SemiBold)
                    Text("›", color = Muted, fontSize = 18.sp)
                }
            }
        }
        Section("Шаблоны договоров")
        InfoLine("Файл .docx, поля в фигурных скобках: {{renter}}. До 8 шаблонов.")
        val mine = FenvoliaStore.landlordTemplates.filter { it.ownerId == FenvoliaStore.userId }
        if (mine.isEmpty()) EmptyBox("Шаблонов пока нет.")
        mine.forEach { t ->
            WhiteCard {
                Text(t.filename, color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (t.placeholders.isNotEmpty()) InfoLine("Поля: " + t.placeholders.joinToString(", "))
                InfoLine(listOf(t.createdAt.take(10), if (t.bytes > 0) "${t.bytes / 1024 + 1} КБ" else "").filter { it.isNotBlank() }.joinToString(" · "))
                TextButton({ FenvoliaStore.deleteLandlordTemplate(t.id) }) { Text("Удалить", color = Rose) }
            }
        }
        PrimaryButton("Загрузить .docx", onClick = media.files)
    }
}

@Composable
fun DocumentsScreen(onDemo: () -> Unit) {
    var opened by remember { mutableStateOf<String?>(null) }
    BusinessPage("Документы", "Договоры и акты ваших сделок", onDemo) {
        val docs = FenvoliaStore.myDocuments()
        val bookings = FenvoliaStore.myBookings().filter { FenvoliaStore.dealDocumentsFor(it.id).isNotEmpty() }
        if (docs.isEmpty() && bookings.isEmpty()) EmptyBox("Документов пока нет.")
        docs.forEach { d ->
            WhiteCard(pad = 0.dp) { DocumentItemContent(DealDocument(d.id, d.bookingId.orEmpty(), d.title, d.status, d.date)) }
        }
        bookings.forEach { b ->
            Section("${FenvoliaStore.listingOrStub(b.listingId).title} · ${b.id}")
            FenvoliaStore.dealDocumentsFor(b.id).forEach { doc ->
                WhiteCard(pad = 0.dp, onClick = {
                    opened = if (opened == doc.documentId) null else doc.documentId
                    if (opened != null) FenvoliaStore.viewDealDocument(doc.documentId)
                }) {
                    DocumentItemContent(doc)
                    if (opened == doc.documentId) Text(doc.body.ifBlank { doc.title }, Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), color = Navy, fontSize = 13.sp)
                }
            }
        }
        AskHelper(AskPreset.Documents)
    }
}
