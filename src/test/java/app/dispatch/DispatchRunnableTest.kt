/*
 * Robolectric tests for DispatchRunnable, which is built from a payload and an integer kind and
 * then run. Each test builds a payload, runs it, and checks the side effect expected for that
 * kind. Database tests use an in-memory Schema seeded with two users' mutations, four remote
 * documents, one target and one index entry. Timing tests use a real Dispatcher and block on a
 * later timer instead of sleeping.
 */
package app.dispatch

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.Menu
import android.widget.Toast
import androidx.activity.*
import androidx.fragment.app.L_2
import androidx.lifecycle.*
import calls.*
import channels.ResultReply
import com.google.android.gms.tasks.Task
import com.journeyapps.barcodescanner.BarcodeView
import common.*
import core.*
import emoji.FontMetadataLoader
import holders.Holder
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.PlatformViewsController
import java.io.*
import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.*
import listeners.ListenerState
import markers.EntryTag
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import queued.QueuedTask
import queues.TaskRunner
import remote.*
import storage.*
import streams.StreamHolder
import tasks.TaskSource
import toasts.ToastHolder

/**
 * Runs a job synchronously on the calling test thread, which is never the dispatcher's thread.
 */
fun run(payload: Any, kind: Int) = DispatchRunnable(payload, kind).run()

/**
 * Counts onPrepareOptionsMenu calls so the menu-invalidation job can be observed.
 */
class MenuActivity : Activity() {
    var prepared = 0

