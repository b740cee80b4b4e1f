package io.lorlato.analysis.java.facts;

/** A symbol read inside a member; reads with one {@code aggregationId} count as one use. */
public record ReadFact(SymbolRead read, String memberSignature, String aggregationId) {
}
