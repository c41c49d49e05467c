package com.fenvolia.app.ui

import com.fenvolia.app.data.ContourClient
import com.fenvolia.app.data.FenvoliaStore

// Uploads the handover photo JPEG with the current session and returns its URL.
internal fun handoverPhotoUrl(jpeg: ByteArray): String =
    ContourClient.uploadPhoto(FenvoliaStore.portalUrl, jpeg, FenvoliaStore.sessionToken)
