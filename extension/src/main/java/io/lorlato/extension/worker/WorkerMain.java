/*
 * Runs the detectors of one extension JAR in this process and answers framed JSON requests from
 * the launching side, or, with --probe, reports which file, network and process operations this
 * JVM may perform. In serve mode, serve reads one frame at a time and dispatches on its method.
 * initialize builds the extension class loader and fills the detector map, so it must precede
 * analyze. analyze passes a detector the decoded facts and a Collector, then turns what the
 * Collector gathered into the response. Errors meant for the peer travel as ExtensionFailure,
 * which serve turns into a JSON-RPC error object; other exceptions leave serve and end the
 * process.
 */
package io.lorlato.extension.worker;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.protocol.MessageFraming;
import io.lorlato.extension.api.ExtensionDetector;
import io.lorlato.extension.api.ExtensionFinding;
import io.lorlato.extension.api.FactsApi;
import io.lorlato.extension.api.FileFacts;
import io.lorlato.extension.api.Range;
import io.lorlato.extension.api.Results;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extension runner: one launched JVM executes any number of extension detectors of exactly
 * one extension JAR, behind a persistent stdio JSON-RPC session with {@code initialize},
 * {@code analyze} and {@code shutdown} requests and responses.
 *
 * <p>Input discipline: the request frame is bounded. The {@code --probe} mode drives the read,
 * loopback network, write and process-execution operations inside this process and reports
 * whether each was allowed or blocked.
 */
public final class WorkerMain {

    /**
     * EXTENSION_FAILED marks a detector that threw during analyze. EXTENSION_LOAD_FAILED covers a
     * version mismatch, an unopenable JAR, an unloadable entry class and an analyze call naming an
     * unloaded detector.
     */
    public static final int EXTENSION_FAILED = -32001;
    public static final int EXTENSION_LOAD_FAILED = -32002;

    /** The request frame bound: generous for real facts, holds this side of memory. */
    private static final int MAX_REQUEST_BYTES = 64 * 1024 * 1024;

    /**
     * Ignoring unknown properties lets facts carry fields that FileFacts does not declare without
     * failing treeToValue.
     */
    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Path jar;
    /**
     * Keyed by the ids sent in initialize; a repeated id replaces the earlier instance in the map.
     */
    private final Map<String, ExtensionDetector> detectors = new LinkedHashMap<>();
    /**
     * Stays null until initialize succeeds in creating it; analyze installs it as the context
     * class loader.
     */
    private URLClassLoader loader;

    private WorkerMain(Path jar) {
        this.jar = jar;
    }

