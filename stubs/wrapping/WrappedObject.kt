// Stand-in for Play services' object wrapper: a binder that carries an object to a module.
package wrapping

import android.os.Binder

class WrappedObject(val value: Any?) : Binder()
