package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A method call; {@code resolved} is false where the callee's type is only guessed. */
public record CallFact(String callerSignature, String calleeName, String calleeType, boolean resolved,
                       SourceRange range) {
}
