package com.fenvolia.app.data

/**
 * Passes the call to the client and returns its pair: a String, then the User.
 */
suspend fun loginPhone(url: String, phone: String, password: String): Pair<String, User> =
    ContourClient.login(url, phone, password)
