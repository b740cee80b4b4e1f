package io.lorlato.rules.spi;

import io.lorlato.analysis.java.facts.FactQuality;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Map;

/** One finding reported to the engine. */
public record DetectorFinding(
        String containerId,
        String containerSignature,
        SourceRange containerRange,
        SourceRange primaryRange,
        Integer primaryElementIndex,
        List<Integer> relatedElementIndices,
        List<SourceRange> relatedRanges,
        Map<String, Object> evidence,
        FactQuality quality,
        String evidenceKind,
        String identityKey) {
}
