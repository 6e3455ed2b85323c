package br.com.lanvetra.gpsregistrador

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

/** Posição que não pôde ser enviada e espera na fila offline. */
@Entity(tableName = "pending_positions")
data class PendingPosition(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val altitude: Int?,
    val heading: Int?,
    val speed: Int,
    val accuracy: Int?,
    val recordedAt: Long,
)

@Dao
interface PendingPositionDao {
    @Insert
    fun insert(position: PendingPosition)

    @Query("SELECT COUNT(*) FROM pending_positions")
    fun count(): Int

    @Query("SELECT * FROM pending_positions ORDER BY recordedAt, id")
    fun oldestFirst(): List<PendingPosition>

    @Delete
    fun delete(position: PendingPosition)
}
