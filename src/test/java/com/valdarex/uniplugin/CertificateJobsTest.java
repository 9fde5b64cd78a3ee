/*
 * Drives ScapModule's certificate jobs end to end through ScapExample.call, the same reflective
 * path the host uses, and checks every result with BouncyCastle. Each test gets its certificates
 * by sending generateCertReq's PKCS#10 request to the CaTsaServer whose address
 * ScapExample.newModule puts in the scap.ca.url property, then importing the answer, so newModule
 * must run before issue. Later jobs name certificates by list index, so setUp empties the store
 * and the tests fetch getCertList before they use an index. Signatures are always checked against
 * TEXT, which must match the "hello" sent as originalText.
 */
package com.valdarex.uniplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdarex.uniplugin.model.CFCACertificateVO;
import com.valdarex.uniplugin.sdk.CertificateSource;
import com.valdarex.uniplugin.sdk.CertificateSourceProvider;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The certificate jobs of ScapModule, on certificates that the stand-in CA issues for generateCertReq's request. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    /**
     * One provider instance is used for every parse, digest and verification here. It is passed to
     * each call instead of being registered, so the JVM's provider list stays as it is.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Every request key is created under this PIN. The tests check that signing and decrypting
     * with any other value, such as 000000, gives no result.
     */
    static final String PIN = "123456";
    /**
     * The bytes of "hello", the text every signing call sends. Both verifies and digest work on
     * these bytes, so a test that signed other text would not verify.
     */
    static final byte[] TEXT = "hello".getBytes(UTF_8);
    private ScapModule module;

    @Before
    public void setUp() throws Exception {
        module = ScapExample.newModule();
        // Clears whatever an earlier test left held, so list sizes and index 0 count only this
        // test's imports.
        call("deleteAllCertificate", Map.of());
    }

    /**
     * Serializes the options with fastjson and casts the answer. Every job used here answers with
     * a JSONObject, read by "res" for a status or by "content" for data.
     */
    private JSONObject call(String name, Map<String, ?> options) throws Exception {
        return (JSONObject) ScapExample.call(module, name, JSON.toJSONString(options));
    }

    @SuppressWarnings("unchecked")
    private List<CFCACertificateVO> certList() throws Exception {
        // The cast is unchecked, so a list holding other elements would fail only when an element
        // is read.
        return (List<CFCACertificateVO>) call("getCertList", Map.of()).get("res");
    }

    // the stand-in CA's answer to generateCertReq's request: sign, or sign, encrypt and the enveloped key
    private String[] issue(int certType, int certSys) throws Exception {
        String request = call("generateCertReq", Map.of("pin", PIN, "certType", certType, "certSys", certSys)).getString("content");
        // The request goes out as the URL-encoded pkcs10 parameter, and the path is built from the
        // two numbers. For example, certType 2 with certSys 1 asks
        // CertDownResultQuicklySM2Double.jsp, and certType 0 with certSys 0 asks
        // CertDownResultQuicklySingle.jsp.
        URL url = new URL(System.getProperty("scap.ca.url") + "/demo/CertDownResultQuickly" + (certType == 2 ? "SM2" : "")
                + (certSys == 1 ? "Double" : "Single") + ".jsp?RSAKeyLen=1024&pkcs10=" + URLEncoder.encode(request, UTF_8));
        try (InputStream in = url.openStream()) {
            // The answer is split on "||": a single certificate gives one element and a double one
            // gives three.
            return new String(in.readAllBytes(), UTF_8).split("\\|\\|");
        }
    }

    /**
     * Chooses the form of importCertificate by the answer's length. One element sends strSignCert
     * only; otherwise elements 0 to 2 become the signing certificate, the encryption certificate
     * and the enveloped key.
     */
    private String importCert(String[] issued) throws Exception {
        return call("importCertificate", issued.length == 1 ? Map.of("strSignCert", issued[0])
                : Map.of("strSignCert", issued[0], "strEncryptCert", issued[1], "strPri", issued[2])).getString("res");
    }

    // a single certificate of the type, issued, imported, and at index 0 of the list
    private X509Certificate held(int certType) throws Exception {
        String[] issued = issue(certType, 0);
        importCert(issued);
        // The answer is discarded. It is fetched because every index-based job in these tests
        // follows a getCertList call.
        certList();
        // The certificate is parsed from the CA's answer, not read back from the module, so the
        // tests compare the module against what was issued.
        return x509(issued[0]);
    }

    private byte[] sign(String job, String pin, String input, int hashType, int signType) throws Exception {
        // signHash takes a Base64 digest under hashBase64Text, and the other jobs take plain text
        // under originalText. The certificate is always index 0.
        JSONObject result = call(job, Map.of("pin", pin, job.equals("signHash") ? "hashBase64Text" : "originalText", input,
                "index", 0, "hashType", hashType, "signType", signType));
        // A missing content, as with a wrong PIN, becomes null instead of a decoding error. The
        // assertNull checks rely on this.
        return result.getString("content") == null ? null : Base64.getDecoder().decode(result.getString("content"));
    }

    static X509Certificate x509(String certificate) throws Exception {
        // Decodes the plain Base64 DER that the CA and the module exchange, and parses it with
        // BouncyCastle, for RSA and SM2 certificates alike.
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
    }

    /**
     * Checks a bare signature over TEXT. The algorithm names both the hash and the key, for
     * example SHA384withRSA.
     */
    private static boolean verifies(String algorithm, X509Certificate certificate, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, BC);
        verifier.initVerify(certificate);
        verifier.update(TEXT);
        return verifier.verify(signature);
    }

    static boolean verifies(CMSSignedData signed, X509Certificate certificate) throws Exception {
        // Checks only the first signer against the given certificate. A detached signature carries
        // no content, so the caller must rebuild it with new CMSProcessableByteArray(TEXT) before
        // this check.
        return signed.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate));
    }

    static String digest(String algorithm) throws Exception {
        // The Base64 digest of TEXT, the form that signHash's hashBase64Text expects. For example,
        // digest("SHA-256") hashes the five bytes of "hello".
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm, BC).digest(TEXT));
    }

    @Test
    public void generateCertReqMakesASignedRequestForTheKeyType() throws Exception {
        // certType 0 must give a 1024-bit RSA key and certType 2 an EC key. Both requests must
        // carry a signature that verifies with their own public key.
        for (int certType : new int[]{0, 2}) {
            String content = call("generateCertReq", Map.of("pin", PIN, "certType", certType, "certSys", 0)).getString("content");
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(content)).setProvider(BC);
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo())));
            if (certType == 0) {
                assertEquals(1024, ((RSAPublicKey) request.getPublicKey()).getModulus().bitLength());
            } else {
                assertEquals("EC", request.getPublicKey().getAlgorithm());
            }
        }
    }

    @Test
    public void importCertificateSingleThenGetCertListShowsIt() throws Exception {
        // certType 1 with certSys 0 gives one RSA certificate. The list must report it as
        // CERT_RSA2048 with key usage value 128, the digitalSignature bit of X.509 KeyUsage.
        String[] issued = issue(1, 0);
        assertEquals("success", importCert(issued));
        List<CFCACertificateVO> list = certList();
        assertEquals(1, list.size());
        // The list gives the serial number as hex text, so it is read back with radix 16 before
        // the comparison.
        assertEquals(x509(issued[0]).getSerialNumber(), new BigInteger(list.get(0).getSerialNumber(), 16));
        assertEquals("CERT_RSA2048", list.get(0).getCertType());
        assertEquals(128, list.get(0).getKeyUsageValue());
        // Importing the same answer a second time must fail with "error".
        assertEquals("error", importCert(issued));
    }

    @Test
    public void importCertificateDualKeepsTheEncryptionKeyThatSm4EnvelopesOpenWith() throws Exception {
        assertEquals("success", importCert(issue(2, 1)));
        // An SM2 double answer imports as two entries: first signing, with digital signature
        // usage, then encryption, with key agreement. So index 1 is the encryption certificate.
        assertEquals(List.of("KU_DIGITAL_SIGNATURE", "KU_KEY_AGREEMENT"),
                certList().stream().map(CFCACertificateVO::getKeyUsage).collect(Collectors.toList()));
        // On this SM2 encryption certificate, symmetricAlgorithm 0 must give an SM4-CBC envelope.
        // This is checked through the envelope's encryption algorithm OID.
        String envelope = call("envelopeEncryptMessage", Map.of("index", 1, "originalText", "hello", "symmetricAlgorithm", 0)).getString("content");
        assertEquals(CMSAlgorithm.SM4_CBC.getId(), new CMSEnvelopedData(Base64.getDecoder().decode(envelope)).getEncryptionAlgOID());
        // Opening the envelope with the request's PIN shows that the enveloped encryption key was
        // kept and works under that PIN.
        assertEquals("hello", call("envelopeDecryptMessage", Map.of("pin", PIN, "index", 1, "signResult", envelope)).getString("content"));
    }

    @Test
    public void parseCertificateDescribesItAndRefusesOtherText() throws Exception {
        // parseCertificate needs no held key. It describes any certificate, here an SM2 one that
        // is never imported, and echoes its Base64 encoding unchanged.
        String certificate = issue(2, 0)[0];
        CFCACertificateVO vo = (CFCACertificateVO) call("parseCertificate", Map.of("inputCertificate", certificate)).get("res");
        assertEquals("CERT_SM2", vo.getCertType());
        assertEquals(certificate, vo.getCertEncode());
        assertEquals(x509(certificate).getSerialNumber(), new BigInteger(vo.getSerialNumber(), 16));
        // Text that is not a certificate answers "error" in res instead of throwing.
        assertEquals("error", call("parseCertificate", Map.of("inputCertificate", "not a certificate")).getString("res"));
    }

    @Test
    public void signMessageAndSignHashVerifyWithTheRsaCertificate() throws Exception {
        X509Certificate certificate = held(1);
        // certType 1 gives the RSA certificate. The checks show what each number pair gives:
        // hashType 2 with signType 0 is a bare SHA384withRSA signature.
        assertTrue(verifies("SHA384withRSA", certificate, sign("signMessage", PIN, "hello", 2, 0)));
        // signType 1 is attached PKCS#7, whose content must be exactly TEXT.
        CMSSignedData attached = new CMSSignedData(sign("signMessage", PIN, "hello", 1, 1));
        assertArrayEquals(TEXT, (byte[]) attached.getSignedContent().getContent());
        assertTrue(verifies(attached, certificate));
        // signHash over the SHA-256 digest of TEXT, with hashType 1, must verify as SHA256withRSA
        // over TEXT itself. So the given digest is signed as if the module had hashed the message.
        assertTrue(verifies("SHA256withRSA", certificate, sign("signHash", PIN, digest("SHA-256"), 1, 0)));
        // signType 2 is detached, so the content is supplied for the check. hashType 3 matches the
        // SHA-512 digest that is given.
        assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(TEXT), sign("signHash", PIN, digest("SHA-512"), 3, 2)), certificate));
        // A wrong PIN gives no content.
        assertNull(sign("signMessage", "000000", "hello", 1, 0));
    }

    @Test
    public void sm2SignsWithSm3WhateverHashTypeSays() throws Exception {
        X509Certificate certificate = held(2);
        // With the SM2 certificate, hashType 3 still gives a signature that verifies as
        // SM3withSM2, and signHash is sent an SM3 digest under hashType 1. The key type, not
        // hashType, picks the hash.
        assertTrue(verifies("SM3withSM2", certificate, sign("signMessage", PIN, "hello", 3, 0)));
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(TEXT), sign("signHash", PIN, digest("SM3"), 1, 2));
        assertTrue(verifies(detached, certificate));
    }

    @Test
    public void envelopeRoundTripsUnderThePinOnly() throws Exception {
        held(1);
        // held(1) is called only to place an RSA certificate at index 0. Both symmetric
        // algorithms, 0 and 1, must round trip, and a wrong PIN must give "error" instead of
        // content.
        for (int algorithm : new int[]{0, 1}) {
            String envelope = call("envelopeEncryptMessage", Map.of("index", 0, "originalText", "hello", "symmetricAlgorithm", algorithm)).getString("content");
            assertEquals("hello", call("envelopeDecryptMessage", Map.of("pin", PIN, "index", 0, "signResult", envelope)).getString("content"));
            assertEquals("error", call("envelopeDecryptMessage", Map.of("pin", "000000", "index", 0, "signResult", envelope)).getString("res"));
        }
    }

    @Test
    public void editPasswordChecksTheOldPinAndRefusesItAfterwards() throws Exception {
        // certType 0 gives a 1024-bit RSA certificate.
        X509Certificate certificate = held(0);
        // A wrong old PIN is refused and changes nothing, so the next call still has to use PIN.
        assertEquals("error", call("editPassword", Map.of("oldPassword", "000000", "newPassword", "654321", "index", 0)).getString("res"));
        assertEquals("success", call("editPassword", Map.of("oldPassword", PIN, "newPassword", "654321", "index", 0)).getString("res"));
        // After the change, the old PIN signs nothing and the new one signs. The check uses
        // SHA256withRSA, which hashType 1 gives.
        assertNull(sign("signMessage", PIN, "hello", 1, 0));
        assertTrue(verifies("SHA256withRSA", certificate, sign("signMessage", "654321", "hello", 1, 0)));
    }

    @Test
    public void deleteCertificateRemovesTheIndexedOneOnly() throws Exception {
        importCert(issue(0, 0));
        importCert(issue(2, 0));
        // Imports keep their order: the RSA certificate is index 0 and the SM2 one index 1. The
        // kept serial is the one that must survive deleting index 0.
        String kept = certList().get(1).getSerialNumber();
        assertEquals("success", call("deleteCertificate", Map.of("index", 0)).getString("res"));
        assertEquals(List.of(kept), certList().stream().map(CFCACertificateVO::getSerialNumber).collect(Collectors.toList()));
    }

    @Test
    public void deleteAllCertificateEmptiesTheList() throws Exception {
        importCert(issue(0, 0));
        importCert(issue(2, 1));
        // A single answer adds one entry and a double answer adds two, hence 3.
        assertEquals(3, certList().size());
        assertEquals("success", call("deleteAllCertificate", Map.of()).getString("res"));
        assertTrue(certList().isEmpty());
    }

    @Test
    public void getCertificateWithSnFindsAHeldCertificate() throws Exception {
        // BigInteger.toString(16) gives lower-case hex without leading zeros, so the source's
        // answer is lowered before the comparison.
        String sn = held(0).getSerialNumber().toString(16);
        // The certificate source is reached directly, outside ScapModule, and must still see the
        // certificate that ScapModule imported.
        CertificateSource source = CertificateSourceProvider.provideCertificateSource();
        assertEquals(sn, source.getCertificateWithSn(sn).getSerialNumber().toLowerCase());
        // A serial that nothing matches gives null, not an exception.
        assertNull(source.getCertificateWithSn("0"));
    }
}
