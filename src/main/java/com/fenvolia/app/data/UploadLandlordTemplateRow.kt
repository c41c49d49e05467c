/*
 * Uploads a landlord template file with the store's portal URL and session token, returning the
 * client's LandlordDocTemplate.
 */
package com.fenvolia.app.data

suspend fun uploadLandlordTemplateRow(bytes: ByteArray, filename: String, mime: String): LandlordDocTemplate =
    ContourClient.uploadTemplate(FenvoliaStore.portalUrl, bytes, filename, mime, FenvoliaStore.sessionToken)
