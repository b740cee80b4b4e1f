/*
 * Exercises SecurityApproval on a package built by the test Fixture. The tests check a signed
 * approval against the fixture's trust store, and check that writing an approval is refused for a
 * disallowed reviewer, a blank risk or a missing review field. They also check that editing the
 * approval, corrupting its signature, or trusting the signing key with the wrong role is reported.
 * Each test starts from a new Fixture in its own temporary directory.
 */
package io.lorlato.extension.host;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityApprovalTest {

    @TempDir
    Path tmp;

    /**
     * Reads the package descriptor and digests the jar file it names, so that every check works
     * from the files as they are on disk at that moment.
     */
    private SecurityApproval.Check check(Fixture fx, Path dir) throws Exception {
        ExtensionDescriptor d = ExtensionDescriptor.read(dir);
        return SecurityApproval.check(dir, d, ExtensionVerifier.jarDigest(dir.resolve(d.jar())), fx.trustStore());
    }

    @Test
    void signedApprovalChecksAgainstTheTrustStore() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        SecurityApproval.Check c = check(fx, dir);
        assertEquals(List.of(), c.problems());
        assertEquals("security@lorlato", c.approvedBy());
        assertEquals("approver", c.keyId());
    }

    @Test
    void writeRefusesTheAuthorAndAnIncompleteReview() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        ExtensionDescriptor d = ExtensionDescriptor.read(dir);
        Map<String, String> review = new HashMap<>();
        SecurityApproval.REVIEW_FIELDS.forEach(f -> review.put(f, "done"));
        // A reviewer of " Dev " is refused, and so is a blank risk, even though every review field
        // is filled in.
        assertThrows(ExtensionException.class, () -> SecurityApproval.write(dir, d, " Dev ", review, "low"));
        assertThrows(ExtensionException.class, () -> SecurityApproval.write(dir, d, "sec", review, " "));
        // With only the isolation field missing, the refusal message must name that field.
        review.remove("isolation");
        String m = assertThrows(ExtensionException.class,
                () -> SecurityApproval.write(dir, d, "sec", review, "low")).getMessage();
        assertTrue(m.contains("isolation"), m);
    }

    @Test
    void editedApprovalOrUntrustedRoleFailsTheCheck() throws Exception {
        Fixture fx = new Fixture(tmp);
        Path dir = fx.pack(tmp.resolve("pkg"));
        Path file = dir.resolve(SecurityApproval.FILE);
        String signed = Files.readString(file);
        // Changing text in the approval while its signature stays untouched must be reported only
        // as a digest mismatch.
        Files.writeString(file, signed.replace("none known", "none"));
        assertEquals(List.of("signed digests do not match the approval"), check(fx, dir).problems());
        // Restoring each file before the next change keeps every later check down to a single
        // problem.
        Files.writeString(file, signed);
        Path sig = dir.resolve(SecurityApproval.SIGNATURE);
        String signature = Files.readString(sig);
        // A signature value that is not Base64 must come back as a verification problem, not as an
        // exception from the check.
        Files.writeString(sig, signature.replaceAll("\"signature\" : \"[^\"]+\"", "\"signature\" : \"not base64!\""));
        assertEquals(List.of("security approval signature does not verify"), check(fx, dir).problems());
        Files.writeString(sig, signature);
        // Once the key is trusted as DEVELOPER, the signature still verifies, but the missing
        // SECURITY_APPROVER role is reported.
        fx.trust("DEVELOPER");
        assertEquals(List.of("signing key approver is not trusted with role SECURITY_APPROVER"),
                check(fx, dir).problems());
    }
}
