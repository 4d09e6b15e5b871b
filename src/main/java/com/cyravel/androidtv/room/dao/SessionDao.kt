/*
 * Saves session rows and looks them up by id or by device, newest start first.
 */
package com.cyravel.androidtv.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyravel.androidtv.room.entity.SessionEntity

@Dao
interface SessionDao {
  /**
   * REPLACE overwrites the row with the same session_id, so saving a session again updates it in
   * place.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(session: SessionEntity)

  /**
   * Returns null when no row has that id.
   */
  @Query("SELECT * FROM sessions WHERE session_id = :sessionId") suspend fun getSession(sessionId: String): SessionEntity?

  @Query("SELECT * FROM sessions WHERE device_code = :deviceCode ORDER BY start_ts DESC")
  suspend fun getSessionsForDevice(deviceCode: String): List<SessionEntity>

  @Query("SELECT * FROM sessions ORDER BY start_ts DESC")
  suspend fun getAllSessions(): List<SessionEntity>

  /**
   * Clears only sessions. Event rows stay until EventDao clears them.
   */
  @Query("DELETE FROM sessions") suspend fun clearAllSessions()
}
