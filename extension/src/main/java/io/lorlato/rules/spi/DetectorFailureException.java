package io.lorlato.rules.spi;

/** A detector run that failed; {@link #code()} says how, for the engine's report. */
public final class DetectorFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public DetectorFailureException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
