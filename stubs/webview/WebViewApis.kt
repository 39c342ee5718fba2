// Replacement for the WebView plugin's generated host APIs, their message handlers and merged lambdas.
package webview

import android.content.Context
import channels.MessageHandler
import channels.Reply
import com.google.common.util.concurrent.MoreExecutors
import components.ComponentContainer
import components.ComponentFactory
import futures.Completer
import futures.Resolver
import messaging.MessageCodec
import taskapi.FailureCallback
import taskapi.ListenerEntry
import taskapi.SimpleTask
import taskapi.PendingResult
import taskapi.SuccessListener

/** The codec for the APIs' channels, and the instances the caller created, by identifier. */
class Registrar(private val codec: MessageCodec) {
    val instances = HashMap<Long, Any?>()

    fun getCodec(): MessageCodec = codec
}

interface PigeonApi {
    val registrar: Registrar?
}

/** Host side of the WebView channels; each method takes the message's arguments in order. */
interface WebViewApi : PigeonApi {
    fun pigeon_defaultConstructor(): Any?
    fun setDownloadListener(webView: Any?, listener: Any?)
    fun settings(webView: Any?): Any?
    fun setWebChromeClient(webView: Any?, client: Any?)
    fun setBackgroundColor(webView: Any?, color: Long)
    fun destroy(webView: Any?)
    fun loadData(webView: Any?, data: String, mimeType: String?, encoding: String?)
    fun loadDataWithBaseUrl(webView: Any?, baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?)
    fun loadUrl(webView: Any?, url: String, headers: Map<*, *>)
    fun postUrl(webView: Any?, url: String, data: ByteArray)
    fun getUrl(webView: Any?): String?
    fun goForward(webView: Any?)
    fun canGoBack(webView: Any?): Boolean
    fun canGoForward(webView: Any?): Boolean
    fun goBack(webView: Any?)
    fun reload(webView: Any?)
    fun clearCache(webView: Any?, includeDiskFiles: Boolean)
    fun evaluateJavascript(webView: Any?, javascript: String, callback: (Result<String?>) -> Unit)
    fun getTitle(webView: Any?): String?
    fun setWebContentsDebuggingEnabled(enabled: Boolean)
    fun setWebViewClient(webView: Any?, client: Any?)
    fun addJavaScriptChannel(webView: Any?, channel: Any?)
    fun removeJavaScriptChannel(webView: Any?, name: String)
}

/** Host side of the CookieManager channels. */
interface CookieManagerApi : PigeonApi {
    fun instance(): Any?
    fun setCookie(cookieManager: Any?, url: String, value: String)
    fun removeAllCookies(cookieManager: Any?, callback: (Result<Boolean>) -> Unit)
    fun setAcceptThirdPartyCookies(cookieManager: Any?, webView: Any?, accept: Boolean)
    fun getCookies(cookieManager: Any?, domain: String): String?
}

/**
 * Calls API method number [index] with the decoded argument list and replies `[result]`, or
 * `[code, message, details]` when it fails. A constructor's new instance is kept under the
 * identifier that comes last in the arguments, and the reply is `[null]`.
 */
abstract class PigeonHandler(private val api: PigeonApi, protected val index: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) {
        // Failure details here carry only the cause; Pigeon's generated handlers also append the
        // stack trace.
        val done = { r: Result<Any?> -> reply.reply(r.fold({ listOf(it.takeIf { it != Unit }) }, { listOf(it.javaClass.simpleName, it.toString(), "Cause: " + it.cause) })) }
        try {
            call(message as List<*>, done)
        } catch (t: Throwable) {
            done(Result.failure(t))
        }
    }

    protected abstract fun call(a: List<*>, done: (Result<Any?>) -> Unit)

    protected fun register(instance: Any?, identifier: Any?): Any? {
        api.registrar?.instances?.put(identifier as Long, instance)
        return null
    }
}

class WebViewMessageHandler(private val api: WebViewApi, index: Int) : PigeonHandler(api, index) {
    override fun call(a: List<*>, done: (Result<Any?>) -> Unit) {
        if (index == 17) return api.evaluateJavascript(a[0], a[1] as String, done)
        done(Result.success(when (index) {
            0 -> register(api.pigeon_defaultConstructor(), a[0])
            1 -> api.setDownloadListener(a[0], a[1])
            2 -> register(api.settings(a[0]), a[1])
            3 -> api.setWebChromeClient(a[0], a[1])
            4 -> api.setBackgroundColor(a[0], a[1] as Long)
            5 -> api.destroy(a[0])
            6 -> api.loadData(a[0], a[1] as String, a[2] as String?, a[3] as String?)
            7 -> api.loadDataWithBaseUrl(a[0], a[1] as String?, a[2] as String, a[3] as String?, a[4] as String?, a[5] as String?)
            8 -> api.loadUrl(a[0], a[1] as String, a[2] as Map<*, *>)
            9 -> api.postUrl(a[0], a[1] as String, a[2] as ByteArray)
            10 -> api.getUrl(a[0])
            11 -> api.goForward(a[0])
            12 -> api.canGoBack(a[0])
            13 -> api.canGoForward(a[0])
            14 -> api.goBack(a[0])
            15 -> api.reload(a[0])
            16 -> api.clearCache(a[0], a[1] as Boolean)
            18 -> api.getTitle(a[0])
            19 -> api.setWebContentsDebuggingEnabled(a[0] as Boolean)
            20 -> api.setWebViewClient(a[0], a[1])
            21 -> api.addJavaScriptChannel(a[0], a[1])
            else -> api.removeJavaScriptChannel(a[0], a[1] as String)
        }))
    }
}

class CookieManagerMessageHandler(private val api: CookieManagerApi, index: Int) : PigeonHandler(api, index) {
    override fun call(a: List<*>, done: (Result<Any?>) -> Unit) {
        if (index == 2) return api.removeAllCookies(a[0], done)
        done(Result.success(when (index) {
            0 -> register(api.instance(), a[0])
            1 -> api.setCookie(a[0], a[1] as String, a[2] as String)
            3 -> api.setAcceptThirdPartyCookies(a[0], a[1], a[2] as Boolean)
            else -> api.getCookies(a[0], a[1] as String)
        }))
    }
}

/** Reads a library's version from the app's Context. */
fun interface VersionSource {
    fun extract(context: Context): String
}

/**
 * Two merged lambdas: as a factory (index 12) it gives the captured value; as a resolver (index
 * 26) it completes the completer from the captured task: its value, its failure, or cancelled.
 */
class DispatchLambda(private val captured: Any?, index: Int) : ComponentFactory, Resolver {
    override fun create(container: ComponentContainer): Any? = captured

    override fun attachCompleter(completer: Completer): Any? {
        val task = captured as PendingResult
        val direct = MoreExecutors.directExecutor()
        task.addOnSuccess(direct, object : SuccessListener {
            override fun onSuccess(result: Any?) {
                completer.set(result)
            }
        })
        task.addOnFailure(direct, object : FailureCallback {
            override fun onFailure(e: Exception) {
                completer.setException(e)
            }
        })
        if (task is SimpleTask) {
            task.listeners.add(ListenerEntry { if (it.isCanceled) completer.setCancelled() })
            task.notifyListeners()
        }
        return null
    }
}