    override fun onPrepareOptionsMenu(menu: Menu) = super.onPrepareOptionsMenu(menu).also { prepared++ }
}

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dispatcher = Dispatcher()

    /**
     * Runs job on the dispatcher thread and blocks until it finishes; it also acts as a barrier,
     * since the single thread finishes earlier submissions first.
     */
    private fun onDispatcher(job: Runnable) = CompletableFuture.runAsync(job, dispatcher.executor).get()

    /**
     * Schedules an empty timer and blocks on its future; the single thread runs timers by due
     * time, so timers due earlier have run by then.
     */
    private fun waitPast(delay: Long) = (dispatcher.schedule(TimerId.HEALTH_CHECK_TIMEOUT, delay, Runnable {}).subject as Future<*>).get()

    @Test
    fun scheduledTasksRunInDelayOrderOnTheDispatcherOnly() {
        val order = ArrayList<Int>()
        // Scheduled first but due later; the expected order shows timers run by due time, not by
        // submission order.
        dispatcher.schedule(TimerId.GARBAGE_COLLECTION, 60, Runnable { order.add(2) })
        val work = dispatcher.schedule(TimerId.INDEX_BACKFILL, 10, Runnable { order.add(1) })
        waitPast(100)
        assertEquals(listOf(1, 2), order)
        // From the test thread, the ScheduledWork job is expected to reject running.
        assertThrows(IllegalStateException::class.java) { run(work, 1) }
    }

    @Test
    fun plainJobs() {
        val memory = OutOfMemoryError()
        // With kind 0, an OutOfMemoryError payload must surface as an OutOfMemoryError with the
        // payload as cause, and an ordinary exception inside a RuntimeException.
        assertSame(memory, assertThrows(OutOfMemoryError::class.java) { run(memory, 0) }.cause)
        val error = Exception()
        assertSame(error, assertThrows(RuntimeException::class.java) { run(error, 0) }.cause)
        val open = ListenerState()
        val closed = ListenerState().apply { this.closed = true }
        // Kind 2 runs on an open, a closed and an absent subscription; pending must be cleared
        // every time, and only the open listener may end up cancelled.
        for (state in listOf(ReadyState(ReadyState.Subscription(open), 1), ReadyState(ReadyState.Subscription(closed), 1), ReadyState(null, 1))) {
            run(state, 2)
            assertNull(state.pending)
        }
        assertTrue(open.cancelled && !closed.cancelled)
        var proceeded = false
        run(SessionController { proceeded = true }, 3)
        assertTrue(proceeded)
        // With an EntryTag as kind, a null entry key is expected to fail with NullPointerException
        // and a String key with ClassCastException.
        assertThrows(NullPointerException::class.java) { DispatchRunnable(SimpleEntry(null, 1), EntryTag()).run() }
        assertThrows(ClassCastException::class.java) { DispatchRunnable(SimpleEntry("key", 1), EntryTag()).run() }
        // Kind 22 on a Marker must simply return.
        run(Marker(), 22)
        val queue = CallQueue().apply { busy = true }
        repeat(2) { queue.calls.add(Runnable {}) }
        run(PendingCall(queue), 15)
        // After kind 15 the queue must still be busy, with exactly one of its two calls left.
        assertTrue(queue.busy && queue.calls.size == 1)
        val runner = TaskRunner()
        val ran = ArrayList<Int>()
        runner.pendingTasks.add(QueuedTask { ran.add(1) })
        // The second task sets activeTask, and kind 17 is expected to stop there, leaving the
        // third task pending.
        runner.pendingTasks.add(QueuedTask { ran.add(2); runner.activeTask = ran })
        runner.pendingTasks.add(QueuedTask { ran.add(3) })
        run(runner, 17)
        assertEquals(listOf(1, 2), ran)
        assertEquals(1, runner.pendingTasks.size)
    }

    @Test
    fun onlySucceededTasksCommitTheirWrites() {
        val channel = ArrayList<Any?>()
        // One task succeeds and one fails; each source buffers a flag in writes, and only the
        // success's true may reach the channel.
        for (failure in listOf(null, Exception())) {
            run(CallContext(RemoteClient(channel), TaskSource { it.writes.add(failure == null); Task(1, failure) }, dispatcher), 18)
        }
        // An empty dispatcher job flushes work already queued on the dispatcher before the
        // assertion.
        onDispatcher {}
        assertEquals(listOf(true), channel)
    }

    @Test
    fun openStreamSchedulesOneHealthCheck() {
        // A short delay so the health-check timer fires within the 100 ms wait below; the value is
        // global and stays set after this test.
        RemoteStream.healthCheckDelay = 20
        val stream = RemoteStream(dispatcher)
        // A raised backoff that kind 24 is expected to reset to its 1000 ms base.
        stream.backoff.currentDelay = 8_000
        run(StreamHolder(stream), 24)
        val timer = stream.healthCheck
        // A second run must keep the same timer instead of scheduling another.
        run(StreamHolder(stream), 24)
        assertSame(timer, stream.healthCheck)
        assertEquals(1_000L, stream.backoff.currentDelay)
        // Once the delay has passed, the timer must have cleared the handle and left the stream
        // Healthy.
        waitPast(100)
        assertNull(stream.healthCheck)
        assertEquals(StreamState.Healthy, stream.state)
    }

    @Test
    fun connectivityTimeoutFiresOnlyInItsState() {
        // In state 1 with a pending timeout, kind 25 must clear the timeout and move to state 3; a
        // second run, now in state 3, must fail.
        val tracker = ConnectivityTracker().apply { state = 1; timeoutTask = 1 }
        run(tracker, 25)
        assertTrue(tracker.timeoutTask == null && tracker.state == 3)
        assertThrows(IllegalStateException::class.java) { run(tracker, 25) }
    }

    /**
     * Fresh in-memory database per call; the default executor runs posted work inline. The seed
     * holds a pending BUILD_OVERLAYS migration, ann's batches 1 and 2 on 'a' and 3 on 'x', bob's
     * batch 4 on 'b', documents a to d, a target on 'c', and 'a' already indexed.
     */
    private fun schema(executor: Executor = Executor { it.run() }) = Schema(SQLiteDatabase.create(null), executor).apply {
        execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        execute("INSERT INTO mutation_queues VALUES ('ann'), ('bob')")
        execute("INSERT INTO document_mutations VALUES ('ann', 'a', 1), ('ann', 'a', 2), ('ann', 'x', 3), ('bob', 'b', 4)")
        execute("INSERT INTO remote_documents VALUES ('a', 1), ('b', 2), ('c', 3), ('d', 4)")
        execute("INSERT INTO target_documents VALUES (1, 'c')")
        execute("INSERT INTO index_entries VALUES ('a')")
    }

    /**
     * Returns each row as its columns joined by spaces, such as "ann a 2".
     */
    private fun rows(db: Schema, sql: String) = ArrayList<String>().also { rows ->
        db.query(sql).forEach { row -> rows.add((0 until row.columnCount).joinToString(" ") { row.getString(it) }) }
    }

    @Test
    fun overlayMigrationRunsOnlyWhenPending() {
        val posted = ArrayList<Runnable>()
        // Captures posted work instead of running it, so the migration runs only when the test
        // runs it.
        val db = schema { posted.add(it) }
        run(DatabaseHolder(db), 4)
        // Exactly one task must be posted; it must write the newest batch for each user and
        // document, giving ann 'a' at 2 and bob 'b' at 4.
        posted.single().run()
        assertEquals(listOf("ann a 2", "bob b 4"), rows(db, "SELECT * FROM document_overlays ORDER BY uid"))
        db.execute("DELETE FROM document_overlays")
        // With the overlays cleared, kind 21 run directly on a Holder must leave the table empty.
        run(Holder(db), 21)
        assertEquals(0, rows(db, "SELECT * FROM document_overlays").size)
    }

    @Test
    fun backfillAndGarbageCollectionReschedule() {
        val db = schema()
        // Its subject is the Backfiller and its queue the dispatcher; kind 19 runs on the
        // dispatcher thread.
        val work = ScheduledWork(dispatcher, Backfiller(db), null)
        onDispatcher(DispatchRunnable(work, 19))
        // Backfill adds b, c and d beside the seeded 'a', giving 4 rows.
        assertEquals(4, rows(db, "SELECT path FROM index_entries").size)
        // Rescheduling is expected: task becomes a new ScheduledWork whose job carries the same
        // work back.
        assertSame(work, ((work.task as ScheduledWork).task as DispatchRunnable).payload)
        val state = CollectionState(GarbageCollector(db), GcScheduler(), dispatcher)
        onDispatcher(DispatchRunnable(state, 20))
        // Only 'd' is unreferenced: 'c' has a target, and 'a' and 'b' have mutations.
        assertEquals(listOf("a", "b", "c"), rows(db, "SELECT path FROM remote_documents ORDER BY path"))
        assertTrue(state.started && state.scheduledTask is ScheduledWork)
    }

    /**
     * Writes a small font file whose table tag defaults to the one readMetadata looks for, runs
     * kind 5, and returns what the callback received; "none" skips writing, so the file is
     * missing.
     */
    private fun load(path: String, tag: Int = 0x6D657461): Any? {
        val file = File(context.cacheDir, path)
        if (path != "none") file.writeBytes(ByteBuffer.allocate(60).putInt(0x10000).putShort(1).putShort(0).putInt(0)
            .putInt(tag).putInt(0).putInt(28).putInt(32).putInt(1).putInt(0).putInt(0).putInt(1)
            .putInt(0x456D6A69).putInt(28).putInt(4).putInt(0x01020304).array())
        val loader = FontMetadataLoader(context, Uri.fromFile(file))
        var outcome: Any? = null
        loader.callback = object : FontMetadataLoader.Callback {
            override fun onLoaded(result: FontResult) { outcome = result }

            override fun onFailed(error: Throwable) { outcome = error }
        }
        run(loader, 5)
        // Kind 5 must clear the callback whatever the outcome.
        assertNull(loader.callback)
        return outcome
    }

    @Test
    fun emojiMetadataLoadsOrFails() {
        val result = load("font.ttf") as FontResult
        assertNotNull(result.typeface)
        // The metadata slice must hold exactly the four payload bytes at the end of the file.
        assertEquals(ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4)), result.metadata)
        // A missing file must fail with the not-found result code in the message.
        assertEquals("fetchFonts result is not OK. (1)", (load("none") as Throwable).message)
        // A different table tag matches no table, so readMetadata's IOException is reported.
        assertTrue(load("other.ttf", 0x6E616D65) is IOException)
    }

    @Test
    fun hostJobs() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val prepared = activity.prepared
        // Kind 6 invalidates the activity menu; the main looper must be idled before the
        // re-prepare is counted.
        run(L_2(activity), 6)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.prepared > prepared)
        var count = 0
        // Five runs across kinds 7, 8, 10 and 16 are expected to add up to exactly four
        // increments.
        val holder = n_2().apply { b = Runnable { count++ } }
        run(holder, 7)
        run(holder, 7)
        run(p_2 { count++ }, 8)
        run(PlatformViewsController { count++ }, 10)
        run(ResultReply(object : MethodChannel.Result { override fun notImplemented() { count++ } }), 16)
        assertEquals(4, count)
        val events = ArrayList<Any?>()
        // Kind 11 must send exactly one null event to the sink.
        run(object : EventChannel.EventSink { override fun success(event: Any?) { events.add(event) } }, 11)
        assertEquals(listOf(null), events)
        val stream = ByteArrayInputStream(ByteArray(3))
        // Kind 14 must drain the stream.
        run(stream, 14)
        assertEquals(0, stream.available())
        run(ToastHolder(Toast.makeText(context, "hello", Toast.LENGTH_SHORT)), 23)
        // A null toast must be tolerated; the earlier toast's text is checked afterwards.
        run(ToastHolder(null), 23)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        val owner = G_2()
        // With b at 0, kind 9 must record ON_PAUSE then ON_STOP and set c and d; with b at 1 it
        // must record nothing.
        run(owner, 9)
        assertEquals(listOf(m_2.ON_PAUSE, m_2.ON_STOP), owner.f.events)
        assertTrue(owner.c && owner.d)
        val started = G_2().apply { b = 1 }
        run(started, 9)
        assertEquals(listOf<m_2>(), started.f.events)
        // Registers a camera so one can be opened when kind 13 resumes the view.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val view = BarcodeView(context)
        run(Holder(view), 13)
        assertNotNull(view.cameraInstance)
    }
}
