/*
 * Signs XML in two phases so the signature value can be produced elsewhere. generateHash loads
 * each input document, finds the element to sign and where the signature goes, and has a xades4j
 * signer build the signature skeleton. It then stores the serialized document and its hash in the
 * inherited tempDataList and hashList. appendSignautre must run afterwards with one signature per
 * document in the same order: it reloads each stored document, writes the value into
 * SignatureValue and optionally adds timestamp and revocation data. The static Constants._ATT_ID
 * is set again before each step that depends on whether "Id" or "id" names the id attribute.
 */
package vn.lansaria.exsig;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Selector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import vn.lansaria.util.Utils;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.EnvelopedXmlObjectExsig;
import xades4j.production.SignedDataObjects;
import xades4j.production.SignerExsigBES;
import xades4j.production.SignerExsigDsig;
import xades4j.production.XadesExsigFormatExtenderProfile;
import xades4j.production.XadesExsigProfile;
import xades4j.production.XadesExsigSigner;
import xades4j.production.XadesSignatureFormatExtender;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.TimeStampTokenStructureException;
import xades4j.providers.TimeStampTokenVerificationException;
import xades4j.providers.impl.DataProviderExsig;
import xades4j.providers.impl.PKIXCertificateProviderExsig;
import xades4j.providers.impl.PKIXCertificateValidationProviderExsig;
import xades4j.providers.impl.TSAHttpData;
import xades4j.utils.DOMHelperExsig;
import xades4j.verification.XAdESForm;
import xades4j.verification.XadesVerificationProfileExsig;

public class XmlProfile extends Profile{
    protected boolean addPublicKey;
    /**
     * When set, the element whose Id or id attribute equals this value is signed instead of the
     * root element.
     */
    protected String elementId;    
    /**
     * Slash-separated element path naming where the signature is placed; resolved by redirect,
     * which creates any missing elements.
     */
    protected String direct;
    /**
     * Regenerated on every generateHash call and shared by all documents in that batch;
     * appendSignautre uses it to find the signature element again.
     */
    protected String xadesId;
    /**
     * Id attribute name ("Id" or "id") chosen for each document, index-aligned with the data list
     * given to generateHash and with tempDataList.
     */
    protected List<String> idType = new ArrayList<>();
    /**
     * Extra XML objects added to every signature produced by generateHash, in the order they were
     * added.
     */
    protected List<SignedContent> signedContents = new ArrayList<>();

    public XmlProfile(XmlForm form, Algorithm algorithm) {
        super(form, algorithm);
    }

    public void setSigningElementId(String elementId) {
        this.elementId = elementId;
    }

    @Override
    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public void redirectSignature(String direct) {
        this.direct = direct;
    }

    public void addPublicKey(boolean addPublicKey) {
        this.addPublicKey = addPublicKey;
    }

    protected String getIdType(int index) {
        return idType.get(index);
    }

    /**
     * A leading '#' is stripped, so "#obj1" is stored as "obj1". The content's root element gets
     * an xmlns attribute set to the XMLDSig namespace; if parsing or writing fails, the raw
     * content is kept unchanged instead.
     */
    public void addSignedContent(String id, String content, String refUri) {
        if (refUri != null && refUri.startsWith("#")) {
            refUri = refUri.substring(1, refUri.length());
        }
        try {
            Document doc = Utils.loadXmlDocument(content.getBytes());
            Element element = doc.getDocumentElement();
            element.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
            String newContent = new String(Utils.writeXmlDocument(element.getOwnerDocument()));
            signedContents.add(new SignedContent(id, newContent, refUri));
        } catch (Exception ex) {
            signedContents.add(new SignedContent(id, content, refUri));
        }
    }

