// Stand-in for the Play-services adapter that serves as both connection callbacks.
package apiinternal

import api.ConnectionCallbacks
import api.ConnectionFailedListener

class ListenerAdapter : ConnectionCallbacks, ConnectionFailedListener
