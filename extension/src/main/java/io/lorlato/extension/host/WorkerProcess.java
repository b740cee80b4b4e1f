package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.CancelToken;
import io.lorlato.api.protocol.MessageFraming;
import io.lorlato.extension.worker.WorkerMain;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One running extension worker: the JSON-RPC conversation, the limits of a child
 * process (a deadline, an output cap, a kill switch), and the translation of how
 * it ended into a {@link WorkerFailure}.
 */
final class WorkerProcess implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A sentinel that cannot be mistaken for a frame (byte[]) or a read error (IOException) in the
     * same queue.
     */
    private static final Object EOF = new Object();
    private static final int STDERR_TAIL_BYTES = 8 * 1024;
    private static final int OOM_EXIT_CODE = 3;

    private final Process process;
    private final Path tempDir;
    private final MessageFraming.Writer writer;
    private final BlockingQueue<Object> frames = new LinkedBlockingQueue<>();
    /** Only the latest diagnostics are kept, so host memory never grows without bound. */
    private final byte[] stderrTail = new byte[STDERR_TAIL_BYTES];
    private final long stderrLimit;
    private int stderrPos;
    private long stderrTotal;
    private volatile boolean stderrExceeded;
    private long nextId;

    private WorkerProcess(Process process, Path tempDir, int maxOutputBytes) {
        this.process = process;
        this.tempDir = tempDir;
        // Diagnostics get at least 1 MiB. For example, a 64 KiB output limit still allows
        // 1,048,576 bytes of stderr.
        this.stderrLimit = Math.max(1024L * 1024, maxOutputBytes);
        this.writer = new MessageFraming.Writer(process.getOutputStream());
        MessageFraming.Reader reader =
            new MessageFraming.Reader(process.getInputStream(), maxOutputBytes);
        Thread out = new Thread(() -> {
            try {
                // A null frame means stdout closed cleanly. Every outcome ends with exactly one
                // EOF or IOException in the queue.
                for (byte[] frame; (frame = reader.read()) != null; ) frames.add(frame);
                frames.add(EOF);
            } catch (IOException e) {
                frames.add(e);
            }
        }, "lorlato-ext-stdout");
        // Daemon threads, so a hung worker's readers never keep the host JVM running.
        out.setDaemon(true);
        out.start();

        Thread err = new Thread(this::drainStderr, "lorlato-ext-stderr");
        err.setDaemon(true);
        err.start();
    }

    static WorkerProcess start(ProcessBuilder pb, Path tempDir, int maxOutputBytes)
            throws WorkerFailure {
        try {
            return new WorkerProcess(pb.start(), tempDir, maxOutputBytes);
        } catch (IOException e) {
            // No WorkerProcess exists to own the temp directory, so it is removed here.
            ExtensionStore.deleteTree(tempDir);
            throw new WorkerFailure(WorkerFailure.Kind.START,
                "cannot start extension worker: " + e.getMessage());
        }
    }

    /** Whether the child process still runs. */
    boolean alive() {
        return process.isAlive();
    }

    long pid() {
        return process.pid();
    }

    /**
     * Sends a request and waits for its answer, the deadline, cancellation, or the
     * end of the process — whichever comes first.
     *
     * @param honorBudget whether the cancel token's expiry also ends the wait
     */
    JsonNode call(String method, JsonNode params, long timeoutMs, CancelToken cancel,
            boolean honorBudget) throws WorkerFailure {
        // Ids start at 1 and grow per process. The answer must echo this id.
        long id = ++nextId;
        ObjectNode msg = JSON.createObjectNode().put("jsonrpc", "2.0").put("id", id).put("method", method);
        msg.set("params", params);
        try {
            writer.write(JSON.writeValueAsBytes(msg));
        } catch (IOException e) {
            throw lost("worker stopped accepting requests: " + e.getMessage());
        }
        // The deadline starts after the request is written. A zero or negative timeout becomes 1
        // ms.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMs));
        while (true) {
            Object item;
            try {
                // The short poll rechecks the stderr limit, cancellation and the deadline at least
                // every 20 ms, even when the worker is silent.
                item = frames.poll(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                kill();
                throw new WorkerFailure(WorkerFailure.Kind.CANCELLED, "interrupted");
            }
            if (item instanceof byte[] frame) {
                JsonNode response;
                try {
                    response = JSON.readTree(frame);
                } catch (IOException e) {
                    kill();
                    throw new WorkerFailure(WorkerFailure.Kind.PROTOCOL,
                        "worker sent malformed JSON");
                }
                // A missing id reads as -1 and never matches, because ids start at 1.
                if (response.path("id").asLong(-1) != id) {
                    kill();
                    throw new WorkerFailure(WorkerFailure.Kind.PROTOCOL,
                        "worker answered an unknown request id");
                }
                JsonNode error = response.get("error");
                if (error != null) {
                    int code = error.path("code").asInt();
                    String text = error.path("message").asText("");
                    // Only EXTENSION_FAILED leaves the worker running for the next call. Any other error
                    // code kills it; the worker had started, so it is a protocol failure.
                    if (code == WorkerMain.EXTENSION_FAILED) {
                        // A reported failure: report it, keep the process.
                        throw new WorkerFailure(WorkerFailure.Kind.FAILED, text);
                    }
                    kill();
                    throw new WorkerFailure(WorkerFailure.Kind.PROTOCOL, text);
                }
                // A missing result yields a missing node, not null.
                return response.path("result");
            }
            if (item == EOF) {
                throw lost("worker ended");
            }
            if (item instanceof IOException e) {
                // The reader already fell out: decide what actually happened instead of
                // calling everything a protocol break.
                if (e instanceof MessageFraming.ProtocolException
                        && String.valueOf(e.getMessage()).contains("exceeds limit")) {
                    kill();
                    throw new WorkerFailure(WorkerFailure.Kind.OUTPUT_LIMIT,
                        "worker output exceeded the limit: " + e.getMessage());
                }
                throw lost("worker broke the protocol: " + e.getMessage());
            }
            // These checks run only when no frame arrived, in this order: stderr limit,
            // cancellation, deadline.
            if (stderrExceeded) {
                kill();
                throw new WorkerFailure(WorkerFailure.Kind.OUTPUT_LIMIT,
                    "worker wrote more than " + stderrLimit + " bytes of diagnostics");
            }
            if (cancel.isCancelled()) {
                kill();
                throw new WorkerFailure(WorkerFailure.Kind.CANCELLED,
                    "review cancelled; worker terminated");
            }
            // With honorBudget false, as in close(), only the timeout ends the wait.
            if (System.nanoTime() > deadline || (honorBudget && cancel.isExpired())) {
                kill();
                throw new WorkerFailure(WorkerFailure.Kind.TIMEOUT,
                    "no answer within " + timeoutMs + " ms; worker terminated");
            }
        }
    }

    /** The conversation broke (stdout closed or unreadable) — let the process finish dying first. */
    private WorkerFailure lost(String what) {
        boolean exited;
        try {
            // Waiting lets a dying worker finish, so its exit code and final stderr can be read.
            exited = process.waitFor(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exited = false;
        }
        if (!exited) {
            kill();
            return new WorkerFailure(WorkerFailure.Kind.PROTOCOL, what + "; worker terminated");
        }
        int code = process.exitValue();
        String tail = stderrTail();
        cleanup();
        // Exit code 3 together with the JVM's message means -XX:+ExitOnOutOfMemoryError fired.
        if (code == OOM_EXIT_CODE
                && tail.contains("OutOfMemoryError")) {
            return new WorkerFailure(WorkerFailure.Kind.OUT_OF_MEMORY,
                "worker ran out of memory and was terminated");
        }
        return new WorkerFailure(WorkerFailure.Kind.CRASHED,
            what + " with exit code " + code + diagnostic(tail));
    }

    /**
     * The last non-empty stderr line that is not a stack frame ("at ...", "..."),
     * cut to 200 characters and wrapped in parentheses; empty if there is none.
     */
    private static String diagnostic(String tail) {
        // \R splits on any line break, so CRLF output is handled too.
        String[] lines = tail.strip().split("\\R");
        String pick = null;
        for (String l : lines) {
            String t = l.strip();
            if (!t.isEmpty() && !t.startsWith("at ") && !t.startsWith("...")) pick = t;
        }
        if (pick == null) return "";
        // For example, a 250-character line keeps its first 200 characters plus an ellipsis.
        return " (" + (pick.length() > 200 ? pick.substring(0, 200) + "\u2026" : pick) + ")";
    }

    private void drainStderr() {
        byte[] buf = new byte[4096];
        try (InputStream in = process.getErrorStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (stderrTail) {
                    for (int i = 0; i < n; i++) {
                        // Ring buffer: after 10,000 bytes the write position is 10000 % 8192 =
                        // 1808, and the oldest 1,808 bytes have been overwritten.
                        stderrTail[stderrPos] = buf[i];
                        stderrPos = (stderrPos + 1) % STDERR_TAIL_BYTES;
                    }
                    stderrTotal += n;
                }
                // Only this thread writes stderrTotal. The volatile flag is set once and is read
                // by call().
                if (stderrTotal > stderrLimit && !stderrExceeded) {
                    stderrExceeded = true;
                }
            }
        } catch (IOException ignored) {
            // the process pipe closed
        }
    }

    /** The most recent diagnostics of the worker, at most {@value #STDERR_TAIL_BYTES} bytes. */
    String stderrTail() {
        synchronized (stderrTail) {
            int len = (int) Math.min(stderrTotal, STDERR_TAIL_BYTES);
            byte[] out = new byte[len];
            // The start is the oldest byte kept. With 10,000 bytes written, len = 8192 and start =
            // 1808. With 100 bytes, start = 0.
            int start = (stderrPos - len + STDERR_TAIL_BYTES) % STDERR_TAIL_BYTES;
            for (int i = 0; i < len; i++) out[i] = stderrTail[(start + i) % STDERR_TAIL_BYTES];
            // A cut at the start can split a UTF-8 character, which then decodes as a replacement
            // character.
            return new String(out, StandardCharsets.UTF_8);
        }
    }

    /** Terminates the process and its whole process tree, then removes its temp directory. */
    void kill() {
        // Descendants are collected while the worker still lives. Once it exits, its children are
        // no longer listed as its descendants.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            // The wait gives the process time to exit before its temp directory is deleted.
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cleanup();
    }

    private void cleanup() {
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
        }
        ExtensionStore.deleteTree(tempDir);
    }

    @Override
    public void close() {
        if (process.isAlive()) {
            try {
                // A polite shutdown gets one second, with no cancel token and no budget. kill()
                // below still runs on every path and removes the temp directory.
                call("shutdown", JSON.createObjectNode(), 1000, CancelToken.none(), false);
                process.waitFor(1, TimeUnit.SECONDS);
            } catch (WorkerFailure ignored) {
                // dying anyway; kill below
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        kill();
    }
}
