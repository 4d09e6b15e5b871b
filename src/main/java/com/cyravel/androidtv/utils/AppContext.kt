/*
 * Holds shared mutable state in one object: a fetch state manager, device, anonymous and session
 * identifiers, and the tracker repository, each null until assigned.
 */
package com.cyravel.androidtv.utils

import com.cyravel.androidtv.repository.LocalTrackerRepository

object AppContext {
    var fetchStateManager: FetchStateManagerSuspend? = null

    var deviceCode : String? = null

    var anonId : String? = null

    var currentSessionId: String? = null

    var repo: LocalTrackerRepository? = null
}
