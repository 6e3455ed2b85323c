package br.com.lanvetra.gpsregistrador

import android.content.Context
import android.content.SharedPreferences

/** Sessão do piloto, guardada nas SharedPreferences do app. */
object Prefs {
    private const val FILE = "session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_RECORDING = "recording"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(context: Context, token: String, userName: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).putString(KEY_USER_NAME, userName).apply()
    }

    fun isLoggedIn(context: Context): Boolean = prefs(context).getString(KEY_TOKEN, null) != null

    /** The kept token, or an empty string when there is no session. */
    fun token(context: Context): String = prefs(context).getString(KEY_TOKEN, null).orEmpty()

    fun userName(context: Context): String = prefs(context).getString(KEY_USER_NAME, null).orEmpty()

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun setRecording(context: Context, recording: Boolean) {
        prefs(context).edit().putBoolean(KEY_RECORDING, recording).apply()
    }
}
