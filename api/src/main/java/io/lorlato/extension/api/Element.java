/*
 * Mutable holder for one array element: index, range, text, symbol read and malformed flag.
 */
package io.lorlato.extension.api;

public final class Element {
	public String kind;
	public int index;
	public Range range;
	public SymbolRead read;
	public String text;
	public boolean malformed;
}
