package com.fenvolia.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** True when fine or coarse location permission is granted. */
fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/** The freshest last known fix of any provider as (lat, lng), or null when there is none. */
fun lastKnownLocation(context: Context): Pair<Double, Double>? {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val fix = lm.getProviders(true).mapNotNull {
        try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null }
    }.maxByOrNull { it.time } ?: return null
    return fix.latitude to fix.longitude
}
