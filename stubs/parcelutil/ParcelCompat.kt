// Stand-in for Play services' safe-parcel helper.
package parcelutil

import android.os.Build

object ParcelCompat {
    val version: Int get() = Build.VERSION.SDK_INT
}
