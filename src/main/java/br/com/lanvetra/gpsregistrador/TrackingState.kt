package br.com.lanvetra.gpsregistrador

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** O que a tela mostra do registro: escrito pelo service e pelo SyncWorker. */
data class TrackingSnapshot(
    val isRecording: Boolean = false,
    val startedAtMs: Long? = null,
    val lastSentAtMs: Long? = null,
    val lastLat: Double? = null,
    val lastLon: Double? = null,
    val queueCount: Int = 0,
)

object TrackingState {
    private val mutableState = MutableStateFlow(TrackingSnapshot())
    val state: StateFlow<TrackingSnapshot> = mutableState.asStateFlow()

    fun update(transform: (TrackingSnapshot) -> TrackingSnapshot) = mutableState.update(transform)
}
