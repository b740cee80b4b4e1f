/*
 * Mutable record of one SQL string within a member, with its variable, placeholder count and
 * named-parameter flag.
 */
package io.lorlato.extension.api;

public final class SqlStatement {
	public String memberSignature;
	public String variableIdentity;
	public String variableDisplay;
	public Range range;
	public String sql;
	public boolean namedParameters;
	public int placeholderCount;
}
