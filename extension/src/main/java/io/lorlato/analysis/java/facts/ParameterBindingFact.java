package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A value bound to a statement placeholder, e.g. {@code ps.setString(1, ..)}; index null if not constant. */
public record ParameterBindingFact(String method, String memberSignature, String receiverIdentity, Integer index,
                                   SourceRange range) {
}
