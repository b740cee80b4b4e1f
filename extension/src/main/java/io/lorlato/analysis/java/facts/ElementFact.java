package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** One element of an array initializer; {@code read} is set where the element reads a symbol. */
public record ElementFact(Kind kind, int index, SourceRange range, SymbolRead read, String text,
                          boolean malformed) {

    public enum Kind {
        LITERAL,
        READ,
        EXPRESSION
    }
}
