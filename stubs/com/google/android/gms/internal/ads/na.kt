// Stand-in for the ads SDK's flag keys (na) and the flag registry (sa).
package com.google.android.gms.internal.ads

/** A flag key with the value it has until one is set. */
class na(val defaultValue: Any)

object sa {
    /** Log ad events. */
    @JvmField val Z7 = na(false)
    /** Name of the id resource that tags fetched content views. */
    @JvmField val O0 = na("content_fetch_tag")
    /** Report media metadata. */
    @JvmField val G2 = na(false)
    /** Use the click tagger rather than the signal appender. */
    @JvmField val Gd = na(false)
    /** Load the clearcut logger. */
    @JvmField val k6 = na(false)
}
