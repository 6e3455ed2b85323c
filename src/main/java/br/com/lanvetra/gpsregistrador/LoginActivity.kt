/*
 * Logs the user in and opens MainActivity, or skips straight there when Prefs already reports a
 * session. Login takes two steps when the server asks for one. The first attempt sends email and
 * password with no code. A needsTotp reply reveals the code field and sets awaitingTotp, so the
 * next click also sends the code. A token in the reply is saved with the user name in Prefs before
 * MainActivity opens.
 */
package br.com.lanvetra.gpsregistrador

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var editEmail: EditText
    private lateinit var editPassword: EditText
    private lateinit var editTotp: EditText
    private lateinit var textError: TextView
    private lateinit var buttonLogin: Button
    private lateinit var progress: ProgressBar

    /**
     * Becomes true after the server first asks for a verification code and is never reset
     * afterwards.
     */
    private var awaitingTotp: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Prefs.isLoggedIn(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        editEmail = findViewById(R.id.editEmail)
        editPassword = findViewById(R.id.editPassword)
        editTotp = findViewById(R.id.editTotp)
        textError = findViewById(R.id.textError)
        buttonLogin = findViewById(R.id.buttonLogin)
        progress = findViewById(R.id.progress)

        buttonLogin.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val email = editEmail.text.toString().trim()
        val password = editPassword.text.toString()
        // The code is only sent once the field has been shown; before that it is null even if the
        // field holds text.
        val totp = if (awaitingTotp) editTotp.text.toString().trim() else null

        // Checked before any network call, so empty input never reaches ApiClient.
        if (email.isBlank() || password.isBlank()) {
            showError("Preencha e-mail e senha.")
            return
        }

        // Disables the button so a second click cannot start a parallel login.
        setLoading(true)

        CoroutineScope(Dispatchers.Main).launch {
            // The network call runs on IO while the result is handled on Main, where views can be
            // touched.
            val result = withContext(Dispatchers.IO) {
                ApiClient.login(email, password, totp)
            }

            setLoading(false)

            when {
                result.needsTotp -> {
                    awaitingTotp = true
                    editTotp.visibility = View.VISIBLE
                    showError("Digite o código de verificação de 6 dígitos.")
                }
                result.token != null -> {
                    // A missing user name is saved as an empty string.
                    Prefs.save(this@LoginActivity, result.token, result.userName.orEmpty())
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
                else -> {
                    // Falls back to a generic message when the server gives none.
                    showError(result.errorMessage ?: "Não foi possível entrar.")
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        buttonLogin.isEnabled = !loading
    }

    private fun showError(message: String) {
        textError.text = message
        textError.visibility = View.VISIBLE
    }
}
