/*
 * Sets up a user home and takes one example extension through import and activation, then runs it.
 * It writes trust.json naming a newly generated Ed25519 public key in the approval role. It packs
 * the detector class into a JAR, writes a descriptor carrying that JAR's digest, and records and
 * signs a review. The store then imports and activates the package, and the catalog runs each
 * detector on hand-built facts for SOURCE, printing results through PrintingSink. The order
 * matters: each step reads files that earlier steps wrote, and trust.json must exist before
 * TrustStore.load.
 */
package io.lorlato.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.facts.FactQuality;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.ParameterBindingFact;
import io.lorlato.analysis.java.facts.ReadFact;
import io.lorlato.analysis.java.facts.SourceLines;
import io.lorlato.analysis.java.facts.SqlStatementFact;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.example.sql.ConcatenatedSqlDetector;
import io.lorlato.extension.api.FactsApi;
import io.lorlato.extension.host.ExtensionCatalog;
import io.lorlato.extension.host.ExtensionDescriptor;
import io.lorlato.extension.host.ExtensionStore;
import io.lorlato.extension.host.ExtensionVerifier;
import io.lorlato.extension.host.SecurityApproval;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorFailureException;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Does the engine's part around the extension host, once: a user home with a trusted approver key,
 * an example extension packed, described, approved, signed, imported and activated, then the
 * catalog loaded and each detector run on the facts of a small source file.
 *
 * <p>Usage: {@code Main [folder]}; the folder is the user home, new or holding only config.json.
 */
public final class Main {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The file whose facts are built by hand in facts(); every range there is found by searching
     * this text, so editing it moves those ranges.
     */
    private static final String SOURCE = """
            class Users {
                ResultSet byName(Connection c, String name) throws SQLException {
                    String sql = "SELECT * FROM users WHERE name = '" + name + "'";
                    return c.createStatement().executeQuery(sql);
                }

                ResultSet byId(Connection c, long id) throws SQLException {
                    String sql = "SELECT * FROM users WHERE id = ?";
                    PreparedStatement ps = c.prepareStatement(sql);
                    ps.setLong(1, id);
                    return ps.executeQuery();
                }
            }
            """;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Without an argument, a new temporary folder becomes the home.
        Path root = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("lorlato-home-");
        UserHome home = new UserHome(root);
        // A folder given as an argument may not exist yet; for a temporary folder this does
        // nothing.
        Files.createDirectories(root);
        System.out.println("user home: " + root.toAbsolutePath());

