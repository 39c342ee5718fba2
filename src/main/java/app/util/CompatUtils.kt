package app.util

import adclient.AdInfoParcel
import adclient.AdRequestParcel
import adclient.ClientSettings
import adclient.ClientSingletons

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EdgeEffect

import api.ApiClient
import api.ConnectionCallbacks
import api.ConnectionFailedListener
import apiinternal.ListenerAdapter

import channels.MessageChannel

import codecs.StandardCodec

import com.google.android.gms.internal.ads.Go
import com.google.android.gms.internal.ads.c1_2
import com.google.android.gms.internal.ads.na
import com.google.android.gms.internal.ads.qg
import com.google.android.gms.internal.ads.sa
import com.google.android.gms.internal.ads.vu
import com.google.android.gms.internal.play_billing.L_2

import com.google.common.base.Strings
import com.google.common.base.Supplier
import com.google.common.util.concurrent.ListenableFuture

import components.ComponentDependency
import components.ComponentSpec

import core.SafePublicationLazy
import core.SynchronizedLazy
import core.UninitializedValue
import core.UnsafeLazy

import dbutil.DbHelper

import factories.VersionFactory

import futures.FutureAdapter

import futurestate.FutureState
import futurestate.Listener
import futurestate.Waiter

import insets.InsetsBuilderApi29
import insets.InsetsBuilderApi30
import insets.InsetsBuilderApi31
import insets.InsetsBuilderApi34
import insets.InsetsBuilderBase
import insets.WindowInsetsState

import insetsreader.InsetsReader

import keys.PreferenceKey

import messaging.MessageCodec
import messaging.Messenger

import operation.LaunchOperationBlock

import prefs.MutablePreferenceMap

import renderer.RendererMetricsSink

import schema.ForeignKeySequence
import schema.IndexInfo

import sqlite.SqliteConnection
import sqlite.SqliteStatement

import suppliers.MemoizingSupplier
import suppliers.NonSerializableMemoizingSupplier

import taskapi.PendingResult

import versions.LibraryVersion

import viewutil.MetricsSink
import viewutil.ViewMatcher

import webview.CookieManagerApi
import webview.CookieManagerMessageHandler
import webview.DispatchLambda
import webview.VersionSource
import webview.WebViewApi
import webview.WebViewMessageHandler

import work.Tracer

import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.NoSuchElementException
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Subclasses provide the atomic reads and compare-and-set writes on a FutureState's value,
 * listeners and waiters, and the writes to a Waiter's thread and next link. The companion holds
 * every static helper and needs no instance.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
abstract class CompatUtils {

