// Stand-in for the short-video SDK (a video engine behind a licence, not served here): an enum.
package com.aliyun.svideosdk.common.struct.encoder;

public enum VideoCodecs {
    H264_HARDWARE, H264_SOFT_OPENH264
}
