// Replacement for a remote session service's AIDL interface and its binder proxy.
package remoteservice

import android.os.IBinder
import android.os.IInterface
import com.google.android.gms.internal.ads.n8

interface RemoteSessionService : IInterface

class RemoteSessionServiceProxy(remote: IBinder) :
    n8(remote, RemoteSessionService::class.java.name), RemoteSessionService
