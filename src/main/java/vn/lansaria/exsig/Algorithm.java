package vn.lansaria.exsig;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;

/**
 * The digest of the references and of the hash to sign, and the RSA signature method that matches it.
 */
public enum Algorithm {
    SHA1("SHA-1", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1),
    SHA256("SHA-256", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);

    public final String digestName, digestUri, signatureUri;

    Algorithm(String digestName, String digestUri, String signatureUri) {
        this.digestName = digestName;
        this.digestUri = digestUri;
        this.signatureUri = signatureUri;
    }
}
