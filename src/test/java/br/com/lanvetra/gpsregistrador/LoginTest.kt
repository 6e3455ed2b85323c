package br.com.lanvetra.gpsregistrador

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.editEmail).setText(email)
        findViewById<EditText>(R.id.editPassword).setText(password)
        click(R.id.buttonLogin)
    }

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun launcherShowsLoginAndSessionRoutes() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.editEmail).visibility)

        // A screen that finishes in onCreate gets no further lifecycle calls.
        Prefs.save(app, "tok-1", "Ana")
        val skipped = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertTrue(skipped.isFinishing)
        assertEquals(MainActivity::class.java.name, started(skipped))
        Prefs.clear(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(main))
    }

    @Test
    fun loginKeepsSessionAndOpensMainScreen() {
        reply("POST auth/login", 200 to """{"token":"tok-9","user":{"name":"Ana Piloto"}}""")
        val activity = loginScreen()
        activity.submit(" ana@example.com ", "segredo")
        assertFalse(activity.findViewById<View>(R.id.buttonLogin).isEnabled)
        val body = sentJson("POST auth/login")
        assertEquals("ana@example.com", body.getString("email"))
        assertEquals("segredo", body.getString("password"))
        waitUntil { activity.isFinishing }
        assertEquals("tok-9", Prefs.token(app))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Logado como Ana Piloto", main.text(R.id.textUserName))
    }

    @Test
    fun loginErrorsAreShown() {
        val activity = loginScreen()
        activity.submit("ana@example.com", "")
        assertEquals("Preencha e-mail e senha.", activity.text(R.id.textError))
        assertEquals(0, server.requestCount)
        reply("POST auth/login", 422 to """{"errors":{"email":["Credenciais inválidas.","x"],"password":["y"]}}""",
            500 to "")
        activity.submit("ana@example.com", "errada")
        waitUntil { activity.text(R.id.textError) == "Credenciais inválidas." }
        activity.submit("ana@example.com", "errada")
        waitUntil { activity.text(R.id.textError) == "Erro do servidor (HTTP 500)." }
        assertTrue(activity.findViewById<View>(R.id.buttonLogin).isEnabled)
        assertFalse(Prefs.isLoggedIn(app))
    }

    @Test
    fun twoFactorLoginSendsCodeOnSecondTap() {
        reply("POST auth/login", 200 to """{"needs_2fa":true}""", 200 to """{"token":"tok-2","user":{"name":"Bia"}}""")
        val activity = loginScreen()
        activity.submit("bia@example.com", "segredo")
        val totp = activity.findViewById<EditText>(R.id.editTotp)
        waitUntil { totp.visibility == View.VISIBLE }
        assertFalse(Prefs.isLoggedIn(app))
        totp.setText("123456")
        activity.click(R.id.buttonLogin)
        assertFalse(sentJson("POST auth/login").has("totp_code"))
        assertEquals("123456", sentJson("POST auth/login").getString("totp_code"))
        waitUntil { activity.isFinishing }
        assertEquals("tok-2", Prefs.token(app))
        assertEquals(MainActivity::class.java.name, started(activity))
    }

    @Test
    fun logoutStopsRecordingAndClearsSession() {
        val (activity, _) = recording()
        activity.click(R.id.textLogout)
        assertStopReported()
        assertFalse(Prefs.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, started(activity))
    }
}
