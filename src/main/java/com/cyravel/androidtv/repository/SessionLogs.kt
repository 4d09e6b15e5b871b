/*
 * Pairs one session row with the event rows belonging to it.
 */
package com.cyravel.androidtv.repository

import com.cyravel.androidtv.room.entity.EventEntity
import com.cyravel.androidtv.room.entity.SessionEntity

data class SessionLogs(val session: SessionEntity, val events: List<EventEntity>)
