/*
 * Robolectric tests for DispatchTask, which is built from a kind number, a source and an argument
 * and, when run, acts on that pair according to the kind. Each test builds the objects one or two
 * kinds expect, runs the task through the run helper and checks the side effects on those objects,
 * on the shared singletons or on the captured log. ClientSingletons.instance, AdServices.instance
 * and Na.g are replaced before every test, so flags and error reports set in one test never reach
 * another. Small helpers build tasks that are already settled, service managers and binders that
 * record their transactions.
 */
package ads.tasks

import adbase.*
import adclient.*
import adinternal.*
import admanager.*
import adutil.*
import android.app.Activity
import android.content.Context
import android.graphics.*
import android.media.*
import android.net.Uri
import android.os.*
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.*
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.internal.ads.*
import com.google.common.util.concurrent.*
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import dynamic.*
import helpers.*
import java.io.IOException
import java.util.concurrent.*
import java.util.function.Consumer
import measurement.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import overlay.*
import remoteservice.*
import serviceclient.*
import signals.*
import tagging.*
import taskapi.*
import workconstraints.*
import workcore.*
import workforeground.*
import workmodel.*
import workscheduling.*
import worktasks.*
import wrapping.WrappedObject

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * The application context that Robolectric creates for each test.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val flags get() = ClientSingletons.instance.flags
    /**
     * Runs continuations inline, so their results can be asserted straight after run.
     */
    private val direct = TaskRunners.immediate

    @Before
    fun reset() {
        // Fresh instances before each test keep flags and error reports from leaking between
        // tests.
        ClientSingletons.instance = ClientSingletons()
        AdServices.instance = AdServices()
        Na.g = Na(false)
    }

    /**
     * Builds a new task for every call; the kind decides how source and argument are used.
     */
    private fun run(kind: Int, source: Any?, argument: Any?) = DispatchTask(kind, source, argument).run()
    /**
     * Tasks that are already settled, so a handler sees their final state at once.
     */
    private fun done(v: Any?) = SimpleTask().apply { complete(v) }
    private fun failed(e: Exception) = SimpleTask().apply { fail(e) }
    private fun cancelled() = SimpleTask().apply { cancel() }
    /**
     * Each report is a pair whose first element names the place that failed.
     */
    private fun reports() = AdServices.instance.errorReporter.reports
    /**
     * Matches by prefix against Robolectric's captured log for the tag "Ads".
     */
    private fun warned(msg: String) = ShadowLog.getLogsForTag("Ads").any { it.msg.startsWith(msg) }
    /**
     * By default the adapter gives no interface for any binder.
     */
    private fun manager(adapter: (IBinder) -> IInterface? = { null }) =
        ServiceConnectionManager(object : BinderAdapter { override fun asInterface(binder: IBinder) = adapter(binder) })
    /**
     * Writes a no-exception reply, so a proxy that reads the reply status does not throw.
     */
    private fun binder(onCall: (Int, Parcel) -> Unit) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            onCall(code, data)
            reply?.writeNoException()
            return true
        }
    }

    @Test
    fun kind0RecordsTriggerAndRegistersNext() {
        // The record keeps sources and timestamps as parallel arrays.
        val settings = MeasurementSettings().apply { ready = true }
        settings.triggerUriRecord.set(Bundle().apply {
            putIntArray("uriSources", intArrayOf(3, 7))
            putLongArray("uriTimestamps", longArrayOf(100, 200))
        })
        val host = MeasurementHost(settings, MeasurementLogger().apply { ready = true })
        val service = MeasurementService(host).apply { awaitingRegistration = true; registrationAttempts = 4 }
        // A trigger from source 7 at time 250.
        val cb = TriggerUriCallback(service, TriggerUri("https://t", 250, 7))
        run(0, Futures.immediateFuture("ok"), cb)
        val saved = settings.triggerUriRecord.value!!
        assertArrayEquals(intArrayOf(3, 7), saved.getIntArray("uriSources"))
        // a later trigger from the same source replaces the earlier timestamp
        assertArrayEquals(longArrayOf(100, 250), saved.getLongArray("uriTimestamps"))
        // After success, registration is no longer awaited, the attempt count drops from 4 to 1
        // and one next-trigger request is made.
        assertEquals(listOf(false, 1, 1), listOf(service.awaitingRegistration, service.registrationAttempts, service.nextTriggerRequests))
        assertTrue(cb.errors.isEmpty())
    }

    @Test
    fun kind0PassesFailuresToCallback() {
        val service = MeasurementService(null)
        val cb = TriggerUriCallback(service, null)
        val io = IOException("x")
        // An already failed future passes its exception to the callback unchanged.
        run(0, Futures.immediateFailedFuture<Any>(io), cb)
        // not done, so getDone would throw: the failure is read directly
        run(0, object : InternalFutureFailureAccess(), ListenableFuture<Any> by SettableFuture.create() {
            override fun tryInternalFastPathGetFailure() = io
        }, cb)
        // A cancelled future reaches the callback as a CancellationException, and an unfinished
        // one as an IllegalStateException.
        run(0, Futures.immediateCancelledFuture<Any>(), cb)
        run(0, SettableFuture.create<Any>(), cb)
        assertEquals(listOf(io, io), cb.errors.take(2))
        assertTrue(cb.errors[2] is CancellationException)
        assertTrue(cb.errors[3] is IllegalStateException)
        // The four failures leave registrationAttempts at 4.
        assertEquals(4, service.registrationAttempts)
    }

    @Test
    fun toStringNamesCallbackOnlyForKind0() {
        val cb = TriggerUriCallback(null, null)
        assertEquals("DispatchTask{$cb}", DispatchTask(0, null, cb).toString())
        // The four-argument constructor, with the callback first and the kind third, is named the
        // same way.
        assertEquals("DispatchTask{$cb}", DispatchTask(cb, null, 0, true).toString())
        // Any other kind uses the default Object.toString, which gives the class name and a hash.
        assertTrue(DispatchTask(1, null, cb).toString().startsWith("ads.tasks.DispatchTask@"))
    }

    @Test
    fun kinds1And2LoadAds() {
        val parcels = mutableListOf<AdRequestParcel>()
        // Records every parcel and throws RemoteException from the second load on.
        val loader = object : AdLoaderService {
            override fun loadAd(parcel: AdRequestParcel) {
                parcels += parcel
                if (parcels.size > 1) throw RemoteException("gone")
            }
        }
        run(1, AdLoaderRef(ctx, loader), AdRequestData())
        run(1, AdLoaderRef(ctx, loader), AdRequestData()) // only logged
        // The first parcel's extras carry the app's package name under "package".
        assertEquals(ctx.packageName, parcels[0].extras!!.getString("package"))
        assertTrue(warned("Failed to load ad."))
        val data = AdRequestData()
        val loaded = mutableListOf<AdRequestData>()
        val error = IllegalStateException("busy")
        val view = ManagedAdView(ctx, object : AdViewDelegate {
            override fun load(data: AdRequestData) {
                loaded += data
                if (loaded.size > 1) throw error
            }
        })
        // Kind 2 loads the request's data through the view's delegate. The second load throws, and
        // that error appears as the last report of Je.a(ctx) under "AdManagerAdView.loadAd".
        run(2, view, ManagedAdRequest(data))
        run(2, view, ManagedAdRequest(data))
        assertEquals(listOf(data, data), loaded)
        assertEquals("AdManagerAdView.loadAd" to error, Je.a(ctx).reports.last())
    }

    @Test
    fun kind3ChainsContinuationIntoResultTask() {
        // Runs kind 3 with a ContinuationRunner that wraps the continuation and a fresh result
        // task, then returns that result task.
        fun chain(source: PendingResult, c: (PendingResult) -> Any?) = SimpleTask().also {
            run(3, source, ContinuationRunner(object : Continuation { override fun evaluate(task: PendingResult) = c(task) }, it))
        }
        // a task that finished before the runner was added still delivers
        assertEquals(5, chain(done(2)) { done(it.getResult() as Int + 3) }.getResult())
        // A continuation that returns a pending task makes the result wait for it and then take
        // its value.
        val later = SimpleTask()
        val result = chain(done(1)) { later }
        later.complete("later")
        assertEquals("later", result.getResult())
        // A continuation that returns null makes the result fail with NullPointerException.
        assertTrue(chain(done(1)) { null }.getException() is NullPointerException)
        val io = IOException()
        // When the source failed, getResult inside the continuation rethrows, and the result holds
        // the same exception object.
        assertSame(io, chain(failed(io)) { it.getResult() }.getException())
        assertSame(io, chain(done(1)) { failed(io) }.getException())
        // A cancelled task returned by the continuation makes the result cancelled, not failed.
        assertTrue(chain(done(1)) { cancelled() }.isCanceled)
    }

    @Test
    fun kind4PassesFailureToCallbackUntilCleared() {
        val got = mutableListOf<Exception>()
        // The entry holds the executor, an unused key object and the callback that receives
        // failures.
        val entry = CancelEntry(direct, Any(), object : FailureCallback { override fun onFailure(e: Exception) { got += e } })
        val io = IOException()
        run(4, failed(io), entry)
        // only failed results reach kind 4: a missing exception is an error
        assertThrows(NullPointerException::class.java) { run(4, done(1), entry) }
        // Once the callback is cleared, later failures are dropped.
        entry.callback = null
        run(4, failed(IOException()), entry)
        assertEquals(listOf<Exception>(io), got)
    }

    @Test
    fun kind5ChainsSuccessStep() {
        // Runs kind 5 with a CancelEntry that holds a SuccessStep and a fresh result task, then
        // returns the result task.
        fun step(source: PendingResult, s: (Any?) -> SimpleTask) = SimpleTask().also {
            run(5, source, CancelEntry(direct, object : SuccessStep { override fun proceed(result: Any?) = s(result) }, null, it))
        }
        assertEquals("a!", step(done("a")) { done("$it!") }.getResult())
        val io = IOException()
        // A failed source skips the step, and its exception passes through unchanged.
        assertSame(io, step(failed(io)) { done(it) }.getException())
        // An exception thrown by the step becomes the result's exception, but a thrown
        // CancellationException cancels the result.
        assertSame(io, step(done(1)) { throw io }.getException())
        assertTrue(step(cancelled()) { done(it) }.isCanceled)
        assertTrue(step(done(1)) { throw CancellationException() }.isCanceled)
        assertTrue(step(done(1)) { cancelled() }.isCanceled)
    }

    @Test
    fun kind6RemovesRegistryEntry() {
        // Kind 6 removes the registry entry whose key is the argument.
        val handle = ClientHandle().apply { registry.entries["a"] = 1; registry.entries["b"] = 2 }
        run(6, handle, "a")
        assertEquals(setOf("b"), handle.registry.entries.keys)
    }

    @Test
    fun kind7RemovesLoadingViewAndAlwaysClearsHolder() {
        // Robolectric's window manager, into which the view is added so kind 7 has something to
        // remove.
        val wm = ctx.getSystemService(WindowManager::class.java)!!
        val view = View(ctx)
        wm.addView(view, WindowManager.LayoutParams())
        val holder = SlotHolder("panel", 3).apply { host = wm; current = view }
        // Kind 7 removes the argument view from the holder's window manager and clears current.
        run(7, holder, view)
        assertNull(view.parent)
        assertNull(holder.current)
        // a view not in the window manager: removeView fails, the error is logged, current still cleared
        val other = View(ctx).also { FrameLayout(ctx).addView(it) }
        holder.current = other
        run(7, holder, other)
        assertNull(holder.current)
        // The view keeps its FrameLayout parent, because it was never in the window manager.
        assertNotNull(other.parent)
    }

    @Test
    fun kind8ConnectsServiceAndRunsPendingTasksOnce() {
        val linked = mutableListOf<IBinder.DeathRecipient>()
        // Records each death recipient linked to this binder.
        val remote = object : Binder() {
            override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { linked += recipient }
        }
        val service = IInterface { remote }
        // The adapter gives the service only for the remote binder; connecting is set first so
        // that clearing it can be seen.
        val manager = manager { if (it === remote) service else null }.apply { connecting = true }
        val order = mutableListOf<Int>()
        manager.pendingTasks += Runnable { order += 1 }
        // work added while the tasks run is not run, and is cleared
        manager.pendingTasks += Runnable { order += 2; manager.pendingTasks += Runnable { order += 3 } }
        // Kind 8 stores the service, links the manager's death recipient, clears connecting and
        // runs the tasks that were pending when it started.
        run(8, ConnectionCallback(manager), remote)
        assertSame(service, manager.service)
        assertEquals(listOf(manager.deathRecipient), linked)
        assertFalse(manager.connecting)
        assertEquals(listOf(1, 2), order)
        assertTrue(manager.pendingTasks.isEmpty())
    }

    @Test
    fun kind9SendsEndSessionOnlyWhenBound() {
        val calls = mutableListOf<Pair<Int, String?>>()
        // Checks the interface token and the leading 1 before the bundle, then records the
        // transaction code with the bundle's "k" value.
        val remote = binder { code, data ->
            data.enforceInterface(RemoteSessionService::class.java.name)
            assertEquals(1, data.readInt())
            calls += code to Bundle.CREATOR.createFromParcel(data).getString("k")
        }
        // The client has no bound service yet, so the first kind-9 run sends nothing.
        val client = SessionClient(manager())
        val extras = Bundle().apply { putString("k", "v") }
        run(9, client, extras)
        // With a proxy set, the second run makes exactly one transaction, with code 3.
        client.connectionManager!!.service = RemoteSessionServiceProxy(remote)
        run(9, client, extras)
        assertEquals(listOf(3 to "v"), calls)
    }

    @Test
    fun kinds10And11RecordTimeAndPassValue() {
        val co = Co()
        // Robolectric's clock does not move between the two reads, so the elapsed time recorded
        // under "cld_r" is exactly 40.
        run(10, co, SystemClock.elapsedRealtime() - 40)
        assertEquals(Triple(co, "cld_r", 40L), AdTimings.records.last())
        val got = mutableListOf<Any?>()
        // Kind 11 passes the argument to the Consumer.
        run(11, Consumer<Any?> { got += it }, "v")
        assertEquals(listOf<Any?>("v"), got)
    }

    @Test
    fun kind12PerformsDirectlyOrHandsToExecutor() {
        val performed = mutableListOf<Any?>()
        var allowed = false
        // The answer from check is switched through allowed between the two runs.
        AdServices.instance.actionHandler = object : ActionHandler {
            override fun check(context: Context, target: Any?, options: Any?) = allowed
            override fun perform(context: Context, target: Any?, options: Any?) { performed += target }
        }
        val queued = mutableListOf<Runnable>()
        // When check is false, the action is performed at once; when it is true, the action is
        // handed to the executor and is performed only when the queued runnable runs.
        run(12, ActionRequest(ctx, "a", null), Executor { queued += it })
        allowed = true
        run(12, ActionRequest(ctx, "b", null), Executor { queued += it })
        assertEquals(listOf<Any?>("a"), performed)
        queued.single().run()
        assertEquals(listOf<Any?>("a", "b"), performed)
    }

    @Test
    fun kind13LoadsStoredPreferences() {
        // Stored values in the "admob" file, including native advanced settings that are not valid
        // JSON.
        ctx.getSharedPreferences("admob", 0).edit().putBoolean("use_https", true).putString("content_url_hashes", "h")
            .putInt("version_code", 7).putString("app_settings_json", "{}").putLong("app_settings_last_update_ms", 9)
            .putStringSet("never_pool_slots", setOf("s")).putString("native_advanced_settings", "{bad").commit()
        // Values set beforehand: tcString is not stored, so it is kept, and the invalid JSON
        // leaves the existing object {"x":1} in place, with a warning logged.
        val prefs = AdPreferences().apply { nativeAdvancedSettings = JSONObject("{\"x\":1}"); tcString = "keep" }
        run(13, prefs, ctx)
        assertEquals(
            listOf(true, "h", 7, "{}", 9L, setOf("s"), "keep", 1, 0L),
            with(prefs) {
                listOf(useHttps, contentUrlHashes, versionCode, appSettings.e, appSettings.f, neverPoolSlots, tcString,
                    nativeAdvancedSettings.getInt("x"), loaded.count)
            }
        )
        assertTrue(warned("Could not convert native advanced settings"))
    }

    @Test
    fun kind13FlagReplacesAppSettingsAndFailureSkipsOnLoaded() {
        ctx.getSharedPreferences("admob", 0).edit().putString("app_settings_json", "{}").putLong("app_settings_last_update_ms", 9).commit()
        // With Na.g built from true and the flags ready, the stored app settings are replaced by
        // an empty string and time 0.
        Na.g = Na(true)
        flags.ready = true
        val prefs = AdPreferences()
        run(13, prefs, ctx)
        assertEquals(listOf<Any?>("", 0L, 0L), listOf(prefs.appSettings.e, prefs.appSettings.f, prefs.loaded.count))
        // a missing key parses as the empty object
        assertEquals(0, prefs.nativeAdvancedSettings.length())
        // Na built from a string makes the load fail: one report is filed under the named site,
        // and loaded.count becomes 1.
        Na.g = Na("not a flag")
        val broken = AdPreferences()
        run(13, broken, ctx)
        assertEquals(1L, broken.loaded.count)
        assertEquals("AdSharedPreferenceManagerImpl.initializeOnBackgroundThread", reports().single().first)
    }

    @Test
    fun kind14SendsSignalsOrError() {
        val got = mutableListOf<String>()
        val listener = object : SignalsListener {
            override fun onSignalsCollected(signals: String) { got += "ok:$signals" }
            override fun onSignalsCollectionFailed(error: String) { got += "fail:$error" }
        }
        // Builds a wm whose u holds the signals map and whose v holds the error.
        fun result(map: Map<String, Any>, error: String?) = wm(0, false).apply { u = HashMap(map); v = error }
        run(14, listener, result(mapOf("a" to 1), "ignored"))
        run(14, listener, result(emptyMap(), "e"))
        run(14, listener, result(emptyMap(), null))
        // A non-empty map is sent as JSON even when an error is set. An empty map with an error
        // reports failure, and an empty map without one sends an empty string.
        assertEquals(listOf("ok:{\"a\":1}", "fail:e", "ok:"), got)
    }

    @Test
    fun kind15SchedulesAndKind18TracksConstrainedRunningWork() {
        val scheduled = mutableListOf<WorkDefinition>()
        val work = WorkDefinition("w1", WorkConstraints(requiresNetwork = true))
        // Kind 15 hands the work to the scheduler wrapped by DelayedWorkScheduler.
        run(15, work, DelayedWorkScheduler(object : Scheduler {
            override fun schedule(vararg specs: WorkDefinition) { scheduled += specs }
        }))
        assertEquals(listOf(work), scheduled)
        // w1 is running with a network constraint, w2 is running without constraints, and w3 is
        // not running.
        val processor = Processor().apply { running["w1"] = RunningWork(work); running["w2"] = RunningWork(WorkDefinition("w2")) }
        var updates = 0
        val fd = ForegroundDispatcher(WorkManagerRef(processor), ConstraintsTracker(), WorkTaskExecutor { updates++; it.run() })
        // Kind 18 tracks only running work that has constraints, so only w1 enters workSpecs and
        // jobs, and the executor is used once.
        for (id in listOf("w1", "w2", "w3")) run(18, id, fd)
        assertSame(work, fd.workSpecs.values.single())
        assertEquals(setOf("w1"), fd.workSpecs.keys)
        assertEquals(setOf("w1"), fd.jobs.keys)
        assertEquals(1, updates)
    }

    @Test
    fun kind16EvaluatesScriptAndKind17RecordsClick() {
        val web = WebView(ctx)
        val clicks = mutableListOf<String>()
        // Builds a bridge on the shared WebView that uses the given tagger, appends signals
        // through append and records every clicked URL.
        fun js(tagger: ClickTagger?, append: (Uri) -> Uri) = TaggingJsInterface(web, ctx, tagger,
            object : SignalAppender { override fun appendSignals(uri: Uri, context: Context, view: View, activity: Activity?) = append(uri) },
            object : ClickHandler { override fun handleClick(url: String, a: Any?, b: Any?, c: Any?) { clicks += url } })
        // Kind 16 evaluates the argument as script in the bridge's WebView.
        run(16, JsBridgeHandle(js(null) { it }), "f()")
        assertEquals("f()", shadowOf(web).lastEvaluatedJavascript)
        val tagger = object : ClickTagger {
            override fun a(uri: Uri, context: Context, view: View, activity: Activity?) = uri.buildUpon().appendQueryParameter("t", "1").build()
        }
        val appended: (Uri) -> Uri = { it.buildUpon().appendQueryParameter("s", "1").build() }
        // With flag sa.Gd off, the appender is used even though a tagger exists. With the flag on,
        // the tagger is used, and without a tagger the appender is used again. An appender that
        // throws p7 leaves the URL unchanged and files one report.
        run(17, js(tagger, appended), "http://x/c")
        flags.set(sa.Gd, true)
        run(17, js(tagger, appended), "http://x/c")
        run(17, js(null, appended), "http://x/c")
        run(17, js(null) { throw p7("no") }, "http://x/c")
        assertEquals(listOf("http://x/c?s=1", "http://x/c?t=1", "http://x/c?s=1", "http://x/c"), clicks)
        assertEquals("TaggingLibraryJsInterface.recordClick", reports().single().first)
    }

    @Test
    fun kinds19And20PassPlayerEvents() {
        val task = u0_2()
        val job = jd()
        val event = NN()
        run(19, task, job)
        run(20, task, event)
        // Kind 19 leaves one flushed entry with id 25 whose pending value is 10 and holds the job,
        // and kind 20 adds the event.
        val (id, pending) = task.b.t.G.flushed.single()
        assertEquals(listOf(25, 10), listOf(id, pending.value))
        assertSame(job, pending.job)
        assertSame(event, task.b.t.X.events.single())
    }

    @Test
    fun kind21QueuesFetchedContentOnce() {
        val task = J8(1, 2, 3, 4, 5, 6, 7, false)
        // A page with one text and a tag stored under the id named "current_temperature", which is
        // looked up at runtime.
        fun page(text: String, tag: String? = null) = LinearLayout(ctx).apply {
            addView(TextView(ctx).apply { this.text = text })
            setTag(ctx.resources.getIdentifier("current_temperature", "id", ctx.packageName), tag)
        }
        // The first page is queued, while its duplicate and the page with empty text are not. Each
        // WebView frame is queued with no text, even the duplicate.
        run(21, page("hello"), task)
        run(21, page("hello"), task) // duplicate
        run(21, page(""), task) // nothing worth sending
        // a web view count queues even a duplicate
        run(21, FrameLayout(ctx).apply { addView(WebView(ctx)) }, task)
        run(21, FrameLayout(ctx).apply { addView(WebView(ctx)) }, task)
        // With a fetch state present and sa.O0 naming the tag id, a page whose tag equals task.F
        // is skipped and a page with a different tag is queued.
        AdServices.instance.contentFetchState = Pair(Any(), F8(ctx))
        flags.set(sa.O0, "current_temperature")
        task.F = "last"
        run(21, page("same view", "last"), task)
        run(21, page("new view", "other"), task)
        assertEquals(listOf("hello", "", "", "new view"), task.w.v.map { it.texts.joinToString() })
        // A non-string value for sa.O0 makes the fetch fail, which files one report.
        flags.set(sa.O0, 5)
        run(21, page("x"), task)
        assertEquals("ContentFetchTask.fetchContent", reports().single().first)
    }

    @Test
    fun kind22LoadsClearcutWhenAllowed() {
        val codes = mutableListOf<Int>()
        // The module is registered under the logger's class name, and the binder records each
        // transaction code.
        ModuleLoader.modules["com.google.android.gms.ads.clearcut.DynamiteClearcutLogger"] = binder { code, _ -> codes += code }
        // With the flag off, the logger is not loaded and nothing is sent.
        val off = ValueHolder().also { run(22, it, ctx) }
        flags.set(sa.k6, true)
        // With flag sa.k6 on, the logger loads through the proxy, which sends transaction code 1.
        val on = ValueHolder().also { run(22, it, ctx) }
        // A logger in this process is used through its own interface, not the proxy.
        val local = Binder()
        local.attachInterface(object : w8 {
            override fun j4(context: WrappedObject) { codes += 0 }
            override fun asBinder() = local
        }, "com.google.android.gms.ads.clearcut.IClearcut")
        ModuleLoader.modules["com.google.android.gms.ads.clearcut.DynamiteClearcutLogger"] = local
        val inProcess = ValueHolder().also { run(22, it, ctx) }
        ModuleLoader.modules.clear()
        // With no module registered, the holder is not loaded, and the load failure is logged.
        val missing = ValueHolder().also { run(22, it, ctx) }
        assertEquals(listOf(false, true, true, false), listOf(off.loaded, on.loaded, inProcess.loaded, missing.loaded))
        assertEquals(listOf(1, 0), codes)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "Cannot dynamite load clearcut" })
    }

    @Test
    fun kinds23And24ShowOverlayAndAttachPng() {
        val info = AdOverlayInfoParcel()
        // Kind 23 shows the overlay for the given context through AdOverlayLauncher.
        run(23, info, zzbym(ctx))
        assertEquals(ctx to info, AdOverlayLauncher.shown.last())
        // A 2×2 bitmap filled with a single colour.
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff336699.toInt()) }
        val collector = Hf()
        // Kind 24 compresses the bitmap to PNG and attaches it as an "image/png" image of type 2.
        run(24, collector, bitmap)
        val image = (collector.a.u as WM).images.single()
        assertEquals(listOf<Any?>("image/png", 2), listOf(image.mime, image.type))
        val png = image.bytes!!.bytes
        assertEquals(0xff336699.toInt(), BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(1, 1))
        // Bytes 1 to 3 of the PNG signature spell "PNG".
        assertEquals("PNG", String(png, 1, 3))
    }

    /**
     * Robolectric shadow that makes getFormat return TrackInfo's private mFormat field.
     */
    @Implements(MediaPlayer.TrackInfo::class)
    class TrackFormats {
        @RealObject
        lateinit var real: MediaPlayer.TrackInfo

        @Implementation
        fun getFormat(): MediaFormat = ReflectionHelpers.getField(real, "mFormat")
    }

    @Test
    @Config(shadows = [TrackFormats::class])
    fun kind25SendsTrackMetadataAndAlwaysNotifies() {
        var notified = 0
        // Counts the calls to e(), which happen on every kind-25 run.
        val view = Ag(Bh(), object : VideoStateListener {
            override fun e() { notified++ }
            override fun c(event: String, vararg params: String) {}
        })
        // Builds a TrackInfo through its hidden (Int, MediaFormat) constructor by reflection.
        fun track(type: Int, vararg kv: Pair<String, Any>) = MediaPlayer.TrackInfo::class.java
            .getDeclaredConstructor(Int::class.java, MediaFormat::class.java).apply { isAccessible = true }
            .newInstance(type, MediaFormat().apply {
                kv.forEach { (k, v) -> if (v is Int) setInteger(k, v) else setString(k, v as String) }
            })
        val tracks = arrayOf(
            track(1, "frame-rate" to 30, "bitrate" to 800, "width" to 640, "height" to 360, "mime" to "video/avc", "codecs-string" to "avc1"),
            track(2, "mime" to "audio/aac"), track(3, "mime" to "text/vtt")
        )
        val player = object : MediaPlayer() { override fun getTrackInfo() = tracks }
        // Metadata is sent once, on the second run. A null player and a player that throws still
        // notify, so there are four notifications in all, and the throwing player files one
        // report.
        run(25, player, view) // flag off: nothing sent
        flags.set(sa.G2, true)
        run(25, player, view)
        run(25, null, view)
        run(25, object : MediaPlayer() { override fun getTrackInfo() = throw IllegalStateException() }, view)
        assertEquals(4, notified)
        // The video track's bitrate is kept in L.
        assertEquals(800, view.L)
        // The video format keys are renamed and the audio MIME type is added, while the text track
        // is left out.
        val expected = mapOf("frameRate" to "30", "bitRate" to "800", "resolution" to "640x360", "videoMime" to "video/avc",
            "videoCodec" to "avc1", "audioMime" to "audio/aac")
        assertEquals(listOf("onMetadataEvent" to expected), view.v!!.events)
        assertEquals("AdMediaPlayerView.reportMetadata", reports().single().first)
    }

    @Test
    fun kinds26To28AndGmsgReachTheirListeners() {
        val calls = mutableListOf<List<String>>()
        // Kind 26 sends an "exception" event with "what" and "extra" parameters to the listener; a
        // Qg without a listener sends nothing.
        run(26, Qg(object : VideoStateListener {
            override fun e() {}
            override fun c(event: String, vararg params: String) { calls += listOf(event) + params }
        }), "boom")
        run(26, Qg(), "no listener")
        assertEquals(listOf(listOf("exception", "what", "ExoPlayerAdapter exception", "extra", "boom")), calls)
        val bh = Bh()
        // Kind 27 records the map on bh as an onGcacheInfoEvent.
        run(27, bh, hashMapOf("k" to "v"))
        assertEquals(listOf("onGcacheInfoEvent" to mapOf("k" to "v")), bh.events)
        val uris = mutableListOf<Uri>()
        val web = Lh(object : GmsgClient { override fun k(uri: Uri) { uris += uri } })
        run(28, web, "s")
        assertEquals(listOf("s"), web.received)
        // Kind 29 parses the string and passes the URI to the web's client. Only the first URI
        // reaches a client, and a warning is logged.
        run(29, Oh(WebOwner(web)), "gmsg://a")
        run(-1, Oh(WebOwner(Lh())), "gmsg://b")
        assertEquals(listOf(Uri.parse("gmsg://a")), uris)
        assertTrue(warned("Unable to pass GMSG"))
    }

    @Test
    fun wrongPairFailsWhenRunNotWhenCreated() {
        // Creating a task with mismatched types succeeds; the ClassCastException comes only from
        // run.
        val task = DispatchTask(6, "not a handle", 1)
        assertThrows(ClassCastException::class.java) { task.run() }
        assertThrows(ClassCastException::class.java) { DispatchTask(30, ClientHandle(), "x").run() }
    }
}
