/*
 * Sets up a user home whose trust store holds a fresh Ed25519 key under the approver role, plus
 * the helpers the host tests share. The helpers pack test classes and a descriptor tree into an
 * approved, signed package, then install and activate it or wrap it in a runtime and proxy. They
 * can also run any Detector on fixed facts into a sink that records everything. pack depends on
 * order: it writes the JAR first, records that JAR's digest in the descriptor, writes the
 * descriptor, and only then approves and signs. approve reads the descriptor back from disk, so it
 * must come after the write.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.FactQuality;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.SourceLines;
import io.lorlato.analysis.java.facts.SqlStatementFact;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.extension.testext.ProbeDetector;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** One user home with a trusted approver key, and the steps to pack, approve and activate packages. */
final class Fixture {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String SOURCE = "class A {\n  void q() {\n    String s = \"select \" + id; // why\n  }\n}\n";

    final UserHome home;
    final KeyPair key;
    final ExtensionStore store;

    /**
     * Each Fixture makes its own key pair, and the trust store written here lists its public key
     * under the key id "approver".
     */
    Fixture(Path root) throws Exception {
        home = new UserHome(root.resolve("home"));
        Files.createDirectories(home.root());
        key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        trust(SecurityApproval.ROLE);
        store = new ExtensionStore(home);
    }

