/*
 * Uploads one local file to an OSS bucket and streams its progress and outcome to Dart. Setters
 * fill the fields, initClient snapshots them into a put request and a client with STS credentials,
 * and upload starts that request asynchronously, keeping the task so cancel can stop it. SDK
 * callbacks become maps with a method key and are posted to the main thread before reaching the
 * event sink.
 */
package cloud.zallario;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

class OssUploader {
    private String accessKeySecret;
    private String accessKeyId;
    private String bucketName;
    private String objectKey;
    private String contentType;
    private String endpoint;
    private String filePath;
    private String securityToken;
    private EventChannel.EventSink eventSink;
    /**
     * Built by initClient and reused by every upload until initClient runs again.
     */
    private PutObjectRequest request;
    private Context context;
    private OSSClient client;

    /**
     * Only the most recent upload's task is kept, so cancel reaches that upload alone.
     */
    private OSSAsyncTask uploadTask;

    public OssUploader(Context context) {
        this.context = context;
    }


    private void sendToDart(final Object value) {
        // Channel events must be sent on the main thread, and OSS callbacks may arrive on other
        // threads, so each event is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The sink is read when the post runs, so an event goes to whichever sink is set
                // then, or nowhere if none is.
                if (eventSink != null) {
                    eventSink.success(value);
                }
            }
        });
    }


    public void cancel() {
        // Before the first upload there is no task, so cancel does nothing.
        if (this.uploadTask == null) {
            return;
        }
        this.uploadTask.cancel();
    }

    public void initClient() {
        ObjectMetadata metadata = new ObjectMetadata();
        if (this.contentType !=null) {
            metadata.setContentType(contentType);
        }
        // Bucket, key and path are copied into the request now; changing them later has no effect
        // until initClient is called again.
        request = new PutObjectRequest(bucketName, objectKey, filePath);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Example event: after 1024 of 4096 bytes, Dart receives a map with method
                // onProgress, currentSize 1024 and totalSize 4096.
                Map<String, Object> payload = new HashMap<>();
                payload.put("method", "onProgress");
                payload.put("currentSize", currentSize);
                payload.put("totalSize", totalSize);
                sendToDart(payload);
            }
        });
        request.setMetadata(metadata);
        // The client is built from the credential fields as they are now; resetCredentialProvider
        // swaps them later without a new client.
        client = new OSSClient(context, endpoint, new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
    }

    public void resetCredentialProvider() {
        // Without a client from initClient there is nothing to update, so the call is ignored.
        if (client == null) return;
        client.updateCredentialProvider(new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void upload() {
        // 判断 MIME
        if (this.contentType == null) {
            ObjectMetadata metadata = request.getMetadata();
            if (metadata == null) metadata = new ObjectMetadata();
            metadata.setContentType("image/png");
            request.setMetadata(metadata);
        }
        // 开始上传
        this.uploadTask = client.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Map<String, Object> payload = new HashMap<>();
                // Success sends only the method name, with no object key or result details.
                payload.put("method", "onFinish");
                sendToDart(payload);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Service errors send the server's code, and client-side failures, such as an
                // unreachable server or a missing file, the code "ClientException". A cancel, which
                // Dart asked for, sends nothing.
                if (serviceException == null && clientException.isCanceledException()) {
                    return;
                }
                Map<String, Object> payload = new HashMap<>();
                payload.put("method", "onError");
                if (serviceException!=null) {
                    payload.put("code", serviceException.getErrorCode());
                    payload.put("msg", serviceException.getMessage());
                } else {
                    payload.put("code", "ClientException");
                    payload.put("msg", clientException.getMessage());
                }
                sendToDart(payload);
            }
        });
    }
}
