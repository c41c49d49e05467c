/*
 * Signs in with phone and password, stores the token and user, resets per-session state and
 * refreshes data. It reports the result through a snackbar and an optional callback.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginPhoneAttempt(url: String, phone: String, password: String): Pair<String, User> =
    ContourClient.login(url, phone, password)


suspend fun loginPhoneSuspend(
    url: String,
    phone: String,
    password: String,
    onDone: ((Boolean) -> Unit)?,
) {
    try {
        val (token, user) = withContext(Dispatchers.IO) { loginPhoneAttempt(url, phone, password) }
        FenvoliaStore.sessionToken = token
        FenvoliaStore.userId = user.id
        // The token and user id are written to preferences as well as kept in memory.
        FenvoliaStore.prefs().edit().putString("sessionToken", token).putString("userId", user.id).apply()
        // The signed-in user goes first in the list, replacing any older entry with the same id.
        FenvoliaStore.users = listOf(user) + FenvoliaStore.users.filterNot { it.id == user.id }
        // The revision and the hydrate and hidden sets are reset before pull(true) runs.
        FenvoliaStore.lastRevision = 0
        FenvoliaStore.sessionHydrateTried.clear()
        FenvoliaStore.hiddenTemplateIds.clear()
        FenvoliaStore.snack = "Вы вошли как ${user.name}"
        // Favorites saved while browsing as guest are moved to the signed-in user after the refresh
        val guestFav = FenvoliaStore.favoritesByUser["guest"].orEmpty()
        FenvoliaStore.pull(true)
        if (guestFav.isNotEmpty()) FenvoliaStore.claimGuestFavorites(guestFav)
        onDone?.invoke(true)
    } catch (e: Exception) {
        // Known error messages map to specific texts; any other exception, including one with a
        // null message, gets the generic text.
        val msg = when (e.message) {
            "missing" -> "Укажите логин и пароль"
            "otp" -> "Код 1234 больше не действует. Пароль Fenvolia1"
            "invalid" -> "Неверный логин или пароль"
            else -> "Не удалось войти"
        }
        FenvoliaStore.snack = msg
        onDone?.invoke(false)
    }
}
