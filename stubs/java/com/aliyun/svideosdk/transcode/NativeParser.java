// Stand-in for the short-video SDK (a video engine behind a licence, not served here): reads a
// video file's properties through jcodec's MP4 demuxer. getValue(index) answers a value computed
// from the file, or null where the file has none: 1 video codec, 3 video duration (ms), 4 video
// frames, 5 video bitrate (bit/s), 6 width, 7 height, 11 GOP size, 13 frame rate, 14 rotation,
// 16 audio codec, 18 audio duration, 19 audio frames, 20 audio bitrate, 21 channels, 22 sample
// rate, 23 sound format (bits a sample), 26 file format (the MP4 brand), 28 file duration, 29 file
// bitrate.
package com.aliyun.svideosdk.transcode;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeParser {
    static final int ERROR_UNREADABLE = -2;
    private final Map<Integer, String> values = new HashMap<>();

    /**
     * Answers 0, or an error code when the file is not a readable MP4.
     */
    public int init(String path) {
        values.clear();
        File file = new File(path);
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            long fileDuration = Math.max(readTrack(demuxer.getVideoTracks(), 1), readTrack(demuxer.getAudioTracks(), 16));
            values.put(26, MP4Util.parseFullMovie(file).getFtyp().getMajorBrand().trim());
            values.put(28, String.valueOf(fileDuration));
            if (fileDuration > 0) {
                values.put(29, String.valueOf(file.length() * 8000 / fileDuration));
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            values.clear();
            return ERROR_UNREADABLE;
        }
    }

    /**
     * Reads the first track of the list into the indexes from base on (codec, then duration,
     * frames and bitrate at base + 2, 3 and 4), and answers its duration in ms.
     */
    private long readTrack(List<DemuxerTrack> tracks, int base) throws IOException {
        if (tracks.isEmpty()) {
            return 0;
        }
        DemuxerTrack track = tracks.get(0);
        DemuxerTrackMeta meta = track.getMeta();
        long duration = Math.round(meta.getTotalDuration() * 1000);
        long bytes = 0;
        for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
            bytes += packet.getData().remaining();
        }
        values.put(base, meta.getCodec() == null ? null : meta.getCodec().name());
        values.put(base + 2, String.valueOf(duration));
        values.put(base + 3, String.valueOf(meta.getTotalFrames()));
        if (duration > 0) {
            values.put(base + 4, String.valueOf(bytes * 8000 / duration));
        }
        if (meta.getVideoCodecMeta() != null) {
            Size size = meta.getVideoCodecMeta().getSize();
            values.put(6, String.valueOf(size.getWidth()));
            values.put(7, String.valueOf(size.getHeight()));
            int[] keyFrames = meta.getSeekFrames();
            values.put(11, String.valueOf(keyFrames != null && keyFrames.length > 1
                    ? keyFrames[1] - keyFrames[0] : meta.getTotalFrames()));
            if (duration > 0) {
                values.put(13, String.valueOf(Math.round(meta.getTotalFrames() * 1000.0 / duration)));
            }
            values.put(14, meta.getOrientation() == null ? "0" : meta.getOrientation().name().substring(2));
        }
        AudioCodecMeta audio = meta.getAudioCodecMeta();
        if (audio != null) {
            values.put(21, String.valueOf(audio.getChannelCount()));
            values.put(22, String.valueOf(audio.getSampleRate()));
            values.put(23, String.valueOf(audio.getSampleSize() * 8));
        }
        return duration;
    }

    public String getValue(int index) {
        return values.get(index);
    }

    public void release() {
        values.clear();
    }

    public void dispose() {
    }
}
