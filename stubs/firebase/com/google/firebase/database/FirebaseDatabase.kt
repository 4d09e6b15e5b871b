// Stand-in for the Firebase Realtime Database, which no registry here serves: it keeps every value
// written in memory under its path and logs each write as JSON (tag FirebaseDatabase). As the real
// database does, it refuses keys holding . # $ [ or ].
package com.google.firebase.database

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder

class FirebaseDatabase private constructor() {
    internal val values = mutableMapOf<String, Any?>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path.trim('/'))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: String) {

    fun child(key: String): DatabaseReference {
        require(key.isNotEmpty() && key.none { it in ".#$[]" }) { "Invalid Firebase Database path: $key" }
        return DatabaseReference(db, "$path/${key.trim('/')}")
    }

    fun setValue(value: Any?): Task<Void> {
        synchronized(db) { db.values[path] = value }
        Log.d("FirebaseDatabase", "set $path = ${GsonBuilder().serializeNulls().create().toJson(value)}")
        return Tasks.forResult(null)
    }
}
