/*
 * Sink a detector reports into: findings, limitations and notes, plus a shouldStop query.
 */
package io.lorlato.extension.api;

public interface Results {
	void finding(ExtensionFinding finding);

	void limitation(String code, String message, Range range);

	void note(String code, String message, Range range);

	boolean shouldStop();
}
