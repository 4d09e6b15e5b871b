/*
 * One row of the events table. The id column is the primary key, while event_id is a separate
 * column that the sync queries match on. The synced flag starts false.
 */
package com.cyravel.androidtv.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class EventEntity(
  @PrimaryKey val id: String,
  @ColumnInfo(name = "event_id") val eventId: String,
  @ColumnInfo(name = "session_id") val sessionId: String,
  @ColumnInfo(name = "event_type") val eventType: String,
  @ColumnInfo(name = "event_ts") val eventTs: String,
  @ColumnInfo(name = "props_json") val propsJson: String,
  @ColumnInfo(name = "synced") val synced: Boolean = false
)
