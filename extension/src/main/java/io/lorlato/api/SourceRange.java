package io.lorlato.api;

/**
 * A span of a source file: UTF-16 offsets, end exclusive, with 1-based lines and columns.
 * Public final fields, read directly on the hot paths that map facts.
 */
public final class SourceRange {

    public final int startOffset;
    public final int endOffset;
    public final int startLine;
    public final int startColumn;
    public final int endLine;
    public final int endColumn;

    public SourceRange(int startOffset, int endOffset, int startLine, int startColumn,
            int endLine, int endColumn) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }
}
