/*
 * Runs the probe detector through ExtensionDetectorProxy on a runtime that Fixture.runtime builds
 * straight from a package directory. The proxy turns an invalid finding, or findings past the
 * descriptor's maxFindings, into limitations. It passes source text and base facts to the detector
 * only where the permission and the input kind allow them.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.CancelToken;
import io.lorlato.extension.testext.ProbeDetector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExtensionDetectorProxyTest {

    @TempDir
    Path tmp;

    @Test
    void invalidFindingsBecomeLimitationsAndTruncationIsReported() throws Exception {
        Fixture fx = new Fixture(tmp);
        try (ExtensionRuntime rt = Fixture.runtime(fx.pack(tmp.resolve("pkg")))) {
            ExtensionDetectorProxy p = Fixture.proxy(rt);
            // Mode "invalid" makes the probe send a finding with no anchor or container id. The
            // proxy drops it and reports EXTENSION_FINDING_INVALID.
            Fixture.Sink invalid = Fixture.run(p, "invalid", CancelToken.none());
            assertEquals(List.of(), invalid.findings);
            assertEquals(List.of("EXTENSION_FINDING_INVALID: finding without anchor or container id"),
                    invalid.limitations);
            Fixture.Sink many = Fixture.run(p, "many", CancelToken.none());
            // maxFindings is 5 in Fixture.descriptor, so five findings get through and one
            // limitation records the rest.
            assertEquals(5, many.findings.size());
            assertEquals(List.of("EXTENSION_FINDINGS_LIMIT: more than 5 findings; the rest were dropped"),
                    many.limitations);
        }
    }

    @Test
    void sourceTextNeedsItsPermissionAndBaseFactsTheirInputKind() throws Exception {
        Fixture fx = new Fixture(tmp);
        ObjectNode d = Fixture.descriptor("acme.sql", ProbeDetector.class);
        ((ObjectNode) d.get("permissions")).put("sourceText", true);
        ((ObjectNode) d.get("detectors").get(0)).put("inputKind", "SNAPSHOT");
        try (ExtensionRuntime rt = Fixture.runtime(fx.pack(tmp.resolve("pkg"), d, ProbeDetector.class))) {
            var evidence = Fixture.run(Fixture.proxy(rt), null, CancelToken.none()).findings.get(0).evidence();
            assertEquals(true, evidence.get("sourceText"));
            assertEquals(1, evidence.get("comments"));
            assertEquals(false, evidence.get("base"));
        }
    }
}
