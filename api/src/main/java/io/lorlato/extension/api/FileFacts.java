/*
 * Mutable bundle of what was gathered from one source file, handed to ExtensionDetector.analyze
 * alongside options and Results. Each collection field starts as an empty list, so a fresh
 * instance has no null lists until a field is reassigned.
 */
package io.lorlato.extension.api;

import java.util.ArrayList;
import java.util.List;

public final class FileFacts {
	public String factsApiVersion;
	public String path;
	public String packageName;
	public String sourceLevel;
	public String mode;
	public String quality;
	public List<Member> members = new ArrayList<>();
	public List<ArrayInitializer> arrays = new ArrayList<>();
	public List<Read> reads = new ArrayList<>();
	public List<Call> calls = new ArrayList<>();
	public List<SqlStatement> sqlStatements = new ArrayList<>();
	public List<ParameterBinding> parameterBindings = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	/**
	 * Points to a second FileFacts of the same shape, so snapshots can be chained.
	 */
	public FileFacts base;
	public String sourceText;
}