    @Override
    public void generateHash(List<byte[]> dataToBeSign) throws Exception {
        Date date = new Date(timeMillis);
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        String signingTime = sdf.format(date);
        if (signatureId == null) {
            xadesId = form.toString() + "-" + UUID.randomUUID();
        } else {
            xadesId = signatureId + "-" + UUID.randomUUID();
        }
        for (int j = 0; j < dataToBeSign.size(); j++) {
            Document document = Utils.loadXmlDocument(dataToBeSign.get(j));
            Element signingElement = null;
            String refUri = null;

            if (elementId != null) {
                // Only the first match is used; the @Id lookup is tried before @id, and the
                // winning attribute name is recorded in Constants._ATT_ID.
                XPath xpath = XPathFactory.newInstance().newXPath();
                // element id is bound as an XPath variable instead of being concatenated into the expression
                xpath.setXPathVariableResolver(name -> elementId);
                XPathExpression expr = xpath.compile("//*[@Id=$elementId]");
                NodeList nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
                Constants._ATT_ID = "Id";
                if (nodeList.getLength() == 0) {
                    expr = xpath.compile("//*[@id=$elementId]");
                    nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
                    Constants._ATT_ID = "id";
                }
                if (nodeList.getLength() == 0) {
                    throw new Exception("Id " + elementId + " not found");
                }
                signingElement = (Element) nodeList.item(0);
                refUri = '#' + elementId;
            } else {
                // Without an element id the root is signed; its own Id or id gives the reference,
                // and with neither the reference URI is empty, meaning the whole document.
                signingElement = document.getDocumentElement();
                if (signingElement.hasAttribute("Id")) {
                    Constants._ATT_ID = "Id";
                    refUri = '#' + signingElement.getAttribute("Id");
                } else if (signingElement.hasAttribute("id")) {
                    Constants._ATT_ID = "id";
                    refUri = '#' + signingElement.getAttribute("id");
                } else if (document.getParentNode() != null) {
                    throw new IllegalArgumentException("Element without Id must be the document root");
                } else {
                    refUri = "";
                    Constants._ATT_ID = "Id";
                }
            }

            // When the whole document is signed, an existing ds:Signature whose parent is the root
            // element is rejected. The check tests whether the signature's grandparent is the
            // Document node.
            if (signingElement.getParentNode().getNodeType() == Node.DOCUMENT_NODE && "".equals(refUri)) {
                NodeList nodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element placeInRoot = (Element) nodeList.item(i);
                    if (placeInRoot.getParentNode().getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
                        throw new Exception("Signatures existed inside root element");
                    }
                }
            }
            // One entry per document is appended here, so getIdType(j) a few lines later reads
            // this same entry back into _ATT_ID.
            idType.add(Constants._ATT_ID);
            DOMHelperExsig.useIdAsXmlId(signingElement);
            Element signaturePosition;
            // Without a redirect, a root signing element holds the signature itself; otherwise the
            // signature becomes a sibling of the signed element inside its parent. With a
            // redirect, checkExisted is false only when the root is signed.
            if (direct == null) {
                if (signingElement.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
                    signaturePosition = signingElement;
                } else {
                    signaturePosition = (Element) signingElement.getParentNode();
                }
            } else if (signingElement.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
                signaturePosition = redirect(document, false, direct);
            } else {
                signaturePosition = redirect(document, true, direct);
            }
            Constants._ATT_ID = getIdType(j);
            Class<? extends XadesExsigSigner> xSigner;
            KeyingDataProvider kdp;

            // The DSIG form passes the whole certificate list to the keying provider; every other
            // form passes only the first certificate.
            if (form.toString().equals("DSIG")) {
                xSigner = SignerExsigDsig.class;
                kdp = new DataProviderExsig(certificates);
            } else {
                xSigner = SignerExsigBES.class;
                kdp = new DataProviderExsig(certificates.get(0));
            }

            List<DataObjectDesc> dataObjectDescs = new ArrayList<>();
            // The enveloped-signature transform leaves the signature out of the digest of the
            // element that contains it.
            DataObjectDesc obj = new DataObjectReference(refUri).withTransform(new EnvelopedSignatureTransform());
            dataObjectDescs.add(obj);
            // Each extra content is re-parsed and imported on every iteration because a DOM node
            // can belong to only one document.
            for (SignedContent signContent : signedContents) {
                Element content = importDocument(signContent.doc, document);
                DataObjectDesc moreSignedObj = new EnvelopedXmlObjectExsig(content, signContent.id, signContent.refUri);
                dataObjectDescs.add(moreSignedObj);
            }

            // Signing XML
            XadesExsigProfile signer = new XadesExsigProfile(kdp, xSigner);
            XadesExsigSigner xadesSigner = signer.newSigner();
            SignedDataObjects dataObjs = new SignedDataObjects(dataObjectDescs);
            xadesSigner.setSignatureId(xadesId);
            xadesSigner.setAlgorithm(algorithm);
            xadesSigner.enableKeyValue(addPublicKey);
            xadesSigner.setSigningTime(signingTime);
            // The document is serialized after signing with the hash still unsigned; the entries
            // added to tempDataList and hashList share index j with the input.
            xadesSigner.sign(dataObjs, signaturePosition);
            String hash = xadesSigner.getHash();
            tempDataList.add(Utils.writeXmlDocument(document));
            hashList.add(hash);
        }
    }

    @Override
    public List<byte[]> appendSignautre(List<String> signatureList) throws Exception {
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < signatureList.size(); i++) {
            Document document = Utils.loadXmlDocument(tempDataList.get(i));
            String signature = signatureList.get(i);

            XPath xpath = XPathFactory.newInstance().newXPath();
            // signature id is bound as an XPath variable instead of being concatenated into the expression
            xpath.setXPathVariableResolver(name -> xadesId);
            Constants._ATT_ID = getIdType(i);
            // Selects the child elements of the element carrying xadesId; the first child's parent
            // is taken as the Signature element and the second child as SignatureValue.
            XPathExpression expr = xpath.compile("//*[@" + Constants._ATT_ID + "=$xadesId]/*");
            NodeList nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            if (nodeList.getLength() == 0) {
                // A missing signature id is reported as a NullPointerException, not a checked
                // exception.
                throw new NullPointerException("Signature Id : " + xadesId + " not found");
            }
//            get Signature element
            Element sigElement = (Element) nodeList.item(0).getParentNode();
//            set Id for all element in signature
            expr = xpath.compile("//*[@" + Constants._ATT_ID + "]");
            NodeList initId = (NodeList) expr.evaluate(sigElement, XPathConstants.NODESET);
            for (int j = 0; j < initId.getLength(); j++) {
                Element elem = (Element) initId.item(j);
                // Marks each matched attribute as a DOM ID attribute so id-based lookups on the
                // reloaded document find these elements.
                elem.setIdAttributeNS(null, Constants._ATT_ID, true);
            }

            // For DSIG the generated id is replaced by the caller's signatureId, or removed when
            // none was given, so the random id does not stay in the output.
            if (form.toString().equals("DSIG")) {
                if (signatureId == null) {
                    sigElement.removeAttribute(Constants._ATT_ID);
                } else {
                    sigElement.setAttribute(Constants._ATT_ID, signatureId);
                }
            }
//      append signature into signature value
            Element signatureValue = (Element) nodeList.item(1);
            signatureValue.setTextContent(signature);

            // Enrichment is cumulative: T needs a timestamp service, and C then X-L run only when
            // revocation data is also requested, in that order.
            if (form.isTsa()) {
                enrichT(sigElement);
                if (form.isRevocation()) {
                    enrichC(sigElement);
                    enrichXL(sigElement);
                }
            }
            result.add(Utils.writeXmlDocument(document));
        }
        return result;
    }

    /**
     * Deep-copies the parsed root element into root's document without inserting it; generateHash
     * passes it to EnvelopedXmlObjectExsig.
     */
    protected Element importDocument(String doc, Document root) throws SAXException, ParserConfigurationException, IOException {
        Document document = Utils.getXmlDocument(doc.getBytes());
        return (Element) root.importNode(document.getDocumentElement(), true);
    }

    protected Element redirect(Document document, boolean checkExisted, String direct) throws Exception {
        // Empty segments are dropped: "/a//b/" splits into "", "a", "", "b", and the loop builds
        // "a/b".
        String[] textArray = direct.split("/");
//        remove blank segments in the direct path
        String directPath = "";
        for (int i = 0; i < textArray.length; i++) {
            if (!"".equals(textArray[i])) {
                if (i == 0) {
                    directPath += textArray[i];
                } else if (i == 1 && "".equals(directPath)) {
                    directPath += textArray[i];
                } else {
                    directPath += "/" + textArray[i];
                }
            }
        }
        // Each segment is looked up with getElementsByTagName, which searches all descendants, not
        // only direct children. The first match becomes the new current element; with no match, a
        // child with that name is created and appended. For example, "/x" on a root without x
        // creates root/x.
        String[] paths = directPath.split("/");
        Element redirect;
        if (checkExisted) {
            redirect = document.getDocumentElement();
            // When the root's first child node is the first element named by the first path
            // segment, the path is followed from the root as for a root signing element.
            if (redirect.getFirstChild().equals(redirect.getElementsByTagName(paths[0]).item(0))) {
                redirect = redirect(document, false, direct);
            } else {
                for (String path : paths) {
                    Element check = (Element) redirect.getElementsByTagName(path).item(0);
                    if (check == null) {
                        Element child = document.createElement(path);
                        redirect.appendChild(child);
                        redirect = child;
                    } else {
                        redirect = check;
                    }
                }
            }
        } else {
            redirect = document.getDocumentElement();
            for (String path : paths) {
                Element check = (Element) redirect.getElementsByTagName(path).item(0);
                if (check == null) {
                    Element child = document.createElement(path);
                    redirect.appendChild(child);
                    redirect = child;
                } else {
                    redirect = check;
                }
            }
        }
        return redirect;
    }

    protected byte[] getHash(Element element) throws Exception {
        // Returns the text of the element's second child node as bytes; the code treats that child
        // as SignatureValue.
        Element signatureValue = (Element) element.getFirstChild().getNextSibling();
        return signatureValue.getTextContent().getBytes();
    }

    protected void enrichT(Element sigElement) throws Exception {
        // The signer certificate and the three tsaData entries (the timestamp service settings)
        // drive an enrichment pass that extends the signature to the XAdES-T form.
        CertificateValidationProvider provider = new PKIXCertificateProviderExsig(certificates.get(0));
        XadesVerificationProfileExsig profile = new XadesVerificationProfileExsig(provider);
        XadesSignatureFormatExtender formExt = new XadesExsigFormatExtenderProfile(new TSAHttpData(tsaData[0], tsaData[1], tsaData[2])).getFormatExtender();
        profile.newEnrich().verify(sigElement, null, formExt, XAdESForm.T);
    }

    protected void enrichC(Element sigElement) throws Exception {
        // Reads the first EncapsulatedTimeStamp, which enrichT adds, so this must run after
        // enrichT.
        Element tsa = (Element) sigElement.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0);
        DOMHelperExsig.useIdAsXmlId((Element) sigElement.getParentNode());
        List<X509CRL> crlList = Utils.getCrlFromCerts(certificates);
        String tsaToken = tsa.getTextContent();

        List<java.security.cert.X509Certificate> tsaCerts = getTimeStampCerts(tsaToken);
        // A token carrying a single certificate is expanded to its full chain by
        // Utils.getCertPath; a token with several is used as is.
        if (tsaCerts.size() == 1) {
            tsaCerts = Utils.getCertPath(tsaCerts.get(0));
        }
        // The timestamp certificates are added to the inherited certificates list itself, so it
        // grows with each call.
        certificates.addAll(tsaCerts);
        crlList.addAll(Utils.getCrlFromCerts(tsaCerts));
        // CRLs come from the signer certificates, the timestamp certificates and the inherited
        // getX509CrlList, and all of them feed the validation provider.
        crlList.addAll(getX509CrlList());

        CertificateValidationProvider provider = new PKIXCertificateValidationProviderExsig(true, certificates, crlList);
        XadesVerificationProfileExsig profile = new XadesVerificationProfileExsig(provider);
        XadesSignatureFormatExtender formExt = new XadesExsigFormatExtenderProfile(new TSAHttpData(tsaData[0], tsaData[1], tsaData[2])).getFormatExtender();
        profile.newEnrich().verify(sigElement, null, formExt, XAdESForm.C);
    }

    protected void enrichXL(Element sigElement) throws Exception {
        // Repeats the gathering of enrichC because this pass builds its own validation provider,
        // then extends the signature to the X-L form.
        Element tsa = (Element) sigElement.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0);
        DOMHelperExsig.useIdAsXmlId((Element) sigElement.getParentNode());
        List<X509CRL> crlList = Utils.getCrlFromCerts(certificates);
        String tsaToken = tsa.getTextContent();

        List<java.security.cert.X509Certificate> tsaCerts = getTimeStampCerts(tsaToken);
        if (tsaCerts.size() == 1) {
            tsaCerts = Utils.getCertPath(tsaCerts.get(0));
        }
        certificates.addAll(tsaCerts);
        crlList.addAll(Utils.getCrlFromCerts(tsaCerts));
        crlList.addAll(getX509CrlList());

        CertificateValidationProvider provider = new PKIXCertificateValidationProviderExsig(true, certificates, crlList);
        XadesVerificationProfileExsig profile = new XadesVerificationProfileExsig(provider);
        XadesSignatureFormatExtender formExt = new XadesExsigFormatExtenderProfile(new TSAHttpData(tsaData[0], tsaData[1], tsaData[2])).getFormatExtender();
        profile.newEnrich().verify(sigElement, null, formExt, XAdESForm.X_L);
    }

    /**
     * Matches every object, so getMatches returns all certificates stored in the token; clone
     * returns the same instance because the selector holds no state.
     */
    protected static class AllCertificatesSelector implements Selector {

        @Override
        public boolean match(Object o) {
            return true;
        }

        @Override
        public Object clone() {
            return this;
        }
    }

    /**
     * Decodes the base64 token, parses it as a CMS ContentInfo and wraps it as a TimeStampToken.
     * Parse errors become TimeStampTokenStructureException, and certificate conversion errors
     * become TimeStampTokenVerificationException. A token without certificates yields an empty
     * list.
     */
    protected static List<X509Certificate> getTimeStampCerts(String timeStampToken) throws Exception {
        TimeStampToken tsToken;
        try {
            ContentInfo tsContentInfo;
            try (ASN1InputStream asn1is = new ASN1InputStream(DatatypeConverter.parseBase64Binary(timeStampToken))) {
                tsContentInfo = ContentInfo.getInstance(asn1is.readObject());
            }
            tsToken = new TimeStampToken(tsContentInfo);
        } catch (IOException ex) {
            throw new TimeStampTokenStructureException("Error parsing encoded token", ex);
        }
        Provider bcProv = new BouncyCastleProvider();
        JcaX509CertificateConverter x509CertificateConverter = new JcaX509CertificateConverter().setProvider(bcProv);
        List<X509Certificate> certs = new ArrayList<>();
        try {
            for (Object certHolder : tsToken.getCertificates().getMatches(new AllCertificatesSelector())) {
                certs.add(x509CertificateConverter.getCertificate((X509CertificateHolder) certHolder));
            }
            return certs;
        } catch (CertificateException ex) {
            throw new TimeStampTokenVerificationException(ex.getMessage(), ex);
        }
    }

    /**
     * Static and independent of any profile state; delegates all checking to XadesVerify.
     */
    public static List<VerifyResult> verify(byte[] data, boolean certificateStatusEnabled) throws Exception {
        XadesVerify verifyXml = new XadesVerify();
        return verifyXml.verifyXml(data, certificateStatusEnabled);
    }

    /**
     * The doc field holds XML text rather than a DOM node, because generateHash re-parses it for
     * each document.
     */
    class SignedContent {
        String id, doc, refUri;

        SignedContent(String id, String doc, String refUri) {
            this.id = id;
            this.doc = doc;
            this.refUri = refUri;
        }
    }
}
