// Stand-in for the ads SDK's event sink, ad-event executor, ad-request wrapper, and a merged helper.
package com.google.android.gms.internal.ads

import adclient.AdRequestParcel
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/** The ad-event (CSI) sink: keeps each event with its parameters. */
class Go {
    val events = ArrayList<Pair<String, Map<Any?, Any?>>>()

    fun log(name: String, params: Map<Any?, Any?>) {
        events.add(name to params)
    }
}

/** The background executor for ad events. */
object qg {
    @JvmField
    var a: Executor = ForkJoinPool.commonPool()
}

/** An ad request: [d] its parcel; [s] set when it comes from a signal source. */
class vu(var s: Boolean, var d: AdRequestParcel)

/** An image's metadata: a = width, b = height, c = rotation, f = original height, g = original width. */
class c1_2 {
    var a = 0
    var b = 0
    var c = 0
    var f = 0
    var g = 0
}
