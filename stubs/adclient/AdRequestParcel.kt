// Stand-in for the ads SDK's ad request parcel and its opaque ad-info payload.
package adclient

import android.os.Bundle

class AdInfoParcel

class AdRequestParcel(
    var extras: Bundle? = null,
    var adInfo: AdInfoParcel? = null,
    var adString: String? = null
)
