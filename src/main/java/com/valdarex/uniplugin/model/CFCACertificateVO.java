/*
 * Turns a CFCACertificate from the certificate library into a plain bean of strings and numbers,
 * so its details can be handed on as simple values. copy reads every field from the source in one
 * pass, and the getters and setters then read or overwrite single fields. Until copy or a setter
 * runs, the strings are null and the numbers are zero.
 */
package com.valdarex.uniplugin.model;

import android.util.Base64;

import cfca.mobile.scap.CFCACertificate;

public class CFCACertificateVO {

    /**
     * 证书类型
     */
    private String certType;

    /**
     * 序列号 十六进制
     */
    private String serialNumber;

    /**
     * 颁发者信息
     */
    private String issuerDN;

    /**
     * 有效起始日期
     */
    private long notBefore;

    /**
     * 有效期结束日期
     */
    private long notAfter;

    /**
     * 主题的信息
     */
    private String subjectDN;

    /**
     * 主体通用名
     */
    private String subjectCN;

    /**
     * 证书用途 签名证书KU_DIGITAL_SIGNATURE，KU_NON_REPUDIATION，
     * 加密证书KU_KEY_AGREEMENT，KU_KEY_ENCIPHERMENT，KU_ENCIPHER_ONLY
     */
    private String keyUsage;

    /**
     * 获取证书用途的int值
     */
    private int keyUsageValue;

    /**
     * X509证书的编码，Base64类型
     */
    private String certEncode;

    /**
     * 证书的公钥；
     */
    private String publicKey;

    /**
     * Overwrites every field from src and keeps none of the earlier values. Dates are stored as
     * epoch milliseconds from Date.getTime, and the certificate type and key usage enums are
     * stored by their constant name. Key usage is also stored as its numeric code, and the public
     * key bytes are Base64-encoded. A null date, type or key usage on src throws a
     * NullPointerException partway through, with the earlier fields already overwritten.
     */
    public void copy(CFCACertificate src) {
        this.certType = src.getCertType().name();
        this.serialNumber = src.getSerialNumber();
        this.issuerDN = src.getIssuerDN();
        this.notBefore = src.getNotBefore().getTime();
        this.notAfter = src.getNotAfter().getTime();
        this.subjectDN = src.getSubjectDN();
        this.subjectCN = src.getSubjectCN();
        // keyUsage and keyUsageValue come from the same enum value here, but the setters can
        // change either one alone, so they only match right after copy.
        this.keyUsage = src.getKeyUsage().name();
        this.keyUsageValue = src.getKeyUsage().code();
        this.certEncode = src.getCertEncode();
        // NO_WRAP keeps the Base64 text on one line with no line breaks, so it can be passed
        // around and compared as a single string.
        this.publicKey = Base64.encodeToString(src.getPublicKey(), Base64.NO_WRAP);
    }


    public String getCertEncode() {
        return certEncode;
    }

    public String getCertType() {
        return certType;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public String getKeyUsage() {
        return keyUsage;
    }

    public int getKeyUsageValue() {
        return keyUsageValue;
    }

    /**
     * Milliseconds since the epoch, as copy stored them. The value is 0 if neither copy nor
     * setNotAfter has run.
     */
    public long getNotAfter() {
        return notAfter;
    }

    public long getNotBefore() {
        return notBefore;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setCertEncode(String certEncode) {
        this.certEncode = certEncode;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public void setKeyUsage(String keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setKeyUsageValue(int keyUsageValue) {
        this.keyUsageValue = keyUsageValue;
    }

    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }

    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

}
