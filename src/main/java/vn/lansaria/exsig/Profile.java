/*
 * Base state for two-pass external signing. The caller sets the form, algorithm, certificates and
 * optional TSA and CRL data, and generateHash turns the documents into Base64 hashes collected in
 * hashList. The caller then signs each hash elsewhere, and appendSignautre takes those signatures
 * back in getHashList order to finish the documents. Subclasses supply the three abstract steps,
 * and the lists here carry the state between them.
 */
package vn.lansaria.exsig;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the two-pass signing profiles: what the caller hands in, and what generateHash keeps
 * for appendSignautre.
 */
public abstract class Profile {
    protected XmlForm form;
    protected Algorithm algorithm;
    protected String signatureId;
    /**
     * Defaults to the moment the profile is built, not the moment generateHash runs; the XXX in
     * timeFormat writes the zone as an offset such as +07:00.
     */
    protected long timeMillis = System.currentTimeMillis();
    protected String timeFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
    // signer first, then its chain
    protected List<X509Certificate> certificates = new ArrayList<>();
    protected List<byte[]> tempDataList = new ArrayList<>();
    protected List<String> hashList = new ArrayList<>();
    // url, user, password
    protected String[] tsaData;
    protected List<X509CRL> crlList = new ArrayList<>();

    public Profile(XmlForm form, Algorithm algorithm) {
        this.form = form;
        this.algorithm = algorithm;
    }

    public abstract void setSignatureId(String signatureId);

    public abstract void generateHash(List<byte[]> dataToBeSign) throws Exception;

    public abstract List<byte[]> appendSignautre(List<String> signatureList) throws Exception;

    public void setCertificates(List<X509Certificate> certificates) {
        // Copied, so later changes to the caller's list do not reach the profile; setX509CrlList
        // keeps the caller's own list instead.
        this.certificates = new ArrayList<>(certificates);
    }

    public void setTsaData(String url, String user, String password) {
        tsaData = new String[] {url, user, password};
    }

    public void setX509CrlList(List<X509CRL> crlList) {
        this.crlList = crlList;
    }

    public List<X509CRL> getX509CrlList() {
        return crlList;
    }

    public List<String> getHashList() {
        return hashList;
    }
}
