/*
 * Declares the Room database that stores PendingPosition rows and hands out one shared instance
 * through get, from which callers reach pendingPositionDao.
 */
package br.com.lanvetra.gpsregistrador

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingPosition::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingPositionDao(): PendingPositionDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The volatile field is read without locking and is rechecked inside synchronized, so
         * concurrent first callers build only one database; applicationContext keeps it from
         * holding a shorter-lived context.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "gps_registrador.db"
            ).build().also { INSTANCE = it }
        }
    }
}