    /**
     * Overwrites the trust store file with a single key, "approver", holding only the given role,
     * and lists the given digests as revoked. A later call replaces earlier entries instead of
     * adding to them.
     */
    void trust(String role, String... revoked) throws IOException {
        ObjectNode t = JSON.createObjectNode();
        t.putArray("keys").addObject().put("keyId", "approver").put("algorithm", "Ed25519")
                .put("publicKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                .putArray("roles").add(role);
        var r = t.putArray("revoked");
        for (String d : revoked) {
            r.add(d);
        }
        JSON.writeValue(home.trust().toFile(), t);
    }

    TrustStore trustStore() throws IOException {
        return TrustStore.load(home.trust());
    }

    /**
     * Builds a minimal valid descriptor with one detector, "probe", taking SNAPSHOT_PAIR input.
     * sourceText is not permitted, the timeout is 5000 ms and maxFindings is 5. The JAR name is id
     * + ".jar", which the verifier test relies on. jarSha256 is replaced by pack with the real
     * digest.
     */
    static ObjectNode descriptor(String id, Class<?> entry) {
        ObjectNode d = JSON.createObjectNode().put("extensionId", id).put("version", "1.0.0")
                .put("description", "test extension").put("author", "dev").put("trust", "INTERNAL")
                .put("factsApiVersion", "1.0").put("jar", id + ".jar").put("jarSha256", "sha256:" + "0".repeat(64));
        d.putObject("permissions").put("sourceText", false);
        d.putObject("limits").put("timeoutMs", 5000).put("maxHeapMb", 64)
                .put("maxOutputBytes", 1 << 20).put("maxFindings", 5);
        ObjectNode det = d.putArray("detectors").addObject().put("id", "probe").put("version", "1.0.0")
                .put("entryClass", entry.getName()).put("description", "reports SQL")
                .put("inputKind", "SNAPSHOT_PAIR");
        det.putArray("capabilities").add("extension.facts-api.v1");
        det.putArray("parameters");
        det.putArray("produces").add("SQL");
        return d;
    }

    /** The default package: extension acme.sql with the probe detector. */
    Path pack(Path dir) throws Exception {
        return pack(dir, descriptor("acme.sql", ProbeDetector.class), ProbeDetector.class);
    }

    /** Packs the classes into the JAR, writes the descriptor, and approves and signs the package. */
    Path pack(Path dir, ObjectNode descriptor, Class<?>... classes) throws Exception {
        Files.createDirectories(dir);
        // The JAR file name comes from the descriptor's jar field, so an edited descriptor also
        // moves the JAR.
        Path jar = jar(dir.resolve(descriptor.get("jar").asText()), classes);
        descriptor.put("jarSha256", ExtensionVerifier.jarDigest(jar));
        JSON.writeValue(dir.resolve(ExtensionDescriptor.FILE).toFile(), descriptor);
        // Approval is the last step because it reads the descriptor just written.
        approve(dir, "security@lorlato");
        return dir;
    }

    /** A JAR of the compiled test classes, as an author would pack it. */
    static Path jar(Path jar, Class<?>... classes) throws IOException {
        // Stores each class under its binary name as a path ending in .class, copying the bytes
        // from the class loader's resource. Only the listed classes go into the JAR.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(out);
                }
            }
        }
        return jar;
    }

    void approve(Path dir, String approver) throws Exception {
        Map<String, String> review = new HashMap<>();
        // Marks every review field of SecurityApproval as done, writes the approval for the
        // descriptor on disk, and signs it with the private key under the id "approver". That id
        // must match the trust store entry for the signature to be accepted.
        SecurityApproval.REVIEW_FIELDS.forEach(f -> review.put(f, "done"));
        SecurityApproval.write(dir, ExtensionDescriptor.read(dir), approver, review, "none known");
        SecurityApproval.sign(dir, "approver", key.getPrivate());
    }

    void install(Path dir) throws Exception {
        // Activates exactly the id and version just imported. Each step loads the trust store
        // afresh, so changes made by trust() are seen.
        ExtensionDescriptor d = store.importExtension(dir, trustStore()).descriptor();
        store.activate(d.extensionId(), d.version(), trustStore());
    }

    /** A runtime for the package as the catalog builds it, without installing the package. */
    static ExtensionRuntime runtime(Path dir) throws ExtensionException {
        // Uses the descriptor read from the package directory and WorkerLauncher.defaults(); the
        // store is not involved.
        return new ExtensionRuntime(ExtensionDescriptor.read(dir), dir, WorkerLauncher.defaults(), false);
    }

    static ExtensionDetectorProxy proxy(ExtensionRuntime runtime) {
        // Wraps the first detector, which Fixture.descriptor always declares as probe.
        return new ExtensionDetectorProxy(runtime, runtime.descriptor().detectors().get(0));
    }

    /** Facts of {@link #SOURCE}: one method, one concatenated SQL statement, one comment. */
    static JavaFileFacts facts() {
        SourceLines src = new SourceLines(SOURCE);
        int sql = SOURCE.indexOf("String s");
        // The method range starts at "void" and ends just before the class's closing brace, so it
        // covers the method's own closing brace.
        SourceRange method = src.range(SOURCE.indexOf("void"), SOURCE.lastIndexOf('}') - 1);
        // The SQL fact's member id "A#q()" ties it to the method fact, whose range the catalog
        // test expects as the container range. Its id "A#q()/s" reappears in the finding's
        // identity key.
        return new JavaFileFacts("A.java", "", FactQuality.EXACT,
                List.of(new MemberFact("A#q()", MemberFact.Kind.METHOD, "q", "A", List.of(), List.of(), method)),
                List.of(), List.of(), List.of(),
                List.of(new SqlStatementFact("A#q()", "A#q()/s", "s", src.range(sql, sql + 30),
                        "select ?", false, 0)),
                List.of(), List.of(new CommentFact(CommentFact.Kind.LINE, src.range(sql + 33, sql + 39), "// why")),
                src);
    }

    /** The engine's side of one run: a sink that keeps everything. */
    static final class Sink implements FindingSink {
        /**
         * Limitations and notes are kept as "code: detail" strings with the range dropped, so
         * tests compare plain text; findings are kept as given.
         */
        final List<DetectorFinding> findings = new ArrayList<>();
        final List<String> limitations = new ArrayList<>();
        final List<String> notes = new ArrayList<>();

        @Override
        public void finding(DetectorFinding finding) {
            findings.add(finding);
        }

        @Override
        public void limitation(String code, String detail, SourceRange where) {
            limitations.add(code + ": " + detail);
        }

        @Override
        public void note(String code, String detail, SourceRange where) {
            notes.add(code + ": " + detail);
        }
    }

    static Sink run(io.lorlato.rules.spi.Detector detector, String mode, CancelToken cancel) {
        Sink sink = new Sink();
        // The same facts are passed as both the current and the base snapshot, in FULL mode at
        // level "STANDARD". A null mode gives empty parameters; any other value becomes the single
        // "mode" parameter the probe acts on.
        detector.analyze(new DetectorInput(facts(), Optional.of(facts()), ReviewMode.FULL, "STANDARD"),
                new DetectorParameters(mode == null ? Map.of() : Map.of("mode", mode)), sink, cancel);
        return sink;
    }
}
