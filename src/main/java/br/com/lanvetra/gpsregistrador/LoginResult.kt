package br.com.lanvetra.gpsregistrador

/** Resposta do login: pede o código 2FA, ou traz o token, ou uma mensagem de erro. */
data class LoginResult(
    val needsTotp: Boolean,
    val token: String?,
    val userName: String?,
    val errorMessage: String?,
)
