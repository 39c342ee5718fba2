// Stand-in for the ads SDK's obfuscated internals (media views, content fetch, protos, web views, binder proxies).
package com.google.android.gms.internal.ads

import adinternal.ErrorReporter
import android.content.Context
import android.net.Uri
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import wrapping.WrappedObject
import java.io.ByteArrayOutputStream
import java.util.LinkedList
import java.util.concurrent.Executor

typealias fE = Executor

/** The media player view: its event listener, last bitrate and state listener. */
class Ag(var v: Bh? = null, var J: VideoStateListener? = null) {
    var L = 0
}

interface VideoStateListener {
    fun e()
    fun c(event: String, vararg params: String)
}

/** Dispatches video events; the stand-in keeps each one. */
open class Bh {
    val events = mutableListOf<Pair<String, Map<String, String?>>>()

    fun b(event: String, params: Map<String, String?>) {
        synchronized(events) { events.add(event to HashMap(params)) }
    }
}

class Co

/** Fetched content; b() builds the signature that equality compares, and k counts the texts. */
class E8(val y: Int, val z: Int, val A: Int, val B: Int, val C: Int, val D: Int, val E: Int, val H: Boolean) {
    val texts = mutableListOf<String>()
    private var signature = ""
    var k = 0

    fun b() {
        signature = texts.joinToString("\n")
        k = texts.size
    }

    override fun equals(other: Any?) = other is E8 && other.signature == signature

    override fun hashCode() = signature.hashCode()
}

class F8(var u: Context? = null)

/** The image collector: a lock and the record builder. */
class Hf(val a: ProtoBuilder = ProtoBuilder(WM())) {
    val h = Any()
}

/** The content-fetch task: limits handed to each E8, the last tag, and the queue. */
class J8(val y: Int, val z: Int, val A: Int, val B: Int, val C: Int, val D: Int, val E: Int, val H: Boolean) {
    var F: String? = null
    val w = ContentQueue()

    /** Adds the view tree's texts to [content]; returns the counts of text views and web views. */
    fun a(view: View, content: E8): Pair<Int, Int> = when (view) {
        is WebView -> 0 to 1
        is TextView -> {
            if (view.text.isNotBlank()) content.texts.add(view.text.toString())
            1 to 0
        }
        is ViewGroup -> (0 until view.childCount).map { a(view.getChildAt(it), content) }
            .fold(0 to 0) { s, p -> s.first + p.first to s.second + p.second }
        else -> 0 to 0
    }
}

class ContentQueue {
    val u = Any()
    val v = LinkedList<E8>()

    fun q(content: E8) {
        synchronized(u) { v.add(content) }
    }
}

/** The error reporter of one context. */
class Je(val context: Context) : ErrorReporter() {
    fun c(location: String, error: Throwable) = report(location, error)

    companion object {
        private val byContext = HashMap<Context, Je>()

        fun a(context: Context): Je = synchronized(byContext) { byContext.getOrPut(context) { Je(context) } }
    }
}

/** The ad web view: it keeps each string it gets; G passes GMSGs on. */
class Lh(var G: GmsgClient? = null) {
    val received = mutableListOf<String>()

    fun N(s: String) {
        received.add(s)
    }
}

interface GmsgClient {
    fun k(uri: Uri)
}

/** A message builder over the message [u]; b() comes before each setter, d() builds. */
class ProtoBuilder(var u: Any) {
    /** Copy-on-write point; the stand-in's messages are plain mutable objects, so nothing is copied. */
    fun b() = Unit

    fun d(): Any = u
}

/** An image: mime type, bytes and type. */
class MM {
    var mime: String? = null
    var bytes: XK? = null
    var type = 0

    fun A(mime: String) { this.mime = mime }
    fun B(bytes: XK) { this.bytes = bytes }
    fun C(type: Int) { this.type = type }

    companion object {
        fun z() = ProtoBuilder(MM())
    }
}

/** A record holding images. */
class WM {
    val images = mutableListOf<MM>()

    fun J(image: MM) { images.add(image) }
}

class XK(val bytes: ByteArray)

class WK : ByteArrayOutputStream() {
    fun g() = XK(toByteArray())
}

class NN

/** A flag value. */
class Na(var value: Any) {
    fun r(): Any? = value

    companion object {
        var g = Na(false)
    }
}

/** A GMSG runnable; its owner holds the web view. */
class Oh(val a: WebOwner)

class WebOwner(val u: Any?)

class Pt(val job: jd, val value: Int)

class Qg(var z: VideoStateListener? = null)

/** App settings JSON and when they were last updated. */
class hg(val e: String?, val f: Long)

class jd

/** A binder proxy for the interface named [descriptor]. */
open class n8(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder() = remote

    fun z0(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends [data] as transaction [code]; throws what the remote side wrote (RemoteException). */
    fun S0(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

class p7(message: String) : Exception(message)

/** A media player task; its player has a listener queue and an analytics sink. */
class u0_2 {
    val b = PlayerComponent()
}

class PlayerComponent {
    val t = PlayerImpl()
}

class PlayerImpl {
    val G = ListenerQueue()
    val X = AnalyticsSink()
}

/** Events wait in the queue until d() flushes them. */
class ListenerQueue {
    val queued = ArrayDeque<Pair<Int, Pt>>()
    val flushed = mutableListOf<Pair<Int, Pt>>()

    fun c(eventId: Int, event: Pt) { queued.addLast(eventId to event) }
    fun d() { while (queued.isNotEmpty()) flushed.add(queued.removeFirst()) }
}

class AnalyticsSink {
    val events = mutableListOf<NN>()

    fun U(event: NN) { events.add(event) }
}

/** The clearcut logger interface. */
interface w8 : IInterface {
    /** Initialises the logger with a wrapped context; may throw RemoteException. */
    fun j4(context: WrappedObject)
}

class u8(binder: IBinder, descriptor: String, flags: Int) : n8(binder, descriptor), w8 {
    override fun j4(context: WrappedObject) {
        val data = z0()
        data.writeStrongBinder(context)
        S0(data, 1)
    }
}

/** A value node: [u] the value, [v] the next node. */
class wm(val slots: Int, val unnamed: Boolean) {
    var u: Any? = null
    var v: Any? = null
}

class zzbym(val a: Context)
