/*
 * Declares the Room database over the session, event and identity mapping tables, and hands out
 * one shared instance per process. Callers reach each table only through the DAO getters on the
 * instance that getInstance returns. The schema is version 1, and schema export is off.
 */
package com.cyravel.androidtv.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.cyravel.androidtv.room.dao.EventDao
import com.cyravel.androidtv.room.dao.IdentityMappingDao
import com.cyravel.androidtv.room.dao.SessionDao
import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.IdentityMappingEntity
import com.cyravel.androidtv.room.entity.SessionEntity

@Database(
    entities = [SessionEntity::class, EventEntity::class, IdentityMappingEntity::class],
    version = 1,
    exportSchema = false
)
abstract class TrackerDatabase : RoomDatabase() {
  abstract fun sessionDao(): SessionDao
  abstract fun eventDao(): EventDao
  abstract fun identityMappingDao(): IdentityMappingDao

  companion object {
    /**
     * Volatile, so an instance written inside the lock is seen by threads that read it on the
     * lock-free fast path.
     */
    @Volatile private var INSTANCE: TrackerDatabase? = null

    fun getInstance(context: Context): TrackerDatabase {
      return INSTANCE
          ?: synchronized(this) {
            // Re-check under the lock so only one instance is ever built.
            INSTANCE
                ?: run {
                  // Built from the application context so no Activity is held. No migrations are
                  // added, so on a version change Room drops all tables and rebuilds them, and
                  // every stored row is lost.
                  val instance =
                      Room.databaseBuilder(
                              context.applicationContext,
                              TrackerDatabase::class.java,
                              "tracker_db"
                          )
                          .fallbackToDestructiveMigration(true)
                          .build()
                  // Stored before returning so later calls take the fast path and skip the lock.
                  INSTANCE = instance
                  instance
                }
          }
    }
  }
}
