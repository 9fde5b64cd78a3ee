// Stand-in for the CFCA mobile certificate SDK's constants, which no registry serves.
package cfca.mobile.constant;

public final class CFCAPublicConstant {

    public enum CERT_TYPE { CERT_RSA1024, CERT_RSA2048, CERT_SM2 }

    public enum CERT_SYS { SINGLE_CERT, DUAL_CERT }

    public enum HASH_TYPE { HASH_SHA1, HASH_SHA256, HASH_SHA384, HASH_SHA512, HASH_SM3 }

    public enum SIGN_FORMAT { SIGN_PKCS1, SIGN_PKCS7_A, SIGN_PKCS7_D }

    public enum SYMMETRIC_ALGORITHM { ALG_DES3CBC, ALG_RC4, ALG_SM4 }

    /** A certificate's key usage; code() is the X.509 KeyUsage bit's value. */
    public enum KEY_USAGE {
        KU_DIGITAL_SIGNATURE(128), KU_NON_REPUDIATION(64), KU_KEY_ENCIPHERMENT(32), KU_KEY_AGREEMENT(8), KU_ENCIPHER_ONLY(1);

        private final int code;

        KEY_USAGE(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    private CFCAPublicConstant() {
    }
}
