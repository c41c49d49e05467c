/*
 * Discovers the live portal from the stored URL; attachCoroutine calls it on IO.
 */
package com.fenvolia.app.data

fun attachLiveDiscovery(): String = ContourClient.discoverPortal(FenvoliaStore.portalUrl)
