package d2

internal abstract class o_2<in T>(
    @JvmField public var c: Int
) : i2.h_2(0L, i2.k_2.g) {
    public abstract fun c(): O1.b_2<T>

    public abstract fun g(): Any?

    /**
     * Returns the exception carried by a state taken with [g], or null.
     */
    public open fun d(state: Any?): Throwable? = (state as? g)?.a

    /**
     * Unchecked cast. A state of the wrong type fails only where the value is later used.
     */
    @Suppress("UNCHECKED_CAST")
    public open fun <T> e(state: Any?): T =
        state as T

    final override fun run() {
        val taskContext = b
        var fatalException: Throwable? = null
        try {
            @Suppress("UNCHECKED_CAST")
            val delegate = c() as h2.c_2<T>
            val continuation = delegate.e
            val countOrElement = delegate.g
            val context = continuation.context
            // The previous value is kept so the finally block below can restore it however the
            // resume ends.
            val oldValue = h2.d_2.e(context, countOrElement)
            if (oldValue !== h2.d_2.c && continuation is Q1.b_2 && context.m(A_2.a) != null) {
                // Walks up the caller frames of the continuation
                var frame: Q1.b_2? = continuation
                while (frame != null) {
                    frame = frame.a()
                }
            }
            try {
                val taskContinuationContext = continuation.context
                val state = g() // NOTE: Must take state in any case, even if cancelled
                val exception = d(state)
                if (exception == null && t_2.c(this.c)) {
                    C.f_2.n(taskContinuationContext.m(k_2.b))
                }
                // A state carrying an exception resumes the continuation with a failure. Any other
                // state is passed on as a value through e.
                if (exception != null) {
                    continuation.b(F0.g.m(exception))
                } else {
                    continuation.b(e<T>(state))
                }
            } finally {
                h2.d_2.b(context, oldValue)
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // A failure in this finishing step is reported together with any failure from the
            // block above.
            val result = kotlin.runCatching { taskContext.javaClass }
            f(fatalException, result.exceptionOrNull())
        }
    }

    public fun f(exception: Throwable?, finallyException: Throwable?) {
        // Returns without reporting when neither failure occurred.
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            F0.f_2.e(exception, finallyException)
        }
        // The failure from the task body is preferred as the cause. One of the two is non-null
        // here, so the !! cannot throw.
        val cause = exception ?: finallyException
        val reason = V1.a_2(
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        t_2.b(c().context, reason)
    }
}
