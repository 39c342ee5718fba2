// Stand-in for the ads SDK's logger and its client-load exception.
package adlog

import android.util.Log

object AdLogger {
    private const val TAG = "Ads"

    fun error(msg: String, e: Throwable) = Log.e(TAG, msg, e)

    fun warnWithCause(msg: String, e: Throwable) = Log.w(TAG, msg, e)

    fun warn(msg: String) = Log.w(TAG, msg)

    fun info(msg: String, e: Throwable) = Log.i(TAG, msg, e)

    fun debug(msg: String) = Log.d(TAG, msg)
}

class ClientLoadException(cause: Exception) : Exception(cause)
