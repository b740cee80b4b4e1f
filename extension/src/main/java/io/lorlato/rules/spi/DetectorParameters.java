package io.lorlato.rules.spi;

import java.util.Map;

/** The parameter values of one detector run, by parameter name. */
public final class DetectorParameters {

    private final Map<String, Object> values;

    public DetectorParameters(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public Map<String, Object> asMap() {
        return values;
    }
}
