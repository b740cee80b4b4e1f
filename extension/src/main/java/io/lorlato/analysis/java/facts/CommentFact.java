package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A comment and its text. */
public record CommentFact(Kind kind, SourceRange range, String text) {

    public enum Kind {
        LINE,
        BLOCK,
        JAVADOC
    }
}
