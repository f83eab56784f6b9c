// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a crop's
// settings, kept as given. Times are in milliseconds.
package com.aliyun.svideosdk.crop;

import android.graphics.Rect;

import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.common.VideoQuality;
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;

import java.util.HashMap;
import java.util.Map;

/**
 * Values sit in an unordered map under fixed keys, with enums and the Rect kept as objects. Only
 * the input and output paths can be read back, and an unset path reads as null.
 */
public class CropParam {
    private final Map<String, Object> values = new HashMap<>();

    public String getInputPath() {
        return (String) values.get("inputPath");
    }

    public String getOutputPath() {
        return (String) values.get("outputPath");
    }

    public void setInputPath(String path) {
        values.put("inputPath", path);
    }

    public void setOutputPath(String path) {
        values.put("outputPath", path);
    }

    public void setOutputWidth(int width) {
        values.put("outputWidth", width);
    }

    public void setOutputHeight(int height) {
        values.put("outputHeight", height);
    }

    public void setCropRect(Rect rect) {
        values.put("cropRect", rect);
    }

    public void setScaleMode(VideoDisplayMode mode) {
        values.put("scaleMode", mode);
    }

    public void setVideoCodec(VideoCodecs codec) {
        values.put("videoCodec", codec);
    }

    public void setQuality(VideoQuality quality) {
        values.put("quality", quality);
    }

    public void setStartTime(long time) {
        values.put("startTime", time);
    }

    public void setEndTime(long time) {
        values.put("endTime", time);
    }

    public void setFillColor(int color) {
        values.put("fillColor", color);
    }

    public void setFrameRate(int frameRate) {
        values.put("frameRate", frameRate);
    }

    public void setGop(int gop) {
        values.put("gop", gop);
    }

    public void setVideoBitrate(int bitrate) {
        values.put("videoBitrate", bitrate);
    }
}
