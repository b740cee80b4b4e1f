package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An array initializer; {@code ordinalInMember} counts the initializers of its member from 0. */
public record ArrayInitializerFact(String id, String arrayType, String memberSignature, int ordinalInMember,
                                   SourceRange range, int depth, boolean malformed, List<ElementFact> elements) {
}
