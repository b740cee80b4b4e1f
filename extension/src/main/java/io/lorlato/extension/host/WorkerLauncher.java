package io.lorlato.extension.host;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.protocol.MessageFraming;
import io.lorlato.extension.api.ExtensionDetector;
import io.lorlato.extension.worker.WorkerMain;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the command that starts the JVM extension worker: locate and hand over
 * exactly the java / classpath it needs, wrap that command in the OS sandbox
 * ({@link SandboxProfile}), and strip the environment so secrets never reach the
 * worker.
 */
public final class WorkerLauncher {

    static final String SANDBOX_EXEC = "/usr/bin/sandbox-exec";

    private final Path javaHome;
    private final List<Path> classpath;

    /**
     * The launcher's own java home and classpath, given explicitly.
     */
    public WorkerLauncher(Path javaHome, List<Path> classpath) {
        this.javaHome = javaHome;
        // The copy cannot change when the caller later edits its list.
        this.classpath = List.copyOf(classpath);
    }

    /** Reuses this application's own java home and the jars that loaded it. */
    public static WorkerLauncher defaults() {
        // Anchors loaded from the same jar or directory add it only once, and the first-seen order
        // is kept on the command line.
        Set<Path> cp = new LinkedHashSet<>();
        // Resolve each jar from a class that lives in it, so none of the jars the
        // worker needs can be silently missing from its classpath.
        for (Class<?> anchor : List.of(WorkerMain.class, ExtensionDetector.class,
                MessageFraming.class, ObjectMapper.class, JsonFactory.class, JsonProperty.class)) {
            cp.add(location(anchor));
        }
        return new WorkerLauncher(real(Path.of(System.getProperty("java.home"))), new ArrayList<>(cp));
    }

    /** The filesystem jar or directory one class was loaded from. */
    private static Path location(Class<?> c) {
        try {
            // A class with no code source, as from the boot loader, throws NullPointerException
            // here and is reported as IllegalStateException.
            return real(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalStateException("cannot locate the class path entry of " + c.getName(), e);
        }
    }

    /** {@link Path#toRealPath()} where the entry exists, otherwise just absolute+normal. */
    static Path real(Path p) {
        try {
            // This resolves symlinks. A path that does not exist yet falls back to its absolute,
            // normalized form, with symlinks unresolved.
            return p.toRealPath();
        } catch (IOException e) {
            return p.toAbsolutePath().normalize();
        }
    }

    /** Worker's own java launcher, resolved from the worker's java home. */
    public Path javaExecutable() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
            .startsWith("windows");
        return javaHome.resolve("bin").resolve(windows ? "java.exe" : "java");
    }

    /** macOS with a working sandbox-exec. */
    public static boolean sandboxAvailable() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
            && Files.isExecutable(Path.of(SANDBOX_EXEC));
    }

    /**
     * A ready-to-start command for the worker, plus a clean environment pinned to
     * {@code tempDir}.
     *
     * @param readable the directories the worker may read; ignored when
     *     {@code sandbox} is off
     * @param sandbox whether to wrap the worker in {@code sandbox-exec}
     */
    public ProcessBuilder command(Path tempDir, List<Path> readable, List<String> mainArgs,
            int heapMb, boolean sandbox) {
        Path tmp = real(tempDir);
        List<String> cmd = new ArrayList<>();
        if (sandbox) {
            List<Path> allowed = new ArrayList<>(classpath);
            // The sandbox may read the classpath entries plus the caller's directories, each
            // resolved the same way as the temp directory.
            readable.forEach(p -> allowed.add(real(p)));
            cmd.add(SANDBOX_EXEC);
            cmd.add("-p");
            cmd.add(SandboxProfile.macOs(javaHome, allowed, tmp, javaExecutable()));
        }
        cmd.add(javaExecutable().toString());
        cmd.add("-Xmx" + heapMb + "m");
        cmd.add("-Xms16m");         // don't commit the whole heap up front
        cmd.add("-Xss1m");
        cmd.add("-XX:MaxMetaspaceSize=96m");
        // A worker that runs out of memory exits at once. WorkerProcess reads its exit code and
        // stderr to report OUT_OF_MEMORY.
        cmd.add("-XX:+ExitOnOutOfMemoryError");
        cmd.add("-XX:+DisplayVMOutputToStderr"); // VM output goes to stderr, where the host keeps its tail
        cmd.add("-XX:-UsePerfData");    // no shared perfdata file
        cmd.add("-XX:+UseSerialGC");
        cmd.add("-XX:ActiveProcessorCount=1");
        cmd.add("-XX:TieredStopAtLevel=1"); // C1 only
        cmd.add("-Xshare:auto");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dfile.encoding=UTF-8");
        // Java's temp files and home both point into the per-worker temp directory, matching the
        // environment set below.
        cmd.add("-Djava.io.tmpdir=" + tmp);
        cmd.add("-Duser.home=" + tmp);
        cmd.add("-cp");
        // Entries are joined with the platform separator, ':' or ';', in the order the launcher
        // holds them.
        cmd.add(String.join(File.pathSeparator, classpath.stream().map(Path::toString).toList()));
        cmd.add(WorkerMain.class.getName());
        cmd.addAll(mainArgs);

        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.toFile());
        Map<String, String> env = pb.environment();
        Map<String, String> keep = new HashMap<>();
        // Windows programs look up their system directories through these variables. They are the
        // only inherited variables that survive.
        for (String name : List.of("SystemRoot", "SYSTEMROOT", "windir", "WINDIR")) {
            String v = env.get(name);
            if (v != null) keep.put(name, v);
        }
        env.clear();
        env.putAll(keep);
        // All four common temp and home variables point to the same directory, whichever one a
        // tool reads.
        for (String var : List.of("TMPDIR", "TMP", "TEMP", "HOME")) env.put(var, tmp.toString());
        return pb;
    }

    List<Path> classpath() {
        return classpath;
    }
}
