package xades4j.verification;

import xades4j.providers.CertificateValidationProvider;
import xades4j.utils.XadesProfileResolutionException;

/** xades4j's verifier, which also extends a signature it accepts to a later form. */
public class XadesVerificationProfileExsig {
    private final XadesVerificationProfile profile;

    public XadesVerificationProfileExsig(CertificateValidationProvider provider) {
        profile = new XadesVerificationProfile(provider);
    }

    public XadesVerifier newEnrich() throws XadesProfileResolutionException {
        return profile.newVerifier();
    }
}
