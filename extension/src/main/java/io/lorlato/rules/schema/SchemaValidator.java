package io.lorlato.rules.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.PathType;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Validates documents against the engine's JSON schemas, which ship as resources of this package. */
public final class SchemaValidator {

    public enum Kind {
        EXTENSION("extension.schema.json");

        final String resource;

        Kind(String resource) {
            this.resource = resource;
        }
    }

    /** One violation: the JSON pointer of the offending value and what is wrong with it. */
    public record Violation(String pointer, String message) {
    }

    private static final SchemaValidator INSTANCE = new SchemaValidator();

    private final Map<Kind, JsonSchema> schemas = new EnumMap<>(Kind.class);

    /** The schemas are compiled once; they are immutable resources of the build. */
    private SchemaValidator() {
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
        SchemaValidatorsConfig config = SchemaValidatorsConfig.builder()
                .pathType(PathType.JSON_POINTER).build();
        for (Kind kind : Kind.values()) {
            try (InputStream in = SchemaValidator.class.getResourceAsStream(kind.resource)) {
                schemas.put(kind, factory.getSchema(in, config));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read schema " + kind.resource, e);
            }
        }
    }

    public static SchemaValidator instance() {
        return INSTANCE;
    }

    /** The violations sorted by pointer, so that reports are stable from run to run. */
    public List<Violation> validate(Kind kind, JsonNode document) {
        return schemas.get(kind).validate(document).stream()
                .map(m -> new Violation(m.getInstanceLocation().toString(), m.getError()))
                .sorted(Comparator.comparing(Violation::pointer).thenComparing(Violation::message))
                .toList();
    }
}
