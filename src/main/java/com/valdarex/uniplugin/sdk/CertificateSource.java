/*
 * Declares the certificate operations the plugin uses. It covers the locally stored certificates
 * (add, import, list, look up, delete, change PIN), signing and envelope encryption with a chosen
 * certificate, and building or updating timestamped PKCS7 signatures. Most methods return their
 * result directly. Only addCertificate and generateTimestampResp report through a callback,
 * because in ScapCertificateSource they run in the background. Callers get the shared instance
 * from CertificateSourceProvider.
 */
package com.valdarex.uniplugin.sdk;

import androidx.annotation.Nullable;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.scap.CFCACertificate;

import java.util.List;

public interface CertificateSource {

    /**
     * Only flags the addCertificate requests that are still pending. See ScapCertificateSource for
     * what the flag suppresses.
     */
    void cancelAddCertificate();

    void changePassword(String oldPin, String newPin, CFCACertificate certificate);

    void clearCertificates();

    void deleteCertificate(CFCACertificate certificate);
    String encodePKCS7SignatureWithTimestamp(byte[] fileDigestData, byte[] fileSignData, byte[] timeStampRespData, byte[] certData, boolean isEncodeDataOfOut, CFCAPublicConstant.HASH_TYPE hashType);
    String envelopeDecryptMessage(String encryptedMsg, String pin, CFCACertificate certificate);

    String envelopeEncryptMessage(byte[] originalData, CFCACertificate certificate, CFCAPublicConstant.SYMMETRIC_ALGORITHM symmetricAlgorithm);
    String generateCertReq(CFCAPublicConstant.CERT_TYPE certType, String pin, CFCAPublicConstant.CERT_SYS certSys);
    String generateTimestampReq(byte[] enveloped_data, CFCAPublicConstant.HASH_TYPE hashType);
    void generateTimestampResp(String request, CallbackT<byte[]> callback);

    /**
     * Null means no stored certificate has this serial number.
     */
    @Nullable
    CFCACertificate getCertificateWithSn(String sn);

    List<CFCACertificate> getCertificates();
    void importCertificate(String certTransaction);

    void importDoubleCertificate(String certTransactionSign, String certTransactionEnvelope, String oldTransactionID);
    CFCACertificate parseCertificateBase64(String certificate);
    String signHash(String pin, byte[] data, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT signFormat, CFCACertificate certificate);
    String signMessage(String pin, byte[] data, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT signFormat, CFCACertificate certificate);

    String updateTimestampInPKCS7Signature(byte[] timeStampReqData, byte[] timeStampRespData);

    /**
     * Returns at once. The outcome arrives later through callback.
     */
    void addCertificate(CFCAPublicConstant.CERT_TYPE certType, String pin, CFCAPublicConstant.CERT_SYS certSys, Callback callback);
}
