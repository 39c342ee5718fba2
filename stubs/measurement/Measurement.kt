// Stand-in for the measurement SDK's internals: host, settings, logger, service and trigger-URI callback.
package measurement

import android.os.Bundle
import android.util.Log
import android.util.SparseArray

/** A component the host checks before use. */
open class MeasurementComponent {
    var ready = false
}

class MeasurementHost(val settings: MeasurementSettings, val logger: MeasurementLogger) {
    companion object {
        fun requireInitialized(component: Any?) {
            if ((component as MeasurementComponent?)?.ready != true) throw IllegalStateException("Component not initialized")
        }

        fun requireActive(component: Any?) {
            if ((component as MeasurementComponent?)?.ready != true) throw IllegalStateException("Component not active")
        }
    }
}

class MeasurementSettings : MeasurementComponent() {
    val triggerUriRecord = BundlePref()

    /** Source id to timestamp, read from the stored record. */
    fun getTriggerUriSources(): SparseArray<Long> {
        val result = SparseArray<Long>()
        val record = triggerUriRecord.value ?: return result
        val ids = record.getIntArray("uriSources") ?: return result
        val times = record.getLongArray("uriTimestamps") ?: return result
        for (i in ids.indices) result.put(ids[i], times[i])
        return result
    }
}

class BundlePref {
    var value: Bundle? = null

    fun set(bundle: Bundle) {
        value = bundle
    }
}

class MeasurementLogger : MeasurementComponent() {
    val verbose = LogChannel()
}

class LogChannel {
    fun log(arg: Any?, msg: String) = Log.v("Measurement", "$msg: $arg")
}

class MeasurementService(val host: Any?) {
    var awaitingRegistration = false
    var registrationAttempts = 0
    /** How many times the next trigger was asked for. */
    var nextTriggerRequests = 0

    /** The stand-in has no worker thread of its own, so every thread passes. */
    fun checkOnWorkerThread() = Unit

    fun registerNextTrigger() {
        nextTriggerRequests++
    }
}

class TriggerUri(val uri: String, val timestamp: Long, val source: Int)

/** Hears how a trigger's registration ended; an error ends this attempt and counts it. */
class TriggerUriCallback(val service: Any?, val trigger: Any?) {
    val errors = mutableListOf<Throwable?>()

    fun onError(error: Throwable?) {
        errors.add(error)
        val s = service as MeasurementService
        s.awaitingRegistration = false
        s.registrationAttempts++
    }
}
