// Stand-in for the ads SDK's global client singletons and their flag store.
package adclient

import com.google.android.gms.internal.ads.na

class ClientSingletons {
    val flags = ClientFlags()

    companion object {
        @JvmStatic
        var instance = ClientSingletons()
    }
}

/** The flag store: each flag answers its declared default until a value is set. */
class ClientFlags {
    private val values = HashMap<na, Any>()

    /** Whether the flags have been loaded. */
    var ready: Boolean = false

    fun get(flag: na): Any? = values[flag] ?: flag.defaultValue

    fun set(flag: na, value: Any) {
        values[flag] = value
    }
}
