/*
 * Renders the entry screen that decides how a user gets into the app: password login, guest
 * browsing, one-tap test accounts, or a different portal address. Every successful path ends in
 * the onOpen callback; password login calls it only when FenvoliaStore.loginPhone reports success,
 * while the guest and test-account paths call it straight after their store call without waiting
 * for a result. Section toggles and the three text fields live in local remembered state, while
 * session, user list and portal status come from the shared FenvoliaStore. The layout scrolls
 * vertically and uses smaller spacing, logo and title when isCompactHeight reports a short window.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.PortalStatus
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.avatarUrl
import com.fenvolia.app.data.portalHostLabel
import com.fenvolia.app.ui.theme.MintDeep
import com.fenvolia.app.ui.theme.MintScreenBrush
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Teal
import com.fenvolia.app.ui.theme.TealDark

/**
 * onOpen is the screen's only way to hand control outward, so the caller should treat it as "enter
 * the app" no matter which route triggered it: after logout, after a test login, or from the
 * loginPhone result callback.
 */
@Composable
fun DemoHubScreen(onOpen: () -> Unit) {
    // Both toggles start collapsed. remember keeps them across recompositions but not across
    // activity recreation, so a rotation closes the sections again.
    var showAdvanced by remember { mutableStateOf(false) }
    var showDemos by remember { mutableStateOf(false) }
    // Seeded from the store only on first composition; later changes to FenvoliaStore.portalUrl do
    // not reach this field while the screen stays composed.
    var url by remember { mutableStateOf(FenvoliaStore.portalUrl) }
    // The credentials exist only in this composable's state and reach the store solely through the
    // loginPhone call below; like the toggles, they are lost if the activity is recreated.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Read on every composition; the pill's background, text and text colour are all derived from
    // this single value.
    val status = FenvoliaStore.portalStatus

    // One flag drives every size switch on the screen: vertical padding 16 vs 24 dp, logo 64 vs 88
    // dp, title 22 vs 24 sp.
    val compactH = isCompactHeight()
    // Modifier order matters: the background is drawn before the inset padding so it extends under
    // the status bar, and the inner padding comes after verticalScroll so it scrolls along with
    // the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(MintScreenBrush)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = contentPad(), vertical = if (compactH) 16.dp else 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        BrandMark(markSize = if (compactH) 64.dp else 88.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            "FENVOLIA",
            color = Navy,
            fontSize = if (compactH) 22.sp else 24.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 4.sp,
            maxLines = 1,
        )
        Text(
            "Найди. Возьми. Верни.",
            color = TealDark,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Spacer(Modifier.height(12.dp))
        // Portal connection status pill
        Surface(
            shape = CircleShape,
            color = if (status == PortalStatus.Online) MintDeep else Color.White,
        ) {
            // This when has no else branch, so it must cover every PortalStatus value; Offline
            // gets amber text on white, Online gets TealDark text on MintDeep, and Connecting gets
            // TealDark on white.
            Text(
                when (status) {
                    PortalStatus.Online -> "Часть портала · ${portalHostLabel()}"
                    PortalStatus.Connecting -> "Подключаемся к ${portalHostLabel()}…"
                    PortalStatus.Offline -> "Портал временно недоступен · можно смотреть каталог"
                },
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (status == PortalStatus.Offline) Color(0xFFB45309) else TealDark,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Каталог, заявки и чаты те же, что на сайте.",
            color = Navy.copy(alpha = 0.72f),
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(20.dp))

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Вход по паролю", color = Navy, fontWeight = FontWeight.Bold)
                Text(
                    "Логин и пароль. Сессию выдаёт сервер.",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    login,
                    { login = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Логин") },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // isBlank also rejects whitespace-only input such as "  ", so a snack is shown and
                // loginPhone is never called. On a false result the callback does nothing, and
                // this screen itself shows no error.
                PrimaryButton("Войти", onClick = {
                    if (login.isBlank() || password.isBlank()) {
                        FenvoliaStore.setSnack("Укажите логин и пароль")
                    } else {
                        FenvoliaStore.loginPhone(login, password) { ok -> if (ok) onOpen() }
                    }
                })
            }
        }

        Spacer(Modifier.height(12.dp))
        // Logout runs before onOpen so guest mode never inherits an earlier session.
        GhostButton("Смотреть как гость", onClick = {
            FenvoliaStore.logout()
            onOpen()
        })
        Spacer(Modifier.height(8.dp))
        // This only flips visibility; the test accounts below are rebuilt from FenvoliaStore.users
        // whenever the section is open.
        TextButton(onClick = { showDemos = !showDemos }) {
            Text(
                if (showDemos) "Скрыть тестовый вход" else "Тестовый вход",
                color = Teal,
                fontSize = 13.sp,
            )
        }

        if (showDemos) {
            Text(
                "Пароль тестовых аккаунтов — <demo-password>.",
                color = Color.Gray,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // A card is produced for each user in the store's list order. Tapping one logs in by
            // id alone, with no password, and opens the app right away; the Spacer after each card
            // separates consecutive cards.
            FenvoliaStore.users.forEach { user ->
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            FenvoliaStore.login(user.id)
                            onOpen()
                        },
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White,
                    shadowElevation = 2.dp,
                ) {
                    Row(
                        Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(avatarUrl(user), 52.dp)
                        // weight(1f) lets the text column take the remaining width, so the
                        // trailing label is never pushed off the row.
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(
                                user.name,
                                color = Navy,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Falls back in order: blurb, then bio, then city. For example, blurb
                            // "" and bio "   " both count as blank, so the city is shown.
                            Text(
                                user.blurb.ifBlank { user.bio }.ifBlank { user.city },
                                color = Color.Gray,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The label says "Админ" if either the isAdmin flag is set or the id is
                        // literally "admin"; all other users show "Войти".
                        Text(
                            if (user.isAdmin || user.id == "admin") "Админ" else "Войти",
                            color = Teal,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // A static card with no click handler; it sits below all the account cards.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = Color.White) {
                Column(Modifier.padding(16.dp)) {
                    Text("Вход по телефону (скоро)", color = Navy, fontWeight = FontWeight.SemiBold)
                    Text(
                        "OTP подключим позже",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Independent of the test-account toggle; both sections can be open at once.
        TextButton(onClick = { showAdvanced = !showAdvanced }) {
            Text(
                if (showAdvanced) "Скрыть служебный адрес" else "Другой адрес портала",
                color = Teal,
                fontSize = 13.sp,
            )
        }
        if (showAdvanced) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = Color.White) {
                Column(Modifier.padding(16.dp)) {
                    Text("Только для разработки", color = Navy, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Боевое приложение уже смотрит на www.portal.example.",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Edits change only the local url state; FenvoliaStore is not touched until
                    // the save button is pressed.
                    OutlinedTextField(
                        url,
                        { url = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Адрес портала") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Passes the field text exactly as typed, with no trimming or checks here; the
                    // pill above reflects the result only through FenvoliaStore.portalStatus.
                    PrimaryButton("Сохранить адрес", onClick = { FenvoliaStore.connectPortal(url) })
                }
            }
        }

        // Extra bottom space so the last card can scroll fully clear of the screen edge.
        Spacer(Modifier.height(32.dp))
    }
}
