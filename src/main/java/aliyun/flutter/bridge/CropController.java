/*
 * Owns one crop SDK instance and its CropParam, collects settings into the parameters and runs the
 * crop, turning SDK callbacks into event maps for Dart. initCrop must come first: it creates both
 * objects, and every setter is a no-op while cropParam is null. Calling initCrop again replaces
 * the parameters, which discards earlier settings. startCrop hands the collected parameters to the
 * SDK and starts it. All events pass through sendEvent, which delivers them on the main thread and
 * drops them when no Dart listener is attached.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.common.VideoQuality;
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;
import com.aliyun.svideosdk.crop.AliyunICrop;
import com.aliyun.svideosdk.crop.CropCallback;
import com.aliyun.svideosdk.crop.CropParam;
import com.aliyun.svideosdk.crop.impl.AliyunCropCreator;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

class CropController {

    private Context context;
    private AliyunICrop aliyunCrop;
    private CropParam cropParam;
    /**
     * Set and cleared by the channel handler; null while Dart is not listening.
     */
    private EventChannel.EventSink eventSink;


    public CropController(Context context) {
        this.context = context;
    }

    /**
     * Flutter requires EventSink calls on the platform thread, and SDK callbacks may run
     * elsewhere, so delivery is posted to the main looper. The null check runs when the task
     * executes, so a sink cleared in the meantime drops the event.
     */
    private void sendEvent(final Object event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != eventSink) {
                    eventSink.success(event);
                }
            }
        });
    }

    /**
     * A no-op before initCrop.
     */
    public void cancel() {
        if (aliyunCrop != null) {
            aliyunCrop.cancel();
        }
    }

    public void initCrop() {
        aliyunCrop = AliyunCropCreator.createCropInstance(context);
        cropParam = new CropParam();
        // Each callback sends a map whose "method" key names the event: cancel, complete, error
        // with "errorCode", or progress.
        aliyunCrop.setCropCallback(new CropCallback() {
            @Override
            public void onCancelComplete() {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("method", "cancel");
                sendEvent(eventMap);
            }

            @Override
            public void onComplete(long duration) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("method", "complete");
                sendEvent(eventMap);
            }

            @Override
            public void onError(int code) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("method", "error");
                eventMap.put("errorCode", code);
                sendEvent(eventMap);
            }

            @Override
            public void onProgress(int percent) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("method", "progress");
                // Sent as a double, so 42 percent arrives as 42.0.
                eventMap.put("progress", (double) percent);
                sendEvent(eventMap);
            }
        });
    }

    public void setBitrate(int bitrate) {
        if (cropParam != null) {
            cropParam.setVideoBitrate(bitrate);
        }
    }

    public void setCropMode(VideoDisplayMode mode) {
        if (cropParam != null) {
            cropParam.setScaleMode(mode);
        }
    }

    public void setEncodeCodec(VideoCodecs mode) {
        if (cropParam != null) {
            cropParam.setVideoCodec(mode);
        }
    }

    public void setEndTime(long time) {
        if (cropParam != null) {
            cropParam.setEndTime(time);
        }
    }

    public void setEventSink(EventChannel.EventSink events) {
        eventSink = events;
    }

    /**
     * Scales 0..1 components to 0..255, rounding half up: 0.5 gives 128.0 and then 128, while 1.0
     * gives 255.5 and then 255. Values are not clamped, and alpha is passed first because
     * Color.argb expects that order.
     */
    public void setFillColor(float red, float green, float blue, float alpha) {
        if (cropParam != null) {
            cropParam.setFillColor(Color.argb(
                    (int) (alpha * 255 + 0.5f),
                    (int) (red *255 + 0.5f),
                    (int) (green *255 + 0.5f),
                    (int) (blue * 255 + 0.5f)));
        }
    }

    public void setFrameRate(int frameRate) {
        if (cropParam != null) {
            cropParam.setFrameRate(frameRate);
        }
    }

    public void setGop(int gop) {
        if (cropParam != null) {
            cropParam.setGop(gop);
        }
    }

    public void setInputPath(String input) {
        if (cropParam != null) {
            cropParam.setInputPath(input);
        }
    }

    public void setOutputPath(String output) {
        if (cropParam != null) {
            cropParam.setOutputPath(output);
        }
    }

    public void setOutputSize(int width, int height) {
        if (cropParam != null) {
            cropParam.setOutputWidth(width);
            cropParam.setOutputHeight(height);
        }
    }

    public void setCropRect(Rect rect) {
       if (cropParam != null) {
           cropParam.setCropRect(rect);
       }
    }

    public void setStartTime(long time) {
        if (cropParam != null) {
            cropParam.setStartTime(time);
        }
    }

    public void setQuality(VideoQuality quality) {
        if (cropParam != null) {
            cropParam.setQuality(quality);
        }
    }

    /**
     * Ignored unless initCrop ran. The current parameter object is handed over just before
     * starting, so settings made before this call take effect.
     */
    public void startCrop() {
        if (aliyunCrop != null && cropParam != null) {
            aliyunCrop.setCropParam(cropParam);
            aliyunCrop.startCrop();
        }
    }
}
