/*
 * Discovers the live portal from the given URL; connectPortalCoroutine calls it on IO.
 */
package com.fenvolia.app.data

fun connectPortalLiveDiscovery(clean: String): String = ContourClient.discoverPortal(clean)
