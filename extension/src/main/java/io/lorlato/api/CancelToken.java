package io.lorlato.api;

import java.util.concurrent.TimeUnit;

/**
 * Cooperative stop signal of one review: cancelled by the caller, or expired at its deadline.
 * Work polls it; nothing is interrupted.
 */
public final class CancelToken {

    private final long deadlineNanos;
    private final boolean bounded;
    private volatile boolean cancelled;

    private CancelToken(long deadlineNanos, boolean bounded) {
        this.deadlineNanos = deadlineNanos;
        this.bounded = bounded;
    }

    /** A token without a deadline; only {@link #cancel()} stops it. */
    public static CancelToken none() {
        return new CancelToken(0, false);
    }

    /** A token that expires {@code millis} from now. */
    public static CancelToken withTimeout(long millis) {
        return new CancelToken(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis), true);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isExpired() {
        // Compared as a difference, so the check holds across a nanoTime overflow.
        return bounded && System.nanoTime() - deadlineNanos >= 0;
    }

    public boolean shouldStop() {
        return isCancelled() || isExpired();
    }

    /** Milliseconds left until the deadline, never negative; Long.MAX_VALUE without one. */
    public long remainingMillis() {
        if (!bounded) {
            return Long.MAX_VALUE;
        }
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }
}
