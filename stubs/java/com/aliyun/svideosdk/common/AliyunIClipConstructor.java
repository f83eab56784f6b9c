// Stand-in for the short-video SDK (a video engine behind a licence, not served here): changes
// an editor's clip list. Each call answers 0, or an error code for an index out of range.
package com.aliyun.svideosdk.common;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;

import java.util.List;

public interface AliyunIClipConstructor extends AliyunIClipManager {
    int addMediaClip(AliyunClip clip);

    int addMediaClip(int index, AliyunClip clip);

    int deleteMediaClip(int index);

    int updateMediaClip(int index, AliyunClip clip);

    int updateAllClips(List<AliyunClip> clips);

    int swap(int index1, int index2);
}
