/*
 * Runs the detectors of one extension in a separate worker process. The worker is started lazily
 * and started again after it is lost. `analyze` takes the fair lock through `acquire`, refuses if
 * the runtime is closed or disabled, and ensures a live worker through `ensureStarted`. It then
 * sends an "analyze" request with a time budget and turns the JSON reply into an `Outcome` through
 * `parse` and `issues`. Every worker failure passes through `failed`, which drops a lost worker
 * and counts non-cancellation failures in a row until the extension is disabled. `close` marks the
 * runtime closed and shuts the worker down under the same lock.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.CancelToken;
import io.lorlato.extension.api.ExtensionFinding;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Range;
import io.lorlato.rules.spi.DetectorFailureException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns one activated extension's worker and runs its detectors: a per-call
 * deadline, cooperative cancellation from {@link CancelToken}, and a
 * per-session breaker that disables the extension after repeated failures.
 * Requests to the worker are serialized on a fair lock.
 */
public final class ExtensionRuntime implements AutoCloseable {

    /**
     * A limitation or note reported by the worker; `where` is null when the reply entry has no
     * non-null "where".
     */
    public record Issue(String code, String detail, Range where) {
    }

    public record Outcome(List<ExtensionFinding> findings,
                          List<Issue> limitations,
                          List<Issue> notes,
                          boolean truncated) {
    }

    /**
     * Upper bound for the "initialize" call made on every worker start.
     */
    static final long STARTUP_TIMEOUT_MS = 20_000;
    /**
     * Extra time the host waits beyond the budget it sends to the worker, so a reply sent right at
     * the budget still arrives.
     */
    static final long GRACE_MS = 500;
    /**
     * After this many failures in a row (cancellations excluded), `failed` disables the extension
     * for the life of this runtime.
     */
    static final int MAX_CONSECUTIVE_FAILURES = 3;
    /**
     * Unknown properties are ignored, so extra fields in worker replies do not fail `parse`.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ExtensionDescriptor descriptor;
    private final Path dir;
    private final WorkerLauncher launcher;
    private final boolean sandbox;
    /**
     * Fair, so callers waiting in `acquire` get the worker roughly in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Guarded by `lock`; null before the first start, after a lost worker, and after `close`.
     */
    private WorkerProcess worker;
    private int consecutiveFailures;
    private int starts;
    /**
     * Set once by `failed` and never cleared in this class; volatile so `disabledReason` can read
     * it without the lock.
     */
    private volatile String disabled;
    /**
     * Volatile because `close` sets it before taking the lock, so a caller already holding or
     * about to take the lock still sees it.
     */
    private volatile boolean closed;

    public ExtensionRuntime(ExtensionDescriptor descriptor, Path dir,
                            WorkerLauncher launcher, boolean sandbox) {
        this.descriptor = descriptor;
        this.dir = dir;
        this.launcher = launcher;
        this.sandbox = sandbox;
    }

    public ExtensionDescriptor descriptor() {
        return descriptor;
    }

    public boolean sandboxed() {
        return sandbox;
    }

    /** Why this worker is disabled for the session, or {@code null}. */
    public String disabledReason() {
        return disabled;
    }

    /** How many worker starts have been attempted over this runtime's life. */
    public int starts() {
        // Incremented before the worker is launched, so failed starts are counted too.
        return starts;
    }

    /**
     * Runs one detector. Throws {@link DetectorFailureException} on every
     * failure.
     */
    public Outcome analyze(String detectorId, Map<String, Object> parameters,
                           FileFacts facts, CancelToken cancel) {
        // Stays outside the try block: if `acquire` throws, the lock is not held and the finally
        // block must not unlock it.
        acquire(cancel);
        try {
            if (closed) {
                throw new DetectorFailureException("EXTENSION_UNAVAILABLE",
                        "extension runtime is closed");
            }
            if (disabled != null) {
                throw new DetectorFailureException("EXTENSION_DISABLED", disabled);
            }
            ensureStarted(cancel);
            // The budget is the smaller of the extension's timeout and the token's remaining time,
            // but at least 1 ms. For example, a 10000 ms limit with 3000 ms remaining gives 3000,
            // and the host then waits 3500 ms. If the token has already run out, the budget is 1.
            long budget = Math.max(1, Math.min(descriptor.limits().timeoutMs(),
                    cancel.remainingMillis()));
            ObjectNode params = JSON.createObjectNode();
            params.put("detectorId", detectorId);
            params.set("parameters", JSON.valueToTree(parameters));
            params.set("facts", JSON.valueToTree(facts));
            params.put("budgetMs", budget);
            params.put("maxFindings", descriptor.limits().maxFindings());
            JsonNode result = worker.call("analyze", params, budget + GRACE_MS, cancel, true);
            // Reset before `parse`, so only failures in a row count; a malformed reply still
            // reaches `failed` as a PROTOCOL failure and counts.
            consecutiveFailures = 0;
            return parse(result);
        } catch (WorkerFailure f) {
            throw failed(f);
        } finally {
            lock.unlock();
        }
    }

