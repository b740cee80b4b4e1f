package io.lorlato.extension.testext;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.extension.api.ExtensionDetector;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Results;

import java.util.Map;

/** A test extension that links against a worker class outside the facts API, which it must not see. */
public final class LinkingDetector implements ExtensionDetector {

    private static final Object MAPPER = new ObjectMapper();

    @Override
    public void analyze(FileFacts facts, Map<String, Object> options, Results results) {
        results.note("MAPPER", String.valueOf(MAPPER), null);
    }
}
