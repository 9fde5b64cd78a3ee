/*
 * Implements CertificateSource on top of the SCAP engine. Most methods call the matching SCAP
 * method on the caller's thread, log any failure, and rethrow it as an unchecked ScapException.
 * addCertificate instead queues a request for one background worker thread. The worker generates a
 * certificate request, downloads the certificate over HTTP, imports it, and posts the outcome to
 * the main thread. The requests set tracks unfinished requests so cancelAddCertificate can flag
 * them, and it is guarded by this object's monitor because both the caller's thread and the worker
 * touch it.
 */
package com.valdarex.uniplugin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.SCAP;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ScapCertificateSource implements CertificateSource {

    /**
     * This gives "[SCAP_V5:ScapCertificateSource]" through Util.makeTag.
     */
    private static final String TAG = Util.makeTag(ScapCertificateSource.class);

    private final SCAP scap;
    private final OkHttpClient httpClient;
    /**
     * Hands requests from callers to the worker. The queue is unbounded, so queue.add never blocks
     * the caller.
     */
    private final BlockingQueue<AddCertificateRequest> queue = new LinkedBlockingQueue<>();
    private AddCertificateWorker worker;
    /**
     * Requests added but not yet finished, in insertion order. The worker removes each entry
     * through finish, whether the request succeeded, failed or was skipped as cancelled.
     */
    private final Set<AddCertificateRequest> requests = new LinkedHashSet<>();

    /**
     * Read once when the class loads, from the system property scap.tsa.url, with a built-in
     * default. Setting the property later has no effect.
     */
    private static final String TIMESTAMP_URL = System.getProperty("scap.tsa.url", "http://203.0.113.10/timestamp");

    /**
     * Private so that construction goes through newInstance, which always starts the worker.
     */
    private ScapCertificateSource(SCAP scap, OkHttpClient httpClient) {
        this.scap = scap;
        this.httpClient = httpClient;
    }

    /**
     * Runs on the worker thread, through AddCertificateRequest.finish.
     */
    private void finish(AddCertificateRequest request) {
        synchronized (this) {
            requests.remove(request);
        }
    }

    public static ScapCertificateSource newInstance(SCAP scap, OkHttpClient httpClient) {
        ScapCertificateSource source = new ScapCertificateSource(scap, httpClient);
        // The worker must be running before any addCertificate call, or queued requests would wait
        // with nothing taking them.
        source.start();
        return source;
    }

    private void start() {
        // Quitting any earlier worker first stops two threads from taking from the same queue. On
        // the first start worker is null, so this does nothing.
        stop();
        worker = new AddCertificateWorker(scap, httpClient, queue);
        worker.start();
    }

    private void stop() {
        if (worker != null) {
            // quit sets the flag before interrupting. The worker reads that flag only when a
            // blocked take is interrupted.
            worker.quit();
        }
    }

    @Override
    public void addCertificate(CFCAPublicConstant.CERT_TYPE certType, String pin, CFCAPublicConstant.CERT_SYS certSys, Callback callback) {
        // The request keeps this source so the worker can remove it from requests once it is done.
        AddCertificateRequest request = new AddCertificateRequest(this, certType, certSys, pin, callback);
        // The outcome comes later on the main thread, or never reaches the callback if the request
        // is cancelled first.
        queue.add(request);
        synchronized (this) {
            requests.add(request);
        }
    }

    @Override
    public void cancelAddCertificate() {
        synchronized (this) {
            for (AddCertificateRequest request : requests) {
                request.cancel();
            }
        }
    }


    /**
     * Like every wrapper below except the two lookup methods, any exception from SCAP is logged
     * under TAG and rethrown as ScapException with the original as cause. Callers therefore only
     * catch one unchecked type.
     */
    @Override
    public void changePassword(String oldPin, String newPin, CFCACertificate certificate) {
        try {
            scap.changePin(oldPin, newPin, certificate);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }


    @Override
    public void clearCertificates() {
        try {
            scap.deleteAllCertificate();
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }


    @Override
    public void deleteCertificate(CFCACertificate certificate) {
        try {
            scap.deleteCertificate(certificate);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String encodePKCS7SignatureWithTimestamp(byte[] fileDigestData, byte[] fileSignData, byte[] timeStampRespData, byte[] certData, boolean isEncodeDataOfOut, CFCAPublicConstant.HASH_TYPE hashType) {
        try {
            return scap.encodePKCS7SignatureWithTimestamp(fileDigestData, fileSignData, timeStampRespData, certData, isEncodeDataOfOut, hashType);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String envelopeDecryptMessage(String encryptedMsg, String pin, CFCACertificate certificate) {
        try {
            byte[] data = scap.envelopeDecryptMessage(encryptedMsg, pin, certificate);
            // The decrypted bytes are turned into text with the platform default charset, which is
            // UTF-8 on Android.
            return new String(data);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String envelopeEncryptMessage(byte[] originalData, CFCACertificate certificate, CFCAPublicConstant.SYMMETRIC_ALGORITHM symmetricAlgorithm) {
        try {
            return scap.envelopeEncryptMessage(originalData, certificate, symmetricAlgorithm);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String generateCertReq(CFCAPublicConstant.CERT_TYPE certType, String pin, CFCAPublicConstant.CERT_SYS certSys) {
        try {
            return scap.generateCertReq(certType, pin, certSys);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String generateTimestampReq(byte[] enveloped_data, CFCAPublicConstant.HASH_TYPE hashType) {
        try {
            // SCAP takes the hash type first, the reverse of this method's parameter order.
            return scap.generateTimestampReq(hashType, enveloped_data);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void generateTimestampResp(String request, final CallbackT<byte[]> callback) {
        try {
            // The request arrives as Base64 text. It is decoded back to the raw timestamp query
            // bytes and posted with the application/timestamp-query content type.
            RequestBody body = RequestBody.create(MediaType.parse("application/timestamp-query"), Base64.decode(request, Base64.NO_WRAP));
            Request req = new Request.Builder()
                    .url(TIMESTAMP_URL)
                    .post(body)
                    .build();
            // enqueue runs the call on OkHttp's dispatcher threads, so both callback methods run
            // off the main thread, unlike addCertificate's callbacks.
            httpClient.newCall(req).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body goes to onSuccess whatever the HTTP status code is.
                    callback.onSuccess(response.body().bytes());
                }
            });
        } catch (Exception ex) {
            // Errors that happen while building the request, such as invalid Base64 input, reach
            // onFailure on the caller's thread instead of being thrown.
            callback.onFailure(ex);
        }
    }

    @Override
    @Nullable
    public CFCACertificate getCertificateWithSn(String sn) {
        // This lookup and getCertificates are not wrapped, so any SCAP exception reaches the
        // caller unchanged.
        return scap.getCertificateWithSn(sn);
    }

    @Override
    public List<CFCACertificate> getCertificates() {
        return scap.getCertificates();
    }

    @Override
    public void importCertificate(String certTransaction) {
        try {
            scap.importCertificate(certTransaction);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * The worker makes the same SCAP call directly, with the three parts of a "||"-separated
     * download in order.
     */
    @Override
    public void importDoubleCertificate(String certTransactionSign, String certTransactionEnvelope, String oldTransactionID) {
        try {
            scap.importDoubleCertificate(certTransactionSign, certTransactionEnvelope, oldTransactionID);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public CFCACertificate parseCertificateBase64(String certificate) {
        try {
            return scap.parseCertificateBase64(certificate);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String signHash(String pin, byte[] data, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT signFormat, CFCACertificate certificate) {
        try {
            // Goes to SCAP.signHashData, while signMessage below goes to SCAP.signMessage. The two
            // take the same arguments.
            return scap.signHashData(pin, data, hashType, signFormat, certificate);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String signMessage(String pin, byte[] data, CFCAPublicConstant.HASH_TYPE hashType, CFCAPublicConstant.SIGN_FORMAT signFormat, CFCACertificate certificate) {
        try {
            return scap.signMessage(pin, data, hashType, signFormat, certificate);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public String updateTimestampInPKCS7Signature(byte[] timeStampReqData, byte[] timeStampRespData) {
        try {
            return scap.updateTimestampInPKCS7Signature(timeStampReqData, timeStampRespData);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            throw new ScapException(ex.getLocalizedMessage(), ex);
        }
    }


    /**
     * One queued addCertificate call. It holds the parameters for the certificate request, the
     * PIN, the caller's callback and the owning source. Cancelling only sets the flag, which the
     * worker checks before starting the request and again before posting its result.
     */
    private static class AddCertificateRequest {
        final CFCAPublicConstant.CERT_TYPE certType;
        final CFCAPublicConstant.CERT_SYS certSys;
        final String pin;
        final Callback callback;
        final ScapCertificateSource source;

        AddCertificateRequest(ScapCertificateSource source, CFCAPublicConstant.CERT_TYPE certType, CFCAPublicConstant.CERT_SYS certSys, String pin, Callback callback) {
            this.source = source;
            this.certType = certType;
            this.certSys = certSys;
            this.pin = pin;
            this.callback = callback;
        }

        public void cancel() {
            setCanceled(true);
        }

        /**
         * The worker calls this once for every request it takes: when it skips the request, on
         * success, and on failure.
         */
        public void finish() {
            source.finish(this);
        }

        /**
         * Written on the caller's thread by cancelAddCertificate and read on the worker thread.
         * volatile makes the write visible without a lock.
         */
        volatile boolean canceled = false;

        public boolean isCanceled() {
            return canceled;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }
    }

    /**
     * Background thread that handles one request at a time, so certificate generations never
     * overlap. It blocks on the queue while idle and delivers results to the main thread through
     * handler.
     */
    private static class AddCertificateWorker extends Thread {

        private final SCAP scap;
        private final OkHttpClient client;
        private final BlockingQueue<AddCertificateRequest> queue;
        /**
         * Set by quit from another thread, hence volatile.
         */
        private volatile boolean hasQuit = false;
        /**
         * Bound to the main looper, so callbacks run on the main thread whichever thread created
         * the source.
         */
        private final Handler handler;

        /**
         * The base comes from the system property scap.ca.url, read once at class load. The
         * placeholders are Single or Double, the URL-encoded certificate request, and the RSA key
         * length.
         */
        private static final String FORMAT_URL_RSA = System.getProperty("scap.ca.url", "http://203.0.113.20:16080") + "/demo/CertDownResultQuickly%s.jsp?pkcs10=%s&RSAKeyLen=%d";
        /**
         * Same base and placeholders as the RSA format, but without the key length.
         */
        private static final String FORMAT_URL_SM2 = System.getProperty("scap.ca.url", "http://203.0.113.20:16080") + "/demo/CertDownResultQuicklySM2%s.jsp?pkcs10=%s";

        /**
         * For example, DUAL_CERT with CERT_RSA1024 requests
         * CertDownResultQuicklyDouble.jsp?pkcs10=<encoded>&RSAKeyLen=1024. A single-certificate
         * SM2 request goes to CertDownResultQuicklySM2Single.jsp?pkcs10=<encoded>.
         */
        private String downloadCertificate(CFCAPublicConstant.CERT_TYPE certType, CFCAPublicConstant.CERT_SYS certSys, String pkcs10) throws IOException {
            String singleOrDouble =
                    certSys == CFCAPublicConstant.CERT_SYS.DUAL_CERT ?
                            "Double" : "Single";
            String url;
            // Encoding lets reserved characters in the request text survive as a query parameter
            // value.
            pkcs10 = URLEncoder.encode(pkcs10);
            if (certType == CFCAPublicConstant.CERT_TYPE.CERT_SM2) {
                // The fixed locale keeps %d from picking up locale-specific digits from the device
                // settings.
                url =
                        String.format(Locale.CHINA, FORMAT_URL_SM2, singleOrDouble, pkcs10);
            } else {
                int keyLength;
                if (certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024) {
                    keyLength = 1024;
                } else {
                    // Every non-SM2 type other than CERT_RSA1024 gets 2048.
                    keyLength = 2048;
                }
                url =
                        String.format(Locale.CHINA, FORMAT_URL_RSA, singleOrDouble, pkcs10, keyLength);
            }
            Request request = new Request.Builder().url(url).build();
            // execute is synchronous and blocks this worker until a response arrives or the
            // client's timeout expires. The body is read as text whatever the status code is.
            Response response = client.newCall(request).execute();
            return response.body().string();
        }

        /**
         * finish runs first so the request leaves the requests set even when its callback is
         * suppressed. A null callback is allowed and simply gets nothing.
         */
        private void postFailure(final Throwable tr, final AddCertificateRequest request) {
            request.finish();
            if (request.isCanceled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.callback != null) {
                        request.callback.onFailure(tr);
                    }
                }
            });
        }

        private void postSuccess(final AddCertificateRequest request) {
            request.finish();
            if (request.isCanceled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.callback != null) {
                        request.callback.onSuccess();
                    }
                }
            });
        }

        private void quit() {
            hasQuit = true;
            interrupt();
        }

        /**
         * For example, "a||b||c" gives [a, b, c]: the cuts fall at 1 and 4, and the tail from
         * position 6 becomes "c". A trailing delimiter adds no empty entry, so "a||b||" gives [a,
         * b]. An empty middle segment is kept, so "a||||b" gives [a, "", b].
         */
        private List<String> splitCertificate(String results) {
            List<String> certificates = new ArrayList<>();
            int pos1 = 0;
            int pos2;
            while ((pos2 = results.indexOf("||", pos1)) != -1) {
                String crt = results.substring(pos1, pos2);
                certificates.add(crt);
                pos1 = pos2 + 2; //skip "||" delimeter
            }
            if (pos1 < results.length()) {
                String crt = results.substring(pos1);
                certificates.add(crt);
            }
            return certificates;
        }

        @Override
        public void run() {
            while (true) {
                AddCertificateRequest request;
                try {
                    // take blocks until a request arrives. If it is interrupted while hasQuit is
                    // false, the interrupt is ignored and the wait starts again.
                    request = queue.take();
                } catch (InterruptedException ex) {
                    if (hasQuit) {
                        return;
                    }
                    continue;
                }
                try {
                    // A request cancelled while it was still queued is dropped here. No key is
                    // generated, the server is not contacted and no callback runs.
                    if (request.isCanceled()) {
                        request.finish();
                        continue;
                    }
                    // SCAP generates the certificate request with the request's PIN before
                    // anything is downloaded.
                    String pkcs10 = scap.generateCertReq(request.certType, request.pin, request.certSys);
                    String results = downloadCertificate(request.certType, request.certSys, pkcs10);
                    // A response containing "||" is a dual-certificate result. It must split into
                    // exactly three parts, passed to importDoubleCertificate as sign, envelope and
                    // old transaction ID. Any other part count fails the request. A response
                    // without the delimiter is imported whole as a single certificate.
                    if (results.contains("||")) {
                        List<String> crtList = splitCertificate(results);
                        if (crtList.size() != 3) {
                            throw new IllegalArgumentException("证书数据响应错误");
                        }
                        scap.importDoubleCertificate(crtList.get(0), crtList.get(1), crtList.get(2));
                    } else {
                        scap.importCertificate(results);
                    }
                    postSuccess(request);
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getLocalizedMessage());
                    postFailure(ex, request);
                }
            }
        }

        /**
         * Created only by start.
         */
        private AddCertificateWorker(SCAP scap, OkHttpClient httpClient, BlockingQueue<AddCertificateRequest> queue) {
            this.scap = scap;
            this.client = httpClient;
            this.queue = queue;
            this.handler = new Handler(Looper.getMainLooper());
        }

    }
}
