/*
 * Runs one of thirty small jobs chosen by the integer kind. source and argument are that job's two
 * inputs, and run() casts them to the types the chosen branch expects, so a kind paired with the
 * wrong objects fails with a ClassCastException when the task runs, not when it is built. The jobs
 * include finishing a measurement trigger-URI registration, loading ads, chaining task
 * continuations and failures, completing a bound-service connection, loading stored ad settings,
 * forwarding WebView script and click calls, reporting collected signals, scheduling work and
 * reporting media player data. The three longest jobs live in the private helpers
 * trackConstraints, fetchContent and reportMetadata, which run() calls for kinds 18, 21 and 25.
 * Apart from its three read-only fields the task holds no state, and toString gives a custom
 * description only for kind 0.
 */
package ads.tasks

import adbase.AdLoaderRef
import adclient.AdRequestData
import adclient.AdRequestParcels
import adclient.ClientSingletons
import adinternal.AdServices
import adinternal.AdTimings
import adlog.AdLogger
import adlog.ClientLoadException
import admanager.ManagedAdRequest
import admanager.ManagedAdView
import adutil.ActionRequest
import adutil.AdDiagnostics
import adutil.AdPreferences
import adutil.AdUtilTask

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import android.os.SystemClock
import android.security.NetworkSecurityPolicy
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.internal.ads.Ag
import com.google.android.gms.internal.ads.Bh
import com.google.android.gms.internal.ads.Co
import com.google.android.gms.internal.ads.E8
import com.google.android.gms.internal.ads.F8
import com.google.android.gms.internal.ads.Hf
import com.google.android.gms.internal.ads.J8
import com.google.android.gms.internal.ads.Je
import com.google.android.gms.internal.ads.Lh
import com.google.android.gms.internal.ads.MM
import com.google.android.gms.internal.ads.NN
import com.google.android.gms.internal.ads.Na
import com.google.android.gms.internal.ads.Oh
import com.google.android.gms.internal.ads.Pt
import com.google.android.gms.internal.ads.Qg
import com.google.android.gms.internal.ads.WK
import com.google.android.gms.internal.ads.WM
import com.google.android.gms.internal.ads.XK
import com.google.android.gms.internal.ads.fE
import com.google.android.gms.internal.ads.hg
import com.google.android.gms.internal.ads.jd
import com.google.android.gms.internal.ads.n8
import com.google.android.gms.internal.ads.p7
import com.google.android.gms.internal.ads.sa
import com.google.android.gms.internal.ads.u0_2
import com.google.android.gms.internal.ads.u8
import com.google.android.gms.internal.ads.w8
import com.google.android.gms.internal.ads.wm
import com.google.android.gms.internal.ads.zzbym
import com.google.android.gms.internal.play_billing.q0_2
import com.google.common.base.Preconditions
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import com.google.common.util.concurrent.internal.InternalFutures

import dynamic.ModuleLoader

import helpers.SlotHolder

import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.function.Consumer

import measurement.MeasurementHost
import measurement.MeasurementService
import measurement.TriggerUri
import measurement.TriggerUriCallback

import org.json.JSONException
import org.json.JSONObject

import overlay.AdOverlayLauncher

import remoteservice.RemoteSessionService
import remoteservice.RemoteSessionServiceProxy

import serviceclient.ClientHandle
import serviceclient.ConnectionCallback
import serviceclient.ServiceConnectionManager
import serviceclient.SessionClient

import signals.SignalsListener

import tagging.JsBridgeHandle
import tagging.TaggingJsInterface

import taskapi.CancelEntry
import taskapi.ContinuationRunner
import taskapi.FailureCallback
import taskapi.PendingResult
import taskapi.SimpleTask
import taskapi.SuccessStep
import taskapi.TaskRunners
import taskapi.ValueHolder
import taskapi.WrappedTaskException

import workconstraints.ConstraintListeners
import workcore.WorkConstraints
import workcore.WorkLogger
import workforeground.ForegroundDispatcher
import workmodel.WorkDefinition
import workscheduling.DelayedWorkScheduler
import worktasks.WorkTaskExecutor

import wrapping.WrappedObject

