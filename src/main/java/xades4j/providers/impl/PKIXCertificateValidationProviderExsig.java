/*
 * Sets up xades4j PKIX validation from the given lists. trustAnchors keeps the self-signed
 * certificates as anchors, and store puts all the CRLs and certificates into a Collection
 * CertStore. That store serves path building and, when revocationEnabled is true, the revocation
 * checks.
 */
package xades4j.providers.impl;

import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** PKIX validation: the self-signed certificates are the trust anchors; all, with the CRLs, the cert store. */
public class PKIXCertificateValidationProviderExsig extends PKIXCertificateValidationProvider {

    public PKIXCertificateValidationProviderExsig(boolean revocationEnabled, List<X509Certificate> certs, List<X509CRL> crls) throws Exception {
        super(trustAnchors(certs), revocationEnabled, CertStore.getInstance("Collection", new CollectionCertStoreParameters(store(certs, crls))));
    }

    private static KeyStore trustAnchors(List<X509Certificate> certs) throws Exception {
        KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty in-memory key store, which must be done before any entry can
        // be set.
        anchors.load(null);
        for (X509Certificate cert : certs) {
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                // The subject name serves as the alias, so a second self-signed certificate with
                // the same subject replaces the first.
                anchors.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
            }
        }
        return anchors;
    }

    private static List<Object> store(List<X509Certificate> certs, List<X509CRL> crls) {
        List<Object> store = new ArrayList<>(crls);
        store.addAll(certs);
        return store;
    }
}
