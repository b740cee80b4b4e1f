/*
 * Loads the detectors that activated extensions contribute, keeping a readable issue for
 * everything it declines to load. It checks conditions in a fixed order: the active list, the
 * policy switch, the trust store and the sandbox probe. Any failure among these returns a catalog
 * with no runtimes or detectors. Each active entry then passes signature verification and an
 * activation-digest comparison before it gets a runtime, and detector keys are deduplicated across
 * all entries. The catalog owns the runtimes it built, and close shuts them down.
 */
package io.lorlato.extension.host;

import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.spi.Detector;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions contributed to plugin runs by the active set.
 * Loading tolerates a bad extension: one whose signature, activation
 * digest or package no longer verifies is skipped with an explicit issue instead of
 * breaking the run.
 *
 * <p>When the sandbox policy requires it and the platform provides no OS-level
 * sandbox, nothing is loaded at all (fail closed); the reason is recorded together
 * with the probe evidence.
 */
public final class ExtensionCatalog implements AutoCloseable {

    private final List<ExtensionRuntime> runtimes;
    private final List<Detector> detectors;
    private final List<String> issues;
    /**
     * Null unless the isolation probe actually ran, which happens only after the policy and trust
     * store checks have passed.
     */
    private final Isolation isolation;

    private ExtensionCatalog(List<ExtensionRuntime> runtimes, List<Detector> detectors,
            List<String> issues, Isolation isolation) {
        // Copies make every list unmodifiable. List.copyOf also rejects null elements.
        this.runtimes = List.copyOf(runtimes);
        this.detectors = List.copyOf(detectors);
        this.issues = List.copyOf(issues);
        this.isolation = isolation;
    }

    public static ExtensionCatalog empty() {
        return new ExtensionCatalog(List.of(), List.of(), List.of(), null);
    }

    /**
     * Reads the policy from the user configuration and uses the default worker launcher.
     */
    public static ExtensionCatalog load(UserHome home) {
        return load(home, ExtensionPolicy.load(home), WorkerLauncher.defaults());
    }

    public static ExtensionCatalog load(UserHome home, ExtensionPolicy policy, WorkerLauncher launcher) {
        ExtensionStore store = new ExtensionStore(home);
        List<ExtensionStore.ActiveEntry> active;
        try {
            active = store.active();
        } catch (RuntimeException e) {
            // Whatever cannot be interpreted here must not break plugin runs.
            return new ExtensionCatalog(List.of(), List.of(),
                    List.of("cannot read active extensions: " + e.getMessage()), null);
        }
        // With nothing activated, no policy, trust or sandbox work is done, and no issue is
        // reported.
        if (active.isEmpty()) {
            return empty();
        }
        List<String> issues = new ArrayList<>();
        if (!policy.enabled()) {
            // Reports how many activations were ignored, for example "3 activated extension(s) not
            // loaded".
            issues.add("extensions are disabled by policy; "
                    + active.size() + " activated extension(s) not loaded");
            return new ExtensionCatalog(List.of(), List.of(), issues, null);
        }
        TrustStore trust;
        try {
            trust = TrustStore.load(home.trust());
        } catch (IOException | RuntimeException e) {
            issues.add("cannot load the trust store: " + e.getMessage());
            return new ExtensionCatalog(List.of(), List.of(), issues, null);
        }
        Isolation isolation = IsolationProbe.current(launcher);
        // Fails closed: when the policy requires a sandbox that the probe did not confirm, no
        // extension loads, and the probe result is still kept for reporting.
        if (policy.requireOsSandbox() && !isolation.sandboxed()) {
            issues.add("policy requires a verified operating-system sandbox for extensions, but "
                    + isolation.mechanism() + ": " + isolation.detail());
            return new ExtensionCatalog(List.of(), List.of(), issues, isolation);
        }
        List<ExtensionRuntime> runtimes = new ArrayList<>();
        List<Detector> detectors = new ArrayList<>();
        Set<String> detectorKeys = new HashSet<>();
        for (ExtensionStore.ActiveEntry e : active) {
            Path dir = store.dir(e.extensionId(), e.version());
            ExtensionVerifier.Result v = ExtensionVerifier.verify(dir, trust, true);
            if (!v.ok()) {
                issues.add(e.key() + " not loaded: " + String.join("; ", v.problems()));
                continue;
            }
            // Even a package that verifies is refused when its JAR is not the one recorded at
            // activation time.
            if (!v.jarDigest().equals(e.jarSha256())) {
                issues.add(e.key() + " not loaded: installed JAR differs from the activated digest");
                continue;
            }
            ExtensionRuntime runtime = new ExtensionRuntime(v.descriptor(), dir, launcher, isolation.sandboxed());
            List<Detector> own = new ArrayList<>();
            for (ExtensionDescriptor.DetectorSpec spec : v.descriptor().detectors()) {
                if (!detectorKeys.add(spec.id() + "@" + spec.version())) {
                    issues.add(e.key() + ": detector " + spec.id() + "@" + spec.version()
                            + " is provided twice; skipped");
                    continue;
                }
                own.add(new ExtensionDetectorProxy(runtime, spec));
            }
            // The runtime is added even when all of its detectors were skipped as duplicates, so
            // close still reaches it.
            runtimes.add(runtime);
            detectors.addAll(own);
        }
        return new ExtensionCatalog(runtimes, detectors, issues, isolation);
    }

    public List<Detector> detectors() {
        return detectors;
    }

    public List<ExtensionRuntime> runtimes() {
        return runtimes;
    }

    public List<String> issues() {
        return issues;
    }

    public Isolation isolation() {
        return isolation;
    }

    @Override
    public void close() {
        // Closes each runtime the catalog created. The empty and fail-closed catalogs have none.
        runtimes.forEach(ExtensionRuntime::close);
    }
}