        // The security team's key, trusted to approve extensions.
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Builds the document in the form TrustStore.load reads: the public key's X.509 encoding
        // in base64, which load decodes with X509EncodedKeySpec, and the role
        // SecurityApproval.ROLE.
        ObjectNode trust = JSON.createObjectNode();
        trust.putArray("keys").addObject().put("keyId", "security-team").put("algorithm", "Ed25519")
                .put("publicKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                .putArray("roles").add(SecurityApproval.ROLE);
        // An empty revoked list, so no JAR digest counts as revoked.
        trust.putArray("revoked");
        JSON.writeValue(home.trust().toFile(), trust);

        // The author's side: the JAR and its descriptor, in a package folder beside the store.
        Path pkg = Files.createDirectories(root.resolve("package"));
        // The file name here must match the "jar" field that descriptor() writes.
        Path jar = pack(pkg.resolve("example-sql.jar"), ConcatenatedSqlDetector.class);
        // The digest is taken from the JAR just written, so the descriptor records the digest of
        // these exact bytes.
        JSON.writeValue(pkg.resolve(ExtensionDescriptor.FILE).toFile(), descriptor(ExtensionVerifier.jarDigest(jar)));

        // The reviewer's side: an approval by someone other than the author, signed.
        Map<String, String> review = new LinkedHashMap<>();
        // Every review field gets the same text; the reviewer name passed below differs from the
        // descriptor's author.
        for (String axis : SecurityApproval.REVIEW_FIELDS) {
            review.put(axis, "reviewed for the example");
        }
        // Reads the descriptor from the package folder, so it must run after the descriptor is
        // written.
        SecurityApproval.write(pkg, ExtensionDescriptor.read(pkg), "security-reviewer", review,
                "reads file facts only; no source text");
        // The key id must equal the keyId written to trust.json, because TrustStore.key looks keys
        // up by that id; the private key is the other half of the pair whose public key was
        // written there.
        SecurityApproval.sign(pkg, "security-team", key.getPrivate());

        ExtensionStore store = new ExtensionStore(home);
        // Loaded only now, after trust.json exists; the same store is passed to both import and
        // activation.
        TrustStore trusted = TrustStore.load(home.trust());
        ExtensionVerifier.Result installed = store.importExtension(pkg, trusted);
        System.out.println("installed " + installed.descriptor().key() + " approved by " + installed.approvedBy());
        // Activates exactly the id and version that the import reported.
        store.activate(installed.descriptor().extensionId(), installed.descriptor().version(), trusted);

        // The catalog is closed when the run ends, even if a detector throws something other than
        // DetectorFailureException.
        try (ExtensionCatalog catalog = ExtensionCatalog.load(home)) {
            // Isolation details may be absent, so they are printed only when present.
            if (catalog.isolation() != null) {
                System.out.println("isolation: " + catalog.isolation().mechanism() + ", sandboxed="
                        + catalog.isolation().sandboxed() + ": " + catalog.isolation().detail());
            }
            catalog.issues().forEach(i -> System.out.println("catalog issue: " + i));
            // One input, built from the hand-made facts, is shared by all detectors.
            DetectorInput input = new DetectorInput(facts(), Optional.empty(), ReviewMode.FULL, "STANDARD");
            for (Detector d : catalog.detectors()) {
                System.out.println("detector " + d.descriptor().id() + " from " + d.descriptor().provenance());
                try {
                    // Each detector gets empty parameters, its own sink and a fresh token;
                    // withTimeout measures from its own call, so every detector has its own 30 s
                    // budget rather than a share of one.
                    d.analyze(input, new DetectorParameters(Map.of()), new PrintingSink(),
                            CancelToken.withTimeout(30_000));
                } catch (DetectorFailureException e) {
                    // A failing detector is reported, and the loop goes on to the next one.
                    System.out.println("  failed " + e.code() + ": " + e.getMessage());
                }
            }
            System.out.println(catalog.detectors().size() + " detector(s) run");
        }
    }

