/*
 * Runs a loopback HTTP server that plays a root CA and a time-stamp authority for tests. The
 * constructor makes RSA keys, a self-signed root, a TSA certificate and two signer key stores,
 * good.p12 and revoked.p12, before starting the server. The server returns the root at /ca.crt and
 * a CRL at /ca.crl, and answers any other path with a time-stamp response. The CRL lists the
 * revoked signer's serial and is rebuilt once it is more than an hour old. Certificates and time
 * stamps draw their serial numbers from one shared counter.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a certificate authority and a time-stamp authority, hosts that can't be had here.
 * On loopback: GET /ca.crt (root, DER), GET /ca.crl (fresh, lists the revoked signer), POST /tsa
 * (RFC 3161). Writes good.p12 and revoked.p12 (signer key and chain) to a folder. For tests.
 */
public class CaTsaServer {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final long HOUR = 3600_000;
    public final String url;
    private final X500Name caName = new X500Name("CN=Stand-in Root CA");
    private final KeyPair caKeys, tsaKeys;
    private final X509Certificate ca, tsa;
    private final Date started = new Date();
    private long serial = 1, crlTime;
    private byte[] crl;
    private BigInteger revokedSerial;

    public CaTsaServer(int port, File folder) throws Exception {
        caKeys = keys();
        tsaKeys = keys();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        ca = certificate(caName, caKeys.getPublic(), new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
        tsa = certificate(new X500Name("CN=Stand-in TSA"), tsaKeys.getPublic(),
                new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        folder.mkdirs();
        for (String name : new String[] {"good", "revoked"}) {
            KeyPair keys = keys();
            X509Certificate cert = certificate(new X500Name("CN=Stand-in " + name + " signer"), keys.getPublic(), null);
            // Overwritten on each pass, so it ends as the serial of the revoked signer, the last
            // name in the loop.
            revokedSerial = cert.getSerialNumber();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null);
            store.setKeyEntry(name, keys.getPrivate(), PASSWORD, new Certificate[] {cert, ca});
            try (OutputStream out = new FileOutputStream(new File(folder, name + ".p12"))) {
                store.store(out, PASSWORD);
            }
        }
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.equals("/ca.crt") ? ca.getEncoded() : path.equals("/ca.crl") ? crl()
                        : timeStamp(new TimeStampRequest(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception ex) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    /** The root when subject is the CA, else a leaf it issues, with a CRL distribution point and caIssuers. */
    private X509Certificate certificate(X500Name subject, PublicKey key, Extension extension) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(serial++),
                new Date(started.getTime() - 24 * HOUR), new Date(started.getTime() + 365 * 24 * HOUR), subject, key);
        if (extension != null) {
            builder.addExtension(extension);
        }
        if (subject != caName) {
            GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, url + "/ca.crl");
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, url + "/ca.crt")));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
    }

    /** Issued anew each hour, as a CA publishes it. */
    private byte[] crl() throws Exception {
        long now = System.currentTimeMillis();
        if (now - crlTime > HOUR) {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(caName, new Date(now - HOUR));
            builder.setNextUpdate(new Date(now + 24 * HOUR));
            builder.addCRLEntry(revokedSerial, started, CRLReason.keyCompromise);
            crl = builder.build(signer(caKeys.getPrivate())).getEncoded();
            crlTime = now;
        }
        return crl;
    }

    private byte[] timeStamp(TimeStampRequest request) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.0.1"));
        generator.addCertificates(new JcaCertStore(List.of(tsa)));
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(serial++), new Date()).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        CaTsaServer server = new CaTsaServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CA " + server.url + "/ca.crt, CRL " + server.url + "/ca.crl, TSA " + server.url + "/tsa");
        System.out.println("Signers (password changeit): " + new File(args[1], "good.p12") + ", " + new File(args[1], "revoked.p12"));
    }
}
