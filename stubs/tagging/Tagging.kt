// Stand-in for the ads SDK's tagging-library JS interface and its JS bridge handle.
package tagging

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebView

class JsBridgeHandle(val jsInterface: Any?)

class TaggingJsInterface(
    val webView: WebView,
    val context: Context,
    val tagger: ClickTagger?,
    val signalAppender: SignalAppender,
    val clickHandler: ClickHandler
)

interface ClickTagger {
    /** May throw p7. */
    fun a(uri: Uri, context: Context, view: View, activity: Activity?): Uri
}

interface SignalAppender {
    /** May throw p7. */
    fun appendSignals(uri: Uri, context: Context, view: View, activity: Activity?): Uri
}

interface ClickHandler {
    fun handleClick(url: String, a: Any?, b: Any?, c: Any?)
}
