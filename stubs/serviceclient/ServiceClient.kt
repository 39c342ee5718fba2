// Replacement for a bound-service client library: connection manager, connection callback, session client.
package serviceclient

import ads.tasks.DispatchTask
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class ClientHandle {
    val registry = Registry()
}

class Registry {
    val entries: MutableMap<String, Any?> = HashMap()
}

interface BinderAdapter {
    fun asInterface(binder: IBinder): IInterface?
}

class ServiceConnectionManager(val binderAdapter: BinderAdapter) {
    var service: IInterface? = null
    val listeners = CopyOnWriteArrayList<Any>()
    /** Forgets the service when its process dies. */
    val deathRecipient = IBinder.DeathRecipient { service = null }
    var connecting = false
    /** Work waiting for the connection; run once connected. */
    val pendingTasks: MutableList<Runnable> = ArrayList()
}

/** Posts the connection to the main thread as DispatchTask kind 8. */
class ConnectionCallback(val manager: ServiceConnectionManager) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        Handler(Looper.getMainLooper()).post(DispatchTask(8, this, binder))
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        manager.service = null
    }
}

class SessionClient(var connectionManager: ServiceConnectionManager?)
