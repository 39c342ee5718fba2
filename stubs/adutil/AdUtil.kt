// Stand-in for the ads SDK's utility tasks, diagnostics and shared-preference manager.
package adutil

import adinternal.AdServices
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.internal.ads.hg
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

class ActionRequest(val context: Context, val target: Any?, val options: Any?)

/** Kind 4 performs the request's action. */
class AdUtilTask(private val request: ActionRequest, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 4) AdServices.instance.actionHandler.perform(request.context, request.target, request.options)
    }
}

object AdDiagnostics {
    fun logFailure(msg: String, e: Throwable) = Log.e("AdDiagnostics", msg, e)
}

class AdPreferences {
    val lock = Any()
    lateinit var preferences: SharedPreferences
    var editor: SharedPreferences.Editor? = null
    var useHttps = false
    var contentUrlOptedOut = false
    var contentUrlHashes: String? = null
    var gadIdless = false
    var contentVerticalOptedOut = false
    var contentVerticalHashes: String? = null
    var versionCode = 0
    var appSettings = hg("", 0L)
    var appLastBackgroundTimeMs = 0L
    var requestInSessionCount = 0
    var firstAdRequestTimeMs = 0L
    var neverPoolSlots: Set<String>? = null
    var displayCutout: String? = null
    var appMeasurementNpa = 0
    var sdAppMeasureNpa = 0
    var sdAppMeasureNpaTimestamp = 0L
    var inspectorInfo: String? = null
    var linkedDevice = false
    var linkedAdUnit: String? = null
    var inspectorUiStorage: String? = null
    var tcString: String? = null
    var hasConsentForCookies = 0
    var installReferrerReported = false
    var totalInflightAdLimit = 0
    var defaultQueueCapacity = 0
    var nativeAdvancedSettings = JSONObject()
    /** Counted down once loaded; waiters await it. */
    val loaded = CountDownLatch(1)

    fun onLoaded() = loaded.countDown()
}
