/*
 * Lets callers time work with Firebase Performance traces between two separate calls. startTrace
 * returns a string key, and stopTrace needs that key to find, stop and forget the same trace.
 */
package com.oblevan.attendance.service

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.util.HashMap

object FirebasePerformanceImpl {
    private  var firebasePerformance:FirebasePerformance?= FirebasePerformance.getInstance()
    private val traceMap= HashMap<String?,Trace?>()
    fun getFirebasePerformance(): FirebasePerformance? {
        return firebasePerformance
    }

    /**
     * A replacement instance only affects traces started afterwards; traces already in traceMap
     * keep running.
     */
    fun setFirebasePerformance(firebasePerformance: FirebasePerformance?) {
        this.firebasePerformance = firebasePerformance
    }

    fun startTrace(name: String) : String? {
        try {
            // For example "login" started at 1700000000000 ms gets "login_1700000000000"; the same
            // name in the same millisecond yields the same key, and the later trace replaces the
            // earlier map entry.
            val key=name+"_"+System.currentTimeMillis()
            val trace = firebasePerformance?.newTrace(name)
            // A null trace is still stored and its key returned, so stopTrace on it does nothing.
            traceMap[key] = trace
            trace?.start()
            return key
        }catch (ex:Exception){
            return null
        }
    }

    fun stopTrace(key: String?) {
        try {
            val trace = traceMap[key]
           // An unknown or null key finds nothing and is a no-op; the entry is removed only after
           // stop succeeds.
           trace?.let {
               it.stop()
               traceMap.remove(key)
           }
        }catch (ex:Exception){
        }
    }
}
