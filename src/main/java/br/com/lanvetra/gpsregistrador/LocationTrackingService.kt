/*
 * Runs a foreground service that asks the fused location provider for high-accuracy fixes every
 * six seconds and listens to the rotation-vector sensor for a compass heading. Each fix goes
 * through handleNewLocation, which converts units, picks a heading and uploads on an IO coroutine
 * through ApiClient. On success it updates TrackingState and asks SyncWorker to drain the queue;
 * on failure it stores a PendingPosition, publishes the queue size and schedules SyncWorker.
 * onStartCommand starts the sensor, the updates and the recording flags, and onDestroy undoes
 * them.
 */
package br.com.lanvetra.gpsregistrador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Service em primeiro plano que coleta a localização via FusedLocationProviderClient
 * a cada LOCATION_INTERVAL_MS, usa o rumo do sensor (rotation vector) quando
 * o avião está quase parado, e envia para o backend (ou enfileira se o envio falhar).
 */
class LocationTrackingService : Service(), SensorEventListener {

    /**
     * Parent of every upload coroutine, so cancelling it in onDestroy also cancels uploads still
     * in flight.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var sensorManager: SensorManager? = null
    private var rotationSensor: Sensor? = null
    /**
     * Stays null until the first sensor event, and for good if the device has no rotation-vector
     * sensor, so uploads can carry no heading.
     */
    private var lastSensorHeadingDeg: Int? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a result is used; any earlier fixes delivered in the same
            // batch are dropped.
            val location = result.lastLocation ?: return
            handleNewLocation(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Both lookups are nullable, so a device without the sensor simply gets no heading
        // listener.
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())

        rotationSensor?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // Interval and minimum interval share one value, so the provider should not deliver fixes
        // faster than LOCATION_INTERVAL_MS.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS
        ).setMinUpdateIntervalMillis(LOCATION_INTERVAL_MS).build()

        try {
            // Callbacks arrive on the main looper, the same thread as sensor events, so
            // lastSensorHeadingDeg is read and written on one thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // Thrown when location permission is not granted.
            stopSelf()
        }

        // Sets both the in-memory state and the persisted flag, so other parts of the app can tell
        // recording is active.
        TrackingState.update { it.copy(isRecording = true, startedAtMs = System.currentTimeMillis()) }
        Prefs.setRecording(this, true)

        return START_STICKY
    }

    override fun onDestroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        sensorManager?.unregisterListener(this)
        serviceJob.cancel()
        TrackingState.update { it.copy(isRecording = false) }
        Prefs.setRecording(this, false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun handleNewLocation(location: Location) {
        // Converts metres per second to knots and uses 0 for NaN or infinity, e.g. 10 m/s becomes
        // 19.4384 kt and is sent as 19.
        val speedKt = (location.speed * 1.94384).let { if (it.isFinite()) it else 0.0 }
        // Metres to feet, truncated: 100 m becomes 328 ft.
        val altitudeFt = if (location.hasAltitude()) (location.altitude * 3.28084).toInt() else null
        val accuracy = if (location.hasAccuracy()) location.accuracy.toInt() else null
        // Below 5 kt the GPS bearing is unreliable, so the compass heading is used; at speed the
        // GPS bearing wins when present, with the compass heading as fallback.
        val heading = if (speedKt < LOW_SPEED_THRESHOLD_KT) {
            lastSensorHeadingDeg
        } else if (location.hasBearing()) {
            location.bearing.toInt()
        } else {
            lastSensorHeadingDeg
        }

        // Taken when the fix is handled, so a queued position keeps its original time even if it
        // is sent much later.
        val now = System.currentTimeMillis()

        serviceScope.launch {
            val token = Prefs.token(this@LocationTrackingService)
            val sent = ApiClient.reportPosition(
                token = token,
                lat = location.latitude,
                lon = location.longitude,
                altitudeFt = altitudeFt,
                headingDeg = heading,
                speedKt = speedKt.toInt(),
                accuracyM = accuracy
            )

            if (sent) {
                TrackingState.update {
                    it.copy(
                        lastSentAtMs = now,
                        lastLat = location.latitude,
                        lastLon = location.longitude
                    )
                }
                // A successful send suggests the network is back, so older queued positions are
                // flushed right away.
                SyncWorker.drainQueueNow(this@LocationTrackingService)
            } else {
                val dao = AppDatabase.get(this@LocationTrackingService).pendingPositionDao()
                dao.insert(
                    PendingPosition(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = altitudeFt,
                        heading = heading,
                        speed = speedKt.toInt(),
                        accuracy = accuracy,
                        recordedAt = now
                    )
                )
                // The count is read after the insert so the UI shows the new total.
                val pendingCount = dao.count()
                TrackingState.update { it.copy(queueCount = pendingCount) }
                SyncWorker.schedule(this@LocationTrackingService)
            }
        }
    }

    // --- sensor de rotação (rumo) ---

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        val azimuthDeg = Math.toDegrees(orientation[0].toDouble())
        // Azimuth from getOrientation runs from -180 to 180 degrees; adding 360 and taking modulo
        // maps it to 0–359, e.g. -90 becomes 270.
        lastSensorHeadingDeg = ((azimuthDeg + 360) % 360).toInt()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // --- notificação de primeiro plano ---

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Registro de voo",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same values does nothing, so calling
        // this on every start is harmless.
        manager.createNotificationChannel(channel)

        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("LanveTra GPS ativo")
            .setContentText("Registrando seu voo real")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "gps_tracking"
        const val NOTIFICATION_ID = 1001
        /**
         * Six seconds between requested fixes.
         */
        const val LOCATION_INTERVAL_MS = 6000L
        /**
         * Speed in knots below which the compass heading replaces the GPS bearing.
         */
        const val LOW_SPEED_THRESHOLD_KT = 5.0
    }
}
