/*
 * Parses the signed bytes, marks every Id and id attribute as a DOM id, then checks each
 * ds:Signature found anywhere in the document against a certificate taken from its KeyInfo. It
 * returns one VerifyResult per signature, in document order. When asked, getStatus then looks up
 * only that signer certificate in the CRLs named by its own distribution points, and its issuers
 * are not checked.
 */
package vn.lansaria.exsig;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.lansaria.exsig.VerifyResult.CertificateStatus;
import vn.lansaria.util.Utils;

/** Checks every ds:Signature of a document with the signer certificate from its KeyInfo. */
public class XadesVerify {

    public List<VerifyResult> verifyXml(byte[] data, boolean certificateStatusEnabled) throws Exception {
        Init.init();
        Document document = Utils.loadXmlDocument(data);
        // A parsed DOM has no id attributes of its own, so without this pass same-document
        // references such as #b1 could not find their element; both spellings are registered.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            for (String id : new String[] {"Id", "id"}) {
                if (element.hasAttribute(id)) {
                    element.setIdAttribute(id, true);
                }
            }
        }
        List<VerifyResult> results = new ArrayList<>();
        NodeList signatures = document.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            X509Certificate cert = null;
            boolean valid;
            try {
                XMLSignature signature = new XMLSignature((Element) signatures.item(i), "");
                cert = signature.getKeyInfo().getX509Certificate();
                valid = signature.checkSignatureValue(cert);
            } catch (Exception ex) {
                valid = false;
            }
            // Status is null when it was not asked for or when no certificate was read, so callers
            // must allow for a null status.
            CertificateStatus status = certificateStatusEnabled && cert != null ? getStatus(cert) : null;
            results.add(new VerifyResult(valid, cert, status));
        }
        return results;
    }

    /** From the CRLs at the certificate's distribution points; UNKNOWN where none could be had. */
    protected CertificateStatus getStatus(X509Certificate cert) {
        List<X509CRL> crls;
        try {
            crls = Utils.getCrlFromCerts(List.of(cert));
        } catch (Exception ex) {
            // A distribution point that cannot be reached or parsed gives UNKNOWN instead of an
            // exception.
            return CertificateStatus.UNKNOWN;
        }
        for (X509CRL crl : crls) {
            if (crl.isRevoked(cert)) {
                return CertificateStatus.REVOKED;
            }
        }
        // No CRL at all, for example a certificate without an http distribution point, gives
        // UNKNOWN; GOOD needs at least one CRL and no revocation in any of them.
        return crls.isEmpty() ? CertificateStatus.UNKNOWN : CertificateStatus.GOOD;
    }
}
