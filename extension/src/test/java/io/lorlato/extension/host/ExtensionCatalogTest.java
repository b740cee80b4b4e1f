/*
 * Loads ExtensionCatalog from a Fixture home and checks what becomes a runnable detector and what
 * becomes an issue. An installed, activated package runs its probe detector in a worker. Sandbox
 * policy, a broken trust store or disabled extensions each produce the issues asserted here
 * instead. A JAR swapped in after activation, or a detector id that a second extension also
 * provides, is skipped with its own issue while the rest still loads. Catalogs that run or count
 * detectors are closed with try-with-resources.
 */
package io.lorlato.extension.host;

import io.lorlato.api.CancelToken;
import io.lorlato.extension.testext.LinkingDetector;
import io.lorlato.extension.testext.ProbeDetector;
import io.lorlato.rules.spi.DetectorFinding;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionCatalogTest {

    @TempDir
    Path tmp;

    @Test
    void activatedExtensionRunsInItsWorkerAndReportsFindings() throws Exception {
        Fixture fx = new Fixture(tmp);
        fx.install(fx.pack(tmp.resolve("pkg")));
        try (ExtensionCatalog catalog = ExtensionCatalog.load(fx.home)) {
            assertEquals(List.of(), catalog.issues());
            assertEquals(1, catalog.detectors().size());
            // A null mode gives the probe empty parameters, and Fixture.run also passes base
            // facts, which reach it because the descriptor declares SNAPSHOT_PAIR input; that is
            // why the evidence shows base true.
            Fixture.Sink sink = Fixture.run(catalog.detectors().get(0), null, CancelToken.none());
            DetectorFinding f = sink.findings.get(0);
            // The evidence comes from Fixture.facts(): the SQL "select ?" and its flags.
            // sourceText is false because the descriptor does not grant that permission. The
            // comment count is 0 even though those facts hold one comment, which the proxy test
            // only sees once sourceText is granted.
            assertEquals(Map.of("sql", "select ?", "sourceText", false, "comments", 0, "base", true),
                    f.evidence());
            // The identity key joins the detector id to the SQL fact's id "A#q()/s".
            assertEquals("probe|A#q()/s", f.identityKey());
            assertEquals(3, f.primaryRange().startLine);
            // No container range: the member with the finding's signature gives it.
            assertEquals(2, f.containerRange().startLine);
            assertEquals(List.of("SEEN: 1 statements"), sink.notes);
        }
    }

    @Test
    void catalogFailsClosedOnPolicyTrustStoreAndSandbox() throws Exception {
        Fixture fx = new Fixture(tmp);
        fx.install(fx.pack(tmp.resolve("pkg")));
        // The expected text reads the os.name property, so the test assumes the machine running it
        // has no supported sandbox; isolation then stays Isolation.NONE.
        Files.writeString(fx.home.config(), "{\"extensions\":{\"requireOsSandbox\":true}}");
        ExtensionCatalog sandbox = ExtensionCatalog.load(fx.home);
        assertEquals(List.of("policy requires a verified operating-system sandbox for extensions, but none: "
                + "no supported operating-system sandbox on " + System.getProperty("os.name")), sandbox.issues());
        assertEquals(Isolation.NONE, sandbox.isolation().mechanism());
        // The trust store "{" is not valid JSON. Only the first issue is checked, because the
        // sandbox policy is still in the config.
        Files.writeString(fx.home.trust(), "{");
        ExtensionCatalog trust = ExtensionCatalog.load(fx.home);
        assertTrue(trust.issues().get(0).startsWith("cannot load the trust store: "), trust.issues().get(0));
        // This write replaces the whole config, so requireOsSandbox no longer applies. The broken
        // trust store is not reported either: the disabled-policy message, counting 1 activated
        // extension, is the only issue.
        Files.writeString(fx.home.config(), "{\"extensions\":{\"enabled\":false}}");
        assertEquals(List.of("extensions are disabled by policy; 1 activated extension(s) not loaded"),
                ExtensionCatalog.load(fx.home).issues());
        // A fresh load under the disabled policy yields no detectors at all.
        assertEquals(List.of(), ExtensionCatalog.load(fx.home).detectors());
    }

    @Test
    void catalogSkipsSwappedPackagesAndDuplicateDetectors() throws Exception {
        Fixture fx = new Fixture(tmp);
        fx.install(fx.pack(tmp.resolve("a"), Fixture.descriptor("acme.a", ProbeDetector.class), ProbeDetector.class));
        fx.install(fx.pack(tmp.resolve("b"), Fixture.descriptor("acme.b", ProbeDetector.class), ProbeDetector.class));
        // A package that verifies on its own, put in place of the activated one.
        Path swapped = fx.pack(tmp.resolve("c"), Fixture.descriptor("acme.a", ProbeDetector.class),
                ProbeDetector.class, LinkingDetector.class);
        // The swapped package's files overwrite acme.a 1.0.0 inside the store. Only the digest
        // recorded at activation can reveal the swap, since the new package is signed and approved
        // in its own right.
        try (var files = Files.list(swapped)) {
            for (Path f : files.toList()) {
                Files.copy(f, fx.store.dir("acme.a", "1.0.0").resolve(f.getFileName()), REPLACE_EXISTING);
            }
        }
        try (ExtensionCatalog catalog = ExtensionCatalog.load(fx.home)) {
            assertEquals(List.of("acme.a@1.0.0 not loaded: installed JAR differs from the activated digest"),
                    catalog.issues());
            // acme.b still loads, so one detector remains.
            assertEquals(1, catalog.detectors().size());
        }
        fx.store.deactivate("acme.a");
        fx.install(fx.pack(tmp.resolve("d"), Fixture.descriptor("acme.d", ProbeDetector.class), ProbeDetector.class));
        try (ExtensionCatalog catalog = ExtensionCatalog.load(fx.home)) {
            assertEquals(List.of("acme.d@1.0.0: detector probe@1.0.0 is provided twice; skipped"), catalog.issues());
            assertEquals(1, catalog.detectors().size());
            assertEquals(2, catalog.runtimes().size());
        }
    }
}
