/*
 * XML load and save helpers for the signing and verifying code, plus network lookups that follow a
 * certificate's own extensions. getCrlFromCerts downloads the CRLs at its CRL distribution points,
 * and getCertPath walks caIssuers links up the chain. Both go through isHttp, which keeps only
 * http or https URIs, and download, which parses the fetched stream with the X.509
 * CertificateFactory. Any failed download or parse throws out of the whole call, so one bad URL
 * loses every result of that call.
 */
package vn.lansaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Utils {

    public static Document loadXmlDocument(byte[] data) throws SAXException, ParserConfigurationException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getElementsByTagNameNS and the signature library
        // can find ds:Signature by its namespace.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    public static Document getXmlDocument(byte[] data) throws SAXException, ParserConfigurationException, IOException {
        // Gives the same result as loadXmlDocument.
        return loadXmlDocument(data);
    }

    /** Serialises as it stands, without indenting, so that the digests computed on it still hold. */
    public static byte[] writeXmlDocument(Document document) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /** The CRLs at the HTTP URLs of each certificate's CRL distribution points. */
    public static List<X509CRL> getCrlFromCerts(List<X509Certificate> certificates) throws Exception {
        List<X509CRL> crls = new ArrayList<>();
        for (X509Certificate cert : certificates) {
            // The value arrives wrapped in a DER OCTET STRING, which parseExtensionValue strips
            // before the CRLDistPoint is read.
            byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (ext == null) {
                // Certificates without the extension add nothing, so the list can come back empty.
                continue;
            }
            for (DistributionPoint point : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getDistributionPoints()) {
                DistributionPointName name = point.getDistributionPoint();
                // Only full names are read; a point with no name, or one named relative to the
                // issuer, is skipped.
                if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                    for (GeneralName url : GeneralNames.getInstance(name.getName()).getNames()) {
                        if (isHttp(url)) {
                            // Every http URI is fetched, so a point that lists two URLs adds two
                            // CRLs.
                            crls.add((X509CRL) download(url, true));
                        }
                    }
                }
            }
        }
        return crls;
    }

    /** The certificate and its issuers, each from the caIssuers URL of the one before, up to a self-signed one. */
    public static List<X509Certificate> getCertPath(X509Certificate certificate) throws Exception {
        List<X509Certificate> path = new ArrayList<>(List.of(certificate));
        byte[] ext;
        // Stops at a self-signed certificate, at one without an Authority Information Access
        // extension, or below when no issuer could be fetched; for example, leaf, intermediate and
        // self-signed root give a path of three.
        while (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())
                && (ext = certificate.getExtensionValue(Extension.authorityInfoAccess.getId())) != null) {
            X509Certificate issuer = null;
            for (AccessDescription access : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getAccessDescriptions()) {
                // If several caIssuers http locations are listed, each one is downloaded and the
                // last is kept.
                if (access.getAccessMethod().equals(AccessDescription.id_ad_caIssuers) && isHttp(access.getAccessLocation())) {
                    issuer = (X509Certificate) download(access.getAccessLocation(), false);
                }
            }
            if (issuer == null) {
                break;
            }
            // The issuer becomes the certificate that the next round examines.
            path.add(certificate = issuer);
        }
        return path;
    }

    private static boolean isHttp(GeneralName name) {
        // Accepts URI names only; the http prefix also matches https, while other schemes are left
        // out.
        return name.getTagNo() == GeneralName.uniformResourceIdentifier && name.getName().toString().startsWith("http");
    }

    private static Object download(GeneralName url, boolean crl) throws Exception {
        // The stream is closed after parsing; the crl flag picks CRL or certificate parsing, and
        // each caller casts the result to match.
        try (InputStream in = new URL(url.getName().toString()).openStream()) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return crl ? factory.generateCRL(in) : factory.generateCertificate(in);
        }
    }
}
