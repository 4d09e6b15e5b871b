/*
 * One row of identity_mappings, linking a device_code to a user_id with first and last seen times
 * held as text.
 */
package com.cyravel.androidtv.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "identity_mappings")
data class IdentityMappingEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  @ColumnInfo(name = "device_code") val deviceCode: String,
  @ColumnInfo(name = "user_id") val userId: String,
  @ColumnInfo(name = "first_seen") val firstSeen: String,
  @ColumnInfo(name = "last_seen") val lastSeen: String
)
