/*
 * Acts as the external signer from end to end. main loads a PKCS#12 key, configures an XmlProfile
 * from the command line and runs sign over all input files as one batch. It then writes each
 * result beside its input as signed-<name> and prints the verification of each signature. sign
 * shows the calling order: generateHash, then one RSA signature per entry of getHashList in order,
 * then appendSignautre with that list.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import vn.lansaria.exsig.Algorithm;
import vn.lansaria.exsig.VerifyResult;
import vn.lansaria.exsig.XmlForm;
import vn.lansaria.exsig.XmlProfile;

/** A caller: signs files with a key from a PKCS#12, as an external signer would, then verifies them. */
public class SignExample {

    // args: signer.p12 password form algorithm tsaUrl-or-"-" file...
    public static void main(String[] args) throws Exception {
        KeyStore.PrivateKeyEntry signer = load(args[0], args[1].toCharArray());
        // Takes the enum names SHA1 or SHA256; any other value throws IllegalArgumentException.
        Algorithm algorithm = Algorithm.valueOf(args[3]);
        XmlProfile profile = new XmlProfile(XmlForm.valueOf(args[2]), algorithm);
        profile.setCertificates(certificates(signer));
        if (!args[4].equals("-")) {
            // No TSA user or password is sent.
            profile.setTsaData(args[4], null, null);
        }
        List<byte[]> documents = new ArrayList<>();
        for (int i = 5; i < args.length; i++) {
            documents.add(Files.readAllBytes(new File(args[i]).toPath()));
        }
        List<byte[]> signed = sign(profile, algorithm, documents, signer.getPrivateKey());
        for (int i = 0; i < signed.size(); i++) {
            File input = new File(args[i + 5]);
            // For example, data/inv.xml is written as data/signed-inv.xml.
            File output = new File(input.getAbsoluteFile().getParentFile(), "signed-" + input.getName());
            Files.write(output.toPath(), signed.get(i));
            for (VerifyResult result : XmlProfile.verify(signed.get(i), true)) {
                System.out.println(output + ": valid " + result.isValid() + ", signer "
                        + result.getCertificate().getSubjectX500Principal() + ", status " + result.getCertificateStatus());
            }
        }
    }

    public static KeyStore.PrivateKeyEntry load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        // Uses the first alias only, and the cast fails if that entry is not a private key entry.
        return (KeyStore.PrivateKeyEntry) store.getEntry(store.aliases().nextElement(), new KeyStore.PasswordProtection(password));
    }

    public static List<X509Certificate> certificates(KeyStore.PrivateKeyEntry signer) {
        List<X509Certificate> certificates = new ArrayList<>();
        for (Certificate cert : signer.getCertificateChain()) {
            certificates.add((X509Certificate) cert);
        }
        return certificates;
    }

    /** Both passes, with each digest signed RSA PKCS#1 v1.5 over its DigestInfo. */
    public static List<byte[]> sign(XmlProfile profile, Algorithm algorithm, List<byte[]> documents, PrivateKey key) throws Exception {
        profile.generateHash(documents);
        List<String> signatures = new ArrayList<>();
        for (String hash : profile.getHashList()) {
            // NONEwithRSA applies PKCS#1 v1.5 padding to exactly the bytes it is given, so the
            // DigestInfo, made of the digest algorithm identifier and the decoded hash, is built
            // here; the outcome is a normal RSA signature over that digest.
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initSign(key);
            rsa.update(new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(algorithm.digestName), Base64.getDecoder().decode(hash)).getEncoded());
            signatures.add(Base64.getEncoder().encodeToString(rsa.sign()));
        }
        // The signatures are passed in getHashList order.
        return profile.appendSignautre(signatures);
    }
}
