/*
 * Mutable holder pairing a comment's kind and text with its range.
 */
package io.lorlato.extension.api;

public final class Comment {
	public String kind;
	public Range range;
	public String text;
}
