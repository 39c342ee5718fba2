// Stand-in for Play services' dynamic module loader: it answers from the modules registered in it.
package dynamic

import android.content.Context
import android.os.IBinder

class ModuleLoader(val context: Context) {
    /** The binder a class name gives, or null when no module holds it. */
    fun createInstance(className: String): Any? = synchronized(modules) { modules[className] }

    companion object {
        /** Installed modules: class name to the binder it creates. */
        val modules = HashMap<String, IBinder>()

        fun forContext(context: Context) = ModuleLoader(context)
    }
}
