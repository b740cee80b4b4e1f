/*
 * Runs ExtensionDescriptor.parse and read on descriptors that Fixture.descriptor builds and the
 * tests then edit as JSON trees. A valid descriptor yields typed ParameterSpec values. Schema
 * violations are reported by JSON pointer. Semantic problems from all detectors arrive together in
 * one ExtensionException. read refuses files that break the manifest depth or size limits.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.extension.testext.ProbeDetector;
import io.lorlato.rules.spi.ParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionDescriptorTest {

    /**
     * Appends a parameter object to the first detector's parameters array, which
     * Fixture.descriptor creates empty. It returns the new object so the caller can chain bounds,
     * defaults and flags onto it.
     */
    private static ObjectNode param(ObjectNode d, String name, String type) {
        return ((ObjectNode) d.get("detectors").get(0)).withArray("parameters").addObject()
                .put("name", name).put("type", type);
    }

    @Test
    void validDescriptorParsesWithTypedParameters() throws Exception {
        ObjectNode d = Fixture.descriptor("acme.sql", ProbeDetector.class);
        // The JSON default 3 must come back as the Long 3L, the same type as ParameterSpec's min
        // and max.
        param(d, "depth", "INTEGER").put("min", 1).put("max", 9).put("default", 3);
        // A null default is accepted because this parameter is required.
        param(d, "kinds", "ENUM_LIST").put("default", (String) null).put("required", true)
                .putArray("allowedValues").add("A").add("B");
        ExtensionDescriptor x = ExtensionDescriptor.parse(d);
        assertEquals("acme.sql@1.0.0", x.key());
        assertEquals(5000, x.limits().timeoutMs());
        List<ParameterSpec> p = x.detectors().get(0).parameters();
        assertEquals(3L, p.get(0).defaultValue());
        assertEquals(List.of("A", "B"), p.get(1).allowedValues());
    }

    @Test
    void schemaViolationsNameTheirPointer() {
        // "../evil" breaks the extensionId schema and maxHeapMb 8 breaks the limits schema; both
        // must be named by pointer in the same message.
        ObjectNode d = Fixture.descriptor("../evil", ProbeDetector.class);
        ((ObjectNode) d.get("limits")).put("maxHeapMb", 8);
        String m = assertThrows(ExtensionException.class, () -> ExtensionDescriptor.parse(d)).getMessage();
        assertTrue(m.contains("/extensionId: "), m);
        assertTrue(m.contains("/limits/maxHeapMb: "), m);
    }

    @Test
    void semanticProblemsOfAllDetectorsComeTogether() {
        ObjectNode d = Fixture.descriptor("acme.sql", ProbeDetector.class);
        ((ObjectNode) d.get("detectors").get(0)).withArray("capabilities").add("gpu");
        param(d, "e", "ENUM").put("required", true);
        param(d, "n", "INTEGER").put("min", 1).put("max", 10).put("default", 12);
        param(d, "s", "STRING");
        // The detector is copied after its parameters and the gpu capability were added, so the
        // copy repeats all of those problems and also clashes with the original's id "probe".
        d.withArray("detectors").add(d.get("detectors").get(0).deepCopy());
        String m = assertThrows(ExtensionException.class, () -> ExtensionDescriptor.parse(d)).getMessage();
        for (String problem : List.of("requires capability gpu", "allowedValues are required for ENUM",
                "default is outside [min, max]", "optional parameters need a default value",
                "detector probe is declared twice")) {
            assertTrue(m.contains(problem), m);
        }
    }

    @Test
    void documentsPastTheManifestLimitsAreRefused(@TempDir Path dir) throws Exception {
        // Forty nested arrays go past the depth of 32 set by DocumentLimits.manifests(), so the
        // parser stops on nesting depth.
        Files.writeString(dir.resolve(ExtensionDescriptor.FILE), "[".repeat(40) + "]".repeat(40));
        String m = assertThrows(ExtensionException.class, () -> ExtensionDescriptor.read(dir)).getMessage();
        assertTrue(m.contains("nesting depth"), m);
        // 300 * 1024 spaces plus "{}" comes to 307202 bytes, above the manifest maximum of 256 *
        // 1024 = 262144, so the size limit refuses the file.
        Files.writeString(dir.resolve(ExtensionDescriptor.FILE), " ".repeat(300 * 1024) + "{}");
        m = assertThrows(ExtensionException.class, () -> ExtensionDescriptor.read(dir)).getMessage();
        assertTrue(m.contains("larger than 262144 bytes"), m);
    }
}
