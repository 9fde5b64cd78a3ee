/*
 * Exercises the jobs that reach the CA and TSA server: addCert through ScapModule, and timestamp
 * requests and PKCS#7 timestamp embedding through the CertificateSource from
 * CertificateSourceProvider. Certificates come from addCert, not from a separate request and
 * import, and every signing call uses index 0 after a getCertList call. timestamp turns the
 * source's callback into a CompletableFuture so a test can block on the TSA's answer, and it
 * checks that answer against its own request before using it.
 */
package com.valdarex.uniplugin;

import static android.os.Looper.getMainLooper;
import static com.valdarex.uniplugin.CertificateJobsTest.TEXT;
import static com.valdarex.uniplugin.CertificateJobsTest.digest;
import static com.valdarex.uniplugin.CertificateJobsTest.verifies;
import static com.valdarex.uniplugin.CertificateJobsTest.x509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cfca.mobile.constant.CFCAPublicConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpContext;
import com.valdarex.uniplugin.model.CFCACertificateVO;
import com.valdarex.uniplugin.sdk.CallbackT;
import com.valdarex.uniplugin.sdk.CertificateSource;
import com.valdarex.uniplugin.sdk.CertificateSourceProvider;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The jobs that reach the CA and the TSA: ScapModule or the certificate source, its worker, OkHttp, the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Every addCert here holds its key under this PIN, and every signing call sends it.
     */
    private static final String PIN = "1357";
    private ScapModule module;
    private CertificateSource source;

    @Before
    public void setUp() throws Exception {
        module = ScapExample.newModule();
        source = CertificateSourceProvider.provideCertificateSource();
        // Empties the store first, so list positions count only this test's certificates.
        call("deleteAllCertificate", Map.of());
    }

    private JSONObject call(String name, Map<String, ?> options) throws Exception {
        return (JSONObject) ScapExample.call(module, name, JSON.toJSONString(options));
    }

    /**
     * The argument order is certSys then certType, the reverse of CertificateJobsTest.issue. res
     * is "success" or "fail".
     */
    private String addCert(int certSys, int certType) throws Exception {
        return call("addCert", Map.of("certSys", certSys, "certType", certType, "password", PIN)).getString("res");
    }

    @SuppressWarnings("unchecked")
    private List<CFCACertificateVO> certList() throws Exception {
        return (List<CFCACertificateVO>) call("getCertList", Map.of()).get("res");
    }

    private byte[] sign(String job, String input, int signType) throws Exception {
        // hashType is always 1, which CertificateJobsTest shows gives SHA-256 for RSA. A failed
        // call leaves content null, and decoding it then throws.
        return Base64.getDecoder().decode(call(job, Map.of("pin", PIN, job.equals("signHash") ? "hashBase64Text" : "originalText", input,
                "index", 0, "hashType", 1, "signType", signType)).getString("content"));
    }

    private TimeStampResponse timestamp(byte[] signature) throws Exception {
        String request = source.generateTimestampReq(signature, CFCAPublicConstant.HASH_TYPE.HASH_SHA256);
        CompletableFuture<byte[]> answer = new CompletableFuture<>();
        source.generateTimestampResp(request, new CallbackT<byte[]>() {
            @Override
            public void onSuccess(byte[] response) {
                answer.complete(response);
            }

            @Override
            public void onFailure(Throwable tr) {
                answer.completeExceptionally(tr);
            }
        });
        // Waits up to 30 seconds without idling the main looper. A timeout throws
        // TimeoutException, and a failure callback surfaces as ExecutionException.
        TimeStampResponse response = new TimeStampResponse(answer.get(30, TimeUnit.SECONDS));
        assertEquals(PKIStatus.GRANTED, response.getStatus());
        // validate throws if the token does not answer this request, so any returned response
        // matches the signature it was given.
        response.validate(new TimeStampRequest(Base64.getDecoder().decode(request)));
        return response;
    }

    @Test
    public void addCertSingleRsaAndDualSm2ComeFromTheCa() throws Exception {
        assertEquals("success", addCert(0, 0));
        // (0, 0) gives a single RSA 1024 certificate and (1, 2) a dual SM2 pair. That makes three
        // entries in import order, with the encryption certificate last.
        assertEquals("success", addCert(1, 2));
        assertEquals(List.of("CERT_RSA1024", "CERT_SM2", "CERT_SM2"),
                certList().stream().map(CFCACertificateVO::getCertType).collect(Collectors.toList()));
        assertEquals("KU_KEY_AGREEMENT", certList().get(2).getKeyUsage());
    }

    @Test
    public void addCertFailsWhenTheCaAnswersNonsense() throws Exception {
        // Adds a handler on the single-certificate page of the shared server. It answers 8 bytes,
        // the length of "nonsense", in place of a certificate, and addCert(0, 1) asks that page.
        HttpContext nonsense = ScapExample.servers.http.createContext("/demo/CertDownResultQuicklySingle.jsp", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("nonsense".getBytes());
            exchange.close();
        });
        try {
            assertEquals("fail", addCert(0, 1));
        } finally {
            // Removed in finally so that later tests, which share the server through
            // ScapExample.servers, get the normal answer even when the assertion fails.
            ScapExample.servers.http.removeContext(nonsense);
        }
        // A failed addCert must leave nothing held.
        assertTrue(certList().isEmpty());
    }

    @Test
    public void cancelledAddCertNeverCallsBack() throws Exception {
        List<Object> cancelled = new ArrayList<>();
        // Called directly, not through ScapExample.call, so nothing idles the main looper for this
        // request until later.
        module.addCert(JSONObject.parseObject("{\"certSys\": 0, \"certType\": 0, \"password\": \"" + PIN + "\"}"), cancelled::add);
        source.cancelAddCertificate();
        // A second, complete addCert idles the looper through call, giving the cancelled request
        // time to call back if it were going to. The extra idle afterwards drains anything still
        // posted.
        assertEquals("success", addCert(0, 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(cancelled.isEmpty());
    }

    @Test
    public void timestampedSignatureCarriesTheTsaToken() throws Exception {
        addCert(0, 1);
        certList();
        // addCert(0, 1) gives a single RSA certificate, and getCertList comes before the
        // index-based sign. signType 2 makes a detached PKCS#7 signature.
        byte[] signature = sign("signMessage", "hello", 2);
        TimeStampResponse response = timestamp(signature);
        // The embedded token must equal the response's token byte for byte. It is read as the
        // first value of the signer's signature-time-stamp unsigned attribute.
        CMSSignedData stamped = new CMSSignedData(Base64.getDecoder().decode(source.updateTimestampInPKCS7Signature(signature, response.getEncoded())));
        SignerInformation signer = stamped.getSignerInfos().iterator().next();
        assertArrayEquals(response.getTimeStampToken().getEncoded(),
                signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
    }

    @Test
    public void encodePKCS7SignatureWithTimestampWrapsASignatureMadeElsewhere() throws Exception {
        addCert(0, 1);
        // The certificate is taken from the list as Base64 and passed to the source as DER.
        String certificate = certList().get(0).getCertEncode();
        byte[] fileDigest = Base64.getDecoder().decode(digest("SHA-256"));
        // signType 0 over the SHA-256 digest gives a bare RSA signature with no signed attributes,
        // which the source wraps without signing again.
        byte[] signature = sign("signHash", digest("SHA-256"), 0);
        byte[] encoded = Base64.getDecoder().decode(source.encodePKCS7SignatureWithTimestamp(fileDigest, signature,
                timestamp(signature).getEncoded(), Base64.getDecoder().decode(certificate), true, CFCAPublicConstant.HASH_TYPE.HASH_SHA256));
        // Passing true keeps the data outside, so the structure carries no content.
        assertNull(new CMSSignedData(encoded).getSignedContent());
        // With no signed attributes, the signature covers the digest of the content itself, so
        // supplying TEXT again lets the signer verify.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(TEXT), encoded);
        assertTrue(verifies(signed, x509(certificate)));
        assertTrue(signed.getSignerInfos().iterator().next().getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
    }
}
