/*
 * Adds XAdES-BES signed properties to the signature that XadesExsigSigner.sign is building. It
 * appends a ds:Object holding QualifyingProperties, whose Target points at the signature Id and
 * which carries SigningTime and a SigningCertificate digest of the first certificate. It then adds
 * a reference to the SignedProperties element, so their digest enters SignedInfo. signatureId,
 * signingTime, algorithm and certificates must all be set before sign runs.
 */
package xades4j.production;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.XMLConstants;

import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.utils.DOMHelperExsig;
import xades4j.providers.KeyingDataProvider;

/** XAdES-BES: signs the SigningTime and SigningCertificate properties with the data objects. */
public class SignerExsigBES extends XadesExsigSigner {
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DS = javax.xml.crypto.dsig.XMLSignature.XMLNS;

    public SignerExsigBES(KeyingDataProvider keyingDataProvider) throws Exception {
        super(keyingDataProvider);
    }

    @Override
    protected void addProperties(XMLSignature sig, Document doc) throws Exception {
        X509Certificate cert = certificates.get(0);
        // With signature Id S1, the properties get Id S1-SignedProperties and the reference below
        // points at #S1-SignedProperties.
        String propertiesId = signatureId + "-SignedProperties";
        ObjectContainer object = new ObjectContainer(doc);
        Element qualifying = add(object.getElement(), XADES, "xades:QualifyingProperties", null);
        qualifying.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
        qualifying.setAttribute("Target", "#" + signatureId);
        Element properties = add(qualifying, XADES, "xades:SignedProperties", null);
        properties.setAttribute(Constants._ATT_ID, propertiesId);
        // Registered as a DOM id so that the reference below can find the element when the digests
        // are generated.
        DOMHelperExsig.useIdAsXmlId(properties);
        Element signatureProperties = add(properties, XADES, "xades:SignedSignatureProperties", null);
        // A null signingTime leaves the element empty, because add then sets no text.
        add(signatureProperties, XADES, "xades:SigningTime", signingTime);
        Element certElement = add(add(signatureProperties, XADES, "xades:SigningCertificate", null), XADES, "xades:Cert", null);
        Element digest = add(certElement, XADES, "xades:CertDigest", null);
        add(digest, DS, "ds:DigestMethod", null).setAttribute("Algorithm", algorithm.digestUri);
        // Digest of the certificate's DER encoding, using the same algorithm as the references.
        byte[] certDigest = MessageDigest.getInstance(algorithm.digestName).digest(cert.getEncoded());
        add(digest, DS, "ds:DigestValue", Base64.getEncoder().encodeToString(certDigest));
        Element issuerSerial = add(certElement, XADES, "xades:IssuerSerial", null);
        // getName() gives the issuer as an RFC 2253 string.
        add(issuerSerial, DS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
        add(issuerSerial, DS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
        sig.appendObject(object);
        // exclusive, so that namespaces declared later on QualifyingProperties leave the digest as it is
        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // The Type URI marks this reference as the one for the signed properties; no reference Id
        // is set.
        sig.addDocument("#" + propertiesId, transforms, algorithm.digestUri, null, "http://uri.etsi.org/01903#SignedProperties");
    }

    /**
     * Returns the new child so calls can nest, as with SigningCertificate and Cert above.
     */
    private static Element add(Element parent, String namespace, String name, String text) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }
}
