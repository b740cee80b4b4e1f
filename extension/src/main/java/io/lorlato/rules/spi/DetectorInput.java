package io.lorlato.rules.spi;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.ReviewMode;

import java.util.Optional;

/**
 * The file a detector runs on.
 *
 * @param baseFacts   the same file in the base snapshot, where the review has one
 * @param sourceLevel the assessment level of the review
 */
public record DetectorInput(JavaFileFacts facts, Optional<JavaFileFacts> baseFacts,
                            ReviewMode mode, String sourceLevel) {
}
