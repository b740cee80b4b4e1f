/*
 * Loads ExtensionPolicy first with no config file, giving extensions enabled and no sandbox
 * required, then with an extensions block that flips both switches.
 */
package io.lorlato.extension.host;

import io.lorlato.repository.UserHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExtensionPolicyTest {

    @TempDir
    Path tmp;

    @Test
    void defaultsWithoutConfigAndBothSwitchesFromIt() throws Exception {
        UserHome home = new UserHome(tmp);
        assertEquals(new ExtensionPolicy(true, false), ExtensionPolicy.load(home));
        Files.writeString(home.config(), "{\"extensions\":{\"enabled\":false,\"requireOsSandbox\":true}}");
        assertEquals(new ExtensionPolicy(false, true), ExtensionPolicy.load(home));
    }
}
