/*
 * Holds the facts API version string; the private constructor blocks instantiation.
 */
package io.lorlato.extension.api;

public final class FactsApi {
	public static final String VERSION = "1.0";

	private FactsApi() {
	}
}
