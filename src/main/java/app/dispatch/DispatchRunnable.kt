/*
 * Runs one of many unrelated jobs through a single Runnable, choosing the job by the integer kind
 * and casting payload to the type that job expects. Each branch reads and changes the state of its
 * payload, so a payload of the wrong type fails with a ClassCastException only when run is called.
 * Kinds 19 and 20 repeat themselves by building a new instance with the same payload and kind and
 * scheduling it on the payload's Dispatcher. Any kind outside 0 to 24 falls to the connectivity
 * timeout branch at the end.
 */
package app.dispatch

import common.CollectionState
import common.DatabaseHolder
import common.FontResult
import common.PostedTask
import common.ReadyState
import common.SessionController
import android.database.Cursor
import android.graphics.Typeface
import android.os.Trace
import android.provider.FontsContract
import android.widget.Toast
import androidx.fragment.app.L_2
import androidx.lifecycle.G_2
import com.google.android.gms.tasks.Task
import com.journeyapps.barcodescanner.BarcodeView
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.firestore.streamhandler.SnapshotsInSyncStreamHandler
import java.io.InputStream
import java.util.HashSet
import org.apache.tika.parser.external.ExternalParser
import tasks.TaskSource
import results.TaskResult
import listeners.ListenerState
import markers.EntryTag

/**
 * payload holds the object a branch acts on and kind selects the branch in run; neither is checked
 * at construction, so a mismatch shows up only when the runnable executes.
 */
class DispatchRunnable(val payload: Any, val kind: Int) : Runnable {

    /**
     * Fixes kind to 12, so running such an instance always throws: a NullPointerException for a
     * null key, otherwise a ClassCastException. The EntryTag argument only selects this overload.
     */
    constructor(entry: Map.Entry<*, *>, unused: EntryTag) : this(entry, 12)

