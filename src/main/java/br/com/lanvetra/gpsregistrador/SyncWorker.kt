package br.com.lanvetra.gpsregistrador

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/** Esvazia a fila offline: envia as posições guardadas, da mais antiga à mais nova. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (drainQueueNow(applicationContext)) Result.success() else Result.retry()

    companion object {
        const val WORK_NAME = "sync_pending_positions"

        /** Enqueues one drain, run once a network connection is there. */
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        /**
         * Sends the rows oldest first and deletes each one the server accepts, stopping at the
         * first refusal. Returns true when the whole queue went through.
         */
        fun drainQueueNow(context: Context): Boolean {
            val dao = AppDatabase.get(context).pendingPositionDao()
            val token = Prefs.token(context)
            val allSent = dao.oldestFirst().all { p ->
                ApiClient.reportPosition(
                    token, p.latitude, p.longitude, p.altitude, p.heading, p.speed, p.accuracy
                ).also { sent -> if (sent) dao.delete(p) }
            }
            val left = dao.count()
            TrackingState.update { it.copy(queueCount = left) }
            return allSent
        }
    }
}
