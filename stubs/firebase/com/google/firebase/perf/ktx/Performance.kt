// Stand-in for Firebase Performance Monitoring, which no registry here serves: it only holds the
// collection switch; FirebasePerfOkHttpClient times the calls it runs.
package com.google.firebase.perf.ktx

import com.google.firebase.ktx.Firebase

class FirebasePerformance {
    var isPerformanceCollectionEnabled: Boolean = false
}

private val performanceInstance = FirebasePerformance()

val Firebase.performance: FirebasePerformance
    get() = performanceInstance
