package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads JSON documents within {@link DocumentLimits}. A file and a string go through the same
 * parser configuration, so a document cannot pass one way and fail the other.
 */
public final class SafeDocumentLoader {

    private final DocumentLimits limits;
    private final ObjectMapper json;

    public SafeDocumentLoader() {
        this(new DocumentLimits(16L * 1024 * 1024, 64));
    }

    public SafeDocumentLoader(DocumentLimits limits) {
        this.limits = limits;
        // The parser enforces the depth while it reads, before any tree deeper than allowed exists.
        this.json = new ObjectMapper(JsonFactory.builder()
                .streamReadConstraints(StreamReadConstraints.builder()
                        .maxNestingDepth(limits.maxDepth()).build())
                .build());
    }

    public JsonNode load(Path file) {
        String name = file.toString();
        try {
            // The size is checked before reading, so an oversized file is never held in memory.
            if (Files.size(file) > limits.maxBytes()) {
                throw tooLarge(name);
            }
            return parseJson(Files.readString(file), name);
        } catch (IOException e) {
            throw new DocumentException(name + ": cannot read: " + e.getMessage(), e);
        }
    }

    public JsonNode parseJson(String text, String name) {
        if (text.getBytes(StandardCharsets.UTF_8).length > limits.maxBytes()) {
            throw tooLarge(name);
        }
        JsonNode node;
        try {
            node = json.readTree(text);
        } catch (JsonProcessingException e) {
            throw new DocumentException(name + ": not valid JSON within the document limits: "
                    + e.getOriginalMessage(), e);
        }
        // An empty document parses to a missing node, which is no document at all.
        if (node == null || node.isMissingNode()) {
            throw new DocumentException(name + ": empty document", null);
        }
        return node;
    }

    private DocumentException tooLarge(String name) {
        return new DocumentException(name + ": larger than " + limits.maxBytes() + " bytes", null);
    }
}