/**
 * kind picks the branch of run(). Values 0 through 28 each have their own branch. Any other value,
 * negative ones included, falls through to the last branch, which expects an Oh source and a
 * String argument.
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val source: Any?,
    @JvmField val argument: Any?
) : Runnable {

    // Same task with the objects passed in reverse order; the flag only tells the overloads apart.
    constructor(argument: Any?, source: Any?, kind: Int, flag: Boolean) : this(kind, source, argument)

    /**
     * Starts constraint tracking for one piece of running work: source is its work spec id and
     * argument is the ForegroundDispatcher. When no work with that id is running, or its
     * constraints equal WorkConstraints.NONE, nothing is recorded. Otherwise the spec and the job
     * returned by ConstraintListeners.listen are stored under the same q0_2.s(spec) key.
     */
    private fun trackConstraints() {
        val processor = (argument as ForegroundDispatcher).workManager.processor
        val workSpecId = source as String
        // The spec is read while holding processor.lock, so the lookup is consistent with changes
        // the processor makes under that lock. An id that is not running gives a null spec.
        val spec = synchronized(processor.lock) {
            val running = processor.getRunningWork(workSpecId)
            running?.spec
        }
        if (spec != null && WorkConstraints.NONE != spec.constraints) {
            // Both maps are written inside the dispatcher's lock, so code that reads them under
            // that lock sees a spec and its listener job together, never just one of them.
            synchronized(argument.lock) {
                argument.workSpecs.put(q0_2.s(spec), spec)
                val job = ConstraintListeners.listen(
                    argument.constraintsTracker,
                    spec,
                    (argument.taskExecutor as WorkTaskExecutor).dispatcher,
                    argument
                )
                argument.jobs.put(q0_2.s(spec), job)
            }
            return
        }
    }

    /**
     * Works on a View (source) with a J8 (argument). It builds an E8 from eight of the task's
     * fields and stops early when the view already carries a tag equal to task.F. Otherwise task.a
     * returns a pair of counts for the view and the E8, and the E8 is queued on task.w when those
     * counts allow it. Every exception is logged and reported here and is not rethrown, so a
     * failure never reaches the thread that ran the task.
     */
    private fun fetchContent() {
        val task = argument as J8
        val view = source as View
        try {
            val content = E8(task.y, task.z, task.A, task.B, task.C, task.D, task.E, task.H)
            val state = AdServices.instance.contentFetchState
            // The provider is read under the lock of state.first. When there is no provider the
            // context is null, and the tag check below is skipped entirely.
            val appContext: Context? = synchronized(state.first) {
                val provider = state.second as F8?
                provider?.u
            }
            if (appContext != null) {
                val lastTag = task.F
                if (!TextUtils.isEmpty(lastTag)) {
                    val resources = appContext.resources
                    // The tag key is the id resource whose name comes from flag sa.O0, looked up
                    // in the app's own package.
                    val tag = view.getTag(
                        resources.getIdentifier(
                            ClientSingletons.instance.flags.get(sa.O0) as String, "id",
                            appContext.packageName
                        )
                    ) as String?
                    if (tag != null && tag == lastTag) {
                        // A view whose tag matches task.F is left alone, and nothing is queued.
                        return
                    }
                }
            }
            val counts = task.a(view, content)
            content.b()
            // Worked cases for counts (first, second). (0, 0) queues nothing. (0, 2) or (3, 2)
            // queues the E8 at once. (3, 0) queues it only when content.k is non-zero and the
            // queue does not already hold it.
            if (counts.first != 0 || counts.second != 0) {
                val second = counts.second
                if (second != 0 || content.k != 0) {
                    if (second == 0) {
                        val queue = task.w
                        // Membership is checked under queue.u so the test sees a stable list. The
                        // enqueue below happens after that lock is released.
                        synchronized(queue.u) {
                            if ((queue.v as LinkedList<*>).contains(content)) {
                                return
                            }
                        }
                    }
                    task.w.q(content)
                    return
                }
            }
            return
        } catch (e: Exception) {
            AdLogger.error("Exception in fetchContentOnUIThread", e)
            AdServices.instance.errorReporter.report("ContentFetchTask.fetchContent", e)
            return
        }
    }

    /**
     * Sends a metadata event for the tracks of the player in source when flag sa.G2 is on and both
     * the listener playerView.v and the player exist. The labelled run block lets each early exit
     * leave only the metadata step. Because of that, playerView.J?.e() at the end runs on every
     * path, including a missing flag, player or track list.
     */
    private fun reportMetadata() {
        val playerView = argument as Ag
        val player = source as MediaPlayer?
        val listener = playerView.v
        run metadata@{
            if ((ClientSingletons.instance.flags.get(sa.G2) as Boolean) && listener != null && player != null) {
                // A RuntimeException from the track lookup is reported and skips the event. A null
                // track list skips it silently.
                val trackInfo = try {
                    player.trackInfo ?: return@metadata
                } catch (e: RuntimeException) {
                    AdServices.instance.errorReporter.report("AdMediaPlayerView.reportMetadata", e)
                    return@metadata
                }
                // If several tracks of the same type carry a key, the last track read wins,
                // because each write replaces the map entry.
                val metadata = HashMap<String, String?>()
                for (info in trackInfo) {
                    if (info != null) {
                        val trackType = info.trackType
                        // Video and audio tracks are handled; any other type adds nothing.
                        if (trackType != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                            if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                val format = info.format
                                if (format != null) {
                                    if (format.containsKey("mime")) {
                                        metadata["audioMime"] = format.getString("mime")
                                    }
                                    // The codecs-string key is read only on Android 11 (API 30)
                                    // and later.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && format.containsKey("codecs-string")) {
                                        metadata["audioCodec"] = format.getString("codecs-string")
                                    }
                                }
                            }
                        } else {
                            val format = info.format
                            if (format != null) {
                                if (format.containsKey("frame-rate")) {
                                    // The frame rate may be stored as a float or as an integer.
                                    // getFloat throws ClassCastException for an integer, so the
                                    // value is read again with getInteger; for example, 30 then
                                    // becomes "30" rather than "30.0".
                                    try {
                                        metadata["frameRate"] = format.getFloat("frame-rate").toString()
                                    } catch (e: ClassCastException) {
                                        metadata["frameRate"] = format.getInteger("frame-rate").toString()
                                    }
                                }
                                if (format.containsKey("bitrate")) {
                                    val bitRate = format.getInteger("bitrate")
                                    // Besides going into the event, the bitrate is also kept in
                                    // playerView.L.
                                    playerView.L = bitRate
                                    metadata["bitRate"] = bitRate.toString()
                                }
                                if (format.containsKey("width") && format.containsKey("height")) {
                                    val width = format.getInteger("width")
                                    val height = format.getInteger("height")
                                    // A 1920 by 1080 track gives the resolution "1920x1080". If
                                    // either dimension is missing, no resolution entry is added.
                                    metadata["resolution"] = "${width}x$height"
                                }
                                if (format.containsKey("mime")) {
                                    metadata["videoMime"] = format.getString("mime")
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && format.containsKey("codecs-string")) {
                                    metadata["videoCodec"] = format.getString("codecs-string")
                                }
                            }
                        }
                    }
                }
                // When no recognised key was found, no event is sent.
                if (!metadata.isEmpty()) {
                    listener.b("onMetadataEvent", metadata)
                }
            }
        }
        val stateListener = playerView.J
        stateListener?.e()
    }

    /**
     * Runs the branch chosen by kind. Each branch returns as soon as its work is done. Exceptions
     * not caught inside a branch, including failed casts of source and argument, propagate to
     * whoever runs the task.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // Completes a trigger URI registration: source is the finished future and argument is
            // the TriggerUriCallback. A failed future sends its failure to callback.onError and
            // changes nothing. A successful one records the trigger's source and timestamp, saves
            // the whole record as a Bundle, resets the retry state and moves on to the next
            // trigger.
            0 -> {
                val callback = this.argument as TriggerUriCallback
                val future = source as ListenableFuture<*>
                // The fast path returns the failure of a failed future without throwing. It
                // returns null when the future did not fail, and getDone below then decides.
                if (future is InternalFutureFailureAccess) {
                    val failure =
                        InternalFutures.tryInternalFastPathGetFailure(future)
                    if (failure != null) {
                        callback.onError(failure)
                        return
                    }
                }
                try {
                    // getDone throws ExecutionException for a failed future, CancellationException
                    // for a cancelled one and IllegalStateException for one that is not done. The
                    // last two are RuntimeExceptions, so they reach onError through the second
                    // catch.
                    Futures.getDone(future)
                } catch (e: ExecutionException) {
                    // Only the cause is passed on, so the callback sees the original failure
                    // rather than its wrapper.
                    callback.onError(e.cause)
                    return
                } catch (e: RuntimeException) {
                    callback.onError(e)
                    return
                } catch (e: Error) {
                    callback.onError(e)
                    return
                }
                val service = callback.service as MeasurementService
                service.checkOnWorkerThread()
                val host = service.host as MeasurementHost
                val settings =
                    host.settings
                MeasurementHost.requireInitialized(settings)
                val triggerSources =
                    settings.getTriggerUriSources()
                val trigger = callback.trigger as TriggerUri
                // put keeps one timestamp per source, so registering a source again replaces its
                // older timestamp.
                triggerSources.put(trigger.source, trigger.timestamp)
                val currentSettings =
                    host.settings
                MeasurementHost.requireInitialized(currentSettings)
                // The map is flattened into two parallel arrays, where index i of both arrays
                // comes from entry i. For entries {1: 100, 3: 250} the bundle holds uriSources [1,
                // 3] and uriTimestamps [100, 250].
                val sourceIds =
                    IntArray(triggerSources.size())
                val timestamps =
                    LongArray(triggerSources.size())
                for (i in 0 until triggerSources.size()) {
                    sourceIds[i] = triggerSources.keyAt(i)
                    timestamps[i] = triggerSources.valueAt(i) as Long
                }
                val bundle = Bundle()
                bundle.putIntArray("uriSources", sourceIds)
                bundle.putLongArray("uriTimestamps", timestamps)
                currentSettings.triggerUriRecord.set(bundle)
                // After a success the service stops waiting and its attempt count goes back to 1,
                // both before the next trigger is started below.
                service.awaitingRegistration = false
                service.registrationAttempts = 1
                val logger = host.logger
                MeasurementHost.requireActive(logger)
                logger.verbose.log(trigger.uri, "Successfully registered trigger URI")
                service.registerNextTrigger()
                return
            }
            // Loads an ad through the loader held by the AdLoaderRef, building the request parcel
            // from its context and the AdRequestData. A RemoteException is only logged, and
            // nothing is retried.
            1 -> {
                val loaderRef = this.source as AdLoaderRef
                val requestData = this.argument as AdRequestData
                try {
                    loaderRef.loader.loadAd(
                        AdRequestParcels.create(
                            loaderRef.context, requestData
                        )
                    )
                } catch (e: RemoteException) {
                    AdLogger.error("Failed to load ad.", e)
                }
                return
            }
            // An IllegalStateException from the view's delegate is not thrown. It is passed, with
            // the tag "AdManagerAdView.loadAd", to Je.a(adView.context).c.
            2 -> {
                val adView = this.source as ManagedAdView
                val request = this.argument as ManagedAdRequest
                try {
                    adView.delegate.load(request.requestData)
                } catch (e: IllegalStateException) {
                    Je.a(adView.context).c("AdManagerAdView.loadAd", e)
                }
                return
            }
            // Runs a continuation on the completed task in source and chains the task it returns
            // to the ContinuationRunner in argument. A thrown WrappedTaskException fails the
            // result with its cause when that cause is an Exception, and otherwise with the
            // wrapper itself. Any other Exception fails the result directly, and a null
            // continuation result becomes a NullPointerException failure.
            3 -> {
                val runner = this.argument as ContinuationRunner
                val next = try {
                    runner.continuation.evaluate(this.source as PendingResult) as PendingResult?
                } catch (wrapped: WrappedTaskException) {
                    val cause = wrapped.cause
                    if (cause is Exception) {
                        runner.resultTask.fail(cause)
                        return
                    }
                    runner.resultTask.fail(wrapped)
                    return
                } catch (e: Exception) {
                    runner.resultTask.fail(e)
                    return
                }
                if (next == null) {
                    runner.onFailure(
                        NullPointerException("Continuation returned null")
                    )
                } else {
                    // The runner is registered for success, failure and cancellation on the
                    // returned task, using the immediate executor. notifyListeners runs only after
                    // all three registrations are in place.
                    val executor = TaskRunners.immediate
                    next.addOnSuccess(executor, runner)
                    next.addOnFailure(executor, runner)
                    val task = next as SimpleTask
                    task.listeners.add(
                        CancelEntry(executor, runner)
                    )
                    task.notifyListeners()
                }
                return
            }
            // Delivers a failure. The callback is read under the lock of entry.delegate, and
            // nothing happens when it is null. checkNotNull throws a NullPointerException if the
            // task in source has no exception, so this kind only fits tasks that failed.
            4 -> {
                val entry = this.argument as CancelEntry
                synchronized(entry.delegate) {
                    val callback = entry.callback as FailureCallback?
                    if (callback != null) {
                        val error = (this.source as PendingResult).getException()
                        callback.onFailure(Preconditions.checkNotNull(error))
                    }
                }
                return
            }
            // Runs a success step on the result of the task in source and chains the task it
            // returns to entry, as kind 3 does. The catches are tried in order. A
            // WrappedTaskException is unwrapped, a CancellationException cancels entry instead of
            // failing it, and any other Exception fails it.
            5 -> {
                val entry = this.argument as CancelEntry
                val next = try {
                    (entry.delegate as SuccessStep).proceed((this.source as PendingResult).getResult())
                } catch (wrapped: WrappedTaskException) {
                    val cause = wrapped.cause
                    if (cause is Exception) {
                        entry.onFailure(cause)
                        return
                    }
                    entry.onFailure(wrapped)
                    return
                } catch (e: CancellationException) {
                    entry.cancel()
                    return
                } catch (e: Exception) {
                    entry.onFailure(e)
                    return
                }
                val executor = TaskRunners.immediate
                next.addOnSuccess(executor, entry)
                next.addOnFailure(executor, entry)
                next.listeners.add(CancelEntry(executor, entry))
                next.notifyListeners()
                return
            }
            // The String argument is the key of the entry removed from the handle's registry.
            6 -> {
                (this.source as ClientHandle).registry.entries.remove(this.argument as String)
                return
            }
            // Removes a loading view from the window. removeView is called only when the view has
            // a parent, and a RuntimeException from it is logged. holder.current is cleared on
            // every path, even when removal failed, so the holder no longer refers to the view.
            7 -> {
                val holder = this.source as SlotHolder
                val view = this.argument as View
                Log.i("HsdpLoadingPanel", "hideLoading")
                try {
                    if (view.parent != null) {
                        (holder.host as WindowManager).removeView(view)
                    }
                } catch (e: RuntimeException) {
                    Log.e("HsdpLoadingPanel", "Error removing view from WindowManager", e)
                }
                holder.current = null
                return
            }
            // Completes a service connection: source is the ConnectionCallback and argument is the
            // connected IBinder. The steps run in a fixed order: the service interface is stored,
            // a death recipient is linked to its binder, connecting is cleared, and only then do
            // the queued pending tasks run, so they find the service already set.
            8 -> {
                val callback = this.source as ConnectionCallback
                val manager = callback.manager as ServiceConnectionManager
                manager.service = manager.binderAdapter.asInterface(this.argument as IBinder) as IInterface?
                Log.i("ServiceConnMgrImpl", "notifyOnConnected")
                for (listener in manager.listeners as CopyOnWriteArrayList<*>) {
                    Log.i("HsdpClientImpl", "HSDP bound service connected")
                }
                if (Log.isLoggable("ServiceConnMgrImpl", Log.INFO)) {
                    Log.i("ServiceConnMgrImpl", "linkToDeath")
                }
                try {
                    val service = manager.service
                    // A RemoteException from linkToDeath is logged, and connection setup still
                    // continues.
                    service!!.asBinder().linkToDeath(manager.deathRecipient, 0)
                } catch (e: RemoteException) {
                    Log.e("ServiceConnMgrImpl", "linkToDeath failed", e)
                }
                manager.connecting = false
                synchronized(manager.pendingTasks) {
                    val pending = manager.pendingTasks
                    // The size is read once, before the loop. A task that appends to pendingTasks
                    // while running is therefore not run here and is removed by the clear below.
                    // All the tasks run while this thread holds the pendingTasks lock.
                    val size = pending.size
                    var index = 0
                    while (index < size) {
                        val task = pending[index]
                        index++
                        (task as Runnable).run()
                    }
                    manager.pendingTasks.clear()
                }
                return
            }
            // Sends the Bundle in argument to the bound remote service. When the manager has no
            // service bound, nothing is sent. Only RemoteException is caught and logged.
            9 -> {
                val client = this.source as SessionClient
                val extras = this.argument as Bundle
                try {
                    val manager = client.connectionManager!!
                    val service = manager.service as RemoteSessionService?
                    if (service != null) {
                        val proxy: n8 = service as RemoteSessionServiceProxy
                        val parcel = proxy.z0()
                        // marks the bundle as present before writing it
                        parcel.writeInt(1)
                        extras.writeToParcel(parcel, 0)
                        proxy.S0(parcel, 3)
                    }
                } catch (e: RemoteException) {
                    Log.e("HpoaClientImpl", "Failed to call hpoaService.endSession", e)
                }
                return
            }
            // Records the time elapsed since the moment in argument under "cld_r". The argument
            // must be a SystemClock.elapsedRealtime value for the difference to mean anything; for
            // example, a start of 5000 and a run at 5320 records 320 ms.
            10 -> {
                val co = this.source as Co
                val startedAt = this.argument as Long
                AdTimings.record(
                    co, "cld_r",
                    SystemClock.elapsedRealtime() - startedAt
                )
                return
            }
            // The argument may be null and is passed on unchanged.
            11 -> {
                (this.source as Consumer<Any?>).accept(this.argument)
                return
            }
            // When actionHandler.check fails for the request, perform runs at once on this thread.
            // When it passes, an AdUtilTask for the request is handed to the executor in argument
            // instead.
            12 -> {
                val request = this.source as ActionRequest
                val executor: Executor = this.argument as fE
                val services = AdServices.instance
                val actionHandler = services.actionHandler
                val context = request.context
                if (!actionHandler.check(context, request.target, request.options)) {
                    services.actionHandler.perform(context, request.target, request.options)
                } else {
                    executor.execute(AdUtilTask(request, 4))
                }
                return
            }
            // Loads stored ad settings from the private "admob" SharedPreferences into
            // AdPreferences, then calls onLoaded once every field has been set.
            13 -> {
                val preferences = this.source as AdPreferences
                // The preferences file is opened and its editor created before the try, so a
                // failure there reaches the caller instead of being reported below.
                val admobPreferences =
                    (this.argument as Context).getSharedPreferences("admob", Context.MODE_PRIVATE)
                val editor = admobPreferences.edit()
                try {
                    // Each field is read with its current value as the default, so a key missing
                    // from the file leaves that field unchanged.
                    synchronized(preferences.lock) {
                        preferences.preferences = admobPreferences
                        preferences.editor = editor
                        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()
                        preferences.useHttps =
                            preferences.preferences.getBoolean("use_https", preferences.useHttps)
                        preferences.contentUrlOptedOut =
                            preferences.preferences.getBoolean("content_url_opted_out", preferences.contentUrlOptedOut)
                        preferences.contentUrlHashes =
                            preferences.preferences.getString("content_url_hashes", preferences.contentUrlHashes)
                        preferences.gadIdless =
                            preferences.preferences.getBoolean("gad_idless", preferences.gadIdless)
                        preferences.contentVerticalOptedOut =
                            preferences.preferences.getBoolean("content_vertical_opted_out", preferences.contentVerticalOptedOut)
                        preferences.contentVerticalHashes =
                            preferences.preferences.getString("content_vertical_hashes", preferences.contentVerticalHashes)
                        preferences.versionCode =
                            preferences.preferences.getInt("version_code", preferences.versionCode)
                        // When Na.g.r() is true and the flags are ready, the stored app settings
                        // JSON and timestamp are ignored and the field is set to hg("", 0L).
                        // Otherwise both are read back, with the current appSettings values as
                        // defaults.
                        if ((Na.g.r() as Boolean) && ClientSingletons.instance.flags.ready) {
                            preferences.appSettings =
                                hg("", 0L)
                        } else {
                            val settingsJson = preferences.preferences.getString("app_settings_json", preferences.appSettings.e)
                            val lastUpdateMs = preferences.preferences.getLong(
                                "app_settings_last_update_ms",
                                preferences.appSettings.f
                            )
                            preferences.appSettings =
                                hg(settingsJson, lastUpdateMs)
                        }
                        preferences.appLastBackgroundTimeMs =
                            preferences.preferences.getLong(
                                "app_last_background_time_ms",
                                preferences.appLastBackgroundTimeMs
                            )
                        preferences.requestInSessionCount =
                            preferences.preferences.getInt("request_in_session_count", preferences.requestInSessionCount)
                        preferences.firstAdRequestTimeMs =
                            preferences.preferences.getLong(
                                "first_ad_req_time_ms",
                                preferences.firstAdRequestTimeMs
                            )
                        preferences.neverPoolSlots =
                            preferences.preferences.getStringSet(
                                "never_pool_slots",
                                preferences.neverPoolSlots
                            )
                        preferences.displayCutout = preferences.preferences.getString(
                            "display_cutout", preferences.displayCutout
                        )
                        preferences.appMeasurementNpa =
                            preferences.preferences.getInt("app_measurement_npa", preferences.appMeasurementNpa)
                        preferences.sdAppMeasureNpa =
                            preferences.preferences.getInt("sd_app_measure_npa", preferences.sdAppMeasureNpa)
                        preferences.sdAppMeasureNpaTimestamp =
                            preferences.preferences.getLong(
                                "sd_app_measure_npa_ts",
                                preferences.sdAppMeasureNpaTimestamp
                            )
                        preferences.inspectorInfo =
                            preferences.preferences.getString("inspector_info", preferences.inspectorInfo)
                        preferences.linkedDevice =
                            preferences.preferences.getBoolean("linked_device", preferences.linkedDevice)
                        preferences.linkedAdUnit =
                            preferences.preferences.getString("linked_ad_unit", preferences.linkedAdUnit)
                        preferences.inspectorUiStorage =
                            preferences.preferences.getString(
                                "inspector_ui_storage",
                                preferences.inspectorUiStorage
                            )
                        preferences.tcString = preferences.preferences.getString(
                            "IABTCF_TCString", preferences.tcString
                        )
                        preferences.hasConsentForCookies =
                            preferences.preferences.getInt("gad_has_consent_for_cookies", preferences.hasConsentForCookies)
                        preferences.installReferrerReported =
                            preferences.preferences.getBoolean("is_install_referrer_reported", preferences.installReferrerReported)
                        preferences.totalInflightAdLimit =
                            preferences.preferences.getInt("total_inflight_ad_limit", preferences.totalInflightAdLimit)
                        preferences.defaultQueueCapacity =
                            preferences.preferences.getInt("default_queue_capacity", preferences.defaultQueueCapacity)
                        // Unlike the other keys, a missing native_advanced_settings defaults to an
                        // empty JSON object, not the current value. Text that fails to parse only
                        // logs a warning, and the previous value is kept.
                        try {
                            preferences.nativeAdvancedSettings = JSONObject(
                                preferences.preferences.getString(
                                    "native_advanced_settings",
                                    "{}"
                                )
                            )
                        } catch (e: JSONException) {
                            AdLogger.warnWithCause(
                                "Could not convert native advanced settings to json object",
                                e
                            )
                        }
                        preferences.onLoaded()
                    }
                } catch (th: Throwable) {
                    // Any Throwable, errors included, is reported and logged. Fields assigned
                    // before the failure keep their new values, and onLoaded is not called.
                    AdServices.instance.errorReporter.report(
                        "AdSharedPreferenceManagerImpl.initializeOnBackgroundThread",
                        th
                    )
                    AdDiagnostics.logFailure(
                        "AdSharedPreferenceManagerImpl.initializeOnBackgroundThread, errorMessage = ",
                        th
                    )
                }
                return
            }
            // Reports collected signals. A non-empty map goes to onSignalsCollected as a JSON
            // string. An empty map goes to onSignalsCollectionFailed when result.v holds an error
            // message, and to onSignalsCollected with an empty string when it is null.
            14 -> {
                val listener = this.source as SignalsListener
                val result = this.argument as wm
                val signals = result.u as HashMap<*, *>
                if (signals.size > 0) {
                    listener.onSignalsCollected(
                        JSONObject(signals)
                            .toString()
                    )
                } else {
                    val error = result.v as String?
                    if (error == null) {
                        listener.onSignalsCollected("")
                    } else {
                        listener.onSignalsCollectionFailed(error)
                    }
                }
                return
            }
            // Logs the work id at debug level, then hands the WorkDefinition to the scheduler of
            // the DelayedWorkScheduler in argument.
            15 -> {
                val logger = WorkLogger.get()
                val tag = DelayedWorkScheduler.TAG
                val work = this.source as WorkDefinition
                logger.debug(tag, "Scheduling work " + work.id)
                (this.argument as DelayedWorkScheduler).scheduler.schedule(work)
                return
            }
            // Runs the script in argument in the bridge's WebView without a result callback.
            // WebView methods must be called on the WebView's own thread, so this task has to run
            // there.
            16 -> {
                ((this.source as JsBridgeHandle).jsInterface as TaggingJsInterface).webView
                    .evaluateJavascript(this.argument as String, null)
                return
            }
            // Handles a click from page script. Click signals are appended to the URL through
            // tagger when flag sa.Gd is on and a tagger exists, and through signalAppender
            // otherwise. The click handler then receives the result. If appending throws p7, the
            // failure is logged and reported, and the click goes ahead with the URL as first
            // parsed.
            17 -> {
                val jsInterface = this.source as TaggingJsInterface
                val url = this.argument as String
                val webView = jsInterface.webView
                val context = jsInterface.context
                var uri = Uri.parse(url)
                try {
                    uri = if (ClientSingletons.instance.flags.get(sa.Gd) as Boolean) {
                        val tagger = jsInterface.tagger
                        if (tagger != null) {
                            tagger.a(uri, context, webView, null)
                        } else {
                            jsInterface.signalAppender.appendSignals(uri, context, webView, null)
                        }
                    } else {
                        jsInterface.signalAppender.appendSignals(uri, context, webView, null)
                    }
                } catch (e: p7) {
                    AdLogger.info(
                        "Failed to append the click signal to URL: ",
                        e
                    )
                    AdServices.instance.errorReporter.report(
                        "TaggingLibraryJsInterface.recordClick", e
                    )
                }
                jsInterface.clickHandler.handleClick(uri.toString(), null, null, null)
                return
            }
            18 -> {
                trackConstraints()
                return
            }
            19 -> {
                val task = this.source as u0_2
                val job = this.argument as jd
                val owner = task.b
                val pending = Pt(
                    job,
                    10
                )
                val queue = owner.t.G
                queue.c(25, pending)
                queue.d()
                return
            }
            20 -> {
                val task = this.source as u0_2
                val event = this.argument as NN
                task.b.t.X.U(event)
                return
            }
            21 -> {
                fetchContent()
                return
            }
            // Loads the clearcut logger module into holder.first when flag sa.k6 is on; with the
            // flag off nothing happens. holder.loaded becomes true only after j4 returns normally.
            // On any caught failure the debug message below is logged and loaded is left as it
            // was.
            22 -> {
                val enabled = ClientSingletons.instance.flags.get(sa.k6) as Boolean
                val context = this.argument as Context
                val holder = this.source as ValueHolder
                if (enabled) {
                    var clearcut: w8? = null
                    var failure: Throwable? = null
                    try {
                        val binder = ModuleLoader.forContext(context)
                            .createInstance("com.google.android.gms.ads.clearcut.DynamiteClearcutLogger") as IBinder?
                        if (binder != null) {
                            // queryLocalInterface returns an interface only when the binder lives
                            // in this process. If that object is a w8 it is used directly;
                            // otherwise a u8 is built around the binder with the IClearcut
                            // descriptor.
                            val localInterface =
                                binder.queryLocalInterface("com.google.android.gms.ads.clearcut.IClearcut")
                            clearcut = if (localInterface is w8) localInterface
                            else u8(binder, "com.google.android.gms.ads.clearcut.IClearcut", 0)
                        }
                    } catch (e: Exception) {
                        failure = ClientLoadException(e)
                    }
                    // A failure while creating the module skips this block. holder.first is
                    // assigned before j4 is called, so it keeps the object even when that call
                    // then fails.
                    if (failure == null) {
                        try {
                            holder.first = clearcut
                            val wrappedContext = WrappedObject(context)
                            // a module that could not be loaded fails here with a NullPointerException
                            (holder.first as w8).j4(wrappedContext)
                            holder.loaded = true
                            return
                        } catch (e: ClientLoadException) {
                            failure = e
                        } catch (e: RemoteException) {
                            failure = e
                        } catch (e: NullPointerException) {
                            failure = e
                        }
                    }
                    AdLogger.debug("Cannot dynamite load clearcut")
                }
                return
            }
            23 -> {
                AdOverlayLauncher.show(
                    (this.argument as zzbym).a,
                    this.source as AdOverlayInfoParcel,
                    true,
                    null
                )
                return
            }
            // Stores the bitmap as an image on collector.a. The built MM carries the PNG bytes,
            // the "image/png" type and the value 2, and it is set on the record while collector.h
            // is locked.
            24 -> {
                val collector = this.source as Hf
                val bitmap = this.argument as Bitmap
                val output = WK()
                // PNG is lossless, so the quality value 0 is ignored. Compression runs before the
                // lock is taken, so only the record update holds collector.h.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, output)
                synchronized(collector.h) {
                    val record = collector.a
                    val builder = MM.z()
                    val bytes: XK = output.g()
                    builder.b()
                    (builder.u as MM).B(bytes)
                    builder.b()
                    (builder.u as MM).A("image/png")
                    builder.b()
                    (builder.u as MM).C(2)
                    val image = builder.d() as MM
                    record.b()
                    (record.u as WM).J(image)
                }
                return
            }
            25 -> {
                reportMetadata()
                return
            }
            26 -> {
                val adapter = this.source as Qg
                val message = this.argument as String
                // When adapter.z is null, the exception message is dropped.
                val stateListener = adapter.z
                stateListener?.c(
                    "exception", "what",
                    "ExoPlayerAdapter exception", "extra", message
                )
                return
            }
            27 -> {
                (this.source as Bh).b(
                    "onGcacheInfoEvent",
                    this.argument as HashMap<String, String>
                )
                return
            }
            28 -> {
                (this.source as Lh).N(this.argument as String)
                return
            }
            else -> {
                // Reached for any kind outside 0 through 28. The String argument is parsed as a
                // URI and passed to the web view client of the owner's Lh. When there is no such
                // client, only a warning is logged.
                val handler = this.source as Oh
                val url = this.argument as String
                val owner = handler.a
                val uri = Uri.parse(url)
                val webViewClient = (owner.u as Lh).G
                if (webViewClient == null) {
                    AdLogger.warn(
                        "Unable to pass GMSG, no AdWebViewClient for AdWebView!"
                    )
                } else {
                    webViewClient.k(uri)
                }
                return
            }
        }
    }


    /**
     * For kind 0 the text is built by a SlotHolder named after this class, with the
     * TriggerUriCallback attached through a new wm linked after the holder's current entry. Every
     * other kind uses the default Object.toString.
     */
    override fun toString(): String {
        when (kind) {
            0 -> {
                val helper = SlotHolder(
                    DispatchTask::class.java.simpleName, 3
                )
                val callback = this.argument as TriggerUriCallback
                val entry = wm(4, false)
                (helper.current as wm).v = entry
                helper.current = entry
                entry.u = callback
                return helper.toString()
            }
            else -> return super.toString()
        }
    }
}
