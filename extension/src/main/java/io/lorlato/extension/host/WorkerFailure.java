package io.lorlato.extension.host;

/**
 * A classified worker failure: each kind maps to an error code, and {@link #workerLost} tells the
 * caller whether the worker can no longer be used.
 */
final class WorkerFailure extends Exception {

    /**
     * Each kind carries the error code reported to callers. START reports EXTENSION_UNAVAILABLE.
     */
    enum Kind {
        /** The worker exceeded its time limit. */
        TIMEOUT("EXTENSION_TIMEOUT"),
        /** The run was cancelled. */
        CANCELLED("EXTENSION_CANCELLED"),
        /** The worker process died unexpectedly. */
        CRASHED("EXTENSION_CRASHED"),
        /** The worker ran out of memory. */
        OUT_OF_MEMORY("EXTENSION_OUT_OF_MEMORY"),
        /** The worker exceeded its output limit. */
        OUTPUT_LIMIT("EXTENSION_OUTPUT_LIMIT"),
        /** The worker violated the protocol. */
        PROTOCOL("EXTENSION_PROTOCOL_ERROR"),
        /** The extension itself reported an error; the worker remains usable. */
        FAILED("EXTENSION_FAILED"),
        /** The worker could not be started. */
        START("EXTENSION_UNAVAILABLE");

        final String code;

        Kind(String code) {
            this.code = code;
        }
    }

    private static final long serialVersionUID = 1L;

    private final Kind kind;

    WorkerFailure(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    Kind kind() {
        return kind;
    }

    String code() {
        return kind.code;
    }

    /** True when the worker must be considered lost and can never be reused. */
    boolean workerLost() {
        // Only FAILED keeps the worker. Every other kind, including CANCELLED and TIMEOUT, marks
        // it lost, and so would any new kind.
        return kind != Kind.FAILED;
    }
}
