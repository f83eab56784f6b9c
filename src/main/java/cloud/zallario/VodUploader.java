/*
 * Runs VOD uploads for a queue of local files and reports each upload's progress and outcome to
 * Dart. addFile queues a file in the client and records its auth and address in a list, and when
 * the client starts a file the callback finds that record by path and hands the pair to the
 * client. Every callback becomes a map with a method key, posted to the main thread and sent to
 * the current sink.
 */
package cloud.zallario;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import io.flutter.Log;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VodUploader {
    private Context context;
    private VODUploadClientImpl client;
    /**
     * One record per addFile, in add order, holding the file path with its upload auth and
     * address.
     */
    private List<Map<String, String>> fileList = new ArrayList<>();
    private EventChannel.EventSink eventSink;

    // 创建上传回调
    private VODUploadCallback callback = new VODUploadCallback() {
        @Override
        public void onUploadStarted(UploadFileInfo uploadFileInfo) {
            super.onUploadStarted(uploadFileInfo);

            // 从列表取出key
            String uploadAddress = "";
            String uploadAuth = "";
            // The first record with a matching path wins: if the same path is added twice with
            // different auth, each start of that path gets the first record's auth.
            for (Map<String, String> item :fileList) {
                if (Objects.equals(item.get("filePath"), uploadFileInfo.getFilePath())) {
                    uploadAddress = item.get("uploadAddress");
                    uploadAuth = item.get("uploadAuth");
                    break;
                }
            }
            // With no matching record, or an empty auth or address, neither the client nor Dart
            // hears of the start.
            if (uploadAddress.isEmpty() || uploadAuth.isEmpty()) return;

            // 设置key
            client.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress);

            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onStarted");
            payload.put("uploadAuth", uploadAuth);
            payload.put("uploadAddress", uploadAddress);
            payload.put("filePath", uploadFileInfo.getFilePath());
            sendToDart(payload);
        }

        @Override
        public void onUploadSucceed(UploadFileInfo uploadFileInfo) {
            super.onUploadSucceed(uploadFileInfo);
            // Succeeded, failed and progress events are also logged at error level.
            Log.e("onUploadSucceed", "onUploadSucceed");
            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onFinish");
            payload.put("filePath", uploadFileInfo.getFilePath());
            sendToDart(payload);
        }

        @Override
        public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message) {
            super.onUploadFailed(uploadFileInfo, code, message);
            Log.e("onUploadFailed","code" + code + "message" + message);
            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onFailed");
            payload.put("filePath", uploadFileInfo.getFilePath());
            payload.put("code", code);
            payload.put("message", message);
            sendToDart(payload);
        }

        @Override
        public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
            super.onUploadProgress(uploadFileInfo, uploadedSize, totalSize);
            Log.e("onUploadProgress", "onUploadProgress");
            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onProgress");
            payload.put("filePath", uploadFileInfo.getFilePath());
            // Example: halfway through a 2000-byte file Dart gets onProgress with uploadedSize
            // 1000 and totalSize 2000.
            payload.put("uploadedSize", uploadedSize);
            payload.put("totalSize", totalSize);
            payload.put("userData", uploadFileInfo.getObject());
            sendToDart(payload);
        }

        @Override
        public void onUploadTokenExpired() {
            super.onUploadTokenExpired();
            Map<String, Object> payload = new HashMap<>();
            // Carries no file or auth; Dart can reply with resumeAuth, which reaches
            // resumeWithAuth below.
            payload.put("method", "onTokenExpired");
            sendToDart(payload);
        }

        @Override
        public void onUploadRetry(String code, String message) {
            super.onUploadRetry(code, message);
            // Retry events send only the method name; the code and message are not passed on.
            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onRetryCallback");
            sendToDart(payload);
        }

        @Override
        public void onUploadRetryResume() {
            super.onUploadRetryResume();
            Map<String, Object> payload = new HashMap<>();
            payload.put("method", "onRetryResumeCallback");
            sendToDart(payload);
        }
    };

    public VodUploader(Context ctx) {
        this.context = ctx;
        // 创建客户端句柄
        this.client = new VODUploadClientImpl(ctx);
        // 初始化上传代理
        this.client.init(this.callback);
    }

    private void sendToDart(final Object value) {
        // Posted to the main looper because channel events must be sent on the main thread; the
        // sink is read when the post runs, so events sent while no one listens are dropped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink != null) {
                    eventSink.success(value);
                }
            }
        });
    }

    public void addFile(String filePath, String uploadAuth, String uploadAddress) {
        VodInfo info = new VodInfo();
        // The upload address also goes to the client as the file's user data.
        info.setUserData(uploadAddress);
        client.addFile(filePath, info);

        Map<String, String> item = new HashMap<>();
        item.put("uploadAuth", uploadAuth);
        item.put("uploadAddress", uploadAddress);
        item.put("filePath", filePath);
        fileList.add(item);
    }

    public void cancelFile(int index) {
        // Cancelling keeps the file's record in the list.
        client.cancelFile(index);
    }

    public void clearFiles() {
        client.clearFiles();
        // Clears the records too, so later lookups by path start from an empty list.
        fileList.clear();
    }

    public void deleteFile(int index) {
        client.deleteFile(index);
        // remove(int) drops the record at that position, keeping the list in step with the index
        // given to the client; an index outside the list throws after the client call has run.
        fileList.remove(index);
    }

    public void resume() {
        client.resume();
    }

    public void resumeWithAuth(String auth) {
        client.resumeWithAuth(auth);
    }

    public void resumeFile(int index) {
        client.resumeFile(index);
    }

    public void setEventSink(EventChannel.EventSink sink) {
        this.eventSink = sink;
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
