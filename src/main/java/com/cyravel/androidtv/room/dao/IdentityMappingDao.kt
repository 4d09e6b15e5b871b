/*
 * Stores device-to-user links and lists them per device, most recently seen first.
 */
package com.cyravel.androidtv.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyravel.androidtv.room.entity.IdentityMappingEntity

@Dao
interface IdentityMappingDao {
  /**
   * Room generates the id, so an entity with id 0 becomes a new row instead of replacing an
   * existing pair.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(mapping: IdentityMappingEntity)

  @Query("SELECT * FROM identity_mappings WHERE device_code = :deviceCode ORDER BY last_seen DESC")
  suspend fun getMappingsForDevice(deviceCode: String): List<IdentityMappingEntity>
}
