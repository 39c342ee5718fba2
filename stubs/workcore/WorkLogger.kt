// Replacement for a work-scheduling library's logger, handed on to android.util.Log.
package workcore

import android.util.Log

class WorkLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    companion object {
        private val instance = WorkLogger()

        fun get() = instance
    }
}
