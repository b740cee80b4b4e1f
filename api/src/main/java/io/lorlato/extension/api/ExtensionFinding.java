/*
 * Mutable finding passed to Results.finding, locating a container and primary range and carrying
 * supporting evidence.
 */
package io.lorlato.extension.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionFinding {
	public String containerId;
	public String containerSignature;
	public Range containerRange;
	public Range primaryRange;
	/**
	 * Boxed Integer, so unlike the int element indices it can hold null.
	 */
	public Integer primaryElementIndex;
	public List<Integer> relatedElementIndices = new ArrayList<>();
	public String evidenceKind;
	/**
	 * LinkedHashMap keeps evidence entries in insertion order.
	 */
	public Map<String, Object> evidence = new LinkedHashMap<>();
	public String anchor;
}
