/*
 * Suspend entry point that passes the reset flag to FenvoliaStore's catalog loader.
 */
package com.fenvolia.app.data

suspend fun loadCatalog(reset: Boolean) = FenvoliaStore.loadCatalogSuspend(reset)
