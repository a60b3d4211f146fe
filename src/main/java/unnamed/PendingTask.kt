/*
 * Holds one outcome, a result or an exception, and runs listeners once it is settled. setResult or
 * setException records the outcome under the object's lock, marks the task complete and takes the
 * queued callbacks, then runs them after the lock is released. A listener added after completion
 * runs at once on the adding thread. Each listener is handed to its own executor, which may be
 * TaskRunners.immediate to run it inline. AwaitListener turns either outcome into a single latch
 * release.
 */
package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/** A task that completes once, with a result or an exception; safe across threads. */
class PendingTask<ResultT> {
    fun interface SuccessListener<in ResultT> {
        fun onSuccess(result: ResultT)
    }

    fun interface FailureListener {
        fun onFailure(exception: Exception)
    }

    /**
     * Once true it never goes back, and result and exception are not written again; only one of
     * the two setters can ever succeed.
     */
    private var complete = false
    private var result: ResultT? = null
    private var exception: Exception? = null
    /**
     * Callbacks queued before completion; complete() empties the list, so each one runs once.
     */
    private val callbacks = ArrayList<() -> Unit>()

    @Synchronized
    fun isComplete(): Boolean = complete

    @Synchronized
    fun isSuccessful(): Boolean = complete && exception == null

    @Synchronized
    fun getException(): Exception? = exception

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getResult(): ResultT {
        // Throws IllegalStateException while pending or after a failure; a failure is read through
        // getException instead.
        check(isSuccessful()) { "Task has no result" }
        // The cast keeps a null result when ResultT is nullable, where !! would throw.
        return result as ResultT
    }

    fun setResult(value: ResultT) = complete(value, null)

    fun setException(e: Exception) = complete(null, e)

    /**
     * The success check runs inside the callback, after completion, so a failed task never calls
     * this listener.
     */
    fun addSuccessListener(executor: Executor, listener: SuccessListener<ResultT>) = whenComplete {
        if (isSuccessful()) executor.execute { listener.onSuccess(getResult()) }
    }

    fun addFailureListener(executor: Executor, listener: FailureListener) = whenComplete {
        getException()?.let { executor.execute { listener.onFailure(it) } }
    }

    private fun complete(value: ResultT?, e: Exception?) {
        // The callbacks are copied and cleared under the lock but run outside it, so a callback
        // can call the synchronized getters or add listeners.
        val pending = synchronized(this) {
            // A second completion throws IllegalStateException and leaves the first outcome in
            // place.
            check(!complete) { "Task is already complete" }
            result = value
            exception = e
            complete = true
            ArrayList(callbacks).also { callbacks.clear() }
        }
        pending.forEach { it() }
    }

    private fun whenComplete(callback: () -> Unit) {
        synchronized(this) {
            // The check and the add share one lock, so completion cannot slip in between them and
            // leave the callback queued but never run.
            if (!complete) {
                callbacks.add(callback)
                return
            }
        }
        // Already complete: the callback runs now, on the caller's thread, outside the lock.
        callback()
    }
}

/** Counts [latch] down when the task it listens to completes either way. */
class AwaitListener : PendingTask.SuccessListener<Any?>, PendingTask.FailureListener {
    val latch = CountDownLatch(1)

    override fun onSuccess(result: Any?) = latch.countDown()

    override fun onFailure(exception: Exception) = latch.countDown()
}

object TaskRunners {
    /** Runs each command on the calling thread. */
    @JvmField
    val immediate = Executor { it.run() }
}
