package br.com.lanvetra.gpsregistrador

/** Atualização disponível do aplicativo. */
data class AvailableUpdate(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val notes: String?,
)