    private void acquire(CancelToken cancel) {
        try {
            // Polls every 50 ms instead of blocking, so a caller stuck behind a long request
            // notices cancellation or deadline expiry.
            while (!lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                if (cancel.shouldStop()) {
                    // The code depends on whether the token was cancelled or its time ran out.
                    throw new DetectorFailureException(
                            cancel.isCancelled() ? "EXTENSION_CANCELLED" : "EXTENSION_TIMEOUT",
                            "extension worker busy with another request");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DetectorFailureException("EXTENSION_CANCELLED", "interrupted");
        }
    }

    private void ensureStarted(CancelToken cancel) throws WorkerFailure {
        if (worker != null && worker.alive()) {
            return;
        }
        // Dropped first, so a failure later in this method leaves no dead worker behind.
        worker = null;
        Path temp;
        try {
            // Each start gets its own fresh temporary directory.
            temp = Files.createTempDirectory("lorlato-ext-");
        } catch (IOException e) {
            throw new WorkerFailure(WorkerFailure.Kind.START,
                    "cannot create worker directory: " + e.getMessage());
        }
        ProcessBuilder pb = launcher.command(temp, List.of(dir),
                List.of(dir.resolve(descriptor.jar()).toString()),
                descriptor.limits().maxHeapMb(), sandbox);
        // Counted before launching, so every attempt is recorded even if start or initialization
        // fails.
        starts++;
        WorkerProcess w = WorkerProcess.start(pb, temp, descriptor.limits().maxOutputBytes());
        ObjectNode init = JSON.createObjectNode();
        init.put("factsApiVersion", descriptor.factsApiVersion());
        init.put("extensionId", descriptor.extensionId());
        init.put("version", descriptor.version());
        ArrayNode ds = init.putArray("detectors");
        for (ExtensionDescriptor.DetectorSpec d : descriptor.detectors()) {
            ds.addObject().put("id", d.id()).put("entryClass", d.entryClass());
        }
        try {
            w.call("initialize", init, STARTUP_TIMEOUT_MS, cancel, false);
        } catch (WorkerFailure f) {
            // The half-started process is killed. Cancellation is rethrown unchanged so `failed`
            // does not count it; any other error becomes a START failure.
            w.kill();
            throw f.kind() == WorkerFailure.Kind.CANCELLED ? f
                    : new WorkerFailure(WorkerFailure.Kind.START,
                    "extension failed to start: " + f.getMessage());
        }
        // Published only after initialization succeeded, so a non-null `worker` has always
        // answered "initialize".
        worker = w;
    }

    private DetectorFailureException failed(WorkerFailure f) {
        // A lost worker is killed and cleared so the next `analyze` starts a new one.
        if (f.workerLost() && worker != null) {
            worker.kill();
            worker = null;
        }
        // For example, three failed calls in a row, none of them cancelled, set `disabled`. The
        // message is built only the first time, so it keeps the failure that tripped the breaker.
        if (f.kind() != WorkerFailure.Kind.CANCELLED) {
            consecutiveFailures++;
            if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES && disabled == null) {
                disabled = descriptor.key() + " disabled for this engine session after "
                        + consecutiveFailures + " consecutive failures (last: "
                        + f.code() + ": " + f.getMessage() + ")";
            }
        }
        // Keeps the failure code and prefixes the message with the extension key.
        return new DetectorFailureException(f.code(), descriptor.key() + ": " + f.getMessage());
    }

    private static Outcome parse(JsonNode result) throws WorkerFailure {
        try {
            List<ExtensionFinding> findings = new ArrayList<>();
            // A missing "findings" yields an empty list, because `path` returns a missing node
            // that iterates nothing. The same holds for limitations and notes, and truncated
            // defaults to false.
            for (JsonNode f : result.path("findings")) {
                findings.add(JSON.treeToValue(f, ExtensionFinding.class));
            }
            return new Outcome(findings,
                    issues(result.path("limitations")),
                    issues(result.path("notes")),
                    result.path("findingsTruncated").asBoolean(false));
        } catch (IOException | IllegalArgumentException e) {
            throw new WorkerFailure(WorkerFailure.Kind.PROTOCOL,
                    "worker result does not match the facts API: " + e.getMessage());
        }
    }

    private static List<Issue> issues(JsonNode array) throws IOException {
        List<Issue> out = new ArrayList<>();
        for (JsonNode n : array) {
            Range where = n.hasNonNull("where")
                    ? JSON.treeToValue(n.get("where"), Range.class) : null;
            // A missing or null code falls back to "EXTENSION_NOTE", and a missing or null detail
            // falls back to an empty string.
            out.add(new Issue(n.path("code").asText("EXTENSION_NOTE"),
                    n.path("detail").asText(""), where));
        }
        return out;
    }

    @Override
    public void close() {
        // Set before waiting on the lock: calls that acquire later fail as unavailable, while a
        // call already running finishes before the worker is closed.
        closed = true;
        lock.lock();
        try {
            if (worker != null) {
                worker.close();
                worker = null;
            }
        } finally {
            lock.unlock();
        }
    }
}
