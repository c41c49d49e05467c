/*
 * Posts an action JSON with the stored session token and returns the resulting snapshot.
 */
package com.fenvolia.app.data

import org.json.JSONObject

internal suspend fun pushSnap(url: String, action: JSONObject): ContourSnapshot =
    ContourClient.post(
        url,
        FenvoliaStore.sessionToken,
        action,
    )