    override fun run() {
        when (kind) {
            0 -> {
                // Branch 0 never returns normally: an OutOfMemoryError is replaced by a new one
                // that carries a hint about excessive query data and keeps the original as its
                // cause, and every other throwable is wrapped in a RuntimeException.
                val cause = payload as Throwable
                if (cause is OutOfMemoryError) {
                    val error = OutOfMemoryError("Firestore (25.1.3) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    error.initCause(cause)
                    throw error
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.3).", cause)
            }
            1 -> {
                // verifyThread is called before the subject check, so it applies even when no task
                // runs; markDone is called before the task itself runs.
                val work = payload as ScheduledWork
                (work.queue as Dispatcher).verifyThread()
                if (work.subject != null) {
                    work.markDone()
                    (work.task as Runnable).run()
                }
                return
            }
            2 -> {
                val state = payload as ReadyState
                val subscription = state.subscription
                // The subscription is cancelled only when its listener is neither closed nor
                // already cancelled; pending is cleared in every case, including when there is no
                // subscription.
                if (subscription != null) {
                    val listener = subscription.listener as ListenerState
                    if (!listener.closed && !listener.cancelled) {
                        subscription.cancel()
                    }
                }
                state.pending = null
                return
            }
            3 -> {
                (payload as SessionController).proceed()
                return
            }
            4 -> {
                val host = (payload as DatabaseHolder).host
                // Posts a kind 10 PostedTask to the host's executor instead of doing the work on
                // the current thread.
                host.executor.execute(PostedTask(host, 10))
                return
            }
            5 -> {
                val target = payload as emoji.FontMetadataLoader
                // With no callback registered the whole load is skipped; the lock is held only for
                // this check, not for the fetch below.
                synchronized(target.lock) {
                    if (target.callback == null) {
                        return
                    }
                }
                try {
                    val info = target.fetchFont()
                    if (info.resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(target.lock) {}
                    }
                    // Any result code other than OK, font unavailable included, ends in the outer
                    // catch, which reports the error to the callback.
                    if (info.resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. (${info.resultCode})")
                    }
                    // Every opened trace section is closed on both the success and the failure path.
                    val result = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val fonts = arrayOf(info)
                        Trace.beginSection(util.Helpers.sectionName("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            typefaces.TypefaceSupport.impl.createFromFontInfo(target.context, fonts, Typeface.NORMAL)
                        } finally {
                            Trace.endSection()
                        }
                        // Both the mapped file and the typeface must be present; if either is null
                        // the load fails with Unable to open file.
                        val buffer = support.Utils.mapFile(target.context, info.uri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val metadata = util.Helpers.readMetadata(buffer)
                            FontResult(typeface, metadata)
                        } finally {
                            Trace.endSection()
                        }
                    } catch (error: Throwable) {
                        Trace.endSection()
                        throw error
                    }
                    Trace.endSection()
                    // The callback is read again under the lock and may have been cleared since
                    // the first check; cleanUp runs after both the success and the failure report.
                    synchronized(target.lock) {
                        target.callback?.onLoaded(result)
                    }
                    target.cleanUp()
                    return
                } catch (error: Throwable) {
                    synchronized(target.lock) {
                        target.callback?.onFailed(error)
                    }
                    target.cleanUp()
                    return
                }
            }
            6 -> {
                (payload as L_2).invalidateMenu()
                return
            }
            7 -> {
                val holder = payload as androidx.activity.n_2
                // The stored action runs at most once: it is cleared after running, so a later
                // dispatch finds null and does nothing.
                val action = holder.b
                if (action != null) {
                    action.run()
                    holder.b = null
                }
                return
            }
            8 -> {
                androidx.activity.p_2.a(payload as androidx.activity.p_2)
                return
            }
            9 -> {
                val owner = payload as G_2
                val resumedCount = owner.b
                val registry = owner.f
                // When b is zero, c is set and ON_PAUSE goes to f; ON_STOP follows only when a is
                // zero and c is set, whether by this run or an earlier one. Example: b = 0 and a =
                // 0 send ON_PAUSE, then ON_STOP, and set d; b = 1 and a = 0 with c still false
                // send nothing.
                if (resumedCount == 0) {
                    owner.c = true
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP)
                    owner.d = true
                }
                return
            }
            10 -> {
                PlatformViewsController.c(payload as PlatformViewsController)
                return
            }
            11 -> {
                SnapshotsInSyncStreamHandler.a(payload as EventChannel.EventSink)
                return
            }
            12 -> {
                // The key is checked for null before the entry is rejected.
                val entry = payload as Map.Entry<*, *>
                entry.key!!
                throw ClassCastException()
            }
            13 -> {
                scanner.ScannerControl.resume((payload as holders.Holder).value as BarcodeView)
                return
            }
            14 -> {
                ExternalParser.a(payload as InputStream)
                return
            }
            15 -> {
                val holder = (payload as calls.PendingCall).owner
                // busy is cleared before advance is called, so advance sees the owner as idle.
                holder.busy = false
                holder.advance()
                return
            }
            16 -> {
                (payload as channels.ResultReply).result.notImplemented()
                return
            }
            17 -> {
                // Runs queued tasks in order, each before it is removed from the front, and stops
                // once the queue is empty or activeTask is set; a task that sets activeTask while
                // running is still removed and then ends the loop. Example: three tasks with
                // activeTask staying null all run and leave the queue empty.
                while (true) {
                    val owner = payload as queues.TaskRunner
                    val queue = owner.pendingTasks
                    if (queue.isEmpty() || owner.activeTask != null) {
                        return
                    }
                    (queue[0] as queued.QueuedTask).action.run()
                    queue.removeAt(0)
                }
            }
            18 -> {
                val holder = payload as core.CallContext
                val source = holder.client as remote.RemoteClient
                // The task from the function gets a completion listener that runs on the
                // dispatcher's executor and receives the holder and this result, which is built
                // from the client's channel.
                val result = TaskResult(source.channel)
                ((holder.function as TaskSource).apply(result) as Task<*>)
                    .addOnCompleteListener((holder.queue as Dispatcher).executor, handlers.Callback(6, holder, result))
                return
            }
            19 -> {
                val work = payload as ScheduledWork
                val owner = work.subject as storage.Backfiller
                val backfill = actions.Action(owner, 19)
                // The backfill runs in one transaction and its written count is logged; a fresh
                // kind 19 runnable with the same work is then scheduled after backfillDelay, with
                // its handle stored in work.task, so each run schedules the next.
                val written = owner.persistence.runTransaction("Backfill Indexes", backfill) as Int
                util.Helpers.log(1, "IndexBackfiller", "Documents written: %s", written)
                val delay = storage.Backfiller.backfillDelay
                val next = DispatchRunnable(work, 19)
                work.task = (work.queue as Dispatcher).schedule(TimerId.INDEX_BACKFILL, delay, next)
                return
            }
            20 -> {
                val state = payload as CollectionState
                val owner = state.collector as storage.GarbageCollector
                val scheduler = state.scheduler as storage.GcScheduler
                val task = handlers.Callback(8, owner, scheduler)
                // The collection result is cast but not used; started is set only after the
                // transaction returns, and the next run is scheduled after collectionDelay, with
                // its handle kept in scheduledTask.
                owner.persistence.runTransaction("Collect garbage", task) as storage.CollectionResult
                state.started = true
                val delay = storage.GcScheduler.collectionDelay
                val next = DispatchRunnable(state, 20)
                state.scheduledTask = (state.queue as Dispatcher).schedule(TimerId.GARBAGE_COLLECTION, delay, next)
                return
            }
            21 -> {
                val pending = arrayOf(false)
                val db = (payload as holders.Holder).value as storage.Schema
                // pending is a one-element array so the row handler can set the flag from inside
                // forEach; the overlay rebuild runs only when the flag is set.
                db.query("SELECT migration_name FROM data_migrations").forEach(storage.RowHandler(pending, 1))
                if (pending[0]) {
                    val uids = HashSet<String>()
                    val cursor: Cursor = db.query("SELECT DISTINCT uid FROM mutation_queues").cursor()
                    // If reading the cursor fails, it is closed before rethrowing, and any error
                    // from close is attached as suppressed. On success it is closed below.
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (error: Throwable) {
                        try {
                            cursor.close()
                        } catch (suppressed: Throwable) {
                            error.addSuppressed(suppressed)
                        }
                        throw error
                    }
                    cursor.close()
                    // For each distinct uid, gathers every key touched by that user's mutation
                    // batches, loads those documents and recalculates from them; keys repeated
                    // across batches collapse in the set.
                    for (uid in uids) {
                        val key = auth.UserKey(uid)
                        val view = db.mutationQueueFor(key, db.indexManagerFor(key))
                        val keys = HashSet<Any?>()
                        for (batch in view.items()) {
                            keys.addAll(batch.keys())
                        }
                        val overlays = db.overlaysFor(key)
                        val indexes = db.indexManagerFor(key)
                        val cache = db.documentCache
                        FontResult(cache, view, overlays, indexes, 12).recalculate(cache.getAll(keys))
                    }
                    // The migration row is deleted only after every uid has been processed, so an
                    // exception part way through leaves the row in place.
                    db.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
                return
            }
            22 -> {
                // Only the cast happens here: a payload that is not a Marker throws
                // ClassCastException, and otherwise nothing runs.
                payload as core.Marker
                return
            }
            23 -> {
                val toast: Toast? = (payload as toasts.ToastHolder).toast
                // A null toast is skipped.
                toast?.show()
                return
            }
            24 -> {
                val stream = (payload as streams.StreamHolder).stream as remote.RemoteStream
                util.Helpers.log(1, stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                // Marks the stream open and resets its backoff; a health check is scheduled only
                // when none is held, so repeated opens do not stack timers.
                stream.state = remote.StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheck == null) {
                    val check = remote.StreamAction(stream, 1)
                    val timeout = remote.RemoteStream.healthCheckDelay
                    stream.healthCheck = stream.queue.schedule(TimerId.HEALTH_CHECK_TIMEOUT, timeout, check)
                }
                return
            }
            else -> {
                val timer = payload as remote.ConnectivityTracker
                // The timeout handle is cleared first; the check expects state 1, the missing
                // backend response is reported, and the tracker then moves to state 3.
                timer.timeoutTask = null
                support.Utils.check("Timer should be canceled if we transitioned to a different state.", timer.state == 1)
                timer.report("Backend didn't respond within 10 seconds\n")
                timer.updateState(3)
                return
            }
        }
    }
}
