/*
 * Reads and writes event rows for syncing. Unsynced rows come out oldest first in batches of at
 * most limit. Those rows are then flagged or deleted by their event_id column, and old rows are
 * pruned by timestamp.
 */
package com.cyravel.androidtv.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyravel.androidtv.room.entity.EventEntity

@Dao
interface EventDao {
  /**
   * REPLACE conflicts on the id primary key, so inserting an existing id overwrites the whole row,
   * including its synced flag.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(event: EventEntity)

  @Query("SELECT * FROM events WHERE synced = 0 ORDER BY event_ts ASC LIMIT :limit")
  suspend fun getUnsynced(limit: Int): List<EventEntity>

  /**
   * Matches the event_id column, not the id primary key.
   */
  @Query("UPDATE events SET synced = 1 WHERE event_id IN (:eventIds)")
  suspend fun markSynced(eventIds: List<String>)

  @Query("DELETE FROM events WHERE event_id IN (:eventIds)")
  suspend fun deleteByEventIds(eventIds: List<String>)

  /**
   * Compares event_ts as text, so the cutoff must use the same string format as stored timestamps
   * for this order to hold.
   */
  @Query("DELETE FROM events WHERE event_ts < :cutoffIso")
  suspend fun deleteOlderThan(cutoffIso: String)

  @Query("SELECT COUNT(*) FROM events WHERE synced = 0") suspend fun countUnsynced(): Int

  @Query("SELECT * FROM events WHERE session_id = :sessionId ORDER BY event_ts ASC")
  suspend fun getEventsForSession(sessionId: String): List<EventEntity>

  @Query("SELECT * FROM events ORDER BY event_ts ASC") suspend fun getAll(): List<EventEntity>

  @Query("DELETE FROM events") suspend fun clearAllEvents()
}
