package vn.lansaria.exsig;

/**
 * Signature forms: plain XMLDSig, XAdES-BES, XAdES-T (time-stamped) and XAdES-X-L (with the
 * certificate and revocation values).
 */
public enum XmlForm {
    DSIG, BES, T, X_L;

    public boolean isTsa() {
        return this == T || this == X_L;
    }

    public boolean isRevocation() {
        return this == X_L;
    }
}
