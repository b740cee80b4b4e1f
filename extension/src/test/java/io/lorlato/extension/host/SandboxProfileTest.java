/*
 * Checks that SandboxProfile.quote wraps a path in double quotes, escapes its quotes and
 * backslashes, and rejects a newline.
 */
package io.lorlato.extension.host;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SandboxProfileTest {

    @Test
    void quoteEscapesQuotesAndBackslashesAndRefusesControlCharacters() {
        // The path /a"b\c comes back as "/a\"b\\c", with a backslash added before each quote and
        // each backslash.
        assertEquals("\"/a\\\"b\\\\c\"", SandboxProfile.quote(Path.of("/a\"b\\c")));
        assertThrows(IllegalArgumentException.class, () -> SandboxProfile.quote(Path.of("/a\nb")));
    }
}
