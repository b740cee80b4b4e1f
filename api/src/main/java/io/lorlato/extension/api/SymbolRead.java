/*
 * Mutable record of one symbol read: identity, display and name, receiver identity and kind, a
 * quality string or unavailable reason, range, type and kind, and whether it is constant.
 */
package io.lorlato.extension.api;

public final class SymbolRead {
	public String identity;
	public String display;
	public String name;
	public String receiverIdentity;
	public String receiverKind;
	public String quality;
	public String unavailableReason;
	public Range range;
	public boolean constant;
	public String typeName;
	public String kind;
}
