// Stand-in for the CA server (/demo/CertDownResultQuickly*.jsp) and the TSA server (/timestamp) that
// ScapCertificateSource calls at fixed addresses that can't be had here. It runs on a loopback port
// (url()); the settings scap.ca.url and scap.tsa.url point the plug-in at it. Keys are its own, made
// at start, and BouncyCastle does the work.
package com.valdarex.uniplugin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every key and root certificate is made fresh at construction and lives only as long as this
 * object, so certificates from one run chain to nothing from another; the server keeps serving
 * until the caller stops http.
 */
public final class CaTsaServer {
    private static final Provider BC = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    public final HttpServer http;
    private final KeyPair rsaCa = keys(false, 2048), sm2Ca = keys(true, 0), tsa = keys(false, 2048);
    private final X509Certificate rsaCaCert, sm2CaCert;
    private final TimeStampTokenGenerator tokens;

    public CaTsaServer() throws Exception {
        rsaCaCert = certificate(new X500Name("CN=Stand-in RSA CA"), rsaCa.getPublic(), null, rsaCa, Extension.basicConstraints, new BasicConstraints(true));
        sm2CaCert = certificate(new X500Name("CN=Stand-in SM2 CA"), sm2Ca.getPublic(), null, sm2Ca, Extension.basicConstraints, new BasicConstraints(true));
        X509Certificate tsaCert = certificate(new X500Name("CN=Stand-in TSA"), tsa.getPublic(), null, tsa,
                Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // The token policy is a fixed OID that every response carries, whatever policy the request
        // asks for.
        tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build("SHA256withRSA", tsa.getPrivate(), tsaCert),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/demo/", this::issue);
        http.createContext("/timestamp", this::timestamp);
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    private KeyPair keys(boolean sm2, int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
            if (sm2) {
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            } else {
                generator.initialize(bits);
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // signed by ca's key, RSA or SM2; self-signed where caCert is null
    private X509Certificate certificate(X500Name subject, PublicKey key, X509Certificate caCert, KeyPair ca,
                                        ASN1ObjectIdentifier extension, ASN1Encodable value) throws Exception {
        boolean sm2 = !"RSA".equals(ca.getPrivate().getAlgorithm());
        X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random),
                new Date(now - 60_000), new Date(now + 365L * 24 * 3600_000), subject, key);
        builder.addExtension(extension, true, value);
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(ca.getPrivate())));
    }

    // the four CertDownResultQuickly{,SM2}{Single,Double}.jsp: sign, or sign||encrypt||enveloped encryption key
    private void issue(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean sm2 = path.contains("SM2");
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(query.get("pkcs10"))).setProvider(BC);
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("the request's signature does not verify");
            }
            X509Certificate caCert = sm2 ? sm2CaCert : rsaCaCert;
            KeyPair ca = sm2 ? sm2Ca : rsaCa;
            X509Certificate sign = certificate(request.getSubject(), request.getPublicKey(), caCert, ca,
                    Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            String answer = Base64.getEncoder().encodeToString(sign.getEncoded());
            if (path.contains("Double")) {
                // keys() ignores bits when sm2 is set, so RSAKeyLen only sizes the RSA encryption
                // key; the signing key is always the one in the request.
                KeyPair encrypt = keys(sm2, Integer.parseInt(query.getOrDefault("RSAKeyLen", "2048")));
                X509Certificate encryptCert = certificate(request.getSubject(), encrypt.getPublic(), caCert, ca,
                        Extension.keyUsage, new KeyUsage(sm2 ? KeyUsage.keyAgreement : KeyUsage.keyEncipherment));
                JceKeyTransRecipientInfoGenerator recipient = sm2
                        ? new JceKeyTransRecipientInfoGenerator(sign, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt))
                        : new JceKeyTransRecipientInfoGenerator(sign);
                CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
                envelope.addRecipientInfoGenerator(recipient.setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt, "SM2").setProvider(BC));
                byte[] key = envelope.generate(new CMSProcessableByteArray(encrypt.getPrivate().getEncoded()),
                        new JceCMSContentEncryptorBuilder(sm2 ? CMSAlgorithm.SM4_CBC : CMSAlgorithm.DES_EDE3_CBC).setProvider(BC).build()).getEncoded();
                answer += "||" + Base64.getEncoder().encodeToString(encryptCert.getEncoded()) + "||" + Base64.getEncoder().encodeToString(key);
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, such as a missing query, a pair without '=', or no pkcs10 entry, ends
            // as a 400 carrying the exception text rather than any error format of its own.
            send(exchange, 400, ("no certificate issued: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // RFC 3161: a granted response to a request, a rejection to anything else
    private void timestamp(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        TimeStampResponse response;
        try {
            response = generator.generate(new TimeStampRequest(body), new BigInteger(64, random), new Date());
        } catch (Exception e) {
            try {
                response = generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "not a timestamp request");
            } catch (Exception failed) {
                throw new IOException(failed);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        send(exchange, 200, response.getEncoded());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
