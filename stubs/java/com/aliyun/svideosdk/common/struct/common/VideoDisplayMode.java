// Stand-in for the short-video SDK (a video engine behind a licence, not served here): an enum.
package com.aliyun.svideosdk.common.struct.common;

public enum VideoDisplayMode {
    FILL, SCALE
}
