package io.lorlato.extension.host;

import java.util.List;

/**
 * What process isolation is actually in effect. An extension without verified process isolation is
 * never called sandboxed.
 *
 * @param mechanism     the isolation mechanism, e.g. {@code "macos-sandbox-exec"}, or {@code "none"}
 * @param verified      whether the isolation is in effect and self-tested (a behaviour probe ran the
 *                      probe worker under the profile: file reads, loopback network connects, writes and
 *                      child process creation were all blocked); {@code false} means the probe failed or
 *                      there is no isolation at all ({@code none})
 * @param detail        the plain-language explanation (for example the probe outcome, or why no
 *                      mechanism is in effect)
 * @param residualRisks what an attacker can still do despite the isolation
 */
public record Isolation(String mechanism, boolean verified, String detail, List<String> residualRisks) {

    /** No operating-system isolation is in effect. */
    public static final String NONE = "none";

    /** The supported mechanism on macOS: {@code sandbox-exec} with a generated profile. */
    public static final String MACOS_SANDBOX = "macos-sandbox-exec";

    /**
     * This takes a copy, so later changes to the caller's list do not reach the record.
     * List.copyOf rejects a null list or a null element.
     */
    public Isolation {
        residualRisks = List.copyOf(residualRisks);
    }

    /** Unverified verdict when no supported isolation mechanism exists on this platform. */
    static Isolation none(String detail) {
        return new Isolation(NONE, false, detail, List.of(
                "the worker runs with the user's file system and network permissions",
                "only separate process, cleared environment, heap/time/output limits and termination are enforced"));
    }

    /**
     * The residual risks are listed whether or not the probe verified the sandbox.
     */
    static Isolation sandbox(boolean verified, String detail) {
        return new Isolation(MACOS_SANDBOX, verified, detail, List.of(
                "file metadata (existence, size) outside the allowed paths remains visible",
                "inter-process communication with system services (Mach IPC) is not restricted",
                "sandbox-exec is a deprecated macOS interface and must be re-verified on every OS update"));
    }

    /** Whether isolation is actually in effect and self-tested. */
    public boolean sandboxed() {
        // Both conditions are required. An unverified sandbox and the NONE mechanism are never
        // reported as sandboxed.
        return MACOS_SANDBOX.equals(mechanism) && verified;
    }
}
