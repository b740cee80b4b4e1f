/*
 * Mutable record of one parameter binding; its index is boxed and may be null.
 */
package io.lorlato.extension.api;

public final class ParameterBinding {
	public String method;
	public String memberSignature;
	public String receiverIdentity;
	public Integer index;
	public Range range;
}
