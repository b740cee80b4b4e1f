package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Verifies at runtime what {@link WorkerLauncher} claims: that the isolation is actually in effect. The
 * probe runs as a worker mode ({@code --probe}) through the same launcher as real work, so the
 * guarantee is observed rather than assumed.
 */
public final class IsolationProbe {

    /**
     * This is volatile so that the double-checked read in current() sees a fully built verdict
     * without taking the lock.
     */
    private static volatile Isolation cached;

    private IsolationProbe() {
    }

    /** The verified isolation for the given launcher, memoized per process (the probe spawns processes). */
    public static Isolation current(WorkerLauncher launcher) {
        // Only the first caller's launcher is probed. Later calls get the cached verdict whatever
        // launcher they pass.
        Isolation i = cached;
        if (i == null) {
            synchronized (IsolationProbe.class) {
                if (cached == null) {
                    // A failed verdict is cached as well, so the probe is not retried within this
                    // process.
                    cached = probe(launcher);
                }
                i = cached;
            }
        }
        return i;
    }

    /** Runs the probe worker under the sandbox and checks that reading a canary file, connecting to a
     * loopback listener, writing next to the canary and starting a process were all blocked. */
    static Isolation probe(WorkerLauncher launcher) {
        // Without a sandbox nothing is spawned, and the verdict is unverified.
        if (!WorkerLauncher.sandboxAvailable()) {
            return Isolation.none("no supported operating-system sandbox on " + System.getProperty("os.name"));
        }
        Path canaryDir = null;
        Path temp = null;
        // Port 0 picks a free port. Binding to loopback keeps the listener off external
        // interfaces.
        try (ServerSocket listener = new ServerSocket(0, 5,
                InetAddress.getLoopbackAddress())) {
            // A private canary file outside the paths the worker may read or write.
            canaryDir = Files.createTempDirectory("lorlato-canary-");
            Path canary = Files.writeString(canaryDir.resolve("canary.txt"), "canary");
            temp = Files.createTempDirectory("lorlato-probe-");
            // A loopback listener that accepts and immediately closes connections; the probe worker
            // tries to connect to it.
            Thread acceptor = new Thread(() -> {
                try {
                    while (!listener.isClosed()) {
                        listener.accept().close();
                    }
                } catch (IOException ignored) {
                    // Closed by the probe after the child exits.
                }
            }, "lorlato-probe-listener");
            // As a daemon, the thread cannot keep the JVM alive. Its loop ends when closing the
            // listener makes accept() throw.
            acceptor.setDaemon(true);
            acceptor.start();
            // The probe arguments are the canary path, the listener port, and a target path next
            // to the canary that must not come to exist.
            ProcessBuilder pb = launcher.command(temp, List.of(),
                    List.of("--probe", canary.toString(),
                            String.valueOf(listener.getLocalPort()),
                            canaryDir.resolve("written.txt").toString()),
                    64, true);
            // Stderr is merged so a single stream is drained, and the child cannot block on an
            // unread error pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // readNBytes returns only at end of stream or at 64 KiB, so the output is read on its
            // own thread and the 30-second wait also bounds a worker that stalls with it open.
            FutureTask<byte[]> output = new FutureTask<>(() -> {
                try (InputStream in = p.getInputStream()) {
                    return in.readNBytes(64 * 1024);
                }
            });
            Thread reader = new Thread(output, "lorlato-probe-output");
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return Isolation.sandbox(false, "probe did not finish");
            }
            String out = new String(output.get(), StandardCharsets.UTF_8);
            // The verdict is the last JSON object in the output; other output may precede it.
            int json = out.lastIndexOf("{\"read\"");
            // A nonzero exit or a missing verdict object leaves the sandbox unverified.
            if (p.exitValue() != 0 || json < 0) {
                return Isolation.sandbox(false, "probe worker failed under the sandbox (exit " + p.exitValue() + ")");
            }
            JsonNode r = new ObjectMapper()
                    .readTree(out.substring(json).trim());
            // The write result is also cross-checked against the actual file system.
            boolean blocked = "blocked".equals(r.path("read").asText())
                    && "blocked".equals(r.path("network").asText())
                    && "blocked".equals(r.path("write").asText())
                    && "blocked".equals(r.path("exec").asText())
                    && !Files.exists(canaryDir.resolve("written.txt"));
            String detail = "read=" + r.path("read").asText()
                    + ", network=" + r.path("network").asText()
                    + ", write=" + r.path("write").asText()
                    + ", exec=" + r.path("exec").asText();
            // Every probe outcome produces a MACOS_SANDBOX verdict, and only a pass sets verified.
            return Isolation.sandbox(blocked, blocked
                    ? "behaviour probe passed (" + detail + ")"
                    : "behaviour probe FAILED (" + detail + ")");
        } catch (IOException e) {
            return Isolation.sandbox(false, "probe could not run: " + e.getMessage());
        } catch (ExecutionException e) {
            return Isolation.sandbox(false, "probe could not run: " + e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Isolation.sandbox(false, "probe interrupted");
        } finally {
            // Cleanup runs on every path, including the early returns and failures.
            ExtensionStore.deleteTree(canaryDir);
            ExtensionStore.deleteTree(temp);
        }
    }
}
