package com.fenvolia.app.ui

import com.fenvolia.app.data.ContourClient
import com.fenvolia.app.data.FenvoliaStore

// Uploads the scan JPEG with the current session and returns its photo URL.
internal fun smartDealPaperUrl(jpeg: ByteArray): String =
    ContourClient.uploadPhoto(FenvoliaStore.portalUrl, jpeg, FenvoliaStore.sessionToken)
