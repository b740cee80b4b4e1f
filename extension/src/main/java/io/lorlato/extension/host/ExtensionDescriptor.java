/*
 * Reads an extension package descriptor from disk and turns it into an immutable record. The read
 * runs in three steps: a size-limited load, JSON Schema validation, and then semantic checks on
 * detectors and parameters. The semantic problems are collected and thrown together in one
 * ExtensionException, so an author sees every issue at once. The record keeps a private copy of
 * the raw document, which digest hashes in canonical form.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.schema.SchemaValidator;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The declared surface of an installed extension package,
 * read from {@code extension.json}. Every field is checked against the extension
 * schema.
 */
public record ExtensionDescriptor(
        String extensionId,
        String version,
        String description,
        String author,
        String trust,
        String factsApiVersion,
        String jar,
        String jarSha256,
        boolean sourceText,           // permissions.sourceText
        Limits limits,
        List<DetectorSpec> detectors,
        JsonNode document) {

    public static final String FILE = "extension.json";

    /** The worker launch hard ceilings. */
    public record Limits(int timeoutMs, int maxHeapMb, int maxOutputBytes, int maxFindings) {
    }

    /** One detector declared by the package. */
    public record DetectorSpec(
            String id,
            String version,
            String entryClass,
            String description,
            DetectorDescriptor.InputKind inputKind,
            List<String> capabilities,
            List<ParameterSpec> parameters,
            List<String> produces) {
    }

    /**
     * The compact constructor copies the detector list so the record cannot be changed through the
     * caller's list.
     */
    public ExtensionDescriptor {
        detectors = List.copyOf(detectors);
    }

    public String key() {
        return extensionId + "@" + version;
    }

    /**
     * The digest comes from the canonical JSON of the whole descriptor document, not only from the
     * parsed fields.
     */
    public String digest() {
        return CanonicalJson.digest(document);
    }

    public boolean thirdParty() {
        return "THIRD_PARTY".equals(trust);
    }

    /**
     * Parses and fully validates the package descriptor: JSON Schema first, then
     * the semantic rules the schema cannot phrase (each detector capability must be
     * provided by this engine, parameter defaults must conform to the parameter
     * spec, enum parameters need their allowed values).
     */
    public static ExtensionDescriptor read(Path dir) throws ExtensionException {
        Path file = dir.resolve(FILE);
        // NOFOLLOW_LINKS makes a symbolic link named extension.json count as missing.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new ExtensionException("no " + FILE + " in " + dir);
        }
        JsonNode doc;
        try {
            doc = new SafeDocumentLoader(DocumentLimits.manifests()).load(file);
        } catch (DocumentException e) {
            throw new ExtensionException(FILE + ": " + e.getMessage(), e);
        }
        return parse(doc);
    }

    static ExtensionDescriptor parse(JsonNode doc) throws ExtensionException {
        // The field reads below dereference get() results without null checks, so they rely on the
        // schema having passed first.
        List<SchemaValidator.Violation> violations = SchemaValidator.instance()
                .validate(SchemaValidator.Kind.EXTENSION, doc);
        if (!violations.isEmpty()) {
            StringBuilder sb = new StringBuilder(FILE + " does not match the extension schema:");
            // Only the first ten violations are reported. The rest are cut off to keep the message
            // short.
            violations.stream().limit(10).forEach(v ->
                    sb.append("\n  ").append(v.pointer()).append(": ").append(v.message()));
            throw new ExtensionException(sb.toString());
        }

        JsonNode l = doc.get("limits");
        Limits limits = new Limits(
                l.get("timeoutMs").asInt(),
                l.get("maxHeapMb").asInt(),
                l.get("maxOutputBytes").asInt(),
                l.get("maxFindings").asInt());

        List<DetectorSpec> detectors = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        List<String> problems = new ArrayList<>();
        for (JsonNode d : doc.get("detectors")) {
            String id = d.get("id").asText();
            // A duplicate id is recorded, but parsing goes on so that later problems are reported
            // too.
            if (!ids.add(id)) {
                problems.add("detector " + id + " is declared twice");
            }
            List<String> caps = texts(d.get("capabilities"));
            for (String c : caps) {
                // A capability outside the engine's core set makes the whole descriptor fail, not
                // just this detector.
                if (!Capabilities.core().contains(c)) {
                    problems.add("detector " + id + " requires capability " + c
                            + " which this engine does not provide");
                }
            }
            List<ParameterSpec> params = new ArrayList<>();
            for (JsonNode p : d.get("parameters")) {
                params.add(parameter(id, p, problems));
            }
            detectors.add(new DetectorSpec(
                    id,
                    d.get("version").asText(),
                    d.get("entryClass").asText(),
                    d.get("description").asText(),
                    DetectorDescriptor.InputKind.valueOf(d.get("inputKind").asText()),
                    caps,
                    params,
                    texts(d.get("produces"))));
        }
        // All detector and parameter problems are thrown together, one per line.
        if (!problems.isEmpty()) {
            throw new ExtensionException(String.join("\n", problems));
        }
        return new ExtensionDescriptor(
                doc.get("extensionId").asText(),
                doc.get("version").asText(),
                doc.get("description").asText(),
                doc.get("author").asText(),
                doc.get("trust").asText(),
                doc.get("factsApiVersion").asText(),
                doc.get("jar").asText(),
                doc.get("jarSha256").asText(),
                doc.get("permissions").get("sourceText").asBoolean(),
                limits,
                detectors,
                doc.deepCopy());
    }

    /**
     * Builds one ParameterSpec and appends any problems to the shared list instead of throwing. It
     * returns a spec even when problems were found, because the caller throws later.
     */
    private static ParameterSpec parameter(String detector, JsonNode p, List<String> problems) {
        String name = p.get("name").asText();
        ParameterSpec.Type type = ParameterSpec.Type.valueOf(p.get("type").asText());
        List<String> allowed = texts(p.get("allowedValues"));
        // min and max are null when they are absent or JSON null, and then that bound is not
        // checked.
        Long min = p.hasNonNull("min") ? p.get("min").asLong() : null;
        Long max = p.hasNonNull("max") ? p.get("max").asLong() : null;
        JsonNode dv = p.get("default");
        // path().asBoolean(false) treats a missing "required" as optional.
        boolean required = p.path("required").asBoolean(false);
        String where = "detector " + detector + " parameter " + name + ": ";
        if ((type == ParameterSpec.Type.ENUM || type == ParameterSpec.Type.ENUM_LIST) && allowed.isEmpty()) {
            problems.add(where + "allowedValues are required for " + type);
        }
        // Defaults are validated and normalized per type before the spec exists.
        if (dv == null || dv.isNull()) {
            if (!required) {
                problems.add(where + "optional parameters need a default value");
            }
            return new ParameterSpec(name, type, allowed, min, max, null, required,
                    p.path("description").asText(null));
        }
        // value stays null for types without a case below.
        Object value = null;
        switch (type) {
            case INTEGER -> {
                if (!dv.isIntegralNumber()) {
                    problems.add(where + "default must be an integer");
                } else {
                    value = dv.asLong();
                    // With min 1, max 10 and default 12, this reports "outside [min, max]", yet
                    // value is still set to 12.
                    if ((min != null && dv.asLong() < min) || (max != null && dv.asLong() > max)) {
                        problems.add(where + "default is outside [min, max]");
                    }
                }
            }
            case BOOLEAN -> {
                if (!dv.isBoolean()) {
                    problems.add(where + "default must be a boolean");
                }
                value = dv.asBoolean();
            }
            case ENUM, STRING -> {
                if (!dv.isTextual()) {
                    problems.add(where + "default must be a string");
                } else if (type == ParameterSpec.Type.ENUM && !allowed.contains(dv.asText())) {
                    problems.add(where + "default is not one of " + allowed);
                }
                value = dv.asText();
            }
            case ENUM_LIST -> {
                // Every element of the default list must be among the allowed values. For example,
                // allowed [A, B] with default [A, C] is reported.
                List<String> list = texts(dv);
                if (!dv.isArray() || !allowed.containsAll(list)) {
                    problems.add(where + "default must be a list of " + allowed);
                }
                value = List.copyOf(list);
            }
            default -> {
            }
        }
        return new ParameterSpec(name, type, allowed, min, max, value, required,
                p.path("description").asText(null));
    }

    /**
     * A null node yields an empty list. Each element is converted with asText, so numbers become
     * their text form.
     */
    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            array.forEach(n -> out.add(n.asText()));
        }
        return out;
    }
}
