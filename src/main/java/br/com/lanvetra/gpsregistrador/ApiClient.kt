/*
 * Talks to the GPS backend over HTTP with JSON bodies. login obtains a bearer token, which the
 * caller then passes to reportPosition for each fix and to stopReporting when tracking ends. Every
 * request is built by openConnection, which sets the method, the JSON Accept header, the optional
 * Authorization header and the timeouts. Each call opens its own connection and disconnects it in
 * finally. Network and JSON parse exceptions become a failed result instead of propagating.
 */
package br.com.lanvetra.gpsregistrador

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    /** The backend, set by the JVM system property gps.api.base (read on each call). */
    val BASE: String get() = System.getProperty("gps.api.base", "https://gps-server.example/api/v1")

    /** Faz login. Se a conta tem 2FA, devolve needs2fa=true até reenviar com o código. */
    fun login(email: String, password: String, totpCode: String?): LoginResult {
        val body = JSONObject().put("email", email).put("password", password)
            .put("device_name", "Android GPS - ${Build.MODEL}")
        // The code is sent only when non-blank, so a first call with null lets the server answer
        // whether 2FA is required.
        if (!totpCode.isNullOrBlank()) body.put("totp_code", totpCode)

        val conn = openConnection("$BASE/auth/login", "POST", token = null)
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Non-2xx bodies arrive on errorStream, which may be null; text is then empty rather
            // than null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()

            // A 422 is read as a validation error. The first message of the first key under errors
            // is shown, so {"errors":{"email":["Inválido"]}} yields "Inválido". A body that is not
            // JSON throws and is reported as a connection failure.
            if (code == 422) {
                val err = JSONObject(text)
                val msg = err.optJSONObject("errors")?.let {
                    it.keys().asSequence().firstOrNull()?.let { k -> it.getJSONArray(k).optString(0) }
                } ?: "Não foi possível entrar."
                return LoginResult(false, null, null, msg)
            }
            if (code !in 200..299) {
                return LoginResult(false, null, null, "Erro do servidor (HTTP $code).")
            }
            val json = JSONObject(text)
            // needs_2fa is checked before token, so the caller must repeat login with totpCode to
            // get a token.
            if (json.optBoolean("needs_2fa", false)) return LoginResult(true, null, null, null)
            val user = json.getJSONObject("user")
            return LoginResult(false, json.getString("token"), user.getString("name"), null)
        } catch (e: Exception) {
            return LoginResult(false, null, null, "Falha de conexão: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }

    /** Envia a posição ao servidor. Devolve true se o servidor aceitou (HTTP 200). */
    fun reportPosition(
        token: String, lat: Double, lon: Double,
        altitudeFt: Int?, headingDeg: Int?, speedKt: Int?, accuracyM: Int?,
    ): Boolean {
        val body = JSONObject().put("lat", lat).put("lon", lon).apply {
            if (altitudeFt != null) put("altitude_ft", altitudeFt)
            if (headingDeg != null) put("heading_deg", headingDeg)
            if (speedKt != null) put("speed_kt", speedKt)
            if (accuracyM != null) put("accuracy_m", accuracyM)
        }
        val conn = openConnection("$BASE/live-traffic/minha-posicao", "POST", token)
        return try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Only exactly 200 counts as accepted; any other status, including 201 or 204, returns
            // false.
            conn.responseCode == 200
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /** Avisa o servidor que o registro de posição foi encerrado. */
    fun stopReporting(token: String): Boolean {
        val conn = openConnection("$BASE/live-traffic/minha-posicao", "DELETE", token)
        return try {
            conn.responseCode == 200
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    fun openConnection(url: String, method: String, token: String?): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.setRequestProperty("Accept", "application/json")
        // Values are in milliseconds: 10 s to connect and 15 s to wait on each read.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        return conn
    }
}
