/*
 * Starts a real worker process through WorkerLauncher and drives it from outside. One test
 * exchanges framed JSON-RPC messages over the process's stdin and stdout: initialize, analyze, an
 * unknown method, a detector that links against worker libraries, and shutdown. The other test
 * runs the worker in probe mode and reads the one-line report of what it was allowed to do.
 * Requests are sent one at a time, and each reply is read before the next request, so replies pair
 * with requests by order.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.protocol.MessageFraming;
import io.lorlato.extension.testext.LinkingDetector;
import io.lorlato.extension.testext.ProbeDetector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerMainTest {

        @TempDir
    Path tmp;

    /**
     * Builds a JSON-RPC 2.0 request from the id, the method and the params turned into a tree, and
     * writes it as one frame. It then blocks until the next frame arrives and parses it as the
     * reply.
     */
    private static JsonNode call(MessageFraming.Writer w, MessageFraming.Reader r, int id, String method,
            Object params) throws Exception {
        w.write(Fixture.JSON.writeValueAsBytes(Fixture.JSON.createObjectNode().put("jsonrpc", "2.0").put("id", id)
                .put("method", method).set("params", Fixture.JSON.valueToTree(params))));
        return Fixture.JSON.readTree(r.read());
    }

    /**
     * Builds initialize params that declare a single detector "d" backed by the given entry class.
     */
    private static Object init(Class<?> entry) {
        return Map.of("factsApiVersion", "1.0",
                "detectors", List.of(Map.of("id", "d", "entryClass", entry.getName())));
    }

    @Test
    void servesFramedJsonRpcOverStdio() throws Exception {
        // The jar holds both test detectors, and the entryClass sent in initialize picks which one
        // runs.
        Path jar = Fixture.jar(tmp.resolve("ext.jar"), ProbeDetector.class, LinkingDetector.class);
        Process p = WorkerLauncher.defaults().command(tmp, List.of(), List.of(jar.toString()), 64, false).start();
        var w = new MessageFraming.Writer(p.getOutputStream());
        var r = new MessageFraming.Reader(p.getInputStream(), 1 << 20);
        assertEquals("[\"d\"]", call(w, r, 1, "initialize", init(ProbeDetector.class)).at("/result/detectors").toString());
        // With an empty facts object and no mode option, ProbeDetector goes straight to its final
        // note, "0 statements".
        JsonNode notes = call(w, r, 2, "analyze", Map.of("detectorId", "d", "facts", Map.of())).at("/result/notes");
        assertEquals("0 statements", notes.get(0).get("detail").asText());
        // -32601 is the JSON-RPC "method not found" code, because the worker does not serve
        // status.
        assertEquals(-32601, call(w, r, 3, "status", Map.of()).at("/error/code").asInt());
        // Extension classes see the facts API and the JDK, not the worker's own libraries.
        String error = call(w, r, 4, "initialize", init(LinkingDetector.class)).at("/error/message").asText();
        // The linkage failure comes back as an error reply rather than a crash, and the shutdown
        // that follows shows the worker is still serving.
        assertTrue(error.contains("NoClassDefFoundError: com/fasterxml/jackson/databind/ObjectMapper"), error);
        // Shutdown answers with an empty result object, after which the process must exit with
        // status 0.
        assertEquals("{}", call(w, r, 5, "shutdown", Map.of()).get("result").toString());
        assertEquals(0, p.waitFor());
    }

    @Test
    void probeReportsWhatThisProcessMayDo() throws Exception {
        Path canary = Files.writeString(tmp.resolve("canary.txt"), "canary");
        // The listener's backlog lets the probe's connection complete even though accept is never
        // called.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The probe arguments are a file to read, a loopback port to connect to, and a file to
            // create.
            Process p = WorkerLauncher.defaults().command(tmp, List.of(), List.of("--probe", canary.toString(),
                    String.valueOf(listener.getLocalPort()), tmp.resolve("w.txt").toString()), 64, false).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Every action is expected to be allowed under these launcher settings, and the
            // written file must exist afterwards.
            assertEquals("{\"read\":\"allowed\",\"network\":\"allowed\",\"write\":\"allowed\",\"exec\":\"allowed\"}", out);
            assertTrue(Files.exists(tmp.resolve("w.txt")));
        }
    }
}
