/*
 * A CertificateValidationProvider that ignores the selector, the date and the other certificates.
 * It returns validation data holding only the certificate it was built with, so no chain is built
 * and no CRLs are supplied.
 */
package xades4j.providers.impl;

import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;

/** Hands back the signer certificate as the validation data, with no revocation. */
public class PKIXCertificateProviderExsig implements CertificateValidationProvider {
    private final X509Certificate certificate;

    public PKIXCertificateProviderExsig(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public ValidationData validate(X509CertSelector certSelector, Date validationDate, Collection<X509Certificate> otherCerts) {
        return new ValidationData(List.of(certificate));
    }
}
