package br.com.lanvetra.gpsregistrador

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** Each test runs against a local HTTP server that ApiClient reaches through gps.api.base. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    private val replies = ConcurrentHashMap<String, ConcurrentLinkedDeque<MockResponse>>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val queue = replies[request.route]
                return (if (queue != null && queue.size > 1) queue.poll() else queue?.peek())
                    ?: MockResponse.Builder().code(404).build()
            }
        }
        server.start()
        System.setProperty("gps.api.base", server.url("/api/v1").toString())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        TrackingState.update { TrackingSnapshot() }
    }

    @After
    fun tearDown() = server.close()

    /** The replies of a route such as "POST auth/login", in turn; the last one repeats. */
    protected fun reply(route: String, vararg replies: Pair<Int, String>) {
        this.replies[route] = ConcurrentLinkedDeque(
            replies.map { (code, body) -> MockResponse.Builder().code(code).body(body).build() }
        )
    }

    /** The next request to the route; requests to other routes are skipped. */
    protected fun taken(route: String): RecordedRequest {
        var found: RecordedRequest? = null
        waitUntil {
            val request = server.takeRequest(20, TimeUnit.MILLISECONDS)
            if (request?.route == route) found = request
            found != null
        }
        return found!!
    }

    private val RecordedRequest.route get() = "$method ${url.encodedPath.removePrefix("/api/v1/")}"

    protected fun sentJson(route: String) = JSONObject(taken(route).body!!.utf8())

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in time")
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    protected fun mainScreen(): MainActivity {
        Prefs.save(app, "tok-1", "Ana Piloto")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** LocationTrackingService was stopped and the server told, with the session's token. */
    protected fun assertStopReported() {
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Bearer tok-1", taken("DELETE live-traffic/minha-posicao").headers["Authorization"])
    }

    /** The main screen with LocationTrackingService started as the toggle starts it. */
    protected fun recording(): Pair<MainActivity, ServiceController<LocationTrackingService>> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = mainScreen()
        activity.click(R.id.buttonToggle)
        val service = Robolectric.buildService(LocationTrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
        return activity to service
    }
}
