// Stand-in for the CFCA mobile certificate SDK's CFCACertificate, which no registry serves:
// an X.509 certificate and, for one that SCAP holds, its private key and PIN.
package cfca.mobile.scap;

import cfca.mobile.constant.CFCAPublicConstant;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

public class CFCACertificate {
    final X509Certificate x509;
    private final byte[] encoded;
    PrivateKey key;
    String pin;

    CFCACertificate(byte[] encoded) throws CertificateException {
        this.x509 = (X509Certificate) CertificateFactory.getInstance("X.509", SCAP.BC).generateCertificate(new ByteArrayInputStream(encoded));
        if (x509 == null) {
            throw new CertificateException("no certificate");
        }
        this.encoded = encoded;
    }

    boolean isSM2() {
        return !(x509.getPublicKey() instanceof RSAPublicKey);
    }

    public CFCAPublicConstant.CERT_TYPE getCertType() {
        if (isSM2()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
        return ((RSAPublicKey) x509.getPublicKey()).getModulus().bitLength() <= 1024
                ? CFCAPublicConstant.CERT_TYPE.CERT_RSA1024 : CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
    }

    public String getSerialNumber() {
        return x509.getSerialNumber().toString(16).toUpperCase();
    }

    public String getIssuerDN() {
        return x509.getIssuerX500Principal().getName();
    }

    public String getSubjectDN() {
        return x509.getSubjectX500Principal().getName();
    }

    public String getSubjectCN() {
        RDN[] cn = X500Name.getInstance(x509.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    public Date getNotBefore() {
        return x509.getNotBefore();
    }

    public Date getNotAfter() {
        return x509.getNotAfter();
    }

    /** The first usage that the certificate allows, in the order of KEY_USAGE. */
    public CFCAPublicConstant.KEY_USAGE getKeyUsage() {
        boolean[] bits = x509.getKeyUsage();
        for (CFCAPublicConstant.KEY_USAGE usage : CFCAPublicConstant.KEY_USAGE.values()) {
            if (bits != null && bits[7 - Integer.numberOfTrailingZeros(usage.code())]) {
                return usage;
            }
        }
        return null;
    }

    public String getCertEncode() {
        return Base64.getEncoder().encodeToString(encoded);
    }

    public byte[] getPublicKey() {
        return x509.getPublicKey().getEncoded();
    }
}
