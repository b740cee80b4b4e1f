/*
 * Mutable record of one array initializer: the member it sits in, its ordinal there, range and
 * depth, and an element list that starts empty.
 */
package io.lorlato.extension.api;

import java.util.ArrayList;
import java.util.List;

public final class ArrayInitializer {
	public String id;
	public String arrayType;
	public String memberSignature;
	public int ordinalInMember;
	public Range range;
	public int depth;
	public boolean malformed;
	public List<Element> elements = new ArrayList<>();
}
