// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a video
// clip and its builder. Times are in milliseconds.
package com.aliyun.svideosdk.common.struct.common;

/**
 * Builder fields that are never set stay 0 or null and go into the clip unchecked. A duration of 0
 * makes getDuration fall back to end time less start time.
 */
public class AliyunVideoClip extends AliyunClip {
    AliyunVideoClip(String source, long startTime, long endTime, long duration, int rotation) {
        super(source, startTime, endTime, duration, rotation);
    }

    public static class Builder {
        private String source;
        private long startTime;
        private long endTime;
        private long duration;
        private int rotation;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public AliyunVideoClip build() {
            return new AliyunVideoClip(source, startTime, endTime, duration, rotation);
        }
    }
}
