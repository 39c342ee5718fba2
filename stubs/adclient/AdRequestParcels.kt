// Stand-in for the ads SDK's ad request data and the factory that turns it into a request parcel.
package adclient

import android.content.Context
import android.os.Bundle

class AdRequestData

object AdRequestParcels {
    /** A parcel whose extras name the requesting package. */
    fun create(context: Context, data: AdRequestData): AdRequestParcel =
        AdRequestParcel(Bundle().apply { putString("package", context.packageName) })
}
