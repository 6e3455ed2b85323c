package br.com.lanvetra.gpsregistrador

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TrackingTest : AppTest() {
    private val report = "POST live-traffic/minha-posicao"

    private fun continueDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Answers the activity's last permission request as the system does. */
    private fun answer(activity: MainActivity, result: Int, vararg permissions: String) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(*permissions)
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        idle()
    }

    /** A GPS fix, one request interval after the one before. */
    private fun fix(lat: Double, speedMs: Float, bearing: Float = 0f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationTrackingService.LOCATION_INTERVAL_MS))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = -46.6333; altitude = 1000.0; speed = speedMs
            this.bearing = bearing; accuracy = 5.4f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    @Test
    fun startAsksEachPermissionThenRecordsInForeground() {
        val activity = mainScreen()
        activity.click(R.id.buttonToggle)
        continueDialog()
        answer(activity, PERMISSION_DENIED, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals("Permissão necessária", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(app).nextStartedService)

        activity.click(R.id.buttonToggle)
        continueDialog()
        answer(activity, PERMISSION_GRANTED, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        continueDialog()
        answer(activity, PERMISSION_GRANTED, ACCESS_BACKGROUND_LOCATION)
        answer(activity, PERMISSION_GRANTED, POST_NOTIFICATIONS)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(LocationTrackingService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        idle()
        assertEquals("🔴 Registrando", activity.text(R.id.textStatus))
        assertEquals("Parar de registrar", activity.text(R.id.buttonToggle))
    }

    @Test
    fun eachFixIsReportedAndShown() {
        reply(report, 200 to "{}")
        val (activity, _) = recording()
        fix(-23.5505, speedMs = 10f, bearing = 90.7f)
        val request = taken(report)
        assertEquals("Bearer tok-1", request.headers["Authorization"])
        assertEquals("""{"lat":-23.5505,"lon":-46.6333,"altitude_ft":3280,"heading_deg":90,"speed_kt":19,"accuracy_m":5}""",
            request.body!!.utf8())
        waitUntil { activity.text(R.id.textLastPosition) == "Última posição: -23.55050, -46.63330" }
        assertNotEquals("Último envio: —", activity.text(R.id.textLastSent))

        // Below 5 kt the heading comes from the rotation sensor, which has not reported: left out.
        fix(-23.5506, speedMs = 2f, bearing = 180f)
        val slow = sentJson(report)
        assertEquals(3, slow.getInt("speed_kt"))
        assertFalse(slow.has("heading_deg"))
    }

    @Test
    fun statusShowsDurationAndQueueEachSecond() {
        val (activity, _) = recording()
        assertEquals("Último envio: —", activity.text(R.id.textLastSent))
        assertEquals("Fila offline: 0 pendente(s)", activity.text(R.id.textQueue))
        TrackingState.update { it.copy(startedAtMs = System.currentTimeMillis() - 3_725_000) }
        idle()
        assertEquals("Duração: 01:02:05", activity.text(R.id.textDuration))
        // With no change of state, the one-second tick alone moves the duration on.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.text(R.id.textDuration).matches(Regex("Duração: 01:02:0[6-9]")))
    }

    @Test
    fun stopEndsServiceAndTellsServer() {
        val (activity, service) = recording()
        activity.click(R.id.buttonToggle)
        assertStopReported()
        service.destroy()
        idle()
        assertEquals("Parado", activity.text(R.id.textStatus))
        assertEquals("Registrar meu voo real", activity.text(R.id.buttonToggle))
    }

    @Test
    fun failedSendsWaitInQueueUntilServerAnswers() {
        thread { AppDatabase.get(app).clearAllTables() }.join()
        reply(report, 500 to "", 500 to "", 200 to "{}", 500 to "", 200 to "{}")
        val (activity, _) = recording()
        for ((lat, queued) in listOf(-10.0 to 1, -11.0 to 2)) {
            fix(lat, 0f)
            assertEquals(lat, sentJson(report).getDouble("lat"), 0.0)
            waitUntil { activity.text(R.id.textQueue) == "Fila offline: $queued pendente(s)" }
        }

        // The scheduled work sends the oldest row, which is accepted, and stops at the next refusal.
        val workManager = WorkManager.getInstance(app)
        val work = workManager.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        assertEquals(-10.0, sentJson(report).getDouble("lat"), 0.0)
        assertEquals(-11.0, sentJson(report).getDouble("lat"), 0.0)
        waitUntil { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED &&
            activity.text(R.id.textQueue) == "Fila offline: 1 pendente(s)" }

        // The next good send drains the rest.
        fix(-12.0, 0f)
        assertEquals(-12.0, sentJson(report).getDouble("lat"), 0.0)
        assertEquals(-11.0, sentJson(report).getDouble("lat"), 0.0)
        waitUntil { activity.text(R.id.textQueue) == "Fila offline: 0 pendente(s)" }
    }
}
