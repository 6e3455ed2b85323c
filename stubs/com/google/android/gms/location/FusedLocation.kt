/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location), with only the
 * members that LocationTrackingService calls. The real client talks to the Play services app, which
 * neither Robolectric nor a plain device has; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** LocationManager takes one interval, so only the request's interval is kept; the GPS provider serves any priority. */
class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, private val intervalMillis: Long) {
        fun setMinUpdateIntervalMillis(@Suppress("UNUSED_PARAMETER") millis: Long): Builder = this

        fun build() = LocationRequest(intervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

/** Delivers each GPS fix of the LocationManager to the callback, at the request's interval. */
class FusedLocationProviderClient(private val context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
        }
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
