/*
 * Defines the task a coroutine dispatcher runs to resume a suspended continuation. run takes the
 * subclass's state and installs the coroutine's thread-context elements. It turns the state into a
 * failure or a success, also checking for a cancelled Job in cancellable modes, resumes the
 * continuation, and restores the thread context. Any throwable escaping this machinery is passed
 * to handleFatalException, which wraps it in CoroutinesInternalError and reports it through the
 * continuation's context.
 */
@file:Suppress("INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package d2

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Job
import kotlinx.coroutines.UndispatchedMarker
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.CoroutineStackFrame
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.isCancellableMode
import kotlinx.coroutines.scheduling.NonBlockingContext
import kotlinx.coroutines.scheduling.Task

/**
 * resumeMode decides whether a cancelled Job overrides the taken state when resuming.
 */
internal abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : Task(0L, NonBlockingContext) {
    public abstract fun delegate(): Continuation<T>

    public abstract fun takeState(): Any?

    /**
     * Returns the exception carried by a state taken with [takeState], or null.
     */
    public open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    /**
     * The default is an unchecked cast of the state, and subclasses may override it to unwrap
     * stored values.
     */
    @Suppress("UNCHECKED_CAST")
    public open fun <T> getSuccessfulResult(state: Any?): T =
        state as T

    final override fun run() {
        // Read through Task: the compiler resolves the library's internal field only there.
        val taskContext = (this as Task).taskContext
        var fatalException: Throwable? = null
        try {
            @Suppress("UNCHECKED_CAST")
            val delegate = delegate() as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            // The previous value returned here is restored in the inner finally, so this
            // coroutine's thread elements do not stay on the worker thread for the next task.
            val oldValue = updateThreadContext(context, countOrElement)
            if (oldValue !== NO_THREAD_ELEMENTS && continuation is CoroutineStackFrame && context[UndispatchedMarker] != null) {
                // Walks up the caller frames of the continuation
                var frame: CoroutineStackFrame? = continuation
                while (frame != null) {
                    frame = frame.callerFrame
                }
            }
            try {
                val taskContinuationContext = continuation.context
                val state = takeState() // NOTE: Must take state in any case, even if cancelled
                var exception = getExceptionalResult(state)
                // An exception already in the state takes precedence. Otherwise, in a cancellable
                // mode, a successful state whose Job is no longer active resumes with the Job's
                // cancellation exception instead of the value.
                if (exception == null && this.resumeMode.isCancellableMode) {
                    val job = taskContinuationContext[Job]
                    if (job != null && !job.isActive) exception = job.getCancellationException()
                }
                // A state carrying an exception, or a cancelled job, resumes the continuation with a
                // failure. Any other state is passed on as a value through getSuccessfulResult.
                if (exception != null) {
                    continuation.resumeWith(Result.failure(exception))
                } else {
                    continuation.resumeWith(Result.success(getSuccessfulResult<T>(state)))
                }
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            val result = kotlin.runCatching { taskContext.javaClass }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    /**
     * Returns without reporting when both throwables are null. When both are present, the second
     * is attached as suppressed to the first, so a single cause carries both.
     */
    public fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError(
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        // Reported through the delegate's context, so it reaches that context's exception
        // handling.
        handleCoroutineException(delegate().context, reason)
    }
}
