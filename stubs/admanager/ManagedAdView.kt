// Stand-in for the ads SDK's ad manager view and request.
package admanager

import adclient.AdRequestData
import android.content.Context

class ManagedAdRequest(val requestData: AdRequestData)

class ManagedAdView(val context: Context, val delegate: AdViewDelegate)

interface AdViewDelegate {
    /** May throw IllegalStateException. */
    fun load(data: AdRequestData)
}
