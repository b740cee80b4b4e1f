/*
 * Contract for a detector that analyzes one file's facts with options, reporting through Results.
 */
package io.lorlato.extension.api;

import java.util.Map;

public interface ExtensionDetector {
	void analyze(FileFacts facts, Map<String, Object> options, Results results);
}
