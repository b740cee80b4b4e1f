/*
 * Wraps a SymbolRead with its enclosing member signature and an aggregation id.
 */
package io.lorlato.extension.api;

public final class Read {
	public SymbolRead read;
	public String memberSignature;
	public String aggregationId;
}
