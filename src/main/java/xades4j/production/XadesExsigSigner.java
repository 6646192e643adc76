/*
 * Does the first half of external signing without any private key. sign builds a ds:Signature
 * under parent with KeyInfo, one reference per data object, the form's properties from
 * addProperties, and every reference digest. It then stores as hash the Base64 digest of the
 * canonical SignedInfo, leaving the SignatureValue for whoever signs that hash. The setters must
 * run before sign, and getHash returns null until sign has run.
 */
package xades4j.production;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.lansaria.exsig.Algorithm;
import xades4j.utils.DOMHelperExsig;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.KeyingDataProvider;

/**
 * Builds a ds:Signature with every digest computed and an empty SignatureValue; getHash is the
 * digest of its canonical SignedInfo, to be signed by the external signer.
 */
public abstract class XadesExsigSigner {
    /**
     * Signer certificate first, as the keying data provider gives it; its first entry feeds
     * KeyValue and the BES SigningCertificate.
     */
    protected final List<X509Certificate> certificates;
    protected String signatureId, signingTime, hash;
    protected Algorithm algorithm;
    protected boolean keyValue;

    protected XadesExsigSigner(KeyingDataProvider keyingDataProvider) throws Exception {
        certificates = keyingDataProvider.getSigningCertificateChain();
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public void enableKeyValue(boolean keyValue) {
        this.keyValue = keyValue;
    }

    public void setSigningTime(String signingTime) {
        this.signingTime = signingTime;
    }

    public String getHash() {
        return hash;
    }

    public void sign(SignedDataObjects dataObjects, Element parent) throws Exception {
        Init.init();
        Document doc = parent.getOwnerDocument();
        // A null algorithm fails here; SignedInfo is canonicalised with inclusive C14N without
        // comments, the same form that is hashed at the end.
        XMLSignature sig = new XMLSignature(doc, "", algorithm.signatureUri, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        // The signature is placed into the document first, so references to the document's
        // elements are resolved against it when the digests are generated.
        parent.appendChild(sig.getElement());
        sig.getElement().setAttribute(Constants._ATT_ID, signatureId);
        DOMHelperExsig.useIdAsXmlId(sig.getElement());
        X509Data x509Data = new X509Data(doc);
        // All certificates go into one X509Data, in list order.
        for (X509Certificate cert : certificates) {
            x509Data.addCertificate(cert);
        }
        sig.getKeyInfo().add(x509Data);
        if (keyValue) {
            sig.addKeyInfo(certificates.get(0).getPublicKey());
        }
        for (DataObjectDesc data : dataObjects.getDataObjectsDescs()) {
            Transforms transforms = null;
            for (xades4j.algorithms.Algorithm transform : data.getTransforms()) {
                // Transforms is created only on the first transform, so a data object with none
                // gets a reference without a Transforms element.
                transforms = transforms == null ? new Transforms(doc) : transforms;
                transforms.addTransform(transform.getUri());
            }
            if (data instanceof EnvelopedXmlObjectExsig) {
                EnvelopedXmlObjectExsig object = (EnvelopedXmlObjectExsig) data;
                ObjectContainer container = new ObjectContainer(doc);
                // The content element is moved into a ds:Object with Id refUri; for example,
                // refUri obj1 is referenced as #obj1, and the reference itself takes Id getId().
                container.setId(object.getRefUri());
                container.appendChild(object.getContent());
                sig.appendObject(container);
                sig.addDocument("#" + object.getRefUri(), transforms, algorithm.digestUri, object.getId(), null);
            } else {
                // Any other descriptor is cast to DataObjectReference and referenced by its URI; a
                // descriptor of another type throws ClassCastException here.
                sig.addDocument(((DataObjectReference) data).getUri(), transforms, algorithm.digestUri);
            }
        }
        addProperties(sig, doc);
        // Must come after every addDocument and after addProperties, since it digests each
        // reference as it stands; a reference added later would get no digest value.
        sig.getSignedInfo().generateDigestValues();
        byte[] signedInfo = sig.getSignedInfo().getCanonicalizedOctetStream();
        // For example, SHA256 yields 32 bytes, which Base64-encode to a 44-character string.
        hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm.digestName).digest(signedInfo));
    }

    /** Adds what the form signs beside the data objects. */
    protected abstract void addProperties(XMLSignature sig, Document doc) throws Exception;
}
