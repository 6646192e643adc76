package xades4j.production;

import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;

import xades4j.providers.KeyingDataProvider;

/** Plain XMLDSig: nothing is signed beside the data objects. */
public class SignerExsigDsig extends XadesExsigSigner {

    public SignerExsigDsig(KeyingDataProvider keyingDataProvider) throws Exception {
        super(keyingDataProvider);
    }

    @Override
    protected void addProperties(XMLSignature sig, Document doc) {
    }
}
