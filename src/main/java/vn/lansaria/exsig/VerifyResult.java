package vn.lansaria.exsig;

import java.security.cert.X509Certificate;

/** One signature's check: valid or not, its signer certificate, and that certificate's status when asked for. */
public class VerifyResult {
    public enum CertificateStatus { GOOD, REVOKED, UNKNOWN }

    private final boolean valid;
    private final X509Certificate certificate;
    private final CertificateStatus certificateStatus;

    public VerifyResult(boolean valid, X509Certificate certificate, CertificateStatus certificateStatus) {
        this.valid = valid;
        this.certificate = certificate;
        this.certificateStatus = certificateStatus;
    }

    public boolean isValid() {
        return valid;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public CertificateStatus getCertificateStatus() {
        return certificateStatus;
    }
}
