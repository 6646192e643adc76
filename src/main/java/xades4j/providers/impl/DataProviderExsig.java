/*
 * Feeds the certificate chain to the signers, while getSigningKey returns null, so no private key
 * enters signing here; the hash from XadesExsigSigner is signed elsewhere.
 */
package xades4j.providers.impl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.KeyingDataProvider;

/** The signing certificates only: the private key stays with the external signer. */
public class DataProviderExsig implements KeyingDataProvider {
    private final List<X509Certificate> certificates;

    public DataProviderExsig(List<X509Certificate> certificates) {
        // Kept as given, not copied.
        this.certificates = certificates;
    }

    public DataProviderExsig(X509Certificate certificate) {
        this(List.of(certificate));
    }

    @Override
    public List<X509Certificate> getSigningCertificateChain() {
        return certificates;
    }

    @Override
    public PrivateKey getSigningKey(X509Certificate signingCert) {
        return null;
    }
}
