package io.lorlato.rules.spi;

import java.util.List;

/** One declared detector parameter; min, max and defaultValue are null where not declared. */
public record ParameterSpec(
        String name,
        Type type,
        List<String> allowedValues,
        Long min,
        Long max,
        Object defaultValue,
        boolean required,
        String description) {

    public enum Type {
        INTEGER,
        BOOLEAN,
        STRING,
        ENUM,
        ENUM_LIST
    }
}
