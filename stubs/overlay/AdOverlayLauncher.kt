// Stand-in for the ads SDK's ad overlay launcher: it records each overlay it is asked to show.
package overlay

import android.content.Context
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel

class AdOverlayLauncher {
    companion object {
        val shown = mutableListOf<Pair<Context, AdOverlayInfoParcel>>()

        fun show(context: Context, info: AdOverlayInfoParcel, closeOnRelaunch: Boolean, listener: Any?) {
            synchronized(shown) { shown.add(context to info) }
        }
    }
}
