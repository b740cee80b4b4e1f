/*
 * Takes one extension through ExtensionStore import, reimport, activation, upgrade and
 * deactivation. Importing alone activates nothing. An installed version's content cannot change.
 * Only an installed version can be activated. Older installed versions stay in installed() after a
 * newer one becomes active.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.extension.testext.ProbeDetector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtensionStoreTest {

    @TempDir
    Path tmp;

    @Test
    void importIsImmutableAndActivationIsExplicit() throws Exception {
        Fixture fx = new Fixture(tmp);
        ExtensionStore store = fx.store;
        Path v1 = fx.pack(tmp.resolve("v1"));
        store.importExtension(v1, fx.trustStore());
        assertEquals(List.of(), store.active());
        // Identical content again is a no-op; other content under the same version is refused.
        assertTrue(store.importExtension(v1, fx.trustStore()).ok());
        // Same id and version 1.0.0, but a different description means different content, so the
        // import must fail.
        ObjectNode other = Fixture.descriptor("acme.sql", ProbeDetector.class).put("description", "other");
        Path changed = fx.pack(tmp.resolve("changed"), other, ProbeDetector.class);
        String m = assertThrows(ExtensionException.class,
                () -> store.importExtension(changed, fx.trustStore())).getMessage();
        assertTrue(m.contains("already installed with different content"), m);

        // Version 2.0.0 is not installed yet, so activating it throws.
        assertThrows(ExtensionException.class, () -> store.activate("acme.sql", "2.0.0", fx.trustStore()));
        store.activate("acme.sql", "1.0.0", fx.trustStore());
        // put changes the same tree, so v2 keeps the changed description and now carries version
        // 2.0.0.
        Path v2 = fx.pack(tmp.resolve("v2"), other.put("version", "2.0.0"), ProbeDetector.class);
        store.importExtension(v2, fx.trustStore());
        store.activate("acme.sql", "2.0.0", fx.trustStore());
        // 2.0.0 replaces 1.0.0 as the only active entry, while installed() still lists both
        // version directories.
        assertEquals(List.of("acme.sql@2.0.0"), store.active().stream().map(ExtensionStore.ActiveEntry::key).toList());
        assertEquals(List.of(store.dir("acme.sql", "1.0.0"), store.dir("acme.sql", "2.0.0")), store.installed());

        // deactivate reports whether an active entry was removed: true the first time, false once
        // nothing is left.
        assertTrue(store.deactivate("acme.sql"));
        assertFalse(store.deactivate("acme.sql"));
        assertEquals(List.of(), store.active());
    }
}
