/*
 * Mutable description of one declared member, with parameter types and parameter names kept in two
 * separate lists that start empty.
 */
package io.lorlato.extension.api;

import java.util.ArrayList;
import java.util.List;

public final class Member {
	public String signature;
	public String kind;
	public String name;
	public String declaringType;
	public List<String> parameterTypes = new ArrayList<>();
	public List<String> parameterNames = new ArrayList<>();
	public Range range;
}
