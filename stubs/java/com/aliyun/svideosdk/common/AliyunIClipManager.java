// Stand-in for the short-video SDK (a video engine behind a licence, not served here): reads an
// editor's clip list.
package com.aliyun.svideosdk.common;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;

import java.util.List;

public interface AliyunIClipManager {
    List<AliyunClip> getAllClips();
}
