/*
 * Adapts one detector declared by an extension to the engine's Detector interface. The adapter
 * maps the engine's file facts into the extension facts format and runs the detector in the shared
 * extension runtime. It checks every returned finding against the current file and converts each
 * valid one into a DetectorFinding. Invalid findings, limitations, notes and truncation all reach
 * the sink as limitations or notes rather than errors. The descriptor is built once in the
 * constructor, and each analyze call is independent.
 */
package io.lorlato.extension.host;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.CancelToken;
import io.lorlato.api.SourceRange;
import io.lorlato.extension.api.ExtensionFinding;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Range;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Detector} that forwards file facts to the extension runtime and
 * converts its validated findings into engine findings. The proxy always declares
 * the extension facts capability itself.
 */
public final class ExtensionDetectorProxy implements Detector {

    private final ExtensionRuntime runtime;
    private final ExtensionDescriptor.DetectorSpec spec;
    private final DetectorDescriptor descriptor;

    ExtensionDetectorProxy(ExtensionRuntime runtime, ExtensionDescriptor.DetectorSpec spec) {
        this.runtime = runtime;
        this.spec = spec;
        ExtensionDescriptor ext = runtime.descriptor();
        List<String> capabilities = new ArrayList<>(spec.capabilities());
        // When the spec does not list the facts capability, it is inserted first. Listing it
        // already prevents a duplicate.
        if (!capabilities.contains("extension.facts-api.v1")) {
            capabilities.add(0, "extension.facts-api.v1");
        }
        this.descriptor = new DetectorDescriptor(
                spec.id(),
                SemVer.parse(spec.version()),
                spec.description(),
                capabilities,
                spec.parameters(),
                spec.produces(),
                "extension-facts-api/" + ext.factsApiVersion(),
                spec.inputKind(),
                "EXTENSION:" + ext.key());
    }

    @Override
    public DetectorDescriptor descriptor() {
        return descriptor;
    }

    /** SHA-256 digest of the extension JAR. */
    public String extensionDigest() {
        return runtime.descriptor().jarSha256();
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        boolean sourceText = runtime.descriptor().sourceText();
        // The package's sourceText permission is passed to the mapper for both the current and the
        // base facts.
        FileFacts dto = FactsMapper.map(input.facts(), input.mode(), input.sourceLevel(), sourceText);
        // Base facts are mapped only for snapshot-pair detectors, and only when the input has
        // them. Otherwise dto.base is left unset.
        if (spec.inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR) {
            input.baseFacts().ifPresent(b ->
                    dto.base = FactsMapper.map(b, input.mode(), input.sourceLevel(), sourceText));
        }
        ExtensionRuntime.Outcome out = runtime.analyze(spec.id(), params.asMap(), dto, cancel);
        JavaFileFacts facts = input.facts();
        for (ExtensionFinding f : out.findings()) {
            // Findings are checked against the current file only, never the base snapshot.
            String problem = validate(f, facts);
            if (problem != null) {
                // An invalid finding becomes an explicit limitation, not a report entry.
                sink.limitation("EXTENSION_FINDING_INVALID", problem, null);
                continue;
            }
            sink.finding(convert(f, facts));
        }
        for (ExtensionRuntime.Issue i : out.limitations()) {
            // A limitation or note with an invalid range is kept, but without a location, instead
            // of being dropped.
            sink.limitation(i.code(), i.detail(), safeRange(i.where(), facts));
        }
        for (ExtensionRuntime.Issue i : out.notes()) {
            sink.note(i.code(), i.detail(), safeRange(i.where(), facts));
        }
        // Truncation itself is reported, so a capped run is distinguishable from a complete one.
        if (out.truncated()) {
            sink.limitation("EXTENSION_FINDINGS_LIMIT",
                    "more than " + runtime.descriptor().limits().maxFindings()
                            + " findings; the rest were dropped",
                    null);
        }
    }

    /** Structural checks only. */
    private static String validate(ExtensionFinding f, JavaFileFacts facts) {
        // Offsets are compared with the char length of the source text.
        int length = facts.source().text().length();
        if (!inside(f.primaryRange, length)) {
            return "finding without a valid primary range inside the file";
        }
        if (f.containerRange != null && !inside(f.containerRange, length)) {
            return "finding with a container range outside the file";
        }
        // At least one non-blank identifier is required, because convert derives the anchor from
        // one of them.
        if ((f.anchor == null || f.anchor.isBlank()) && (f.containerId == null || f.containerId.isBlank())) {
            return "finding without anchor or container id";
        }
        // A null entry in the related indices is rejected like a negative one.
        if ((f.primaryElementIndex != null && f.primaryElementIndex < 0)
                || (f.relatedElementIndices != null && f.relatedElementIndices.stream()
                        .anyMatch(i -> i == null || i < 0))) {
            return "finding with negative element indices";
        }
        if (f.evidence != null) {
            for (Map.Entry<String, Object> e : f.evidence.entrySet()) {
                if (!plain(e.getValue())) {
                    return "evidence '" + e.getKey()
                            + "' is not a string, number, boolean or list of those";
                }
            }
        }
        return null;
    }

    /**
     * Allows scalars and null, plus lists holding only those. A nested list or a map fails.
     */
    private static boolean plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return true;
        }
        if (v instanceof List<?> list) {
            return list.stream().allMatch(x -> x == null || x instanceof String
                    || x instanceof Number || x instanceof Boolean);
        }
        return false;
    }

    private static boolean inside(Range r, int length) {
        // For a file of length 100, [0,100] and an empty range [5,5] pass, while [90,101] and
        // [10,5] fail.
        return r != null && r.startOffset >= 0 && r.endOffset >= r.startOffset && r.endOffset <= length;
    }

    private static SourceRange safeRange(Range r, JavaFileFacts facts) {
        return inside(r, facts.source().text().length())
                ? facts.lines().range(r.startOffset, r.endOffset) : null;
    }

    private DetectorFinding convert(ExtensionFinding f, JavaFileFacts facts) {
        SourceRange primary = facts.lines().range(f.primaryRange.startOffset, f.primaryRange.endOffset);
        // The container is the explicit range if given, else the range of the member whose
        // signature matches, else the primary range itself.
        SourceRange container = f.containerRange != null
                ? facts.lines().range(f.containerRange.startOffset, f.containerRange.endOffset)
                : enclosing(facts, f.containerSignature, primary);
        Map<String, Object> evidence = f.evidence == null ? new LinkedHashMap<>() : new LinkedHashMap<>(f.evidence);
        // validate guarantees that one of the two identifiers is non-blank, so the anchor is never
        // blank here.
        String anchor = f.anchor != null && !f.anchor.isBlank() ? f.anchor : f.containerId;
        return new DetectorFinding(
                f.containerId != null ? f.containerId : anchor,
                f.containerSignature,
                container,
                primary,
                f.primaryElementIndex,
                f.relatedElementIndices,
                List.of(),
                evidence,
                facts.quality(),
                f.evidenceKind != null && !f.evidenceKind.isBlank() ? f.evidenceKind : "EXTENSION",
                spec.id() + "|" + anchor);
    }

    /**
     * Returns the range of the first member whose signature is exactly equal. A null or unmatched
     * signature yields the fallback.
     */
    private static SourceRange enclosing(JavaFileFacts facts, String signature, SourceRange fallback) {
        if (signature != null) {
            for (MemberFact m : facts.members()) {
                if (m.signature().equals(signature)) {
                    return m.range();
                }
            }
        }
        return fallback;
    }
}
