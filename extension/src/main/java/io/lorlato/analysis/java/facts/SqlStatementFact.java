package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** SQL text the analysis found assigned to a variable, with its placeholders counted. */
public record SqlStatementFact(String memberSignature, String variableIdentity, String variableDisplay,
                               SourceRange range, String sql, boolean namedParameters, int placeholderCount) {
}
