package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/**
 * A read of a variable or field. {@code unavailableReason} says why the symbol could not be resolved,
 * where {@code quality} is UNAVAILABLE.
 */
public record SymbolRead(String identity, String display, String name, String receiverIdentity,
                         ReceiverKind receiverKind, FactQuality quality, String unavailableReason,
                         SourceRange range, boolean constant, String typeName, Kind kind) {

    public enum Kind {
        FIELD,
        LOCAL,
        PARAMETER
    }

    public enum ReceiverKind {
        THIS,
        STATIC,
        OBJECT
    }
}
