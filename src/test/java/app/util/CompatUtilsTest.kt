/*
 * Tests the helpers on CompatUtils' companion, aliased CU, by driving each one with small fakes
 * and checking what comes back. The fakes are a Messenger that stores handlers by channel name, a
 * Proxy-backed API that logs calls, counting initializers and suppliers, a recording Tracer and an
 * inline Executor. Channel tests encode requests and decode replies with the shared codec, and
 * depend on handlers replying before onMessage returns. The remaining tests cover laziness and
 * memoizing, preference helpers, traced launches, char and byte-range checks, deep equality,
 * precondition messages, lenient formatting, task-to-future adapters and a compare-and-set loop.
 */
package app.util

import app.util.CompatUtils.Companion as CU
import codecs.StandardCodec
import com.google.android.gms.internal.play_billing.L_2
import com.google.common.base.Supplier
import core.*
import keys.PreferenceKey
import messaging.*
import operation.*
import org.junit.Assert.*
import org.junit.Test
import suppliers.*
import taskapi.SimpleTask
import webview.*
import work.Tracer
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.lang.reflect.Proxy
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class CompatUtilsTest {
    /**
     * A single StandardCodec that send() uses both to encode argument lists and to decode replies;
     * the Registrar in the channel test is also built on it.
     */
    private val codec = StandardCodec()

    /** Records each call; answers true, or the method's name (also to callbacks). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> api(c: Class<T>, reg: Registrar?, calls: MutableList<String>): T = c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, a ->
        val callback = a?.lastOrNull() as? (Result<Any?>) -> Unit
        // getRegistrar is answered with reg and never logged, so channel setup can reach the
        // registrar without adding to calls; the cookie API gets null here.
        if (m.name == "getRegistrar") return@newProxyInstance reg
        calls += m.name + a.orEmpty().filter { it !is Function1<*, *> }
        // Async methods are completed at once with the method's name, which is why
        // evaluateJavascript replies ["evaluateJavascript"].
        callback?.invoke(Result.success(m.name))
        // Boolean methods answer true, so canGoBack replies [true], and other methods answer their
        // name. goForward still replies [null], so for such methods the channel does not send this
        // value back.
        if (m.returnType == Boolean::class.javaPrimitiveType) true else m.name
    })

    @Test
    fun channelsReachTheApiMethodTheirNameSays() {
        // setMessageHandler overwrites an entry, so the teardown with null leaves every key in
        // place with a null value, which keeps the size at 28.
        val handlers = HashMap<String, BinaryHandler?>()
        val messenger = object : Messenger { override fun setMessageHandler(channel: String, handler: BinaryHandler?) { handlers[channel] = handler } }
        // Reads the reply only through the callback; if a handler replied after onMessage
        // returned, send would give null.
        fun send(name: String, vararg args: Any?): Any? {
            var out: Any? = null
            // The !! fails the test at once if setup registered no handler for the channel name.
            handlers["dev.flutter.pigeon.webview_flutter_android.$name"]!!.onMessage(codec.encodeMessage(args.toList())) { out = codec.decodeMessage(it) }
            return out
        }
        val calls = ArrayList<String>()
        // The registrar records instances created through pigeon_defaultConstructor under the
        // identifier that was sent.
        val reg = Registrar(codec)
        CU.setUpWebViewChannels(messenger, api(WebViewApi::class.java, reg, calls))
        CU.setUpCookieManagerChannels(messenger, api(CookieManagerApi::class.java, null, calls))
        // A successful reply is a one-element list, holding null for methods that return nothing;
        // id 5 is then mapped to the proxy's answer, the method name.
        assertEquals(listOf(null), send("WebView.pigeon_defaultConstructor", 5L))
        assertEquals("pigeon_defaultConstructor", reg.instances[5L])
        assertEquals(listOf("getUrl"), send("WebView.getUrl", 5L))
        assertEquals(listOf(null), send("WebView.goForward", 5L))
        assertEquals(listOf(true), send("WebView.canGoBack", 5L))
        assertEquals(listOf(null), send("WebView.loadUrl", 5L, "https://a", mapOf("h" to "v")))
        assertEquals(listOf("evaluateJavascript"), send("WebView.evaluateJavascript", 5L, "1+1"))
        assertEquals(listOf("removeAllCookies"), send("CookieManager.removeAllCookies", 3L))
        assertEquals(listOf("getCookies"), send("CookieManager.getCookies", 3L, "d"))
        // drop(1) skips the pigeon_defaultConstructor call, which is checked through reg instead.
        assertEquals(listOf("getUrl[5]", "goForward[5]", "canGoBack[5]", "loadUrl[5, https://a, {h=v}]", "evaluateJavascript[5, 1+1]", "removeAllCookies[3]", "getCookies[3, d]"), calls.drop(1))
        // getTitle sent with no arguments makes the handler's argument read fail; the error reply
        // has three entries, the first being the exception's simple class name.
        val error = send("WebView.getTitle") as List<*>
        assertEquals(listOf(3, "IndexOutOfBoundsException"), listOf(error.size, error[0]))
        CU.setUpWebViewChannels(messenger, null)
        CU.setUpCookieManagerChannels(messenger, null)
        // The WebView and CookieManager channels together register 28 names, and all of them are
        // cleared by passing null.
        assertEquals(28, handlers.size)
        assertTrue(handlers.values.all { it == null })
    }

    @Test
    fun lazyValuesRunTheirInitializerOnceOnFirstRead() {
        // One maker for each LazyThreadSafetyMode in entries order, plus synchronizedLazy as a
        // fourth.
        val makers = LazyThreadSafetyMode.entries.map { m -> { t: () -> Any? -> CU.createLazy(m, t) } } + { t: () -> Any? -> CU.synchronizedLazy(t) }
        val kinds = makers.map { make ->
            var runs = 0
            val lazy = make { ++runs }
            assertEquals(0, runs)
            // The first read runs the initializer, so runs becomes 1; the second read gives 1
            // again and runs stays 1, which shows the stored value is reused.
            assertEquals(listOf(1, 1, 1), listOf(lazy.value, lazy.value, runs))
            lazy.javaClass
        }
        // The when in createLazy follows LazyThreadSafetyMode's declaration order.
        assertEquals(listOf(SynchronizedLazy::class.java, SafePublicationLazy::class.java, UnsafeLazy::class.java, SynchronizedLazy::class.java), kinds)
    }

    @Test
    fun serializableMemoizesOnceAndNeverNests() {
        var runs = 0
        // A plain Supplier is not Serializable, so it gets the non-serializable memoizer.
        val plain = CU.serializable(Supplier<Any?> { ++runs })
        val ser = CU.serializable(object : Supplier<Any?>, Serializable { override fun get() = ++runs })
        assertTrue(plain is NonSerializableMemoizingSupplier && ser is MemoizingSupplier)
        // The two suppliers share runs: plain gives 1 twice, then ser's first call raises runs to
        // 2 and it keeps giving 2, so each supplier ran once.
        assertEquals(listOf(1, 1, 2, 2, 2), listOf(plain.get(), plain.get(), ser.get(), ser.get(), runs))
        // Passing a memoizing supplier back in gives a supplier equal to it, not a wrapper around
        // it.
        assertEquals(listOf(plain, ser), listOf(plain, ser).map { CU.serializable(it) })
        // A used supplier serializes without its value, and computes it again when read back.
        val used = CU.serializable(object : Supplier<Any?>, Serializable { override fun get() = Any() }).apply { get() }
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(used) }.toByteArray()
        assertNotNull((ObjectInputStream(bytes.inputStream()).readObject() as Supplier<*>).get())
    }

    @Test
    fun preferenceHelpers() {
        assertEquals(PreferenceKey("theme"), CU.toSafeName("theme"))
        // With no arguments the result is empty, equal to the result of another call, and prints
        // as {}.
        assertTrue(CU.preferencesOf().isEmpty())
        assertEquals(CU.preferencesOf(), CU.preferencesOf())
        assertEquals("{}", CU.preferencesOf().toString())
    }

    @Test
    fun launchTracedOperationRunsTracedOnTheExecutor() {
        val log = ArrayList<String>()
        val tracer = object : Tracer() {
            override fun isEnabled() = true
            override fun beginSection(label: String) { log += "begin $label" }
            override fun endSection() { log += "end" }
        }
        val ops = ArrayList<LaunchOperationBlock>()
        // The executor logs the Runnable it receives, which must be a LaunchOperationBlock, and
        // runs it inline so that everything finishes before the assertions.
        val executor = Executor { ops += it as LaunchOperationBlock; log += "executor"; it.run() }
        val error = IllegalStateException()
        CU.launchTracedOperation(tracer, "op", executor) { log += "block" }
        // The block throws, yet launchTracedOperation returns normally and endSection is still
        // logged, so the failure is recorded rather than rethrown.
        CU.launchTracedOperation(tracer, "bad", executor) { throw error }
        assertEquals(listOf("executor", "begin op", "block", "end", "executor", "begin bad", "end"), log)
        // state and the completer's future agree: Success in both cases, or Failure(error)
        // together with an ExecutionException whose cause is that same error.
        assertEquals(OperationState.Success, ops[0].state.value)
        assertEquals(OperationState.Success, ops[0].completer!!.future.get())
        assertEquals(OperationState.Failure(error), ops[1].state.value)
        assertSame(error, assertThrows(ExecutionException::class.java) { ops[1].completer!!.future.get() }.cause)
    }

    @Test
    fun charAndRangeHelpers() {
        // U+00A0 (no-break space) counts as whitespace here, unlike Java's Character.isWhitespace.
        assertEquals(listOf(true, true, false), listOf('\u00A0', '\t', 'a').map { CU.isWhitespace(it) })
        // Case-insensitive matching also covers non-ASCII letters: U+03F4 matches θ.
        assertEquals(listOf(true, false, true), listOf(CU.charsEqual('a', 'A', true), CU.charsEqual('a', 'A', false), CU.charsEqual('\u03F4', 'θ', true)))
        assertEquals(2, CU.lastOf(arrayListOf(1, 2)))
        assertThrows(NoSuchElementException::class.java) { CU.lastOf(ArrayList<Any>()) }
        // Anything longer than 127 characters is cut to 127, and shorter text is returned
        // unchanged.
        assertEquals("x".repeat(127), CU.limitLength("x".repeat(200)))
        assertEquals("short", CU.limitLength("short"))
        val a = byteArrayOf(1, 2, 3)
        val b = byteArrayOf(9, 2, 3)
        // Offsets 1 and 1 with count 2 compare {2,3} with {2,3}, which is true; from 0 the first
        // bytes differ (1 against 9); a count of 0 is always equal.
        assertEquals(listOf(true, false, true), listOf(CU.rangeEquals(1, 1, 2, a, b), CU.rangeEquals(0, 0, 2, a, b), CU.rangeEquals(0, 0, 0, a, b)))
    }

    @Test
    fun deepEqualityAndHashing() {
        // Zeros of either sign and NaN compare equal, and nested primitive arrays compare by
        // contents even inside lists and as map keys.
        val x = arrayOf(doubleArrayOf(-0.0, Double.NaN), listOf(floatArrayOf(1f)), mapOf(intArrayOf(1) to "v"))
        val y = arrayOf(doubleArrayOf(0.0, Double.NaN), listOf(floatArrayOf(1f)), mapOf(intArrayOf(1) to "v"))
        assertTrue(CU.deepEquals(x, y))
        assertEquals(CU.deepHashCode(x), CU.deepHashCode(y))
        // An array and a list with the same elements are not deep-equal.
        assertFalse(CU.deepEquals(arrayOf(1), listOf(1)))
        assertFalse(CU.deepEquals(listOf(1, 2), listOf(1, 3)))
        // Follows the List.hashCode recipe: an empty list gives 1, and [null] gives 31 * 1 + 0 =
        // 31.
        assertEquals(listOf(1, 31), listOf(CU.deepHashCode(listOf<Any>()), CU.deepHashCode(listOf(null))))
        // The map hash does not depend on insertion order.
        assertEquals(CU.deepHashCode(linkedMapOf(1 to 2, 3 to 4)), CU.deepHashCode(linkedMapOf(3 to 4, 1 to 2)))
        // Unlike ==, NaN equals NaN here, and unlike Double.equals, -0.0 equals 0.0.
        assertEquals(listOf(true, true, false), listOf(CU.doublesEqual(-0.0, 0.0), CU.doublesEqual(Double.NaN, Double.NaN), CU.doublesEqual(0.0, Double.NaN)))
        assertEquals(listOf(true, true, false), listOf(CU.floatsEqual(0f, -0f), CU.floatsEqual(Float.NaN, Float.NaN), CU.floatsEqual(1f, 2f)))
    }

    /**
     * Gives null when f succeeds; otherwise it keeps only the capitals of the exception's class
     * name plus its message, so IndexOutOfBoundsException becomes IOOBE.
     */
    private fun err(f: () -> Unit): String? = try { f(); null } catch (e: Exception) { e.javaClass.simpleName.filter { it.isUpperCase() } + ": " + e.message }

    @Test
    fun checkMessages() {
        assertEquals("IOOBE: index (5) must be less than size (5)", err { CU.checkElementIndex(5, 5) })
        assertEquals("IOOBE: index (-1) must not be negative", err { CU.checkElementIndex(-1, 5) })
        // A negative size is reported before the index is checked.
        assertEquals("IAE: negative size: -1", err { CU.checkElementIndex(0, -1) })
        // Boundary cases pass: index 4 of size 5, the full range 0..5, offset 8 plus count 2 equal
        // to size 10, and radix 36.
        assertEquals(null, err { CU.checkElementIndex(4, 5); CU.checkPositionIndexes(0, 5, 5); CU.checkOffsetAndCount(10, 8, 2); CU.checkRadix(36) })
        assertEquals("IOOBE: end index (1) must not be less than start index (2)", err { CU.checkPositionIndexes(2, 1, 5) })
        assertEquals("IOOBE: start index (-1) must not be negative", err { CU.checkPositionIndexes(-1, 2, 5) })
        assertEquals("IOOBE: end index (6) must not be greater than size (5)", err { CU.checkPositionIndexes(0, 6, 5) })
        assertEquals("IAE: negative size: -2", err { CU.badPositionIndex(1, "x", -2) })
        assertEquals("AIOOBE: size=10 offset=8 byteCount=3", err { CU.checkOffsetAndCount(10, 8, 3) })
        // size - offset is compared, so a huge count cannot overflow past the check.
        assertNotNull(err { CU.checkOffsetAndCount(Long.MAX_VALUE, 1, Long.MAX_VALUE) })
        assertEquals("IAE: radix 37 was not in valid range 2..36", err { CU.checkRadix(37) })
    }

    @Test
    fun lenientFormat() {
        // A %s left without an argument stays in the text as it is.
        assertEquals("1 of %s", CU.lenientFormat("%s of %s", 1))
        // Arguments with no placeholder are appended in square brackets.
        assertEquals("x [1, null]", CU.lenientFormat("x", 1, null))
        val bad = object { override fun toString(): String = throw IllegalStateException() }
        val text = CU.lenientFormat("<%s>", bad)
        // A toString that throws is replaced by class@hash followed by "threw" and the exception's
        // class name, inside double angle brackets, nested in the template's own brackets.
        assertTrue(text, text.startsWith("<<" + bad.javaClass.name + "@") && text.endsWith(" threw java.lang.IllegalStateException>>"))
    }

    @Test
    fun asFutureFollowsTheTask() {
        val (done, failed, cancelled) = List(3) { SimpleTask() }
        // done is completed before asFuture is called, and failed and cancelled only after, so the
        // future must follow outcomes that arrive both before and after it is created.
        done.complete(5)
        val futures = listOf(done, failed, cancelled).map { CU.asFuture(it) }
        val error = IllegalStateException()
        failed.fail(error)
        cancelled.cancel()
        assertEquals(5, futures[0].get())
        assertSame(error, assertThrows(ExecutionException::class.java) { futures[1].get() }.cause)
        assertTrue(futures[2].isCancelled)
    }

    @Test
    fun compareAndSetLoop() {
        @Suppress("UNCHECKED_CAST")
        val updater = AtomicReferenceFieldUpdater.newUpdater(L_2::class.java, Any::class.java, "value") as AtomicReferenceFieldUpdater<L_2, Any?>
        val target = L_2().apply { value = "a" }
        // The first call succeeds because the field holds "a"; the second returns false instead of
        // spinning, since the field now holds "b", which it keeps.
        assertTrue(CU.compareAndSetLoop(updater, target, "a", "b"))
        assertFalse(CU.compareAndSetLoop(updater, target, "a", "c"))
        assertEquals("b", target.value)
    }
}
