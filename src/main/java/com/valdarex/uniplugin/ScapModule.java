/*
 * Exposes certificate operations to uni-app JavaScript by passing each call to one
 * CertificateSource, which the constructor fetches and every method shares. Each method reads a
 * JSON options object, turns integer codes into CFCA enums through the private mapping helpers,
 * calls the source, and answers once through the callback with a JSON object whose "res" field
 * holds either the outcome or the data. getCertList fills certificateList, and the methods that
 * take "index" select from that list, so getCertList must run before them. The selected entry is
 * stored in the certificate field before getHashType or getSymAlgorithm runs, because both helpers
 * read its type.
 */
package com.valdarex.uniplugin;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.scap.CFCACertificate;

import com.alibaba.fastjson.JSONObject;
import com.valdarex.uniplugin.model.CFCACertificateVO;
import com.valdarex.uniplugin.sdk.Callback;
import com.valdarex.uniplugin.sdk.CertificateSource;
import com.valdarex.uniplugin.sdk.CertificateSourceProvider;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.stream.Collectors;

public class ScapModule extends UniModule {
    String TAG = "MyModule";
    public static int REQUEST_CODE = 1000;
    /**
     * Assigned once in the constructor and used by every bridged call, so all calls from
     * JavaScript work on the same certificate store.
     */
    private CertificateSource certificateSource = null;
    /**
     * Holds the result of the last getCertList call, and every "index" option is a position in
     * this list. addCert, importCertificate and the delete methods never reload it, so the
     * JavaScript side should call getCertList again after them for its indices to match.
     */
    private List<CFCACertificate> certificateList;
    /**
     * The certificate chosen by the most recent index-based call. getHashType and getSymAlgorithm
     * read its type, so each caller assigns it before calling them.
     */
    private CFCACertificate certificate;

    public ScapModule() {
        Log.e(TAG, "初始化");
        certificateSource = CertificateSourceProvider.provideCertificateSource();
    }

