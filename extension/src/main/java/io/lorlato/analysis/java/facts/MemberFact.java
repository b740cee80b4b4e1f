package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A declared member; {@code signature} is its identity across all other facts. */
public record MemberFact(String signature, Kind kind, String name, String declaringType,
                         List<String> parameterTypes, List<String> parameterNames, SourceRange range) {

    public enum Kind {
        METHOD,
        CONSTRUCTOR,
        FIELD,
        INITIALIZER
    }
}
