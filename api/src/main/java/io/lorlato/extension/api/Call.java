/*
 * Mutable holder for one call site, and whether its callee resolved.
 */
package io.lorlato.extension.api;

public final class Call {
	public String callerSignature;
	public String calleeName;
	public String calleeType;
	public boolean resolved;
	public Range range;
}
