// Stand-in for the home_widget plug-in's background receiver: the refresh it starts runs Flutter code, which is not here.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This only logs, unlike the plug-in's receiver, which enqueues the intent for its
        // background service.
        Log.i("HomeWidgetBackground", "background refresh requested: ${intent.data}")
    }
}