    companion object {

        // Trace section names longer than 127 characters are cut
        @JvmStatic
        fun limitLength(s: String): String {
            // The same 127 is used as the limit and as the substring end. A 200-character name
            // keeps characters 0 to 126, and a name of exactly 127 characters comes back
            // unchanged.
            return if (s.length > 127) {
                s.substring(0, 127)
            } else {
                s
            }
        }

        /**
         * Set by the first getInstance call and returned by every later one; nothing in this class
         * clears it.
         */
        @JvmField
        var instance: IntentProcessorImpl? = null

        /**
         * Holds the hidden Trace.TRACE_TAG_APP value, which isTraceEnabled reads by reflection
         * before Q. It is the first argument to the reflected async trace calls and stays 0 until
         * that read succeeds.
         */
        @JvmField
        var traceTagApp: Long = 0

        /**
         * Reflected Trace.isTagEnabled(long), looked up once. While it is null, isTraceEnabled
         * also reloads traceTagApp.
         */
        @JvmField
        var isTagEnabledMethod: Method? = null

        /**
         * Reflected Trace.asyncTraceBegin(long, String, int), looked up on first use before Q and
         * reused after that.
         */
        @JvmField
        var asyncTraceBeginMethod: Method? = null

        /**
         * Reflected Trace.asyncTraceEnd, cached the same way as asyncTraceBeginMethod.
         */
        @JvmField
        var asyncTraceEndMethod: Method? = null

        /**
         * Registers one handler per web view operation, each on its own named channel, and all
         * channels share one codec. That codec comes from the api's registrar when there is one,
         * otherwise from a new StandardCodec. A null api installs null handlers on every channel,
         * which detaches them all from the messenger. Each channel's int does not follow
         * registration order (goBack gets 14, goForward 11, setDownloadListener 1). Adding or
         * moving a channel must keep each name paired with its value.
         */
        @JvmStatic
        fun setUpWebViewChannels(binaryMessenger: Messenger, api: WebViewApi?) {
            val registrar = api?.registrar
            val codec: MessageCodec = if (registrar != null) registrar.getCodec() else StandardCodec()
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 0) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 2) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 6) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 7) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 8) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 9) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 10) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 12) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 13) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 14) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 11) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 15) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 16) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 17) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 18) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 19) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 20) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 21) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 22) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 1) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 3) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 4) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec).setMessageHandler(
                if (api != null) WebViewMessageHandler(api, 5) else null,
            )
        }

        /**
         * Follows the same scheme as setUpWebViewChannels for five cookie manager channels, which
         * get the values 0 to 4 in registration order. A null api clears all five handlers.
         */
        @JvmStatic
        fun setUpCookieManagerChannels(binaryMessenger: Messenger, api: CookieManagerApi?) {
            val registrar = api?.registrar
            val codec: MessageCodec = if (registrar != null) registrar.getCodec() else StandardCodec()
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", codec).setMessageHandler(
                if (api != null) CookieManagerMessageHandler(api, 0) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie", codec).setMessageHandler(
                if (api != null) CookieManagerMessageHandler(api, 1) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies", codec).setMessageHandler(
                if (api != null) CookieManagerMessageHandler(api, 2) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies", codec).setMessageHandler(
                if (api != null) CookieManagerMessageHandler(api, 3) else null,
            )
            MessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.getCookies", codec).setMessageHandler(
                if (api != null) CookieManagerMessageHandler(api, 4) else null,
            )
        }

        @JvmStatic
        fun toSafeName(name: String): PreferenceKey {
            return PreferenceKey(name)
        }

        /**
         * Returns "unspecified" for null or empty input. The nine values requester_type_0 to
         * requester_type_8 give their trailing digit, so "requester_type_3" gives "3". Any other
         * string is returned unchanged. requesterTypeFromExtras maps the same strings to different
         * numbers.
         */
        @JvmStatic
        fun requesterTypeName(queryInfoType: String?): String? {
            if (TextUtils.isEmpty(queryInfoType)) {
                return "unspecified"
            }
            return when (queryInfoType) {
                "requester_type_0" -> "0"
                "requester_type_1" -> "1"
                "requester_type_2" -> "2"
                "requester_type_3" -> "3"
                "requester_type_4" -> "4"
                "requester_type_5" -> "5"
                "requester_type_6" -> "6"
                "requester_type_7" -> "7"
                "requester_type_8" -> "8"
                else -> queryInfoType
            }
        }

        // Compares two bundles key by key; nested bundles and arrays are compared by content
        @JvmStatic
        fun bundlesEqual(bundle: Bundle?, that: Bundle?): Boolean {
            // Both locals start as the bundles themselves, so the last line settles the null
            // cases: two null bundles give true and a single null gives false.
            var thatValue: Any? = that
            var thisValue: Any? = bundle
            if (bundle != null && that != null) {
                // Equal sizes plus every key of bundle being found in that means the key sets are
                // identical, so the check only runs in one direction.
                if (bundle.size() != that.size()) {
                    return false
                }
                var allCompared = true
                for (key in bundle.keySet()) {
                    if (!that.containsKey(key)) {
                        return false
                    }
                    thisValue = bundle.get(key)
                    thatValue = that.get(key)
                    // Two null values count as a match. A null on one side only stops the loop
                    // with allCompared false, and the last line then sees one null and returns
                    // false.
                    if (thisValue == null || thatValue == null) {
                        if (thisValue == null && thatValue == null) continue
                        allCompared = false
                        break
                    }
                    // Nested bundles recurse, and a bundle facing any non-bundle value fails.
                    if (thisValue is Bundle) {
                        if (thatValue is Bundle && bundlesEqual(thisValue, thatValue)) {
                            continue
                        }
                        return false
                    }
                    // Arrays of any component type are compared element by element with
                    // Objects.equals, so two arrays with the same contents match even though
                    // they are different objects.
                    if (thisValue.javaClass.isArray) {
                        val length = java.lang.reflect.Array.getLength(thisValue)
                        if (thatValue.javaClass.isArray && length == java.lang.reflect.Array.getLength(thatValue)) {
                            for (j in 0 until length) {
                                // Objects.equals on elements means arrays held inside an array are
                                // compared by reference, so content matching reaches only one
                                // level down.
                                if (!Objects.equals(java.lang.reflect.Array.get(thisValue, j), java.lang.reflect.Array.get(thatValue, j))) {
                                    return false
                                }
                            }
                            continue
                        }
                        return false
                    }
                    // Other values use equals, so an Integer 3 against a Long 3 is unequal.
                    if (thisValue != thatValue) {
                        return false
                    }
                }
                // True is reached only when every key matched. After a one-sided null, control
                // falls through to the null check below.
                if (allCompared) {
                    return true
                }
            }
            return thisValue == null && thatValue == null
        }

        /**
         * Keeps only string values: getString yields null for keys holding other types, so those
         * keys are dropped. A null bundle gives an empty map, and the result is a new HashMap
         * owned by the caller.
         */
        @JvmStatic
        fun toStringMap(bundle: Bundle?): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            bundle?.keySet()?.forEach {
                val s = bundle.getString(it)
                if (s != null) {
                    hashMap[it] = s
                }
            }
            return hashMap
        }

        /**
         * Returns "unspecified" only when the parcel or its extras are null. Extras without a
         * query_info_type entry give null instead, which requesterTypeName also reports as
         * "unspecified".
         */
        @JvmStatic
        fun getQueryInfoType(parcel: AdRequestParcel?): String? {
            if (parcel != null) {
                val extras: BaseBundle? = parcel.extras
                if (extras != null) {
                    return extras.getString("query_info_type")
                }
            }
            return "unspecified"
        }

        /**
         * Maps SYNCHRONIZED (ordinal 0) to SynchronizedLazy, PUBLICATION (1) to
         * SafePublicationLazy and NONE (2) to UnsafeLazy. The last two are built empty, then get
         * the initializer, and their value starts as UninitializedValue.INSTANCE.
         */
        @JvmStatic
        fun createLazy(mode: LazyThreadSafetyMode, initializer: () -> Any?): Lazy<Any?> {
            // The branches depend on the declaration order of LazyThreadSafetyMode constants, so
            // reordering that enum changes which implementation each mode gets.
            return when (mode.ordinal) {
                0 -> SynchronizedLazy(initializer)
                1 -> SafePublicationLazy().also { it.initializer = initializer; it.value = UninitializedValue.INSTANCE }
                2 -> UnsafeLazy().also { it.initializer = initializer; it.value = UninitializedValue.INSTANCE }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /**
         * Gives the same result as createLazy with SYNCHRONIZED, but typed as SynchronizedLazy.
         */
        @JvmStatic
        fun synchronizedLazy(initializer: () -> Any?): SynchronizedLazy {
            return SynchronizedLazy(initializer)
        }

        /**
         * Picks a wrapper by the supplier's type. A supplier that already has either wrapper type
         * is returned unchanged, so repeated calls don't stack wrappers. A Serializable supplier
         * gets a MemoizingSupplier. Any other supplier gets a NonSerializableMemoizingSupplier
         * whose delegate is set after construction.
         */
        @JvmStatic
        fun serializable(supplier: Supplier<Any?>): Supplier<Any?> {
            return when (supplier) {
                is NonSerializableMemoizingSupplier -> supplier
                is MemoizingSupplier -> supplier
                is Serializable -> MemoizingSupplier(supplier)
                else -> NonSerializableMemoizingSupplier().also { it.delegate = supplier }
            }
        }

        @JvmStatic
        fun preferencesOf(vararg pairs: DbHelper): MutablePreferenceMap {
            val list = ArrayList<kotlin.Pair<Any?, Any?>>(pairs.size)
            if (pairs.size > 0) {
                pairs[0]
                throw NullPointerException()
            }
            val array = list.toTypedArray()
            val map = linkedMapOf(*array)
            return MutablePreferenceMap(map)
        }

        @JvmStatic
        fun launchTracedOperation(tracer: Tracer, label: String, executor: Executor, block: () -> Any?): Tracer {
            val state = androidx.lifecycle.z_2()
            FutureAdapter.getFuture(LaunchOperationBlock(executor, tracer, label, block, state))
            return Tracer()
        }

        /**
         * True for everything Character.isWhitespace accepts, and also for Unicode space
         * separators it rejects, such as the no-break space U+00A0.
         */
        @JvmStatic
        fun isWhitespace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, intent: Intent): IntentProcessor {
            if (instance == null) {
                val processor = IntentProcessorImpl(context.applicationContext, intent)
                processor.callback = ProcessorCallback(processor)
                processor.registry.listeners.add(processor)
                instance = processor
            }
            return instance!!
        }

        /**
         * Returns the last element. An empty list throws NoSuchElementException rather than
         * IndexOutOfBoundsException.
         */
        @JvmStatic
        fun lastOf(list: ArrayList<*>): Any? {
            if (list.isEmpty()) {
                throw NoSuchElementException()
            }
            return list.get(list.size - 1)
        }

        /**
         * Always queues the runnable on the main looper, even when already on the main thread, so
         * it runs after the current message rather than inline.
         */
        @JvmStatic
        fun postToMainThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).postDelayed(runnable, 0L)
        }

        /**
         * From Q the public Trace.beginAsyncSection is called directly. Earlier, the hidden
         * asyncTraceBegin is found by reflection once and cached. A lookup or access failure is
         * logged by handleTraceException and the section is skipped, but an exception thrown by
         * the traced call itself is rethrown. Both paths cut the name to 127 characters.
         */
        @JvmStatic
        fun traceAsyncBegin(traceTag: Int, methodName: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.beginAsyncSection(limitLength(methodName), traceTag)
                return
            }
            val truncatedName = limitLength(methodName)
            try {
                if (asyncTraceBeginMethod == null) {
                    asyncTraceBeginMethod = Trace::class.java.getMethod("asyncTraceBegin", Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType)
                }
                asyncTraceBeginMethod!!.invoke(null, traceTagApp, truncatedName, traceTag)
            } catch (e: Exception) {
                handleTraceException("asyncTraceBegin", e)
            }
        }

        // Rethrows failures of the invoked method; other reflection failures are only logged
        @JvmStatic
        fun handleTraceException(sectionName: String, exception: Exception) {
            // Only an InvocationTargetException means the reflected method ran and failed. A
            // RuntimeException cause is rethrown as is, and any other cause, including an Error or
            // a checked exception, is wrapped in a new RuntimeException.
            if (exception is InvocationTargetException) {
                val cause = exception.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            // Lookup failures such as NoSuchMethodException or IllegalAccessException end here.
            // They are logged at verbose level and the caller carries on.
            Log.v("Trace", "Unable to call " + sectionName + " via reflection", exception)
        }

        /**
         * Does nothing unless the flag read for sa.Z7 from ClientSingletons.instance.flags is
         * true, and that value is cast to Boolean. Otherwise an AdEventTask holding the event, the
         * name and the pairs array goes to qg.a.execute, and nothing is returned to the caller.
         */
        @JvmStatic
        fun logAdEvent(event: Go, name: String, vararg pairs: Pair<*, *>) {
            val flag: na = sa.Z7
            if (!(ClientSingletons.instance.flags.get(flag) as Boolean)) {
                return
            }
            qg.a.execute(AdEventTask(event, name, pairs))
        }

        /**
         * Builds a LibraryVersion component with type 1 and no declared dependencies. Its factory
         * is a DispatchLambda holding a LibraryVersion made up front from name and version.
         */
        @JvmStatic
        fun buildComponent(name: String, version: String): ComponentSpec {
            val libraryVersion = LibraryVersion(name, version)
            val builder = ComponentSpec.builder(LibraryVersion::class.java)
            builder.type = 1
            builder.factory = DispatchLambda(libraryVersion, 12)
            return builder.build()
        }

        /**
         * Unlike buildComponent, this declares a required Context dependency. The version is left
         * to VersionFactory, which gets the name and the source rather than a ready value.
         */
        @JvmStatic
        fun createComponent(name: String, source: VersionSource): ComponentSpec {
            val builder = ComponentSpec.builder(LibraryVersion::class.java)
            builder.type = 1
            builder.add(ComponentDependency.required(Context::class.java))
            builder.factory = VersionFactory(name, source)
            return builder.build()
        }

        /**
         * Compares nested values by content. Identical references, including two nulls, are equal,
         * and a single null is not. Primitive arrays of the same kind compare element by element;
         * object arrays and lists recurse; maps match entries in any order; Double and Float
         * follow the zero and NaN rules. Pairs of different kinds fall through to ==, so an
         * IntArray never equals a LongArray holding the same numbers.
         */
        @JvmStatic
        fun deepEquals(first: Any?, second: Any?): Boolean {
            if (first !== second) {
                if (first != null && second != null) {
                    if (first is ByteArray && second is ByteArray) {
                        return Arrays.equals(first, second)
                    }
                    if (first is IntArray && second is IntArray) {
                        return Arrays.equals(first, second)
                    }
                    if (first is LongArray && second is LongArray) {
                        return Arrays.equals(first, second)
                    }
                    if (first is DoubleArray && second is DoubleArray) {
                        // Arrays of unequal length skip this block and reach the return false at
                        // the end.
                        if (first.size == second.size) {
                            for (i in first.indices) {
                                if (!doublesEqual(first[i], second[i])) {
                                    return false
                                }
                            }
                            return true
                        }
                    } else if (first is FloatArray && second is FloatArray) {
                        if (first.size == second.size) {
                            for (i in first.indices) {
                                if (!floatsEqual(first[i], second[i])) {
                                    return false
                                }
                            }
                            return true
                        }
                    } else if (first is Array<*> && second is Array<*>) {
                        if (first.size == second.size) {
                            for (i in first.indices) {
                                if (!deepEquals(first[i], second[i])) {
                                    return false
                                }
                            }
                            return true
                        }
                    } else if (first is List<*> && second is List<*>) {
                        // Sizes match by this point, so both iterators run out together. The loop
                        // returns true when they do, and leaves for return false at the first pair
                        // that differs.
                        if (first.size == second.size) {
                            val iterator = first.iterator()
                            val otherIterator = second.iterator()
                            do {
                                if (!iterator.hasNext() || !otherIterator.hasNext()) {
                                    return true
                                }
                            } while (deepEquals(iterator.next(), otherIterator.next()))
                        }
                    } else {
                        // This branch handles every pair that is not two maps, including a map
                        // against a non-map, which ends at ==.
                        if (first !is Map<*, *> || second !is Map<*, *>) {
                            if (first is Double && second is Double) {
                                return doublesEqual(first, second)
                            }
                            if (first is Float && second is Float) {
                                return floatsEqual(first, second)
                            }
                            return first == second
                        }
                        // For each entry of the first map, the second map's entries are scanned
                        // for a key that deepEquals it, so array keys match by content. The cost
                        // grows with the square of the map size. A missing key or a value that
                        // differs returns false.
                        if (first.size == second.size) {
                            for (entry in first.entries) {
                                val key = entry.key
                                val iterator = second.entries.iterator()
                                var otherEntry: Map.Entry<*, *>
                                do {
                                    if (!iterator.hasNext()) {
                                        return false
                                    }
                                    otherEntry = iterator.next()
                                } while (!deepEquals(key, otherEntry.key))
                                if (deepEquals(entry.value, otherEntry.value)) {
                                    continue
                                }
                                return false
                            }
                            return true
                        }
                    }
                }
                return false
            }
            return true
        }

        /**
         * Mirrors deepEquals case by case, so values it calls equal get the same hash. Byte, int
         * and long arrays use Arrays.hashCode. Double and float arrays, object arrays and lists
         * fold each element as hash * 31 + element, starting from 1, so order matters. Maps sum
         * valueHash xor (keyHash * 31) over their entries, so entry order doesn't. Null hashes to
         * 0.
         */
        @JvmStatic
        fun deepHashCode(value: Any?): Int {
            if (value == null) {
                return 0
            }
            if (value is ByteArray) {
                return Arrays.hashCode(value)
            }
            if (value is IntArray) {
                return Arrays.hashCode(value)
            }
            if (value is LongArray) {
                return Arrays.hashCode(value)
            }
            var hash = 1
            if (value is DoubleArray) {
                for (element in value) {
                    var d = element
                    val base = hash * 31
                    // folds -0.0 into 0.0
                    if (d == 0.0) {
                        d = 0.0
                    }
                    val bits = java.lang.Double.doubleToLongBits(d)
                    // Xors the high 32 bits into the low 32 before truncating to Int, as
                    // Double.hashCode does. doubleToLongBits maps every NaN to one bit pattern,
                    // which matches doublesEqual treating NaN as equal to NaN.
                    hash = base + (bits xor (bits ushr 32)).toInt()
                }
                return hash
            }
            if (value is FloatArray) {
                for (element in value) {
                    var f = element
                    val base = hash * 31
                    // Float elements get the same zero folding, and floatToIntBits likewise maps
                    // every NaN to one pattern.
                    if (f == 0.0f) {
                        f = 0.0f
                    }
                    hash = base + java.lang.Float.floatToIntBits(f)
                }
                return hash
            }
            if (value is Array<*>) {
                for (element in value) {
                    hash = hash * 31 + deepHashCode(element)
                }
                return hash
            }
            if (value is List<*>) {
                val iterator = value.iterator()
                while (iterator.hasNext()) {
                    hash = hash * 31 + deepHashCode(iterator.next())
                }
                return hash
            }
            if (value is Map<*, *>) {
                var sum = 0
                for (entry in value.entries) {
                    val keyHash = deepHashCode(entry.key) * 31
                    sum += deepHashCode(entry.value) xor keyHash
                }
                return sum
            }
            if (value is Double) {
                // Boxed values use the same folding as array elements, so a boxed -0.0 and 0.0
                // hash alike.
                val bits = java.lang.Double.doubleToLongBits(if (value != 0.0) value else 0.0)
                return (bits xor (bits ushr 32)).toInt()
            }
            if (value is Float) {
                return java.lang.Float.floatToIntBits(if (value != 0.0f) value else 0.0f)
            }
            return value.hashCode()
        }

        // Treats 0.0 and -0.0 as equal and NaN as equal to NaN
        @JvmStatic
        fun doublesEqual(first: Double, second: Double): Boolean {
            // Worked case: -0.0 maps to 0.0 and 0.0 stays 0.0, so the == holds. NaN against NaN
            // fails == and is caught by the isNaN check. Every other pair is plain ==, so 1.0 and
            // 1.0000001 differ.
            return (if (first == 0.0) 0.0 else first) == (if (second != 0.0) second else 0.0) || first.isNaN() && second.isNaN()
        }

        @JvmStatic
        fun floatsEqual(first: Float, second: Float): Boolean {
            // Float version of doublesEqual, with the same two exceptions to ==.
            return (if (first == 0.0f) 0.0f else first) == (if (second != 0.0f) second else 0.0f) || first.isNaN() && second.isNaN()
        }

        /**
         * An exact match returns at once. With ignoreCase, both chars are upper-cased, and when
         * those differ their lower-case forms are compared as well. That second step catches
         * letters whose upper-case forms differ but whose lower-case forms agree. 'a' and 'A'
         * match at the upper-case step.
         */
        @JvmStatic
        fun charsEqual(c: Char, other: Char, ignoreCase: Boolean): Boolean {
            if (c == other) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper = Character.toUpperCase(c)
            val otherUpper = Character.toUpperCase(other)
            return upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)
        }

        /**
         * Accepts 0 <= index < size. Index 5 with size 3 gives "index (5) must be less than size
         * (3)". Index -1 gives "index (-1) must not be negative" whatever the size.
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    // A negative size is reported only when the index is not negative.
                    throw IllegalArgumentException("negative size: " + size)
                }
                message = Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = Strings.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        /**
         * A position may equal size, so start 0 and end 5 pass for size 5. The message names the
         * first bad bound in this order: a start outside 0..size, then an end outside 0..size,
         * then end < start. For example, start 3, end 1, size 5 gives "end index (1) must not be
         * less than start index (3)".
         */
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(if (start >= 0 && start <= size)
                    if (end >= 0 && end <= size)
                        Strings.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                    else
                        badPositionIndex(end, "end index", size)
                else
                    badPositionIndex(start, "start index", size)
                )
            }
        }

        /**
         * Builds the message for a bound already known to be out of range. A negative index is
         * reported first; otherwise a negative size throws IllegalArgumentException instead of
         * returning; otherwise the index exceeds size.
         */
        @JvmStatic
        fun badPositionIndex(index: Int, name: String, size: Int): String {
            if (index < 0) {
                return Strings.lenientFormat("%s (%s) must not be negative", name, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: " + size)
            }
            return Strings.lenientFormat("%s (%s) must not be greater than size (%s)", name, index, size)
        }

        /**
         * Counterpart of traceAsyncBegin. The name and traceTag must match those given to begin
         * for the section to close. The same 127-character cut is applied, so a long name
         * truncates the same way at both ends.
         */
        @JvmStatic
        fun traceAsyncEnd(traceTag: Int, methodName: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.endAsyncSection(limitLength(methodName), traceTag)
                return
            }
            val truncatedName = limitLength(methodName)
            try {
                if (asyncTraceEndMethod == null) {
                    asyncTraceEndMethod = Trace::class.java.getMethod("asyncTraceEnd", Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType)
                }
                asyncTraceEndMethod!!.invoke(null, traceTagApp, truncatedName, traceTag)
            } catch (e: Exception) {
                handleTraceException("asyncTraceEnd", e)
            }
        }

        /**
         * From Q the public Trace.isEnabled is used. Earlier, the first call reads TRACE_TAG_APP
         * into traceTagApp, caches isTagEnabled, and asks whether that tag is on. A lookup failure
         * is logged and reported as false. isTagEnabledMethod then stays null, so the next call
         * tries the lookup again.
         */
        @JvmStatic
        fun isTraceEnabled(): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return Trace.isEnabled()
            }
            try {
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                handleTraceException("isTagEnabled", e)
                return false
            }
        }

        @JvmStatic
        fun requesterTypeFromExtras(extras: Bundle): Int {
            // query_info_type is read from the nested bundle stored under the adapter key when
            // that bundle exists, and from the top-level extras only when it doesn't. A nested
            // bundle without the key yields 2, with no fallback to the outer extras.
            val adMobExtras = extras.getBundle("com.google.ads.mediation.admob.AdMobAdapter")
            val queryInfoType = (adMobExtras ?: extras).getString("query_info_type")
            if (!TextUtils.isEmpty(queryInfoType)) {
                // requester_type_0 gives 1 and requester_type_1 to requester_type_8 give 3 to 10,
                // so "requester_type_4" gives 6. The value 2 is left for missing, empty or
                // unrecognised values.
                when (queryInfoType) {
                    "requester_type_0" -> return 1
                    "requester_type_1" -> return 3
                    "requester_type_2" -> return 4
                    "requester_type_3" -> return 5
                    "requester_type_4" -> return 6
                    "requester_type_5" -> return 7
                    "requester_type_6" -> return 8
                    "requester_type_7" -> return 9
                    "requester_type_8" -> return 10
                }
            }
            return 2
        }

        // 1: neither set, 3: only the info, 4: only the string, 5: both
        @JvmStatic
        fun adRequestSourceType(ad: vu): Int {
            // A true s returns 2 before the request is examined, so the four codes above apply
            // only otherwise. adInfo and adString are only checked for null, so an empty adString
            // counts as set.
            if (ad.s) {
                return 2
            }
            val request: AdRequestParcel = ad.d
            val adInfo: AdInfoParcel? = request.adInfo
            val adString: String? = request.adString
            if (adInfo == null && adString == null) {
                return 1
            }
            if (adInfo != null && adString != null) {
                return 5
            }
            if (adInfo != null) {
                return 3
            }
            return 4
        }

        /**
         * Wraps the source in a DispatchLambda with the value 26 and hands it to
         * FutureAdapter.getFuture to get a ListenableFuture.
         */
        @JvmStatic
        fun asFuture(source: PendingResult): ListenableFuture<Any?> {
            return FutureAdapter.getFuture(DispatchLambda(source, 26))
        }

        /**
         * Compares byteCount bytes starting at aOffset in a and at bOffset in b. No range check is
         * made here, so bad offsets surface as the arrays' own index exceptions. A byteCount of 0
         * or less returns true.
         */
        @JvmStatic
        fun rangeEquals(aOffset: Int, bOffset: Int, byteCount: Int, a: ByteArray, b: ByteArray): Boolean {
            for (i in 0 until byteCount) {
                if (a[i + aOffset] != b[i + bOffset]) {
                    return false
                }
            }
            return true
        }

        /**
         * Retries the compare-and-set while the field still holds expected, compared by identity.
         * It returns false once the field holds something else, and returns true as soon as a set
         * succeeds.
         */
        @JvmStatic
        fun compareAndSetLoop(updater: AtomicReferenceFieldUpdater<L_2, Any?>, target: L_2, expected: Any?, update: Any?): Boolean {
            do {
                if (updater.compareAndSet(target, expected, update)) {
                    return true
                }
            } while (updater.get(target) === expected || updater.get(target) === expected)
            return false
        }

        /**
         * Searches depth-first, checking each view before its children. It returns true at the
         * first match and never looks below a matching view. A null view, or a non-group view that
         * doesn't match, gives false.
         */
        @JvmStatic
        fun anyViewMatches(view: View?, matcher: ViewMatcher): Boolean {
            if (view != null) {
                if (!matcher.matches(view)) {
                    if (view is ViewGroup) {
                        for (i in 0 until view.childCount) {
                            if (anyViewMatches(view.getChildAt(i), matcher)) {
                                return true
                            }
                        }
                        return false
                    }
                    return false
                }
                return true
            }
            return false
        }

        /**
         * Replaces each %s in the template with the next argument in order. Arguments are first
         * turned into strings in place: null becomes "null", and a toString that throws becomes a
         * class@identity-hash note that is also logged at WARNING. Extra arguments are added in
         * brackets, and missing ones leave the remaining %s as text. For example, ("%s and %s", 1)
         * gives "1 and %s" and ("x=%s", 1, 2) gives "x=1 [2]".
         */
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (i in values.indices) {
                val arg = values[i]
                val text: String
                if (arg == null) {
                    text = "null"
                } else {
                    text = try {
                        arg.toString()
                    } catch (e: Exception) {
                        val description = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                "Exception during lenientFormat for " + description, e)
                        "<" + description + " threw " + e.javaClass.name + ">"
                    }
                }
                values[i] = text
            }
            // Sizes only the first buffer, guessing 16 characters per argument on top of the
            // template length.
            val builder = StringBuilder(values.size * 16 + template.length)
            var argIndex = 0
            var start = 0
            while (argIndex < values.size) {
                val placeholder = template.indexOf("%s", start)
                if (placeholder == -1) {
                    break
                }
                builder.append(template, start, placeholder)
                builder.append(values[argIndex])
                argIndex++
                start = placeholder + 2
            }
            builder.append(template, start, template.length)
            if (argIndex < values.size) {
                builder.append(" [")
                builder.append(values[argIndex])
                for (i in argIndex + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[i])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Reads every remaining row of the statement through its id, seq, from and to columns, and
         * returns the rows sorted in ForeignKeySequence's natural order. The statement is stepped
         * to the end but not closed, so the caller keeps ownership of it. id and seq are read as
         * Long and narrowed to Int.
         */
        @JvmStatic
        fun readForeignKeyFieldMappings(statement: SqliteStatement): List<*> {
            val idColumn = DbHelper.columnIndexOf(statement, "id")
            val seqColumn = DbHelper.columnIndexOf(statement, "seq")
            val fromColumn = DbHelper.columnIndexOf(statement, "from")
            val toColumn = DbHelper.columnIndexOf(statement, "to")
            val mappings = ArrayList<ForeignKeySequence>(10)
            while (statement.step()) {
                mappings.add(ForeignKeySequence(statement.getLong(idColumn).toInt(), statement.getLong(seqColumn).toInt(), statement.getText(fromColumn), statement.getText(toColumn)))
            }
            return mappings.sorted()
        }

        @JvmStatic
        fun readIndex(connection: SqliteConnection, name: String, unique: Boolean): IndexInfo? {
            val statement = connection.prepare("PRAGMA index_xinfo(`" + name + "`)")
            var index: IndexInfo? = null
            try {
                val seqnoColumn = DbHelper.columnIndexOf(statement, "seqno")
                val cidColumn = DbHelper.columnIndexOf(statement, "cid")
                val nameColumn = DbHelper.columnIndexOf(statement, "name")
                val descColumn = DbHelper.columnIndexOf(statement, "desc")
                if (seqnoColumn != -1 && cidColumn != -1 && nameColumn != -1 && descColumn != -1) {
                    // Both maps are keyed by seqno, so a repeated seqno keeps only its last row.
                    // Both are sorted by key afterwards, so the result doesn't depend on row
                    // order.
                    val columnsBySeqno = LinkedHashMap<Int, String>()
                    val ordersBySeqno = LinkedHashMap<Int, String>()
                    while (statement.step()) {
                        // negative cid marks a column that is not part of the index
                        if (statement.getLong(cidColumn).toInt() < 0) {
                            continue
                        }
                        val seqno = statement.getLong(seqnoColumn).toInt()
                        val columnName = statement.getText(nameColumn)
                        val order = if (statement.getLong(descColumn) > 0L) "DESC" else "ASC"
                        columnsBySeqno[seqno] = columnName
                        ordersBySeqno[seqno] = order
                    }
                    val sortedColumns = columnsBySeqno.entries.sortedWith(compareBy { it.key })
                    val columns = ArrayList<String>(sortedColumns.size)
                    for (entry in sortedColumns) {
                        columns.add(entry.value)
                    }
                    val columnList = columns.toList()
                    val sortedOrders = ordersBySeqno.entries.sortedWith(compareBy { it.key })
                    val orders = ArrayList<String>(sortedOrders.size)
                    for (entry in sortedOrders) {
                        orders.add(entry.value)
                    }
                    val orderList = orders.toList()
                    index = IndexInfo(name, unique, columnList, orderList)
                }
            } catch (e: Throwable) {
                try {
                    throw e
                } finally {
                    DbHelper.closeFinally(statement, e)
                }
            }
            DbHelper.closeFinally(statement, null)
            return index
        }

        /**
         * Uses the first track whose mime type starts with image/ and returns after it, so later
         * tracks are never read. With no image track, metadata is left untouched. The
         * rotation-degrees value, or 0 when absent, goes to c. For 90 or 270, g goes to b and f to
         * a; for any other rotation the two swap, f to b and g to a. Any exception is logged and
         * swallowed before anything is written.
         */
        @JvmStatic
        fun readHeifMetadata(metadata: c1_2, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotation = 0
                for (track in 0 until trackCount) {
                    val format: MediaFormat = extractor.getTrackFormat(track)
                    val mime = format.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (format.containsKey("rotation-degrees")) {
                            rotation = format.getInteger("rotation-degrees")
                        }
                        var firstDimension = metadata.g
                        var secondDimension = metadata.f
                        if (rotation != 90 && rotation != 270) {
                            val swap = secondDimension
                            secondDimension = firstDimension
                            firstDimension = swap
                        }
                        metadata.b = firstDimension
                        metadata.a = secondDimension
                        metadata.c = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        /**
         * From S the edge effect reports how much of the pull it consumed. Before S, onPull is
         * called and deltaDistance is returned unchanged, as if the whole pull had been consumed.
         */
        @JvmStatic
        fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                edgeEffect.onPullDistance(deltaDistance, displacement)
            } else {
                edgeEffect.onPull(deltaDistance, displacement)
                return deltaDistance
            }
        }

        /**
         * Before S there is no distance to read, so 0 is returned.
         */
        @JvmStatic
        fun getDistance(edgeEffect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return edgeEffect.distance
            } else {
                return 0.0f
            }
        }

        /**
         * Follows the ContextWrapper chain through baseContext until it finds an Activity. An
         * application context, or any non-wrapper that isn't an Activity, ends the search with
         * null.
         */
        @JvmStatic
        fun getActivity(context: Context?): Activity? {
            if (context == null) {
                return null
            }
            if (context is Activity) {
                return context
            }
            if (context is ContextWrapper) {
                return getActivity(context.baseContext)
            }
            return null
        }

        /**
         * Does nothing when the context leads to no Activity. The width and height of the bounds,
         * with the context's density, go to the engine of sink, which must be a
         * RendererMetricsSink or the cast throws. For example, bounds (0, 0, 1080, 2400) with
         * density 2.75 send 1080f, 2400f and 2.75 after a first argument of 0.
         */
        @JvmStatic
        fun applyWindowMetrics(context: Context, sink: MetricsSink) {
            val activity = getActivity(context)
            if (activity == null) {
                return
            }
            val sdk = Build.VERSION.SDK_INT
            val bounds: Rect
            // From R the bounds are the maximum window metrics, the largest size a window could
            // take regardless of the current window. Before R they are the display's real size,
            // anchored at 0, 0.
            if (sdk >= Build.VERSION_CODES.R) {
                bounds = activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            } else {
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = windowManager.defaultDisplay
                val realSize = Point()
                display.getRealSize(realSize)
                bounds = Rect(0, 0, realSize.x, realSize.y)
            }

            val insets: WindowInsetsState
            if (sdk >= Build.VERSION_CODES.R) {
                if (sdk < Build.VERSION_CODES.R) {
                    throw Exception("Incompatible SDK version")
                }
                insets = InsetsReader.INSTANCE.read(activity)
            } else {
                insets = (if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    InsetsBuilderApi34()
                } else if (sdk >= Build.VERSION_CODES.S) {
                    InsetsBuilderApi31()
                } else if (sdk >= Build.VERSION_CODES.R) {
                    InsetsBuilderApi30()
                } else if (sdk >= Build.VERSION_CODES.Q) {
                    InsetsBuilderApi29()
                } else {
                    InsetsBuilderBase()
                }).build()
            }

            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            // Rejects an inverted rectangle before measuring, so the width and height below are
            // never negative.
            if (left > right) {
                throw IllegalArgumentException("Left must be less than or equal to right, left: " + left + ", right: " + right)
            }
            if (top > bottom) {
                throw IllegalArgumentException("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom)
            }
            val width = Rect(left, top, right, bottom).width().toFloat()
            val height = Rect(left, top, right, bottom).height().toFloat()
            val density = context.resources.displayMetrics.density
            (sink as RendererMetricsSink).engine.updateDisplayMetrics(0, width, height, density)
        }

        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // offset or byteCount is negative when either one is, because the sign bit survives
            // the or. Comparing size - offset with byteCount avoids the overflow that offset +
            // byteCount could produce. For example, size 10, offset 4 and byteCount 7 fail because
            // only 6 bytes remain.
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount)
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Accepts radix 2 through 36, the range Character.forDigit supports; 1 and 37 both
            // throw.
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
            }
        }

    }

    /**
     * Narrows callbacks and failedListener to ListenerAdapter before delegating, so a non-null
     * argument of any other type throws ClassCastException here.
     */
    open fun buildClient(context: Context, looper: Looper, settings: ClientSettings, options: Any?, callbacks: ConnectionCallbacks?, failedListener: ConnectionFailedListener?): ApiClient {
        return buildClientImpl(context, looper, settings, options, callbacks as ListenerAdapter?, failedListener as ListenerAdapter?)
    }

    /**
     * The default throws, so a subclass that builds clients must override this or buildClient.
     */
    open fun buildClientImpl(context: Context, looper: Looper, settings: ClientSettings, options: Any?, callbacks: ListenerAdapter?, failedListener: ListenerAdapter?): ApiClient {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    /**
     * Writes the next link of a Waiter; setWaiterThread below writes its thread.
     */
    abstract fun setNextWaiter(waiter: Waiter?, next: Waiter?)

    abstract fun setWaiterThread(waiter: Waiter?, thread: Thread?)

    /**
     * Each compareAndSet hook must change its field only while it still holds expected, and must
     * return whether it did.
     */
    abstract fun compareAndSetListeners(state: FutureState?, expected: Listener?, update: Listener?): Boolean

    abstract fun compareAndSetValue(state: FutureState?, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(state: FutureState?, expected: Waiter?, update: Waiter?): Boolean

    /**
     * Reads the current listeners of a FutureState; waitersOf does the same for its waiters.
     */
    abstract fun listenersOf(state: FutureState?): Listener?

    abstract fun waitersOf(state: FutureState?): Waiter?
}
