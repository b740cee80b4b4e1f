package io.lorlato.rules.catalog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A detector version, MAJOR.MINOR.PATCH. */
public record SemVer(int major, int minor, int patch) {

    private static final Pattern FORM = Pattern.compile("(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)");

    public static SemVer parse(String text) {
        Matcher m = FORM.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a MAJOR.MINOR.PATCH version: " + text);
        }
        // A part past int range fails here too, as NumberFormatException, an IllegalArgumentException.
        return new SemVer(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
    }
}
