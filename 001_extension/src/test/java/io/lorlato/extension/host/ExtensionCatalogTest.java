package io.lorlato.extension.host;

import io.lorlato.api.CancelToken;
import io.lorlato.extension.testext.ProbeDetector;
import io.lorlato.rules.spi.DetectorFinding;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExtensionCatalogTest {

    @TempDir
    Path tmp;

    @Test
    void activatedExtensionRunsInItsWorkerAndReportsFindings() throws Exception {
        Fixture fx = new Fixture(tmp);
        fx.install(fx.pack(tmp.resolve("pkg"), Fixture.descriptor("acme.sql", ProbeDetector.class),
                ProbeDetector.class));
        try (ExtensionCatalog catalog = ExtensionCatalog.load(fx.home)) {
            assertEquals(List.of(), catalog.issues());
            assertEquals(1, catalog.detectors().size());
            Fixture.Sink sink = Fixture.run(catalog.detectors().get(0), null, CancelToken.none());
            DetectorFinding f = sink.findings.get(0);
            assertEquals(Map.of("sql", "select ?", "sourceText", false, "comments", 0, "base", true),
                    f.evidence());
            assertEquals("probe|A#q()/s", f.identityKey());
            assertEquals(3, f.primaryRange().startLine);
            // No container range: the member with the finding's signature gives it.
            assertEquals(2, f.containerRange().startLine);
            assertEquals(List.of("SEEN: 1 statements"), sink.notes);
        }
    }
}
