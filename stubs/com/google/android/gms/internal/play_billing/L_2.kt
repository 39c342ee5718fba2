// Stand-in for the billing library's copy of an abstract future: the object whose value is compare-and-set.
package com.google.android.gms.internal.play_billing

class L_2 {
    @Volatile
    @JvmField
    var value: Any? = null
}
