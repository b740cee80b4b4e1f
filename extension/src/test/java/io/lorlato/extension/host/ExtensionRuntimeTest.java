/*
 * Calls ExtensionRuntime.analyze directly with the probe detector. Each worker failure mode must
 * map to its DetectorFailureException code, and starts() shows when the worker process was
 * replaced. The circuit breaker counts consecutive failures but not cancellations, and a closed
 * runtime refuses work.
 */
package io.lorlato.extension.host;

import io.lorlato.api.CancelToken;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.rules.spi.DetectorFailureException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExtensionRuntimeTest {

    @TempDir
    Path tmp;

    private ExtensionRuntime runtime() throws Exception {
        return Fixture.runtime(new Fixture(tmp).pack(tmp.resolve("pkg")));
    }

    /**
     * Runs the probe in the given mode on empty FileFacts and returns the code of the failure the
     * runtime must throw.
     */
    private static String code(ExtensionRuntime rt, String mode, CancelToken cancel) {
        return assertThrows(DetectorFailureException.class,
                () -> rt.analyze("probe", Map.of("mode", mode), new FileFacts(), cancel)).code();
    }

    @Test
    void failuresAreClassifiedAndLostWorkersReplaced() throws Exception {
        try (ExtensionRuntime rt = runtime()) {
            // A success between every two failures keeps the breaker closed.
            assertEquals("EXTENSION_FAILED", code(rt, "throw", CancelToken.none()));
            rt.analyze("probe", Map.of(), new FileFacts(), CancelToken.none());
            // An exception thrown inside the detector leaves the worker running, so there is still
            // only one start.
            assertEquals(1, rt.starts());
            assertEquals("EXTENSION_TIMEOUT", code(rt, "loop", CancelToken.withTimeout(800)));
            assertEquals("EXTENSION_CRASHED", code(rt, "exit", CancelToken.none()));
            rt.analyze("probe", Map.of(), new FileFacts(), CancelToken.none());
            // The timeout and the crash each lost the worker, so two replacements bring the count
            // to 3.
            assertEquals(3, rt.starts());
            assertEquals("EXTENSION_OUT_OF_MEMORY", code(rt, "oom", CancelToken.none()));
            assertEquals("EXTENSION_OUTPUT_LIMIT", code(rt, "flood", CancelToken.none()));
            // Out-of-memory and the output flood together add only one more start.
            assertEquals(4, rt.starts());
        }
    }

    @Test
    void breakerCountsConsecutiveFailuresButNotCancellation() throws Exception {
        try (ExtensionRuntime rt = runtime()) {
            CancelToken cancelled = CancelToken.none();
            // The token is cancelled before use, so the looping probe ends as EXTENSION_CANCELLED.
            // That cancellation does not count: after two failures, the cancellation and one more
            // failure, the breaker opens, and even mode "none" is refused.
            cancelled.cancel();
            code(rt, "throw", CancelToken.none());
            code(rt, "throw", CancelToken.none());
            assertEquals("EXTENSION_CANCELLED", code(rt, "loop", cancelled));
            assertEquals("EXTENSION_FAILED", code(rt, "throw", CancelToken.none()));
            assertEquals("EXTENSION_DISABLED", code(rt, "none", CancelToken.none()));
        }
    }

    @Test
    void closedRuntimeIsUnavailable() throws Exception {
        ExtensionRuntime rt = runtime();
        rt.close();
        // After close, every call fails as EXTENSION_UNAVAILABLE, without running the detector.
        assertEquals("EXTENSION_UNAVAILABLE", code(rt, "none", CancelToken.none()));
    }
}
