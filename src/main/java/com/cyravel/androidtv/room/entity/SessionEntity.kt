/*
 * One row of the sessions table, keyed by session_id. Only device_code and start_ts are required,
 * and every other field may be null.
 */
package com.cyravel.androidtv.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * start_ts is text, and the DAO sorts it as text, so its format must sort chronologically.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
  @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: String,
  @ColumnInfo(name = "device_code") val deviceCode: String,
  @ColumnInfo(name = "user_id") val userId: String?,
  @ColumnInfo(name = "start_ts") val startTs: String,
  @ColumnInfo(name = "end_ts") val endTs: String?,
  @ColumnInfo(name = "os_version") val osVersion: String?,
  @ColumnInfo(name = "sdk_int") val sdkInt: Int?,
  @ColumnInfo(name = "manufacturer") val manufacturer: String?,
  @ColumnInfo(name = "model") val model: String?,
  @ColumnInfo(name = "app_version") val appVersion: String?,
  @ColumnInfo(name = "locale") val locale: String?
)
