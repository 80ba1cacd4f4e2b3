// Stand-in for Firebase Performance Monitoring's Trace: records its start and stop times only.
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    var startNanos = -1L
        private set
    var stopNanos = -1L
        private set

    fun start() {
        startNanos = System.nanoTime()
    }

    fun stop() {
        stopNanos = System.nanoTime()
    }
}
