package io.lorlato.extension.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Builds the macOS {@code sandbox-exec} SBPL profile for extension workers.
 *
 * <p>The profile allows by default and then denies the network, file reads outside the system
 * libraries, the Java home and the given paths, file writes outside the writable path, process
 * execution other than the Java executable, and executable mappings outside the system libraries and
 * the Java home. Its behaviour is verified at runtime by {@link IsolationProbe}; see {@link Isolation}
 * for the reported residual risks.
 */
final class SandboxProfile {

    private SandboxProfile() {
    }

    /**
     * Builds the macOS {@code sandbox-exec} SBPL profile for the given allowances. The write path and
     * {@code /dev/null} are the only writable locations, and only the given Java executable may be
     * executed.
     */
    static String macOs(Path javaHome,
            List<Path> readable, Path writable, Path javaExecutable) {
        StringBuilder sb = new StringBuilder();
        // Each broad deny is followed by an allow that re-opens specific paths. Keep that order
        // when adding rules.
        sb.append("(version 1)\n(allow default)\n(deny network*)\n");
        sb.append("(deny file-read-data (subpath \"/\"))\n");
        sb.append("(allow file-read-data (literal \"/\") (subpath \"/System\") (subpath \"/usr/lib\")")
                .append(" (subpath \"/usr/share\") (subpath \"/private/var/db/timezone\")")
                .append(" (subpath \"/private/var/db/dyld\") (literal \"/private/etc/localtime\")")
                .append(" (literal \"/dev/null\") (literal \"/dev/urandom\") (literal \"/dev/random\")")
                .append(" (subpath ").append(quote(javaHome)).append(")");
        // Directories get subpath and cover their whole tree, while files get literal and match
        // that exact path. The check runs when the profile is built, so a path that does not exist
        // yet is treated as a file.
        for (Path p : readable) {
            sb.append(' ').append(Files.isDirectory(p) ? "(subpath " : "(literal ").append(quote(p)).append(")");
        }
        // The writable path is also readable, so the worker can read back what it wrote.
        sb.append(" (subpath ").append(quote(writable)).append("))\n");
        sb.append("(deny file-write* (subpath \"/\"))\n");
        sb.append("(allow file-write* (subpath ").append(quote(writable)).append(") (literal \"/dev/null\"))\n");
        sb.append("(deny process-exec)\n");
        // Only this exact executable may be started. A child process of any other program is
        // denied.
        sb.append("(allow process-exec (literal ").append(quote(javaExecutable)).append("))\n");
        // Executable code may only be mapped from the system libraries and the Java home.
        sb.append("(deny file-map-executable (subpath \"/\"))\n");
        sb.append("(allow file-map-executable (subpath \"/System\") (subpath \"/usr/lib\")")
                .append(" (subpath ").append(quote(javaHome)).append("))\n");
        return sb.toString();
    }

    /** Quotes and escapes a path for SBPL; paths containing control characters are rejected outright. */
    static String quote(Path p) {
        // Quotes and backslashes are escaped, so a path such as /a"b becomes "/a\"b". Characters
        // below 0x20 are rejected instead of escaped, so a path can never break the profile's line
        // structure.
        String s = p.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            if (c < 0x20) {
                throw new IllegalArgumentException("control character in sandbox path: " + s);
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
