// Stand-in for the ads SDK's ad loader reference and its remote ad loader.
package adbase

import adclient.AdRequestParcel
import android.content.Context

class AdLoaderRef(val context: Context, val loader: AdLoaderService)

interface AdLoaderService {
    /** May throw RemoteException. */
    fun loadAd(parcel: AdRequestParcel)
}
