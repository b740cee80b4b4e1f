package io.lorlato.analysis.java.facts;

import java.util.List;

/** What the Java analysis found in one source file. */
public record JavaFileFacts(
        String path,
        String packageName,
        FactQuality quality,
        List<MemberFact> members,
        List<ArrayInitializerFact> arrays,
        List<ReadFact> reads,
        List<CallFact> calls,
        List<SqlStatementFact> sqlStatements,
        List<ParameterBindingFact> parameterBindings,
        List<CommentFact> comments,
        SourceLines source) {

    /** The line table of the source; it is built with the text, so both always agree. */
    public SourceLines lines() {
        return source;
    }
}
