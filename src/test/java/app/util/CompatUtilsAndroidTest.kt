/*
 * Robolectric tests for the helpers on CompatUtils' companion object, one group per test: ad
 * request parsing, bundle comparison, the singleton processor, main-thread posting, tracing, ad
 * event logging, components, SQLite schema reading, HEIF metadata, edge effects, activity lookup
 * and view search. The bundle helper builds a Bundle from pairs and stores each value by its type,
 * so nested bundles and int arrays keep their types. Tests that touch shared state reset it
 * themselves: the singleton is cleared before getInstance, and flag sa.Z7 is switched back off.
 */
package app.util

import app.util.CompatUtils.Companion as CU
import adclient.*
import android.app.Activity
import android.content.*
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.*
import android.os.*
import android.view.View
import android.widget.*
import com.google.android.gms.internal.ads.*
import components.ComponentDependency
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import renderer.RendererMetricsSink
import schema.*
import sqlite.*
import versions.LibraryVersion
import webview.VersionSource
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CompatUtilsAndroidTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun bundle(vararg kv: Pair<String, Any?>) = Bundle().apply { kv.forEach { (k, v) -> if (v is Bundle) putBundle(k, v) else if (v is IntArray) putIntArray(k, v) else putString(k, v as String?) } }

    @Test
    fun adRequestHelpers() {
        // null and "" give "unspecified", the prefix "requester_type_" is removed from a matching
        // value, and any other string is returned unchanged.
        assertEquals(listOf("unspecified", "unspecified", "3", "other"), listOf(null, "", "requester_type_3", "other").map { CU.requesterTypeName(it) })
        // A missing parcel or missing extras give "unspecified", but extras without the key give
        // null.
        assertEquals(listOf("unspecified", "unspecified", null, "q"), listOf(null, AdRequestParcel(), AdRequestParcel(Bundle()), AdRequestParcel(bundle("query_info_type" to "q"))).map { CU.getQueryInfoType(it) })
        val top = bundle("query_info_type" to "requester_type_4")
        val nested = bundle("query_info_type" to "requester_type_4", "com.google.ads.mediation.admob.AdMobAdapter" to bundle("query_info_type" to "requester_type_0"))
        // Top-level type 4 maps to 6. A value in the nested adapter bundle takes precedence, so
        // type 0 maps to 1, and an unknown value maps to 2.
        assertEquals(listOf(6, 1, 2), listOf(top, nested, bundle("query_info_type" to "x")).map { CU.requesterTypeFromExtras(it) })
        val info = AdInfoParcel()
        val parcels = listOf(AdRequestParcel(), AdRequestParcel(null, info), AdRequestParcel(null, null, "s"), AdRequestParcel(null, info, "s"))
        // With neither info nor string the source type is 1, with info only 3, with the string
        // only 4 and with both 5; a vu built with true gives 2 whatever its parcel holds.
        assertEquals(listOf(1, 3, 4, 5, 2), parcels.map { CU.adRequestSourceType(vu(false, it)) } + CU.adRequestSourceType(vu(true, parcels[3])))
    }

    @Test
    fun bundlesEqualAndStringMap() {
        val a = bundle("s" to "v", "n" to bundle("arr" to intArrayOf(1, 2)))
        assertTrue(CU.bundlesEqual(a, bundle("s" to "v", "n" to bundle("arr" to intArrayOf(1, 2)))))
        assertFalse(CU.bundlesEqual(a, bundle("s" to "v", "n" to bundle("arr" to intArrayOf(1, 3)))))
        assertFalse(CU.bundlesEqual(a, bundle("s" to "v", "m" to bundle())))
        assertEquals(listOf(true, false), listOf(CU.bundlesEqual(null, null), CU.bundlesEqual(null, a)))
        // A key that is null on both sides matches, and the keys after it are still compared.
        assertEquals(listOf(false, true), listOf("x", "v").map { CU.bundlesEqual(bundle("a" to null, "b" to "v"), bundle("a" to null, "b" to it)) })
        // Only string values are kept, so the nested bundle is dropped.
        assertEquals(mapOf("s" to "v"), CU.toStringMap(a))
    }

    @Test
    fun getInstanceKeepsOneProcessor() {
        // Clears the singleton so that getInstance builds a new processor.
        CompatUtils.instance = null
        // The processor keeps the application context rather than the wrapper, has a callback that
        // wraps it and registers itself as a listener.
        val p = CU.getInstance(ContextWrapper(app), Intent("first")) as IntentProcessorImpl
        assertSame(app, p.context)
        assertSame(p, p.callback!!.processor)
        assertEquals(listOf(p), p.registry.listeners)
        // A later call returns the same instance and keeps the intent from the first call.
        assertSame(p, CU.getInstance(app, Intent("second")))
        assertEquals("first", p.intent.action)
    }

    @Test
    fun postToMainThreadQueues() {
        val ran = ArrayList<Int>()
        // The block is posted, not run inline; it runs only when the main looper is idled.
        CU.postToMainThread { ran += 1 }
        assertTrue(ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), ran)
    }

    @Test
    fun tracing() {
        ShadowTrace.setEnabled(false)
        assertFalse(CU.isTraceEnabled())
        ShadowTrace.setEnabled(true)
        assertTrue(CU.isTraceEnabled())
        // A 200-character name is cut to 127 characters for the async section.
        val name = "n".repeat(200)
        CU.traceAsyncBegin(7, name)
        assertEquals(listOf("n".repeat(127) to 7), ShadowTrace.getCurrentAsyncSections().map { it.sectionName to it.cookie })
        CU.traceAsyncEnd(7, name)
        assertTrue(ShadowTrace.getCurrentAsyncSections().isEmpty())
        val runtime = IllegalStateException()
        // A runtime cause is rethrown as it is and a checked cause is wrapped in a
        // RuntimeException, while NoSuchMethodException is only logged under "Trace".
        assertSame(runtime, assertThrows(RuntimeException::class.java) { CU.handleTraceException("s", InvocationTargetException(runtime)) })
        val checked = IOException()
        assertSame(checked, assertThrows(RuntimeException::class.java) { CU.handleTraceException("s", InvocationTargetException(checked)) }.cause)
        CU.handleTraceException("sect", NoSuchMethodException())
        assertEquals("Unable to call sect via reflection", ShadowLog.getLogsForTag("Trace").single().msg)
    }

    @Test
    fun logAdEventGoesThroughTheExecutorWhenOn() {
        val go = Go()
        val queued = ArrayList<Runnable>()
        // qg.a becomes an executor that records each task and runs it inline.
        qg.a = Executor { queued += it; it.run() }
        // With flag sa.Z7 off, nothing reaches the executor; with it on, one task is queued and
        // logs the event with its pairs as a map.
        CU.logAdEvent(go, "off", android.util.Pair("k", "v"))
        assertTrue(queued.isEmpty())
        ClientSingletons.instance.flags.set(sa.Z7, true)
        CU.logAdEvent(go, "load", android.util.Pair("k", "v"))
        // Restored because the flags singleton is not reset between tests in this class.
        ClientSingletons.instance.flags.set(sa.Z7, false)
        assertEquals(1, queued.size)
        assertEquals(listOf("load" to mapOf("k" to "v")), go.events)
    }

    @Test
    fun components() {
        val built = CU.buildComponent("lib", "1.0")
        // The factory ignores its container and returns a LibraryVersion built from the given name
        // and version.
        assertEquals(listOf(LibraryVersion::class.java, 1, LibraryVersion("lib", "1.0")), listOf(built.anInterface, built.type, built.factory.create { null }))
        val made = CU.createComponent("lib", VersionSource { it.packageName })
        assertEquals(listOf(ComponentDependency.required(Context::class.java)), made.dependencies)
        // The factory gets a Context from the container and passes it to the VersionSource, which
        // returns the package name here.
        assertEquals(LibraryVersion("lib", app.packageName), made.factory.create { if (it == Context::class.java) app else null })
    }

    /**
     * Adapts a Cursor to SqliteStatement, so that step advances one row at a time.
     */
    private class Statement(val c: Cursor) : SqliteStatement {
        override fun step() = c.moveToNext()
        override fun getLong(index: Int) = c.getLong(index)
        override fun getText(index: Int): String = c.getString(index)
        override fun getColumnNames() = c.columnNames.toList()
        override fun close() = c.close()
    }

    @Test
    fun schemaReaders() {
        // A null path gives an in-memory database.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE p(a INT, b INT, PRIMARY KEY(a, b))")
        db.execSQL("CREATE TABLE c(x INT, y INT, z INT, FOREIGN KEY(z) REFERENCES p(a), FOREIGN KEY(x, y) REFERENCES p(a, b))")
        db.execSQL("CREATE UNIQUE INDEX i ON c(y DESC, x)")
        val connection = object : SqliteConnection { override fun prepare(sql: String) = Statement(db.rawQuery(sql, null)) }
        // Mappings are ordered by key id and then by sequence, with ids as SQLite assigns them:
        // here the composite (x, y) key is id 0.
        assertEquals(listOf(ForeignKeySequence(0, 0, "x", "a"), ForeignKeySequence(0, 1, "y", "b"), ForeignKeySequence(1, 0, "z", "a")),
            CU.readForeignKeyFieldMappings(connection.prepare("PRAGMA foreign_key_list(c)")))
        // The rowid entry (cid -1) is left out.
        assertEquals(IndexInfo("i", true, listOf("y", "x"), listOf("DESC", "ASC")), CU.readIndex(connection, "i", true))
    }

    @Test
    fun readHeifMetadataUsesTheFirstImageTrack() {
        // Sets g to 640 and f to 480, adds the tracks for the path, then reads the metadata into
        // the object.
        fun read(path: String, vararg formats: MediaFormat) = c1_2().apply {
            g = 640
            f = 480
            formats.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), it, ByteArray(0)) }
            CU.readHeifMetadata(this, MediaExtractor().apply { setDataSource(path) })
        }.let { listOf(it.a, it.b, it.c) }
        fun image(rotation: Int?) = MediaFormat().apply { setString("mime", "image/heic"); rotation?.let { setInteger("rotation-degrees", it) } }
        // The audio track is skipped and only the first image track is used. A rotation of 90
        // swaps the two sizes, while a missing rotation leaves them as they are and gives 0.
        assertEquals(listOf(480, 640, 90), read("turned", MediaFormat.createAudioFormat("audio/raw", 8000, 1), image(90), image(0)))
        assertEquals(listOf(640, 480, 0), read("plain", image(null)))
    }

    @Test
    fun edgeEffectPullGoesToThePlatform() {
        val edge = object : EdgeEffect(app) {
            var pulled = 0f
            // Returns and accumulates the product, so 0.2 × 0.5 = 0.1.
            override fun onPullDistance(deltaDistance: Float, displacement: Float) = (deltaDistance * displacement).also { pulled += it }
            override fun getDistance() = pulled
        }
        assertEquals(0.1f, CU.onPullDistance(edge, 0.2f, 0.5f), 0f)
        assertEquals(0.1f, CU.getDistance(edge), 0f)
    }

    @Test
    fun activityAndWindowMetrics() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Nested ContextWrappers are unwrapped down to the activity; the application context gives
        // null.
        assertSame(activity, CU.getActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(CU.getActivity(ContextWrapper(app)))
        val sink = RendererMetricsSink()
        CU.applyWindowMetrics(ContextWrapper(activity), sink)
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        // Index 0 is 0, followed by the width and height of the maximum window bounds and the
        // density. A context that is not an activity leaves the metrics null.
        assertEquals(listOf(0, bounds.width().toFloat(), bounds.height().toFloat(), activity.resources.displayMetrics.density), sink.engine.displayMetrics)
        CU.applyWindowMetrics(app, sink.apply { engine.displayMetrics = null })
        assertNull(sink.engine.displayMetrics)
    }

    @Test
    fun anyViewMatchesDepthFirst() {
        val text = TextView(app)
        val root = FrameLayout(app).apply { addView(FrameLayout(app).apply { addView(text) }); addView(Button(app)) }
        val seen = ArrayList<View>()
        // The search is pre-order and stops at the first match, so the Button is never visited; a
        // null root gives false.
        assertTrue(CU.anyViewMatches(root) { seen += it; it === text })
        assertEquals(listOf(root, root.getChildAt(0), text), seen)
        assertFalse(CU.anyViewMatches(root) { false })
        assertFalse(CU.anyViewMatches(null) { true })
    }
}
