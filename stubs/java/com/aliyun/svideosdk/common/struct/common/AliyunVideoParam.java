// Stand-in for the short-video SDK (a video engine behind a licence, not served here): output
// settings, kept as given and written into the project file.
package com.aliyun.svideosdk.common.struct.common;

import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each setter stores its value under a fixed key, in the order of the calls, and enums are stored
 * as their names. Nothing is checked, and getValues hands out the live map rather than a copy.
 */
public class AliyunVideoParam {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public void setVideoQuality(VideoQuality quality) {
        values.put("videoQuality", quality.name());
    }

    public void setCrf(int crf) {
        values.put("crf", crf);
    }

    public void setScaleRate(float rate) {
        values.put("scaleRate", rate);
    }

    public void setVideoCodec(VideoCodecs codec) {
        values.put("videoCodec", codec.name());
    }

    public void setScaleMode(VideoDisplayMode mode) {
        values.put("scaleMode", mode.name());
    }

    public void setFrameRate(int frameRate) {
        values.put("frameRate", frameRate);
    }

    public void setBitrate(int bitrate) {
        values.put("bitrate", bitrate);
    }

    public void setGop(int gop) {
        values.put("gop", gop);
    }

    public void setOutputWidth(int width) {
        values.put("outputWidth", width);
    }

    public void setOutputHeight(int height) {
        values.put("outputHeight", height);
    }
}
