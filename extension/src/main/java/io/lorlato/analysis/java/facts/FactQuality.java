package io.lorlato.analysis.java.facts;

/** How far a fact can be relied on: resolved exactly, approximated from syntax, or not known. */
public enum FactQuality {
    EXACT,
    APPROXIMATE,
    UNAVAILABLE
}
