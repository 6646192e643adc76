/*
 * Runs XmlProfile end to end through SignExample.sign against a CaTsaServer started once for the
 * class. That server leaves good.p12 and revoked.p12 in a temporary folder and serves the TSA and
 * CRL data the tests use. The tests cover a BES batch and tampering, element signing with a
 * redirected signature and extra signed content in DSIG, and the two rejection messages. They also
 * cover CRL status for a good and a revoked signer, and enrichment to X-L.
 */
package vn.lansaria.exsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import example.SignExample;
import standin.CaTsaServer;
import vn.lansaria.exsig.VerifyResult.CertificateStatus;

public class XmlProfileTest {
    /**
     * The body's lowercase id b1 is the target of the element-signing test, and its text 100 is
     * what the tampering test edits.
     */
    private static final byte[] DOC = "<inv><head/><body id=\"b1\">100</body></inv>".getBytes();
    private static CaTsaServer server;
    private static KeyStore.PrivateKeyEntry good, revoked;

    @BeforeClass
    public static void start() throws Exception {
        File folder = Files.createTempDirectory("ca").toFile();
        server = new CaTsaServer(0, folder);
        good = SignExample.load(new File(folder, "good.p12").getPath(), CaTsaServer.PASSWORD);
        revoked = SignExample.load(new File(folder, "revoked.p12").getPath(), CaTsaServer.PASSWORD);
    }

    private static List<byte[]> sign(XmlProfile profile, KeyStore.PrivateKeyEntry signer, byte[]... documents) throws Exception {
        profile.setCertificates(SignExample.certificates(signer));
        // profile.algorithm is readable here because the test shares the package of Profile.
        return SignExample.sign(profile, profile.algorithm, List.of(documents), signer.getPrivateKey());
    }

    private static VerifyResult verifyOne(byte[] document, boolean certificateStatus) throws Exception {
        List<VerifyResult> results = XmlProfile.verify(document, certificateStatus);
        // Each signed document must carry exactly one ds:Signature.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void signsBatchInBesAndDetectsTampering() throws Exception {
        byte[] rootWithId = "<inv Id=\"r1\"><a>1</a></inv>".getBytes();
        List<byte[]> signed = sign(new XmlProfile(XmlForm.BES, Algorithm.SHA256), good, rootWithId, DOC);
        assertTrue(verifyOne(signed.get(0), false).isValid());
        assertTrue(verifyOne(signed.get(1), false).isValid());
        // Turning 100 into 900 in the second signed document changes signed content, so its
        // reference digest no longer matches.
        byte[] tampered = new String(signed.get(1)).replace(">100<", ">900<").getBytes();
        assertFalse(verifyOne(tampered, false).isValid());
    }

    @Test
    public void signsElementByLowercaseIdWithRedirectAndContentInDsig() throws Exception {
        XmlProfile profile = new XmlProfile(XmlForm.DSIG, Algorithm.SHA1);
        profile.setSigningElementId("b1");
        // Both documents end up with the signature at sig/place, whether or not a sig element
        // existed before: DOC has none, and the second document has an empty one.
        profile.redirectSignature("/sig//place/");
        profile.addSignedContent("ref1", "<extra>x</extra>", "#obj1");
        profile.addPublicKey(true);
        profile.setSignatureId("S1");
        List<byte[]> batch = sign(profile, good, DOC, "<inv><sig/><body id=\"b1\">1</body></inv>".getBytes());
        String signed = new String(batch.get(0));
        assertTrue(signed.contains("<sig><place><ds:Signature") && signed.contains("id=\"S1\""));
        assertTrue(new String(batch.get(1)).contains("<sig><place><ds:Signature"));
        assertTrue(verifyOne(signed.getBytes(), false).isValid());
    }

    @Test
    public void rejectsMissingIdAndSignatureInRoot() throws Exception {
        XmlProfile profile = new XmlProfile(XmlForm.BES, Algorithm.SHA256);
        profile.setSigningElementId("none");
        // An id that matches no element fails with this exact message.
        assertEquals("Id none not found", assertThrows(Exception.class, () -> sign(profile, good, DOC)).getMessage());
        byte[] signed = sign(new XmlProfile(XmlForm.DSIG, Algorithm.SHA256), good, DOC).get(0);
        // A document whose root already holds a signature cannot be signed again.
        Exception ex = assertThrows(Exception.class, () -> sign(new XmlProfile(XmlForm.DSIG, Algorithm.SHA256), good, signed));
        assertEquals("Signatures existed inside root element", ex.getMessage());
    }

    @Test
    public void reportsCertificateStatusFromCrl() throws Exception {
        byte[] byGood = sign(new XmlProfile(XmlForm.BES, Algorithm.SHA256), good, DOC).get(0);
        byte[] byRevoked = sign(new XmlProfile(XmlForm.BES, Algorithm.SHA256), revoked, DOC).get(0);
        // GOOD and REVOKED come from the server's CRL, which is found through each signer
        // certificate's distribution point.
        assertEquals(CertificateStatus.GOOD, verifyOne(byGood, true).getCertificateStatus());
        assertEquals(CertificateStatus.REVOKED, verifyOne(byRevoked, true).getCertificateStatus());
    }

    @Test
    public void enrichesToXL() throws Exception {
        XmlProfile profile = new XmlProfile(XmlForm.X_L, Algorithm.SHA256);
        // The X_L form needs a time stamp, so the TSA is set, with no credentials.
        profile.setTsaData(server.url + "/tsa", null, null);
        byte[] signed = sign(profile, good, "<inv Id=\"r1\"><a>1</a></inv>".getBytes()).get(0);
        String xml = new String(signed);
        // All five properties of the enriched X-L form must appear in the output.
        for (String property : new String[] {"SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues", "RevocationValues"}) {
            assertTrue(property, xml.contains(property));
        }
        // Enrichment must leave the signature valid.
        assertTrue(verifyOne(signed, false).isValid());
    }
}
