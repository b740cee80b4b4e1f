package io.lorlato.rules.io;

/** A document that cannot be used: unreadable, not JSON, or past its limits. Names the document. */
public final class DocumentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