    public static void main(String[] args) throws IOException {
        // Probe mode needs exactly four arguments; a non-numeric port throws NumberFormatException
        // out of main.
        if (args.length == 4 && args[0].equals("--probe")) {
            probe(Path.of(args[1]), Integer.parseInt(args[2]), Path.of(args[3]));
            return;
        }
        // Exit status 64 signals a bad command line.
        if (args.length != 1) {
            System.err.println("usage: WorkerMain <extension.jar> | --probe <readTarget> <port> <writeTarget>");
            System.exit(64);
        }
        // The protocol channel stays off the standard streams: the real pipes become clean
        // byte streams (binary frames must never pass through a console encoder) and
        // System.out/System.in are redirected so stray prints cannot touch them.
        OutputStream protocolOut = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 1 << 16);
        InputStream protocolIn = new BufferedInputStream(new FileInputStream(FileDescriptor.in), 1 << 16);
        // Anything an extension prints goes to stderr instead of the protocol pipe.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        // Extension reads of System.in see end of stream at once, leaving the real stdin to the
        // framing reader.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        new WorkerMain(Path.of(args[0])).serve(protocolIn, protocolOut);
        // Reached only when serve returns normally, after end of input or a shutdown request; an
        // IOException leaves main instead.
        System.exit(0);   // leftover extension threads must not keep the process alive
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        MessageFraming.Reader reader = new MessageFraming.Reader(in, MAX_REQUEST_BYTES);
        MessageFraming.Writer writer = new MessageFraming.Writer(out);
        while (true) {
            byte[] frame = reader.read();
            // End of input ends the session without a response.
            if (frame == null) return;
            // A frame Jackson cannot parse throws an IOException out of serve.
            JsonNode msg = json.readTree(frame);
            JsonNode id = msg.get("id");
            // A missing method reads as an empty string and falls to the default branch, answering
            // -32601.
            String method = msg.path("method").asText();
            ObjectNode response = json.createObjectNode().put("jsonrpc", "2.0");
            response.set("id", id);
            try {
                switch (method) {
                    case "initialize" -> response.set("result", initialize(msg.path("params")));
                    case "analyze" -> response.set("result", analyze(msg.path("params")));
                    // Shutdown writes its own response before returning, because the write at the
                    // bottom of the loop is never reached on this path.
                    case "shutdown" -> {
                        response.set("result", json.createObjectNode());
                        writer.write(json.writeValueAsBytes(response));
                        return;
                    }
                    default -> response.set("error", error(-32601, "unknown method " + method));
                }
            } catch (ExtensionFailure e) {
                response.set("error", error(e.code, e.getMessage()));
            }
            writer.write(json.writeValueAsBytes(response));
        }
    }

    private ObjectNode error(int code, String message) {
        return json.createObjectNode().put("code", code).put("message", message);
    }

    // -- initialize: check the API version, load the extension ----------------------------------

    private JsonNode initialize(JsonNode params) throws ExtensionFailure {
        String api = params.path("factsApiVersion").asText();
        // Only the text before the first dot is compared, so "2.7" passes against "2.0" while
        // "3.0" fails.
        if (!major(api).equals(major(FactsApi.VERSION))) {
            throw new ExtensionFailure(EXTENSION_LOAD_FAILED,
                    "extension needs facts API " + api + ", worker provides " + FactsApi.VERSION);
        }
        // Extension classes see only the API package and the platform classes.
        try {
            // The parent delegates API classes to the worker's own loader, so ExtensionDetector
            // seen by the extension is the same Class object used here; otherwise isAssignableFrom
            // and the cast below would fail.
            loader = new URLClassLoader("extension",
                    new URL[]{jar.toUri().toURL()},
                    new ApiOnlyClassLoader(WorkerMain.class.getClassLoader()));
        } catch (IOException e) {
            throw new ExtensionFailure(EXTENSION_LOAD_FAILED, "cannot open extension JAR: " + e.getMessage());
        }
        ArrayNode loaded = json.createArrayNode();
        // The first detector that fails aborts initialize with an error, while detectors loaded
        // before it stay in the map.
        for (JsonNode d : params.path("detectors")) {
            String id = d.path("id").asText();
            String entry = d.path("entryClass").asText();
            try {
                // Initializing the class here runs its static initializers now, so their failures
                // surface as load errors; ExceptionInInitializerError is a LinkageError.
                Class<?> c = Class.forName(entry, true, loader);
                if (!ExtensionDetector.class.isAssignableFrom(c)) {
                    throw new ExtensionFailure(EXTENSION_LOAD_FAILED,
                            entry + " does not implement " + ExtensionDetector.class.getName());
                }
                // A public no-argument constructor is required; without one, NoSuchMethodException
                // is reported as a load failure.
                Constructor<?> ctor = c.getConstructor();
                detectors.put(id, (ExtensionDetector) ctor.newInstance());
                loaded.add(id);
            } catch (ExtensionFailure e) {
                throw e;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                throw new ExtensionFailure(EXTENSION_LOAD_FAILED, "cannot load " + entry + ": " + e);
            }
        }
        ObjectNode result = json.createObjectNode();
        result.set("detectors", loaded);
        result.put("factsApiVersion", FactsApi.VERSION);
        // The response reports the loaded ids, the worker's facts API version and the running
        // JVM's version.
        result.put("javaVersion", Runtime.version().toString());
        return result;
    }

    // -- analyze: run one detector against one file's facts ------------------------------------

    private JsonNode analyze(JsonNode params) throws IOException, ExtensionFailure {
        String id = params.path("detectorId").asText();
        ExtensionDetector detector = detectors.get(id);
        if (detector == null) {
            throw new ExtensionFailure(EXTENSION_LOAD_FAILED, "detector " + id + " is not loaded");
        }
        FileFacts facts = json.treeToValue(params.path("facts"), FileFacts.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = json.convertValue(params.path("parameters"), LinkedHashMap.class);
        // Absent fields default to a 5000 ms budget and 500 findings.
        long budgetMs = params.path("budgetMs").asLong(5000L);
        int maxFindings = params.path("maxFindings").asInt(500);
        // The deadline is absolute: with budgetMs 5000 it is now plus 5_000_000_000 ns. Nothing
        // here interrupts an overrunning detector; the budget reaches it only through shouldStop.
        Collector results = new Collector(maxFindings, System.nanoTime() + budgetMs * 1_000_000L);

        // Extension code that looks things up through the context loader then finds its own JAR;
        // the finally block restores the worker's loader.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            detector.analyze(facts, Collections.unmodifiableMap(parameters == null
                    ? new LinkedHashMap<>() : parameters), results);
        } catch (StackOverflowError e) {
            throw new ExtensionFailure(EXTENSION_FAILED, "extension threw StackOverflowError");
        } catch (VirtualMachineError e) {
            throw e;   // the runner itself cannot continue
        } catch (Throwable e) {
            // Any findings collected before the throw are discarded; only the error response is
            // sent.
            throw new ExtensionFailure(EXTENSION_FAILED,
                    "extension threw " + e.getClass().getName() + ": " + e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(WorkerMain.class.getClassLoader());
        }

        ObjectNode result = json.createObjectNode();
        ArrayNode findings = result.putArray("findings");
        // Each finding is serialized separately, so a bad one is dropped alone.
        for (ExtensionFinding f : results.findings) {
            try {
                findings.add(json.valueToTree(f));
            } catch (IllegalArgumentException e) {
                // A finding that cannot be serialized is dropped and reported as a limitation,
                // so the rest of the result still arrives.
                results.limitation("EXTENSION_FINDING_INVALID",
                        "finding could not be serialized: " + e.getMessage(), f.primaryRange);
            }
        }
        result.set("limitations", json.valueToTree(results.limitations));
        result.set("notes", json.valueToTree(results.notes));
        // True when the detector offered more findings than maxFindings allowed.
        result.put("findingsTruncated", results.truncated);
        return result;
    }

    private static String major(String version) {
        int dot = version.indexOf('.');
        // "12.4.1" yields "12"; a string without a dot is returned whole.
        return dot < 0 ? version : version.substring(0, dot);
    }

    // -- the capability probe ------------------------------------------------------------------

    /**
     * Drives the boundary: read an existing file, reach a loopback listener, write the given
     * path, execute a process — inside this process. Prints one JSON line with the outcomes.
     */
    private static void probe(Path readTarget, int port, Path writeTarget) {
        String read;
        // Each operation is tried independently, so one blocked step does not stop the others.
        try {
            Files.readAllBytes(readTarget);
            read = "allowed";
        } catch (IOException | SecurityException e) {
            read = "blocked";
        }
        String network;
        try (var socket = new Socket()) {
            // A refused connection or a 2000 ms timeout both count as blocked.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            network = "allowed";
        } catch (IOException | SecurityException e) {
            network = "blocked";
        }
        String write;
        try {
            // Creates the target or overwrites its contents.
            Files.writeString(writeTarget, "probe");
            write = "allowed";
        } catch (IOException | SecurityException e) {
            write = "blocked";
        }
        String exec;
        try {
            Process p = new ProcessBuilder(Path.of("/bin/echo").toFile().exists() ? "/bin/echo" : "cmd", "probe").start();
            // Closed input ends the cmd fallback, which would otherwise wait for commands.
            p.getOutputStream().close();
            // The exit code is not checked; starting the process is what counts as allowed.
            p.waitFor();
            exec = "allowed";
        } catch (IOException | SecurityException e) {
            exec = "blocked";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exec = "unknown";
        }
        // The JSON is assembled by hand; the values are fixed words that need no escaping.
        // System.out is still the real stdout here, because the redirect in main happens after the
        // probe branch.
        System.out.println("{\"read\":\"" + read + "\",\"network\":\"" + network
                + "\",\"write\":\"" + write + "\",\"exec\":\"" + exec + "\"}");
    }

    /** The {@link Results} the host hands the guest: bounded, deadline-aware, quiet about overflow. */
    private static final class Collector implements Results {
        /**
         * The detector fills these lists during analyze, which reads them after the detector
         * returns.
         */
        final List<ExtensionFinding> findings = new ArrayList<>();
        final List<Map<String, Object>> limitations = new ArrayList<>();
        final List<Map<String, Object>> notes = new ArrayList<>();
        final int maxFindings;
        final long deadlineNanos;
        boolean truncated;

        Collector(int maxFindings, long deadlineNanos) {
            this.maxFindings = maxFindings;
            this.deadlineNanos = deadlineNanos;
        }

        @Override
        public void finding(ExtensionFinding finding) {
            if (finding == null) {
                return;
            }
            if (findings.size() >= maxFindings) {
                truncated = true;
                return;
            }
            findings.add(finding);
        }

        @Override
        public void limitation(String code, String detail, Range where) {
            // Limitations beyond 1000 are dropped without any flag, unlike findings.
            if (limitations.size() < 1000) {
                limitations.add(entry(code, detail, where));
            }
        }

        @Override
        public void note(String code, String detail, Range where) {
            if (notes.size() < 1000) {
                notes.add(entry(code, detail, where));
            }
        }

        @Override
        public boolean shouldStop() {
            // Stays false until the deadline has passed.
            return System.nanoTime() > deadlineNanos;
        }

        /**
         * The key order is code, detail, where; where may be null.
         */
        private static Map<String, Object> entry(String code, String detail, Range where) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("detail", detail);
            m.put("where", where);
            return m;
        }
    }

    /**
     * Carries the JSON-RPC error code that serve copies into the error object.
     */
    private static final class ExtensionFailure extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;

        ExtensionFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
