// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a music
// stream and its builder. Times are kept in milliseconds; a stream built without an id gets one.
package com.aliyun.svideosdk.common.struct.effect;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.project.Source;

import java.util.concurrent.TimeUnit;

/**
 * The builder turns each time into milliseconds through its TimeUnit and sets the audio weight to
 * 50 unless it is given one. The built stream copies the builder's fields and exposes only its
 * source and id, apart from toString.
 */
public class TrackAudioStream {
    private final Source source;
    private final int audioWeight;
    private final long startTime;
    private final int streamId;
    private final long streamStartTime;
    private final long streamDuration;

    TrackAudioStream(Builder builder) {
        source = builder.source;
        audioWeight = builder.audioWeight;
        startTime = builder.startTime;
        // A stream id of 0, whether set or left unset, is replaced by the next process-wide id,
        // which clips also draw from.
        streamId = builder.streamId != 0 ? builder.streamId : AliyunClip.newId();
        streamStartTime = builder.streamStartTime;
        streamDuration = builder.streamDuration;
    }

    public Source getSource() {
        return source;
    }

    public int getStreamId() {
        return streamId;
    }

    @Override
    public String toString() {
        return "TrackAudioStream{streamId=" + streamId + ", source=" + (source == null ? null : source.getPath())
                + ", audioWeight=" + audioWeight + ", startTime=" + startTime + ", streamStartTime="
                + streamStartTime + ", streamDuration=" + streamDuration + "}";
    }

    public static class Builder {
        private Source source;
        private int audioWeight = 50;
        private long startTime;
        private int streamId;
        private long streamStartTime;
        private long streamDuration;

        public Builder source(Source source) {
            this.source = source;
            return this;
        }

        public Builder audioWeight(int audioWeight) {
            this.audioWeight = audioWeight;
            return this;
        }

        public Builder startTime(long time, TimeUnit unit) {
            this.startTime = unit.toMillis(time);
            return this;
        }

        public Builder streamId(int streamId) {
            this.streamId = streamId;
            return this;
        }

        public Builder streamStartTime(long time, TimeUnit unit) {
            this.streamStartTime = unit.toMillis(time);
            return this;
        }

        public Builder streamDuration(long time, TimeUnit unit) {
            this.streamDuration = unit.toMillis(time);
            return this;
        }

        public TrackAudioStream build() {
            return new TrackAudioStream(this);
        }
    }
}