    private static Path pack(Path jar, Class<?> detector) throws Exception {
        // Turns the class name into its resource path, e.g.
        // io.lorlato.example.sql.ConcatenatedSqlDetector becomes
        // io/lorlato/example/sql/ConcatenatedSqlDetector.class.
        String name = detector.getName().replace('.', '/') + ".class";
        // Only this one class file is packed, without a manifest; closing the stream finishes the
        // JAR before its digest is taken.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream in = detector.getClassLoader().getResourceAsStream(name)) {
            // The entry is opened first, so transferTo copies the class bytes into it.
            out.putNextEntry(new ZipEntry(name));
            in.transferTo(out);
        }
        return jar;
    }

    private static ObjectNode descriptor(String jarDigest) {
        // "jar" names the file that pack wrote, and "jarSha256" carries that file's digest.
        ObjectNode d = JSON.createObjectNode().put("extensionId", "example.sql").put("version", "1.0.0")
                .put("description", "SQL checks of the example").put("author", "example-author")
                .put("trust", "INTERNAL").put("factsApiVersion", FactsApi.VERSION).put("jar", "example-sql.jar")
                .put("jarSha256", jarDigest);
        // No source text is requested, which agrees with the scope stated in the signed review.
        d.putObject("permissions").put("sourceText", false);
        // 1 << 20 allows 1,048,576 output bytes.
        d.putObject("limits").put("timeoutMs", 10_000).put("maxHeapMb", 64)
                .put("maxOutputBytes", 1 << 20).put("maxFindings", 100);
        // The entry class is the one class that was packed into the JAR.
        ObjectNode det = d.putArray("detectors").addObject().put("id", "example.sql.concatenated")
                .put("version", "1.0.0").put("entryClass", ConcatenatedSqlDetector.class.getName())
                .put("description", "SQL built by concatenating values instead of binding them")
                .put("inputKind", "SNAPSHOT");
        // The one capability listed by Capabilities.core().
        det.putArray("capabilities").add("extension.facts-api.v1");
        det.putArray("parameters");
        // The same evidence kind that the detector sets on its findings.
        det.putArray("produces").add("SQL_CONCATENATION");
        return d;
    }

    /** The facts the engine's Java analysis would give for {@link #SOURCE}. */
    private static JavaFileFacts facts() {
        // The line table is built over SOURCE itself, so offsets found with indexOf turn into
        // matching lines and columns.
        SourceLines src = new SourceLines(SOURCE);
        // Signatures tie together the member, reads, statement and binding of one method; the
        // detector pairs reads with statements by them.
        String byName = "Users#byName(Connection,String)";
        String byId = "Users#byId(Connection,long)";
        // The concatenation as it is written in SOURCE, quotes included, so indexOf finds its
        // span.
        String concatenated = "\"SELECT * FROM users WHERE name = '\" + name + \"'\"";
        String bound = "\"SELECT * FROM users WHERE id = ?\"";
        // The first "name + " is the parameter read inside the concatenation, so its range falls
        // within the byName statement's range.
        int nameRead = SOURCE.indexOf("name + ");
        // The first "id);" is the argument of ps.setLong; the declaration's "id)" is followed by a
        // space, not a semicolon.
        int idRead = SOURCE.indexOf("id);");
        // byName's statement has no placeholders and a non-constant read inside it, while byId's
        // has one placeholder and a binding, so under ConcatenatedSqlDetector's rules only byName
        // qualifies. The binding range runs from ps.setLong to idRead + 3, just past "id)", which
        // leaves out the semicolon.
        return new JavaFileFacts("Users.java", "", FactQuality.EXACT,
                List.of(member(src, byName, "byName", "String name"), member(src, byId, "byId", "long id")),
                List.of(),
                List.of(read(src, byName, "name", "String", nameRead), read(src, byId, "id", "long", idRead)),
                List.of(),
                List.of(new SqlStatementFact(byName, byName + "/sql", "sql", at(src, concatenated),
                                "SELECT * FROM users WHERE name = '' + name + ''", false, 0),
                        new SqlStatementFact(byId, byId + "/sql", "sql", at(src, bound),
                                "SELECT * FROM users WHERE id = ?", false, 1)),
                List.of(new ParameterBindingFact("setLong", byId, byId + "/ps", 1,
                        src.range(SOURCE.indexOf("ps.setLong"), idRead + 3))),
                List.of(), src);
    }

    private static MemberFact member(SourceLines src, String signature, String name, String parameter) {
        // A method starts at its return type; its closing brace is the first newline followed by
        // four spaces and }, and + 6 puts the end just past that brace.
        int start = SOURCE.indexOf("ResultSet " + name);
        int end = SOURCE.indexOf("\n    }", start) + 6;
        // Splits e.g. "String name" into type and name, placed after the shared Connection c.
        String[] p = parameter.split(" ");
        return new MemberFact(signature, MemberFact.Kind.METHOD, name, "Users",
                List.of("Connection", p[0]), List.of("c", p[1]), src.range(start, end));
    }

    private static ReadFact read(SourceLines src, String member, String name, String type, int offset) {
        // Identity and aggregation id are both member/name, e.g.
        // Users#byName(Connection,String)/name; the read is a non-constant parameter read spanning
        // exactly the name's characters.
        return new ReadFact(new SymbolRead(member + "/" + name, name, name, null, null, FactQuality.EXACT,
                null, src.range(offset, offset + name.length()), false, type, SymbolRead.Kind.PARAMETER),
                member, member + "/" + name);
    }

    private static SourceRange at(SourceLines src, String text) {
        // Only the first occurrence counts, so the text must first appear where it is meant.
        int start = SOURCE.indexOf(text);
        return src.range(start, start + text.length());
    }

    private static String where(SourceRange r) {
        // A null range prints as the whole file, otherwise as
        // startLine:startColumn-endLine:endColumn.
        return r == null ? "whole file" : r.startLine + ":" + r.startColumn + "-" + r.endLine + ":" + r.endColumn;
    }

    /** The engine's sink, reduced to printing what it is given. */
    private static final class PrintingSink implements FindingSink {

        @Override
        public void finding(DetectorFinding f) {
            // Indented two spaces, under the detector line it belongs to.
            System.out.println("  finding " + f.evidenceKind() + " at " + where(f.primaryRange()) + " in "
                    + f.containerSignature() + " (" + where(f.containerRange()) + "): " + f.evidence());
        }

        @Override
        public void limitation(String code, String detail, SourceRange where) {
            System.out.println("  limitation " + code + " at " + where(where) + ": " + detail);
        }

        @Override
        public void note(String code, String detail, SourceRange where) {
            System.out.println("  note " + code + " at " + where(where) + ": " + detail);
        }
    }
}