    //#region 私有方法
    private CFCAPublicConstant.CERT_TYPE getCertType(Integer certType) {
        // Code 0 gives RSA1024 and 1 gives RSA2048. Every other value, such as 2 or 7, falls
        // through to SM2. A null code throws a NullPointerException when it is unboxed for the
        // comparison.
        if (certType == 0) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA1024;
        } else if (certType == 1) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
        } else {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
    }

    private CFCAPublicConstant.CERT_SYS getCertSys(Integer certSys) {
        // Only 0 selects a single certificate; any other value, for example 1 or 2, selects a dual
        // certificate pair.
        if (certSys == 0) {
            return CFCAPublicConstant.CERT_SYS.SINGLE_CERT;
        } else {
            return CFCAPublicConstant.CERT_SYS.DUAL_CERT;
        }
    }

    private CFCAPublicConstant.HASH_TYPE getHashType(Integer hashType) {
        // An SM2 certificate always gets SM3, whatever hashType asks for. For example, hashType 1
        // gives SM3 for an SM2 certificate and SHA256 for an RSA one.
        if (certificate.getCertType() == CFCAPublicConstant.CERT_TYPE.CERT_SM2) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SM3;
        }

        // For non-SM2 certificates, 0 gives SHA1, 1 gives SHA256, 2 gives SHA384, and any other
        // value, such as 3 or 9, gives SHA512.
        if (hashType == 0) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA1;
        } else if (hashType == 1) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA256;
        } else if (hashType == 2) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA384;
        } else {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA512;
        }
    }

    private CFCAPublicConstant.SIGN_FORMAT getSignFormat(Integer signType) {
        // 0 gives a PKCS#1 signature and 1 gives PKCS#7 attached. Every other value gives PKCS#7
        // detached.
        if (signType == 0) {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1;
        } else if (signType == 1) {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A;
        } else {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_D;
        }
    }

    private CFCAPublicConstant.SYMMETRIC_ALGORITHM getSymAlgorithm(Integer symmetricAlgorithm) {
        // SM2 certificates are always paired with SM4. Otherwise 0 gives 3DES-CBC and any other
        // value gives RC4.
        if (certificate.getCertType() == CFCAPublicConstant.CERT_TYPE.CERT_SM2) {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4;
        }

        if (symmetricAlgorithm == 0) {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_DES3CBC;
        } else {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_RC4;
        }
    }

    // 证书加载。

    @UniJSMethod(uiThread = false)
    public void addCert(JSONObject options, final UniJSCallback callback) {
        // There is no try block here, so the outcome is reported only through the Callback's
        // onSuccess or onFailure, as "res" set to "success" or "fail".
        Log.e(TAG, "调用了addCert方法");
        Integer certSys = options.getInteger("certSys");
        Integer certType = options.getInteger("certType");
        String password = options.getString("password");
        Log.e(TAG, "certSys:" + certSys);
        Log.e(TAG, "certType:" + certType);
        // Declared final so that the anonymous Callback can capture it and fill it in when the
        // source reports back.
        final JSONObject jsonObject = new JSONObject();
        certificateSource.addCertificate(this.getCertType(certType), password,
                this.getCertSys(certSys),
                new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e(TAG, "onSuccess");
                        jsonObject.put("res", "success");
                        callback.invoke(jsonObject);
                    }

                    @Override
                    public void onFailure(Throwable err) {
                        Log.e(TAG, "onFailure", err);
                        jsonObject.put("res", "fail");
                        callback.invoke(jsonObject);
                    }
                });
    }

    // 删除所有证书。
    @UniJSMethod(uiThread = false)
    public void deleteAllCertificate(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "deleteAllCertificate");
        // Clears the store but leaves certificateList untouched, so the entries loaded earlier are
        // still there until getCertList runs again.
        certificateSource.clearCertificates();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("res", "success");
        callback.invoke(jsonObject);
    }

    /**
     * 删除指定索引的证书。
     */
    @UniJSMethod(uiThread = false)
    public void deleteCertificate(JSONObject options, final UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "调用了deleteCertificate方法");
            Integer index = options.getInteger("index");
            // Throws if getCertList was never called, because the list is then null, or if the
            // index is missing or out of range. The catch below reports these as "res" "error"
            // together with the exception message.
            certificate = certificateList.get(index);
            certificateSource.deleteCertificate(certificate);
            jsonObject.put("res", "success");
        } catch (Exception e) {
            jsonObject.put("res", "error");
            jsonObject.put("message", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Running the callback in finally means JavaScript gets exactly one reply, whether the
            // deletion succeeded or threw.
            callback.invoke(jsonObject);
        }
    }

    // 证书pin码修改。
    @UniJSMethod(uiThread = false)
    public void editPassword(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "editPassword");
            final String oldPassword = options.getString("oldPassword");
            final String newPassword = options.getString("newPassword");
            Integer index = options.getInteger("index");
            // Same index lookup as deleteCertificate. Failures, including a wrong old password
            // thrown by the source, come back only as "error", with no message.
            certificate = certificateList.get(index);

            certificateSource.changePassword(oldPassword, newPassword, certificate);
            result.put("res", "success");
        } catch (Exception e) {
            result.put("res", "error");
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    /**
     * 解密证书加密的字符串
     */
    @UniJSMethod(uiThread = false)
    public void envelopeDecryptMessage(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "envelopeDecryptMessage");
            String pin = options.getString("pin");
            Integer index = options.getInteger("index");
            String signResult = options.getString("signResult");
            certificate = certificateList.get(index);
            // signResult carries the enveloped text to open. The pin unlocks the selected
            // certificate's private key for the source.
            String content = certificateSource.envelopeDecryptMessage(signResult, pin, certificate);
            result.put("res", "success");
            result.put("content", content);
        } catch (Exception e) {
            result.put("res", "error");
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    /**
     * 用指定证书加密原文
     */
    @UniJSMethod(uiThread = false)
    public void envelopeEncryptMessage(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "envelopeEncryptMessage");
            Integer index = options.getInteger("index");
            String originalText = options.getString("originalText");
            Integer symmetricAlgorithm = options.getInteger("symmetricAlgorithm");

            // Must be assigned before getSymAlgorithm runs, because that helper reads this
            // certificate's type to decide whether SM4 is forced.
            certificate = certificateList.get(index);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the
            // JavaScript string is encrypted as UTF-8 bytes.
            String content = certificateSource.envelopeEncryptMessage(originalText.getBytes(), certificate, getSymAlgorithm(symmetricAlgorithm));
            result.put("res", "success");
            result.put("content", content);
        } catch (Exception e) {
            result.put("res", "error");
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    // 生成证书请求
    @UniJSMethod(uiThread = false)
    public void generateCertReq(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "generateCertReq");
            String pin = options.getString("pin");
            // Unboxing into int means a missing key throws a NullPointerException here, which is
            // reported as "error" with its message.
            int certType = options.getInteger("certType");
            int certSys = options.getInteger("certSys");
            String content = certificateSource.generateCertReq(getCertType(certType), pin, getCertSys(certSys));
            result.put("res", "success");
            result.put("content", content);
        } catch (Exception e) {
            result.put("res", "error");
            result.put("message", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    // 获取证书列表。
    @UniJSMethod(uiThread = false)
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void getCertList(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "调用了getCertList方法");
        // Reloads the list from the source. Later index-based calls refer to positions 0 to size
        // minus 1 of this snapshot.
        certificateList = certificateSource.getCertificates();
        // Each CFCACertificate is copied into a CFCACertificateVO, which is what goes back to
        // JavaScript. The stream API is why the method needs API level N.
        List<CFCACertificateVO> cfcaCertificateVOList = certificateList.stream().map(d -> {
            CFCACertificateVO vo = new CFCACertificateVO();
            vo.copy(d);
            return vo;
        }).collect(Collectors.toList());
        JSONObject jsonObject = new JSONObject();
        // On success "res" holds the certificate array rather than a status string, so callers
        // tell the cases apart by the type of the value.
        jsonObject.put("res", cfcaCertificateVOList);
        callback.invoke(jsonObject);
    }

    /**
     * 证书导入
     */
    @UniJSMethod(uiThread = false)
    public void importCertificate(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "importCertificate");
            String strSignCert = options.getString("strSignCert");
            String strEncryptCert = options.getString("strEncryptCert");
            String strPri = options.getString("strPri");
            // A dual import is chosen when either the encryption certificate or the private key is
            // non-empty. For example, strEncryptCert "" with strPri null imports only the signing
            // certificate.
            if ((strEncryptCert != null && strEncryptCert.length() > 0) || (strPri != null && strPri.length() > 0)) {
                certificateSource.importDoubleCertificate(strSignCert, strEncryptCert, strPri);
            } else {
                certificateSource.importCertificate(strSignCert);
            }
            result.put("res", "success");
        } catch (Exception e) {
            result.put("res", "error");
            result.put("message", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    /**
     * 解析Base64编码的公钥证书
     */
    @UniJSMethod(uiThread = false)
    public void parseCertificate(JSONObject options, final UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "parseCertificate");
            String inputCertificate = options.getString("inputCertificate");
            // A local variable that shadows the field, so parsing a certificate never changes the
            // selection that later sign or encrypt calls rely on.
            CFCACertificate certificate = certificateSource.parseCertificateBase64(inputCertificate);

            CFCACertificateVO certificateVO = new CFCACertificateVO();

            certificateVO.copy(certificate);

            // On success "res" is the parsed value object. On failure it is the string "error",
            // with a message.
            jsonObject.put("res", certificateVO);
        } catch (Exception e) {
            jsonObject.put("res", "error");
            jsonObject.put("message", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            callback.invoke(jsonObject);
        }
    }

    /**
     * 签名Hash
     */
    @UniJSMethod(uiThread = false)
    public void signHash(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "signHash");
            String pin = options.getString("pin");
            String hashBase64Text = options.getString("hashBase64Text");
            Integer index = options.getInteger("index");
            Integer hashType = options.getInteger("hashType");
            Integer signType = options.getInteger("signType");

            // Assigned before getHashType, which switches to SM3 when this certificate is SM2.
            certificate = certificateList.get(index);
            // The hash arrives as Base64 and is decoded to raw bytes. Malformed input throws an
            // IllegalArgumentException, which the catch reports as "error".
            byte[] hashBytes = Base64.decode(hashBase64Text, Base64.NO_WRAP);
            String content = certificateSource.signHash(pin, hashBytes, getHashType(hashType), getSignFormat(signType), certificate);
            result.put("res", "success");
            result.put("content", content);
        } catch (Exception e) {
            result.put("res", "error");
            result.put("message", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    /**
     * 签名原文
     * pin 证书pin码
     * originalText 原文
     * index 下标
     * hashType 摘要算法
     * signType 签名类型
     */
    @UniJSMethod(uiThread = false)
    public void signMessage(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Log.e(TAG, "signMessage");
            String pin = options.getString("pin");
            String originalText = options.getString("originalText");
            Integer index = options.getInteger("index");
            Integer hashType = options.getInteger("hashType");
            Integer signType = options.getInteger("signType");

            certificate = certificateList.get(index);
            // Unlike signHash, the original text goes in as UTF-8 bytes and the source computes
            // the digest itself with the chosen hash type.
            String content = certificateSource.signMessage(pin, originalText.getBytes(), getHashType(hashType), getSignFormat(signType), certificate);
            result.put("res", "success");
            result.put("content", content);
        } catch (Exception e) {
            // This error path adds no "message" field, unlike signHash, so callers only learn that
            // signing failed.
            result.put("res", "error");
            e.printStackTrace();
        } finally {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public void sleepCalcNum(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "调用了sleepCalcNum方法,睡眠3秒，两个数字相加");
        try {
            // Blocks the calling worker thread for 3000 ms. If interrupted, the stack trace is
            // printed and the sum is still computed.
            Thread.sleep(3000); // 3 seconds delay
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Integer num1 = options.getInteger("num1");
        Integer num2 = options.getInteger("num2");
        // For num1 2 and num2 3, "res" is 5. A missing number throws here while unboxing, and then
        // the callback is never invoked.
        Integer res = num1 + num2;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("res", res);
        Log.e(TAG, "res:" + res);
        callback.invoke(jsonObject);
    }

    // 此模式支持options参数传递，并且可以通过 callback.invoke()实现回调通知
    // uni UI线程执行
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        // Runs on the UI thread because uiThread is true. The callback is optional, so a call
        // without one only logs.
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success"); // 此处的字段为随意定义
            callback.invoke(data);
        }
    }

    // 此方法不传递参数，通过return 返回值
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        // Returns its result directly to JavaScript instead of through a callback, always as
        // {"code":"success"}.
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }
}
