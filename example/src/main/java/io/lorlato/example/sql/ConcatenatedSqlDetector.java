/*
 * Reports SQL built by concatenation. For each SQL statement that has a range and no placeholders,
 * it gathers the non-constant reads of the same member whose ranges lie inside the statement's
 * range. If there are any, it sends one SQL_CONCATENATION finding carrying the SQL text and the
 * display names of those reads. Statements with placeholders, without a range, or without such
 * reads produce nothing.
 */
package io.lorlato.example.sql;

import io.lorlato.extension.api.ExtensionDetector;
import io.lorlato.extension.api.ExtensionFinding;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Range;
import io.lorlato.extension.api.Read;
import io.lorlato.extension.api.Results;
import io.lorlato.extension.api.SqlStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The example extension, written against the facts API alone: an SQL statement without
 * placeholders whose text reads non-constant values was built by concatenation, where the values
 * should have been bound.
 */
public final class ConcatenatedSqlDetector implements ExtensionDetector {

    @Override
    public void analyze(FileFacts facts, Map<String, Object> options, Results results) {
        for (SqlStatement s : facts.sqlStatements) {
            // Checked before each statement; on stop, a limitation is reported and the findings
            // already sent stand.
            if (results.shouldStop()) {
                results.limitation("EXAMPLE_STOPPED", "time budget spent", null);
                return;
            }
            // A placeholder count above zero means values are bound, and a statement without a
            // range cannot be matched against reads.
            if (s.placeholderCount > 0 || s.range == null) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            for (Read r : facts.reads) {
                // Only non-constant reads of the statement's own member, lying inside its range,
                // count.
                if (r.read != null && !r.read.constant && Objects.equals(s.memberSignature, r.memberSignature)
                        && within(r.read.range, s.range)) {
                    values.add(r.read.display);
                }
            }
            if (values.isEmpty()) {
                continue;
            }
            ExtensionFinding f = new ExtensionFinding();
            f.containerSignature = s.memberSignature;
            f.primaryRange = s.range;
            // The finding is anchored on the statement's variable identity.
            f.anchor = s.variableIdentity;
            f.evidenceKind = "SQL_CONCATENATION";
            f.evidence.put("sql", s.sql);
            f.evidence.put("concatenatedValues", values);
            results.finding(f);
        }
    }

    private static boolean within(Range inner, Range outer) {
        // Containment is inclusive at both ends; a read without a range never counts.
        return inner != null && inner.startOffset >= outer.startOffset && inner.endOffset <= outer.endOffset;
    }
}
