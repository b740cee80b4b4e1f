/*
 * Converts one analyzed Java file's facts into the extension-facing FileFacts DTO, copying
 * members, array initializers with their elements, reads, calls, SQL statements and parameter
 * bindings field by field. Enum values become their names, and source ranges and symbol reads go
 * through the helpers read and range, which turn null into null. Raw source text and comments are
 * copied only when the caller asks for them; otherwise those DTO fields keep their defaults.
 */
package io.lorlato.extension.host;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.extension.api.ArrayInitializer;
import io.lorlato.extension.api.Call;
import io.lorlato.extension.api.Comment;
import io.lorlato.extension.api.Element;
import io.lorlato.extension.api.FactsApi;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Member;
import io.lorlato.extension.api.ParameterBinding;
import io.lorlato.extension.api.Range;
import io.lorlato.extension.api.Read;
import io.lorlato.extension.api.SqlStatement;
import io.lorlato.extension.api.SymbolRead;

/** Maps the internal {@code JavaFileFacts} model onto the extension facts DTO. */
final class FactsMapper {

    /**
     * Holds no state; map and its helpers are all static.
     */
    private FactsMapper() {
    }

    /** Builds the DTO. {@code mode} is the review execution mode; {@code sourceLevel} is the reviewed
     * assessment level. Raw source and comments are included only when {@code sourceText} is true. */
    static FileFacts map(JavaFileFacts f, ReviewMode mode,
            String sourceLevel, boolean sourceText) {
        FileFacts out = new FileFacts();
        // Stamps the DTO with the facts API version, not anything taken from the analyzed file.
        out.factsApiVersion = FactsApi.VERSION;
        out.path = f.path();
        out.packageName = f.packageName();
        // A missing quality becomes null instead of throwing; mode gets the same treatment.
        out.quality = f.quality() == null ? null : f.quality().name();
        out.mode = mode == null ? null : mode.name();
        out.sourceLevel = sourceLevel;
        for (var m : f.members()) {
            Member x = new Member();
            x.signature = m.signature();
            // Needs a non-null member kind, because it is dereferenced directly, unlike element,
            // read and receiver kinds, which are null-checked.
            x.kind = m.kind().name();
            x.name = m.name();
            x.declaringType = m.declaringType();
            x.range = range(m.range());
            // Appends into the DTO's own lists, so the DTO does not share the source's list
            // instances.
            x.parameterNames.addAll(m.parameterNames());
            x.parameterTypes.addAll(m.parameterTypes());
            out.members.add(x);
        }
        for (var a : f.arrays()) {
            ArrayInitializer x = new ArrayInitializer();
            x.id = a.id();
            x.memberSignature = a.memberSignature();
            x.ordinalInMember = a.ordinalInMember();
            x.range = range(a.range());
            x.depth = a.depth();
            x.malformed = a.malformed();
            x.arrayType = a.arrayType();
            for (var e : a.elements()) {
                Element el = new Element();
                el.index = e.index();
                // An element may have no kind, so it is mapped to null rather than calling name()
                // on it.
                el.kind = e.kind() == null ? null : e.kind().name();
                el.range = range(e.range());
                el.text = e.text();
                // Null when the element is not a symbol read, because read() passes null through.
                el.read = read(e.read());
                el.malformed = e.malformed();
                x.elements.add(el);
            }
            out.arrays.add(x);
        }
        for (var r : f.reads()) {
            Read x = new Read();
            // Top-level reads reuse the same conversion as element reads and add the owning member
            // and aggregation id.
            x.read = read(r.read());
            x.memberSignature = r.memberSignature();
            x.aggregationId = r.aggregationId();
            out.reads.add(x);
        }
        for (var c : f.calls()) {
            Call x = new Call();
            x.callerSignature = c.callerSignature();
            x.calleeType = c.calleeType();
            x.calleeName = c.calleeName();
            x.resolved = c.resolved();
            x.range = range(c.range());
            out.calls.add(x);
        }
        for (var s : f.sqlStatements()) {
            SqlStatement x = new SqlStatement();
            x.memberSignature = s.memberSignature();
            x.variableIdentity = s.variableIdentity();
            x.variableDisplay = s.variableDisplay();
            x.sql = s.sql();
            x.placeholderCount = s.placeholderCount();
            x.namedParameters = s.namedParameters();
            x.range = range(s.range());
            out.sqlStatements.add(x);
        }
        for (var b : f.parameterBindings()) {
            ParameterBinding x = new ParameterBinding();
            x.memberSignature = b.memberSignature();
            x.receiverIdentity = b.receiverIdentity();
            x.method = b.method();
            x.index = b.index();
            x.range = range(b.range());
            out.parameterBindings.add(x);
        }
        // Without this flag the DTO carries only structural facts: no source text and no comment
        // list entries.
        if (sourceText) {
            out.sourceText = f.source().text();
            for (var c : f.comments()) {
                Comment x = new Comment();
                // Comment kind is dereferenced unchecked, so each comment needs a kind.
                x.kind = c.kind().name();
                x.range = range(c.range());
                x.text = c.text();
                out.comments.add(x);
            }
        }
        return out;
    }

    /**
     * Converts a symbol read field by field, turns its kind, receiver kind and quality into enum
     * names or null, and returns null for a null read.
     */
    private static SymbolRead read(io.lorlato.analysis.java.facts.SymbolRead r) {
        if (r == null) {
            return null;
        }
        SymbolRead x = new SymbolRead();
        x.identity = r.identity();
        x.display = r.display();
        x.name = r.name();
        x.kind = r.kind() == null ? null : r.kind().name();
        x.receiverKind = r.receiverKind() == null ? null : r.receiverKind().name();
        x.receiverIdentity = r.receiverIdentity();
        x.quality = r.quality() == null ? null : r.quality().name();
        x.constant = r.constant();
        x.typeName = r.typeName();
        x.range = range(r.range());
        x.unavailableReason = r.unavailableReason();
        return x;
    }

    static Range range(SourceRange r) {
        if (r == null) {
            return null;
        }
        Range x = new Range();
        x.startOffset = r.startOffset;
        x.endOffset = r.endOffset;
        x.startLine = r.startLine;
        x.startColumn = r.startColumn;
        x.endLine = r.endLine;
        x.endColumn = r.endColumn;
        return x;
    }
}
