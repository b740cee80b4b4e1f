/*
 * Source span given twice, as offsets and as line and column pairs.
 */
package io.lorlato.extension.api;

public final class Range {
	public int startOffset;
	public int endOffset;
	public int startLine;
	public int startColumn;
	public int endLine;
	public int endColumn;
}
