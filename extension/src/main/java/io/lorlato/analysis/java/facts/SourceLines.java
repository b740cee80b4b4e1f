package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A file's text with the offsets where its lines start, to turn offsets into lines and columns. */
public final class SourceLines {

    private final String text;
    private final int[] lineStarts;

    public SourceLines(String text) {
        this.text = text;
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        this.lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
    }

    public String text() {
        return text;
    }

    /** The range of offsets [start, end) with 1-based lines and columns. */
    public SourceRange range(int start, int end) {
        int startLine = line(start);
        int endLine = line(end);
        return new SourceRange(start, end, startLine + 1, start - lineStarts[startLine] + 1,
                endLine + 1, end - lineStarts[endLine] + 1);
    }

    /** The 0-based line that holds the offset: the last line start at or before it. */
    private int line(int offset) {
        int i = Arrays.binarySearch(lineStarts, offset);
        return i >= 0 ? i : -i - 2;
    }
}
