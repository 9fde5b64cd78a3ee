// Stand-in for the CFCA mobile certificate SDK's SCAP, which no registry serves: key pairs and
// PKCS#10 requests, certificates kept in memory with their keys under a PIN, PKCS#1 and PKCS#7
// signatures, CMS envelopes and RFC 3161 timestamps, all computed by BouncyCastle.
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SCAP {
    static final Provider BC = new BouncyCastleProvider();
    private static final String[] DIGESTS = {"SHA-1", "SHA-256", "SHA-384", "SHA-512", "SM3"};
    private static final ASN1ObjectIdentifier[] CIPHERS = {CMSAlgorithm.DES_EDE3_CBC, PKCSObjectIdentifiers.rc4, CMSAlgorithm.SM4_CBC};
    private static SCAP instance;

    private final Context context;
    private final List<CFCACertificate> certificates = new ArrayList<>();
    // keys of generateCertReq that wait for their certificate, by their encoded public key
    private final Map<String, Waiting> waiting = new HashMap<>();

    private record Waiting(PrivateKey key, String pin) {
    }

    private SCAP(Context context) {
        this.context = context;
    }

    public static synchronized SCAP getInstance(Context context) {
        if (instance == null) {
            instance = new SCAP(context);
        }
        return instance;
    }

    public String generateCertReq(CFCAPublicConstant.CERT_TYPE certType, String pin, CFCAPublicConstant.CERT_SYS certSys) throws Exception {
        boolean sm2 = certType == CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
        if (sm2) {
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            generator.initialize(certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024 ? 1024 : 2048);
        }
        KeyPair pair = generator.generateKeyPair();
        byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + context.getPackageName()), pair.getPublic())
                .build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(pair.getPrivate())).getEncoded();
        synchronized (this) {
            waiting.put(encode(pair.getPublic().getEncoded()), new Waiting(pair.getPrivate(), pin));
        }
        return encode(request);
    }

    public synchronized void importCertificate(String certificate) throws Exception {
        keep(bind(parseCertificateBase64(certificate)));
    }

    /** encryptedKey: the encryption certificate's PKCS#8 private key, enveloped for the signing certificate. */
    public synchronized void importDoubleCertificate(String signCertificate, String encryptCertificate, String encryptedKey) throws Exception {
        CFCACertificate sign = bind(parseCertificateBase64(signCertificate));
        CFCACertificate encrypt = parseCertificateBase64(encryptCertificate);
        encrypt.key = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(PrivateKeyInfo.getInstance(open(encryptedKey, sign.key)));
        encrypt.pin = sign.pin;
        keep(sign, encrypt);
    }

    private CFCACertificate bind(CFCACertificate certificate) {
        Waiting key = waiting.get(encode(certificate.getPublicKey()));
        if (key == null) {
            throw new IllegalArgumentException("no key waits for this certificate");
        }
        certificate.key = key.key();
        certificate.pin = key.pin();
        return certificate;
    }

    private void keep(CFCACertificate... kept) {
        waiting.remove(encode(kept[0].getPublicKey()));
        certificates.addAll(Arrays.asList(kept));
    }

    private synchronized CFCACertificate held(CFCACertificate certificate, String pin) {
        if (!certificates.contains(certificate)) {
            throw new IllegalArgumentException("the certificate is not held");
        }
        if (!Objects.equals(certificate.pin, pin)) {
            throw new IllegalArgumentException("wrong PIN");
        }
        return certificate;
    }

    public synchronized List<CFCACertificate> getCertificates() {
        return new ArrayList<>(certificates);
    }

    public synchronized CFCACertificate getCertificateWithSn(String sn) {
        for (CFCACertificate certificate : certificates) {
            if (certificate.getSerialNumber().equalsIgnoreCase(sn)) {
                return certificate;
            }
        }
        return null;
    }

    public synchronized void deleteCertificate(CFCACertificate certificate) {
        certificates.remove(certificate);
    }

    public synchronized void deleteAllCertificate() {
        certificates.clear();
    }

    public synchronized void changePin(String oldPin, String newPin, CFCACertificate certificate) {
        held(certificate, oldPin).pin = newPin;
    }

    public CFCACertificate parseCertificateBase64(String certificate) throws CertificateException {
        return new CFCACertificate(Base64.getMimeDecoder().decode(certificate));
    }

    public String signMessage(String pin, byte[] data, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT format, CFCACertificate certificate) throws Exception {
        CFCACertificate own = held(certificate, pin);
        String digest = digestName(own, hashType);
        if (format != CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1) {
            return signPKCS7(own, data, MessageDigest.getInstance(digest, BC).digest(data), digest, format);
        }
        Signature signature = Signature.getInstance(signatureName(own, digest), BC);
        signature.initSign(own.key);
        signature.update(data);
        return encode(signature.sign());
    }

    /** Signs the digest as it stands: PKCS#1 over its DigestInfo (SM2: as the value e), PKCS#7 as the messageDigest attribute. */
    public String signHashData(String pin, byte[] hash, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT format, CFCACertificate certificate) throws Exception {
        CFCACertificate own = held(certificate, pin);
        String digest = digestName(own, hashType);
        if (format != CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1) {
            return signPKCS7(own, hash, hash, digest, format);
        }
        if (own.isSM2()) {
            SM2Signer signer = new SM2Signer(new SM3Digest() {
                @Override
                public int doFinal(byte[] out, int outOff) {
                    System.arraycopy(hash, 0, out, outOff, hash.length);
                    reset();
                    return hash.length;
                }
            });
            signer.init(true, ECUtil.generatePrivateKeyParameter(own.key));
            return encode(signer.generateSignature());
        }
        Signature signature = Signature.getInstance("NONEwithRSA", BC);
        signature.initSign(own.key);
        signature.update(new DigestInfo(new AlgorithmIdentifier(digestId(digest).getAlgorithm(), DERNull.INSTANCE), hash).getEncoded());
        return encode(signature.sign());
    }

    private String signPKCS7(CFCACertificate own, byte[] content, byte[] hash, String digest, CFCAPublicConstant.SIGN_FORMAT format) throws Exception {
        DigestCalculatorProvider hashed = algorithm -> new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            public byte[] getDigest() {
                return hash;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(hashed)
                .build(new JcaContentSignerBuilder(signatureName(own, digest)).setProvider(BC).build(own.key), own.x509));
        generator.addCertificate(new JcaX509CertificateHolder(own.x509));
        return encode(generator.generate(new CMSProcessableByteArray(content), format == CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A).getEncoded());
    }

    public String envelopeEncryptMessage(byte[] data, CFCACertificate certificate, CFCAPublicConstant.SYMMETRIC_ALGORITHM algorithm) throws Exception {
        JceKeyTransRecipientInfoGenerator recipient = certificate.isSM2()
                ? new JceKeyTransRecipientInfoGenerator(certificate.x509, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt))
                : new JceKeyTransRecipientInfoGenerator(certificate.x509);
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(recipient.setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt, "SM2").setProvider(BC));
        return encode(generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CIPHERS[algorithm.ordinal()]).setProvider(BC).build()).getEncoded());
    }

    public byte[] envelopeDecryptMessage(String envelope, String pin, CFCACertificate certificate) throws Exception {
        return open(envelope, held(certificate, pin).key);
    }

    private static byte[] open(String envelope, PrivateKey key) throws Exception {
        RecipientInformation recipient = new CMSEnvelopedData(Base64.getMimeDecoder().decode(envelope)).getRecipientInfos().getRecipients().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt, "SM2").setProvider(BC));
    }

    public String generateTimestampReq(CFCAPublicConstant.HASH_TYPE hashType, byte[] data) throws Exception {
        String digest = DIGESTS[hashType.ordinal()];
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        return encode(generator.generate(digestId(digest).getAlgorithm(), MessageDigest.getInstance(digest, BC).digest(data)).getEncoded());
    }

    /** The PKCS#7 signature with the response's token added to each signer as the signature-time-stamp attribute. */
    public String updateTimestampInPKCS7Signature(byte[] signature, byte[] timestampResp) throws Exception {
        CMSSignedData signed = new CMSSignedData(signature);
        ContentInfo token = timestampToken(timestampResp);
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signed.getSignerInfos()) {
            AttributeTable unsigned = signer.getUnsignedAttributes() == null ? new AttributeTable(new ASN1EncodableVector()) : signer.getUnsignedAttributes();
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token)));
        }
        return encode(CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded());
    }

    /**
     * A PKCS#7 SignedData of a signature made elsewhere directly over fileDigestData (no signed attributes), with the
     * certificate (DER) and the timestamp token. isEncodeDataOfOut: the signed data stays outside, so the SignedData is
     * detached; otherwise fileDigestData, the only data at hand, is encapsulated.
     */
    public String encodePKCS7SignatureWithTimestamp(byte[] fileDigestData, byte[] fileSignData, byte[] timestampResp, byte[] certData,
                                                    boolean isEncodeDataOfOut, CFCAPublicConstant.HASH_TYPE hashType) throws Exception {
        CFCACertificate certificate = new CFCACertificate(certData);
        String digest = digestName(certificate, hashType);
        X509CertificateHolder holder = new X509CertificateHolder(certData);
        SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(holder.toASN1Structure())), digestId(digest), (ASN1Set) null,
                new DefaultSignatureAlgorithmIdentifierFinder().find(signatureName(certificate, digest)), new DEROctetString(fileSignData),
                new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(timestampToken(timestampResp)))));
        SignedData signed = new SignedData(new DERSet(digestId(digest)),
                new ContentInfo(CMSObjectIdentifiers.data, isEncodeDataOfOut ? null : new DEROctetString(fileDigestData)),
                new DERSet(holder.toASN1Structure()), null, new DERSet(signer));
        return encode(new ContentInfo(CMSObjectIdentifiers.signedData, signed).getEncoded(ASN1Encoding.DER));
    }

    private static ContentInfo timestampToken(byte[] timestampResp) throws Exception {
        TimeStampResponse response = new TimeStampResponse(timestampResp);
        if (response.getTimeStampToken() == null) {
            throw new IllegalArgumentException("no timestamp granted: " + response.getStatusString());
        }
        return response.getTimeStampToken().toCMSSignedData().toASN1Structure();
    }

    // SM2 keys always take SM3
    private static String digestName(CFCACertificate certificate, CFCAPublicConstant.HASH_TYPE hashType) {
        return certificate.isSM2() ? "SM3" : DIGESTS[hashType.ordinal()];
    }

    private static String signatureName(CFCACertificate certificate, String digest) {
        return digest.replace("-", "") + "with" + (certificate.isSM2() ? "SM2" : "RSA");
    }

    private static AlgorithmIdentifier digestId(String digest) {
        return new DefaultDigestAlgorithmIdentifierFinder().find(digest);
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
