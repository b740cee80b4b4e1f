/*
 * A test detector whose "mode" option chooses how it misbehaves. It can throw, spin forever, exit
 * the JVM with status 7, exhaust the heap, or flood standard output. Any other mode takes the
 * normal path, which records one finding per SQL statement with flags for what the facts exposed,
 * then a note counting the statements. The "invalid" mode leaves each finding's anchor null, and
 * "many" records each finding nine times.
 */
package io.lorlato.extension.testext;

import io.lorlato.extension.api.ExtensionDetector;
import io.lorlato.extension.api.ExtensionFinding;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.SqlStatement;
import io.lorlato.extension.api.Results;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A test extension written against the facts API alone. It reports each SQL statement it is given,
 * with what it could see; the "mode" option makes it misbehave in the ways the host must survive.
 */
public final class ProbeDetector implements ExtensionDetector {

    @Override
    public void analyze(FileFacts facts, Map<String, Object> options, Results results) {
        // The "loop" mode spins on this list being empty, so it never ends, while the "oom" mode
        // fills it with 1 MiB arrays.
        List<byte[]> hoard = new ArrayList<>();
        // A missing mode option becomes the string "null", which matches no case and so falls
        // through to the default.
        switch (String.valueOf(options.get("mode"))) {
            case "throw" -> throw new IllegalStateException("boom");
            case "loop" -> {
                while (hoard.isEmpty()) {
                    Thread.onSpinWait();
                }
            }
            case "exit" -> System.exit(7);
            case "oom" -> {
                while (true) {
                    hoard.add(new byte[1 << 20]);
                }
            }
            case "flood" -> {
                while (true) {
                    System.out.println("x".repeat(1000));
                }
            }
            default -> {
            }
        }
        for (SqlStatement s : facts.sqlStatements) {
            ExtensionFinding f = new ExtensionFinding();
            f.primaryRange = s.range;
            f.containerSignature = s.memberSignature;
            f.anchor = "invalid".equals(options.get("mode")) ? null : s.variableIdentity;
            f.evidence.put("sql", s.sql);
            // Only presence flags and a comment count are recorded, which lets a test see what the
            // detector was given without copying the content.
            f.evidence.put("sourceText", facts.sourceText != null);
            f.evidence.put("comments", facts.comments.size());
            f.evidence.put("base", facts.base != null);
            // Counts down from 9 in "many" mode and from 1 otherwise, so the same finding object
            // is recorded nine times or once.
            for (int i = "many".equals(options.get("mode")) ? 9 : 1; i > 0; i--) {
                results.finding(f);
            }
        }
        // The note is still recorded when there are no statements, for example "0 statements".
        results.note("SEEN", facts.sqlStatements.size() + " statements", null);
    }
}
