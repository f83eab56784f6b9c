// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a media
// clip. Every clip and music stream gets an id of its own, unique in the process.
package com.aliyun.svideosdk.common.struct.common;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AliyunClip {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = newId();
    final String source;
    final long startTime;
    final long endTime;
    final long duration;
    final int rotation;

    AliyunClip(String source, long startTime, long endTime, long duration, int rotation) {
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.rotation = rotation;
    }

    public static int newId() {
        return NEXT_ID.getAndIncrement();
    }

    public int getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * In milliseconds: the duration given, else end time less start time, else 0.
     */
    public long getDuration() {
        if (duration > 0) {
            return duration;
        }
        return Math.max(0, endTime - startTime);
    }
}
